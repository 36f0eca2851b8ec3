/*
 * Evaluates one media feature against the activity's current Configuration and DisplayMetrics;
 * MediaQuery calls matches for each of its expressions. A min- or max- prefix turns the test into
 * >= or <=, and otherwise the values must agree within 0.01. Orientation is compared as text.
 * Expressions also travel in Parcels and are equal when all three fields are.
 */
package com.dalmero.cssparser;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

/**
 * One feature test of a media query, such as (min-width: 600px). Lengths are compared in dp, as
 * the library reads CSS px as dp; width and height are the screen's current size, device-* the
 * full display. A negated expression reports the opposite.
 */
public class MediaQueryExpression implements Parcelable {
	private final boolean negated;
	private final String feature;
	private final String value;

	public MediaQueryExpression(boolean negated, String feature, String value) {
		this.negated = negated;
		this.feature = feature;
		this.value = value;
	}

	boolean matches(Activity activity) {
		Configuration config = activity.getResources().getConfiguration();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		String name = feature.toLowerCase();
		String wanted = value.trim().toLowerCase();
		// 1 means min- (actual >= target), -1 means max- (actual <= target), 0 means an exact
		// comparison.
		int compare = 0;
		if (name.startsWith("min-")) {
			compare = 1;
			name = name.substring(4);
		} else if (name.startsWith("max-")) {
			compare = -1;
			name = name.substring(4);
		}
		if (name.equals("orientation")) {
			// Any prefix is ignored here. A value other than landscape or portrait never matches
			// unless the expression is negated.
			return negated != wanted.equals(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
		}
		float width = config.screenWidthDp, height = config.screenHeightDp;
		if (name.startsWith("device-")) {
			name = name.substring(7);
			// Pixels divided by density give dp: 1080 px at density 3.0 gives 360.
			width = metrics.widthPixels / metrics.density;
			height = metrics.heightPixels / metrics.density;
		}
		float actual, target;
		if (name.equals("aspect-ratio")) {
			String[] ratio = wanted.split("/");
			actual = width / height;
			// "16/9" gives a target of about 1.78, and a bare "1.5" divides by 1. With min-, a 360
			// by 640 screen (0.5625) fails 16/9.
			target = number(ratio[0]) / (ratio.length > 1 ? number(ratio[1]) : 1);
		} else {
			// number strips a trailing unit, so "600px" becomes 600. For resolution the unit picks
			// the metric: dpi compares densityDpi, dpcm compares densityDpi / 2.54 (320 gives
			// about 126), anything else compares density. Unknown features return false even when
			// negated.
			target = number(wanted);
			if (name.equals("width")) actual = width;
			else if (name.equals("height")) actual = height;
			else if (name.equals("color")) actual = 8;
			else if (name.equals("resolution")) actual = wanted.endsWith("dpi") ? metrics.densityDpi : wanted.endsWith("dpcm") ? metrics.densityDpi / 2.54f : metrics.density;
			else return false;
		}
		// The 0.01 tolerance absorbs float error, for example in width / height against a parsed
		// ratio.
		boolean holds = compare > 0 ? actual >= target : compare < 0 ? actual <= target : Math.abs(actual - target) < 0.01f;
		return holds != negated;
	}

	private static float number(String text) {
		// Only trailing lowercase letters and % are stripped, which works because value was
		// lowercased. Text that still cannot be parsed throws NumberFormatException to the caller.
		return Float.parseFloat(text.trim().replaceAll("[a-z%]+$", ""));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaQueryExpression)) return false;
		MediaQueryExpression other = (MediaQueryExpression) o;
		return negated == other.negated && feature.equals(other.feature) && value.equals(other.value);
	}

	@Override
	public int hashCode() {
		// The lowest bit carries negated, so an expression and its negation hash differently.
		return (feature.hashCode() * 31 + value.hashCode()) * 2 + (negated ? 1 : 0);
	}

	@Override
	public String toString() {
		return (negated ? "not (" : "(") + feature + ": " + value + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (negated ? 1 : 0));
		dest.writeString(feature);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<MediaQueryExpression> CREATOR = new Parcelable.Creator<MediaQueryExpression>() {
		@Override
		public MediaQueryExpression createFromParcel(Parcel in) {
			// Must read in the order writeToParcel writes: the byte, then feature, then value.
			return new MediaQueryExpression(in.readByte() == 1, in.readString(), in.readString());
		}

		@Override
		public MediaQueryExpression[] newArray(int size) {
			return new MediaQueryExpression[size];
		}
	};
}
