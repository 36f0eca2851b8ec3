package com.dalmero.ui.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The platform BitmapDrawable, with the area it paints into (the canvas clip, which the caller sets
 * to the background frame) rounded by borderRadius.
 */
public class BitmapDrawable extends android.graphics.drawable.BitmapDrawable {
	private final float borderRadius;

	public BitmapDrawable(Resources res, Bitmap bitmap, float borderRadius) {
		super(res, bitmap);
		this.borderRadius = borderRadius;
	}

	@Override
	public void draw(Canvas canvas) {
		if (borderRadius <= 0) {
			super.draw(canvas);
			return;
		}
		Path corners = new Path();
		corners.addRoundRect(new RectF(canvas.getClipBounds()), borderRadius, borderRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(corners);
		super.draw(canvas);
		canvas.restore();
	}
}
