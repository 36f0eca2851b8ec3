// Stand-in for the Google Maps Android API: it draws nothing, it keeps what it is given.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final float hue;
	private final Bitmap bitmap;

	BitmapDescriptor(float hue, Bitmap bitmap) {
		this.hue = hue;
		this.bitmap = bitmap;
	}

	public float getHue() {
		return hue;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
