// A stand-in for play-services-maps' LatLng, used because play-services-maps is not served here.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A point in degrees, equal to any other LatLng with the same two values (it is used as a HashMap key). */
public final class LatLng implements Parcelable {

	public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
		@Override
		public LatLng createFromParcel(Parcel in) {
			return new LatLng(in.readDouble(), in.readDouble());
		}

		@Override
		public LatLng[] newArray(int size) {
			return new LatLng[size];
		}
	};

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Stored as given; the real LatLng clamps latitude and wraps longitude.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		long bits = 31 * Double.doubleToLongBits(latitude) + Double.doubleToLongBits(longitude);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
