// Stand-in for the Google Maps Android API: it draws nothing, it keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraUpdate(centre, 0, bounds);
	}
}
