// A stand-in for firebase-iid's InstanceIdResult, used because the push token needs Google's servers, which are not reachable here.
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
