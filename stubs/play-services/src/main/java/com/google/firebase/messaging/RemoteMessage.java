// A stand-in for firebase-messaging's RemoteMessage, used because push delivery needs Google's servers, which are not reachable here.
package com.google.firebase.messaging;

import java.util.Map;

/** A data message: the push's key/value map. */
public final class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}
}
