/*
 * Paints a bitmap at a fixed offset and ignores the drawable's bounds. When shaded, it darkens
 * exactly the bitmap's rectangle at radius 0. Alpha and colour filter go to the one paint the
 * bitmap is drawn with, so the shade is not affected by them.
 */
package com.dalmero.ui.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap once (no-repeat) with its top-left corner at (x, y); shaded adds the pressed
 * overlay over it.
 */
public class ShapeBitmapDrawable extends Drawable {
	private final Bitmap bitmap;
	private final int x, y;
	private final boolean shaded;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public ShapeBitmapDrawable(Bitmap bitmap, int x, int y, boolean shaded) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.shaded = shaded;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, x, y, paint);
		// The shade spans the bitmap's own size: a 40x20 bitmap at (5, 10) darkens (5, 10) to (45,
		// 30).
		if (shaded) ShadedOverlayDrawable.shade(canvas, new RectF(x, y, x + bitmap.getWidth(), y + bitmap.getHeight()), 0);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
