// A stand-in for play-services-maps' MapsInitializer, used because play-services-maps is not served here.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** The stand-in map needs no set-up, so this always succeeds. */
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
