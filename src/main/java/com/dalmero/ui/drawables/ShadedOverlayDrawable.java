/*
 * Wraps a drawable for the pressed state. onBoundsChange passes the bounds on, so the wrapped
 * drawable fills the same frame, and draw paints it first with the shade on top, rounded by
 * borderRadius. InsetDrawable and ShapeBitmapDrawable also call the static shade helper, with
 * radius 0.
 */
package com.dalmero.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The pressed look of a background: the normal drawable under a translucent dark rounded
 * rectangle.
 */
public class ShadedOverlayDrawable extends Drawable {
	private final Drawable normal;
	private final float borderRadius;

	public ShadedOverlayDrawable(Drawable normal, float borderRadius) {
		this.normal = normal;
		this.borderRadius = borderRadius;
	}

	/** Darkens area of the canvas, as a pressed state does. */
	static void shade(Canvas canvas, RectF area, float radius) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Alpha 80 of 255 is about 31 % opaque, so roughly two thirds of the colour beneath still
		// shows. A new paint is built on each call.
		paint.setColor(Color.argb(80, 0, 0, 0));
		canvas.drawRoundRect(area, radius, radius, paint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		normal.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		normal.draw(canvas);
		shade(canvas, new RectF(getBounds()), borderRadius);
	}

	@Override
	public void setAlpha(int alpha) {
		normal.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		normal.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
