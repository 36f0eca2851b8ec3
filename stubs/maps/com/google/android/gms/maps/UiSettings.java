// Stand-in for the Google Maps Android API: it draws nothing, it keeps what it is given.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean rotateGesturesEnabled = true;

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}
}
