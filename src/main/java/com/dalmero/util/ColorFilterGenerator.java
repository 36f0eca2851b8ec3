package com.dalmero.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds the colour filter for the CSS "filter" property. Every argument 0 means "no change";
 * brightness, contrast and saturation run from -100 to 100 and hue from -180 to 180 degrees
 * (larger values are clamped), so "brightness(120%)" arrives as 120 and acts as the maximum.
 */
public final class ColorFilterGenerator {
  private static final float LUM_R = 0.213f, LUM_G = 0.715f, LUM_B = 0.072f;

  private ColorFilterGenerator() {
  }

  public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
    ColorMatrix matrix = new ColorMatrix();
    // hue rotation as in SVG's feColorMatrix hueRotate
    double angle = Math.toRadians(clamp(hue, 180));
    float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
    concat(matrix, new float[] {
        LUM_R + cos * (1 - LUM_R) - sin * LUM_R, LUM_G - cos * LUM_G - sin * LUM_G, LUM_B - cos * LUM_B + sin * (1 - LUM_B), 0, 0,
        LUM_R - cos * LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f, LUM_B - cos * LUM_B - sin * 0.283f, 0, 0,
        LUM_R - cos * LUM_R - sin * (1 - LUM_R), LUM_G - cos * LUM_G + sin * LUM_G, LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
        0, 0, 0, 1, 0});
    // contrast scales around the middle grey: -100 gives flat grey, 100 doubles the spread
    float scale = 1 + clamp(contrast, 100) / 100f, shift = 127.5f * (1 - scale);
    concat(matrix, new float[] {scale, 0, 0, 0, shift, 0, scale, 0, 0, shift, 0, 0, scale, 0, shift, 0, 0, 0, 1, 0});
    // brightness adds to each channel
    float offset = clamp(brightness, 100);
    concat(matrix, new float[] {1, 0, 0, 0, offset, 0, 1, 0, 0, offset, 0, 0, 1, 0, offset, 0, 0, 0, 1, 0});
    // saturation: -100 gives grey, 100 four times the saturation
    int s = clamp(saturation, 100);
    ColorMatrix saturate = new ColorMatrix();
    saturate.setSaturation(1 + (s > 0 ? 3 * s : s) / 100f);
    matrix.postConcat(saturate);
    return new ColorMatrixColorFilter(matrix);
  }

  private static int clamp(int value, int limit) {
    return Math.max(-limit, Math.min(limit, value));
  }

  private static void concat(ColorMatrix matrix, float[] values) {
    matrix.postConcat(new ColorMatrix(values));
  }
}
