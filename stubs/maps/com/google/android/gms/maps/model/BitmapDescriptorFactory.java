// Stand-in for the Google Maps Android API: it draws nothing, it keeps what it is given.
package com.google.android.gms.maps.model;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0, HUE_YELLOW = 60, HUE_GREEN = 120, HUE_BLUE = 240, HUE_ROSE = 330;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue, null);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return fromBitmap(BitmapFactory.decodeResource(ActivityThread.currentApplication().getResources(), resourceId));
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(Float.NaN, image);
	}
}
