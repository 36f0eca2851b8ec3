/*
 * Paints a view's CSS-style background: a fill colour, stacked image layers (linear gradients,
 * bundled drawable resources, or remote images read from a local cache or downloaded), and
 * per-side borders, which may be rounded. Everything is tinted by a colour filter parsed from the
 * "filter" style. The constructor copies the style map and picks a fallback layer from the view's
 * existing StateListDrawable that matches the pressed or focused state. It then reads widths, the
 * filter and the colour. Frames, border paths and image layers depend on the view's size, so
 * draw() builds them on the first draw and again after onBoundsChange clears isFirstLoad. Each
 * draw paints the colour, then the images, then the border.
 */
package com.dalmero.ui.drawables;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.assets.AssetDownloader;
import com.dalmero.assets.AsyncHttpClient;
import com.dalmero.assets.BinaryHttpResponseHandler;
import com.dalmero.ui.BackgroundStyler;
import com.dalmero.ui.Styler;
import com.dalmero.util.ColorFilterGenerator;
import com.dalmero.util.DalmeRoAssetCache;
import com.dalmero.util.DalmeRoColors;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundDrawable extends ShapeDrawable {
  /**
   * One client shared by every instance for remote background image requests.
   */
  static AsyncHttpClient client = new AsyncHttpClient();
  /**
   * Outer rectangle at origin (0,0), spanning the padding frame plus all four border widths; built
   * in draw() and used as the coordinate space for the border paths.
   */
  private Rect borderFrame;
  /**
   * Inner area inside the borders, offset by the left and top border widths; the background colour
   * and the image layers are laid out against it.
   */
  private Rect paddingFrame;

  /**
   * Padding sizes in pixels, resolved in setupParams against the parent's size.
   */
  private int topPaddingWidth = 0;
  private int rightPaddingWidth = 0;
  private int bottomPaddingWidth = 0;
  private int leftPaddingWidth = 0;

  /**
   * Border widths in pixels, chosen by returnModalValue so active or focus variants win over the
   * plain keys.
   */
  private int topBorderWidth = 0;
  private int rightBorderWidth = 0;
  private int bottomBorderWidth = 0;
  private int leftBorderWidth = 0;

  /**
   * Corner radius taken from the style as-is, with no dip conversion; it shapes both the filled
   * rounded rectangle and the border arcs.
   */
  private float borderRadius = 0;
  /**
   * Shallow copy of the style values given to the constructor, so later changes to the caller's
   * map do not reach this drawable.
   */
  public final Map<String,Object> style;

  /**
   * Per-side border paths. setupBorder sets a side to null once it has been merged into a side of
   * the same colour, and drawBorder skips null sides. leftBorder is the merge target for the other
   * sides, so it is never nulled and is reset rather than replaced.
   */
  private Path rightBorder = new Path();
  private final Path leftBorder = new Path();
  private Path topBorder = new Path();
  private Path bottomBorder = new Path();

  /**
   * Select the "-nc-active-" and "-nc-focus-" variants of style keys throughout.
   */
  private boolean isActive = false;
  private boolean isFocused = false;
  /**
   * True when any border width key is present for the current state; when false, the original
   * nine-patch layer is drawn in place of the borders.
   */
  private boolean hasBorder = false;
  /**
   * ARGB fill colour; 0 means nothing was found and paints fully transparent.
   */
  private int backgroundColor = 0;
  /**
   * Image layers in drawing order: index 0 holds the last CSS image, so the first listed image is
   * drawn last and ends up on top. A null slot, such as an image still downloading, is skipped.
   */
  private Drawable[] backgroundLayers = null;
  /**
   * Layer taken from the view's earlier state-list background; it is drawn only if it is a
   * NinePatchDrawable and no border is styled.
   */
  private Drawable originalBackgroundLayer = null;
  private ColorFilter colorFilter = null;
  private boolean isFirstLoad = true;
  /**
   * Weak reference so the drawable does not keep the view alive; draw() paints nothing once the
   * view has been collected.
   */
  private final WeakReference<View> viewRef;

  /**
   * Reads all state-independent values up front. Size-dependent geometry waits for draw(), because
   * the view may not have been laid out yet.
   */
  public BackgroundDrawable(View view, HashMap<String,Object> cssValues, boolean isActive, boolean isFocused) {
    super(new RectShape());

    this.isActive = isActive;
    this.isFocused = isFocused;
    this.viewRef = new WeakReference<View>(view);
    this.style = (Map<String, Object>) cssValues.clone();

    // The time spent here and in the first draw is added to AbstractDalmeRoImpl.stylingTime.
    final long startTime = System.nanoTime();

    // Only a StateListDrawable background can supply a per-state fallback layer.
    if (view.getBackground() != null && StateListDrawable.class.isAssignableFrom(view.getBackground().getClass())) {

      int statePressedValue = android.R.attr.state_pressed;
      int stateFocused = android.R.attr.state_focused;
      Method getStateCountMethod, getStateDrawableIndexMethod = null, getStateDrawableMethod, getStateSetMethod;
      getStateDrawableMethod = getStateSetMethod = getStateCountMethod = null;

      if (getStateDrawableIndexMethod == null) {
        try {
          // The state accessors are looked up by reflection. If a lookup fails, the method stays
          // null, the invoke below throws, and the outer catch logs it, leaving
          // originalBackgroundLayer null.
          getStateCountMethod = StateListDrawable.class.getMethod("getStateCount");
          getStateDrawableIndexMethod = StateListDrawable.class.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "findStateDrawableIndex" : "getStateDrawableIndex", new Class[] { int[].class }); // renamed on API 29
          getStateDrawableMethod = StateListDrawable.class.getMethod("getStateDrawable", new Class[] { Integer.TYPE });
          getStateSetMethod = StateListDrawable.class.getMethod("getStateSet", new Class[] { Integer.TYPE });
        } catch (Exception e) {
          Log.e("dalmeRo", "Unable to style StateListDrawables (buttons)", e);
        }
      }

      StateListDrawable currentDrawable = (StateListDrawable) view.getBackground();
      try {
        int stateCount = (Integer)getStateCountMethod.invoke(currentDrawable);
        // Takes the first state entry that fits the current state and stops there.
        for (int i = 0; i < stateCount; ++i) {
          int[] stateset = (int[]) getStateSetMethod.invoke(currentDrawable, new Object[] { Integer.valueOf(i) });
          boolean pressed = false;
          boolean focused = false;
          // The flags reflect only the last entry checked, and the loop stops at the first pressed
          // or focused entry. For example, {pressed, enabled} gives pressed=true, while an empty
          // set leaves both flags false and so counts as the normal state.
          for (int k = 0; k < stateset.length; k++) {
            if (stateset[k] == statePressedValue) pressed = true; else pressed = false;
            if (stateset[k] == stateFocused) focused = true; else focused = false;
            if ((pressed) || (focused)) break;
          }
          // Priority order: a pressed entry when active, then a focused entry when focused, then
          // an entry with neither flag when the view is neither. An active view whose entry has
          // neither flag matches no branch and keeps looking.
          if ((pressed) && (isActive)) {
            this.originalBackgroundLayer = ((Drawable)getStateDrawableMethod.invoke(currentDrawable, new Object[] { Integer.valueOf(i) }));
            break;
          }
          if ((focused) && (isFocused)) {
            this.originalBackgroundLayer = ((Drawable)getStateDrawableMethod.invoke(currentDrawable, new Object[] { Integer.valueOf(i) }));
            break;
          }
          if ((!pressed) && (!focused) && (!isActive) && (!isFocused)) {
            this.originalBackgroundLayer = ((Drawable)getStateDrawableMethod.invoke(currentDrawable, new Object[] { Integer.valueOf(i) }));
            break;
          }
        }
      } catch (Exception e) {
        Log.e("dalmeRo", e.getMessage(), e);
      }
    }

    // Border widths and radius must be known before draw() builds the frames; the colour filter
    // and fill colour are fixed for the drawable's lifetime.
    setupParams(view);
    setupColorFilter();
    setupBackgroundColor(view);

    AbstractDalmeRoImpl.stylingTime += (System.nanoTime() - startTime);
  }

  /**
   * "px" values are treated as dips and converted to pixels, "%" values are a share of the given
   * parent height, and any other unit or a null value gives 0. For example, "50%" with
   * parentHeight 200 gives 100.
   */
  private static float absoluteOrRelativeHeightValue(View view, float parentHeight, String value) {
    float result = 0;
    if (value != null) {
      if (value.endsWith("px")) {
        result = DalmeRoPrivateUtils.dipsToPixels(view.getContext(), DalmeRoPrivateUtils.parseFloat(value));
      } else if (value.endsWith("%")) {
        result = parentHeight * DalmeRoPrivateUtils.parseFloat(value) / 100;
      }
    }
    return result;
  }

  /**
   * Same rules as the private variant, but the percentage base is the height of the view's parent
   * as returned by AbstractDalmeRoImpl.getParent; without a parent View a percentage gives 0.
   */
  public static float absoluteOrRelativeHeightValue(View view, String value) {
    float result = 0;
    if (value != null) {
      if (value.endsWith("px")) {
        result = DalmeRoPrivateUtils.dipsToPixels(view.getContext(), DalmeRoPrivateUtils.parseFloat(value));
      } else if (value.endsWith("%")) {
        if ((AbstractDalmeRoImpl.getParent(view) != null) && View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
          result = AbstractDalmeRoImpl.getParent(view).getHeight() * DalmeRoPrivateUtils.parseFloat(value) / 100;
        }
      }
    }
    return result;
  }

  /**
   * Width counterpart: "px" is converted from dips, and "%" is taken of the given parentWidth; for
   * example, "25%" of 400 gives 100.
   */
  private static float absoluteOrRelativeWidthValue(View view, float parentWidth, String value) {
    float result = 0;
    if (value != null) {
      if (value.endsWith("px")) {
        result = DalmeRoPrivateUtils.dipsToPixels(view.getContext(), DalmeRoPrivateUtils.parseFloat(value));
      } else if (value.endsWith("%")) {
        result = parentWidth * DalmeRoPrivateUtils.parseFloat(value) / 100;
      }
    }
    return result;
  }

  /**
   * Width counterpart that measures against the parent View's width; a percentage with no parent
   * View gives 0.
   */
  public static float absoluteOrRelativeWidthValue(View view, String value) {
    float result = 0;
    if (value != null) {
      if (value.endsWith("px")) {
        result = DalmeRoPrivateUtils.dipsToPixels(view.getContext(), DalmeRoPrivateUtils.parseFloat(value));
      } else if (value.endsWith("%")) {
        if ((AbstractDalmeRoImpl.getParent(view) != null) && View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
          result = AbstractDalmeRoImpl.getParent(view).getWidth() * DalmeRoPrivateUtils.parseFloat(value) / 100;
        }
      }
    }
    return result;
  }

  /**
   * Builds one background layer. A HashMap value becomes a gradient, a "url(" value without "://"
   * is loaded from the app's drawable resources, and any other url is read from the asset cache or
   * else fetched. It returns null when the image is missing, still downloading, or not recognised.
   */
  private static Drawable backgroundImage(final Activity activity, final Map<String,Object> style, final View view, Rect frame, Object image, String imageValue, boolean isActive, float borderRadius, int layerIndex) {
    Drawable result = null;

    // A map value carries the gradient colours, stop locations, and start and end points under the
    // "-ncss-linear-gradient-" keys.
    if ((image != null) && image.getClass().isAssignableFrom(HashMap.class)) {
      HashMap<String,Object> imageValues = (HashMap<String,Object>) image;
      final int[] colors = toIntArray((List<Integer>)imageValues.get("-ncss-linear-gradient-colors"));
      final float[] locations = toFloatArray((List<Float>)imageValues.get("-ncss-linear-gradient-locations"));
      PointF pStart = (PointF) imageValues.get("-ncss-linear-gradient-start");
      PointF pEnd = (PointF) imageValues.get("-ncss-linear-gradient-end");
      ShapeDrawable shape = new LinearGradientDrawable(borderRadius);
      // Start and end points are fractions of the frame, scaled here to pixels. For example, start
      // (0,0) and end (0,1) on a 100x40 frame run from y=0 to y=40. LinearGradient requires the
      // colours and locations arrays to have equal lengths.
      shape.getPaint().setShader(new LinearGradient(pStart.x * frame.width(), pStart.y * frame.height(), pEnd.x * frame.width(), pEnd.y * frame.height(), colors, locations, Shader.TileMode.REPEAT));

      // The gradient is bounded to the padding frame, which is why drawBackgroundImages draws
      // gradients without translating or clipping them.
      shape.setBounds(frame);
      result = shape;

    } else if ((imageValue != null) && imageValue.startsWith("url(")) {

      String extractedURL = DalmeRoPrivateUtils.extractURL(imageValue, AbstractDalmeRoImpl.shared.remoteHost);
      // A URL without a scheme separator names a bundled resource.
      boolean isLocal = !extractedURL.contains("://");
      if (isLocal) {
        // Strips the file extension to get the resource field name, so "tile.png" becomes "tile".
        String localImageName = extractedURL.replaceAll("\\.[a-zA-Z]*$", "");
        Bitmap bitmap = null;
        int imageResource = 0;
        String drawableClassName = activity.getApplicationContext().getPackageName()+".R$drawable";
        try {
          // When debug logging is on, allocations made while decoding are counted and logged.
          if (AssetDownloader.debugLogEnabled) Debug.startAllocCounting();

          Class<?> drawableClass = Class.forName(drawableClassName);
          Field field = drawableClass.getDeclaredField(localImageName);
          if (field != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            // The resource id is a static field, so the object passed to getInt is ignored.
            imageResource = field.getInt(activity);
            bitmap = BitmapFactory.decodeResource(activity.getResources(), imageResource, options);
          }

          if (AssetDownloader.debugLogEnabled) {
            Debug.stopAllocCounting();
            Log.d("dalmeRo", String.format("Background Styling: %d allocs %.2f kb", Debug.getThreadAllocCount(), Debug.getThreadAllocSize()/1000f));
          }

        } catch (NoSuchFieldException ex) {
          Log.e("dalmeRo", "Could not find image: "+localImageName+" (if running with proguard add config: -keep class **.R$* { <fields>; })");
          return null;
        } catch (ClassNotFoundException ex) {
          Log.e("dalmeRo", "Could not access class "+drawableClassName+" (if running with proguard add config: -keep class **.R$* { <fields>; })");
          return null;
        } catch (Exception e) {
          Log.e("dalmeRo", "There was a problem accessing image: "+localImageName);
          return null;
        }

        return repeatingBackgroundImage(activity, style, view, frame, bitmap, borderRadius, isActive, layerIndex);
      } else {
        String url = DalmeRoPrivateUtils.extractURL(imageValue, AbstractDalmeRoImpl.shared.remoteHost);
        final Application app = activity.getApplication();
        if (url != null) {
          // Cached files are decoded as if they were default-density (160 dpi) images and scaled
          // to the screen density. On a 480 dpi screen, a 100 px wide file decodes to 300 px.
          if (DalmeRoAssetCache.contains(activity.getApplication(), url)) {
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inTargetDensity = view.getContext().getResources().getDisplayMetrics().densityDpi;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            bitmap = BitmapFactory.decodeFile(DalmeRoAssetCache.fileForAsset(app, url).getPath(), options);

            return repeatingBackgroundImage(activity, style, view, frame, bitmap, borderRadius, isActive, layerIndex);
          } else {
            // The style is copied before the request, so the callback re-applies a fixed snapshot
            // rather than a map that may have changed in the meantime.
            final HashMap<String,Object> stylesCopy = new HashMap<String, Object>(style);
            client.get(url, new BinaryHttpResponseHandler() {
              @Override
              public void onSuccess(byte[] imageData, Date lastModifiedDate) {
                try {
                  // Stores the downloaded bytes in the asset cache first, then re-applies the
                  // copied style to the view so a new styling pass can read the image from the
                  // cache.
                  DalmeRoAssetCache.put(app, url, imageData, lastModifiedDate);
                  Styler.applyStyleToView(activity, stylesCopy, view, null, false);
                } catch (Exception e) {
                  Log.e("dalmeRo", (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.toString(), e);
                }
              }
            });
          }
        }
      }
    }

    // Reached for a gradient, and with null while a download is pending or when the value matched
    // no branch.
    return result;
  }

  /**
   * Fills the padding frame as a rounded rectangle with the border radius, tinted by the style's
   * colour filter; a colour of 0 paints nothing visible.
   */
  private void drawBackgroundColor(Canvas canvas) {
    Paint paint = new Paint();
    paint.setColor(backgroundColor);
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setDither(true);
    paint.setColorFilter(colorFilter);

    canvas.drawRoundRect(new RectF(paddingFrame), borderRadius, borderRadius, paint);
  }

  /**
   * Image layers use local coordinates starting at (0,0), so each non-gradient layer is moved to
   * the padding frame's corner and clipped to its size. Gradient layers already carry the padding
   * frame as their bounds and are drawn unclipped.
   */
  private void drawBackgroundImages(Canvas canvas) {
    if (backgroundLayers != null) {
      for (Drawable layer : backgroundLayers) {
        if (layer != null) {
          boolean clip = !layer.getClass().isAssignableFrom(LinearGradientDrawable.class);
          if (clip) {
            canvas.save();
            canvas.translate(leftBorderWidth, topBorderWidth);
            canvas.clipRect(0, 0, paddingFrame.width(), paddingFrame.height());
          }
          // The style's colour filter is pushed into each layer on every draw.
          layer.setColorFilter(colorFilter);
          layer.draw(canvas);
          if (clip) {
            canvas.clipRect(borderFrame);
            canvas.translate(-leftBorderWidth, -topBorderWidth);
            canvas.restore();
          }
        }
      }
    }
  }

  /**
   * With no styled border, falls back to the original nine-patch. Otherwise it fills each
   * remaining side path with its colour, using the same key lookup and focus overrides as
   * setupBorder. A missing colour key gives 0, which is transparent.
   */
  private void drawBorder(Canvas canvas) {
    if (!hasBorder) {
      drawOriginalBorder(canvas);
    } else {
      int currentTopBorderColor = 0;
      int currentRightBorderColor = 0;
      int currentBottomBorderColor = 0;
      int currentLeftBorderColor = 0;

      if (style.containsKey("border-top-color"))
        currentTopBorderColor = (Integer)style.get("border-top-color");
      if (style.containsKey("border-right-color"))
        currentRightBorderColor = (Integer)style.get("border-right-color");
      if (style.containsKey("border-bottom-color"))
        currentBottomBorderColor = (Integer)style.get("border-bottom-color");
      if (style.containsKey("border-left-color"))
        currentLeftBorderColor = (Integer)style.get("border-left-color");

      if (isFocused) {
        if (style.containsKey("-nc-focus-border-top-color")) {
          currentTopBorderColor = (Integer)style.get("-nc-focus-border-top-color");
        }
        if (style.containsKey("-nc-focus-border-right-color")) {
          currentRightBorderColor = (Integer)style.get("-nc-focus-border-right-color");
        }
        if (style.containsKey("-nc-focus-border-bottom-color")) {
          currentBottomBorderColor = (Integer)style.get("-nc-focus-border-bottom-color");
        }
        if (style.containsKey("-nc-focus-border-left-color")) {
          currentLeftBorderColor = (Integer)style.get("-nc-focus-border-left-color");
        }
      }

      // A null side was merged into another path in setupBorder and is painted with that path's
      // colour.
      if (topBorder != null) {
        Paint paint = new Paint();
        paint.setColor(currentTopBorderColor);
        paint.setColorFilter(colorFilter);
        canvas.drawPath(topBorder, paint);
      }

      if (leftBorder != null) {
        Paint paint = new Paint();
        paint.setColor(currentLeftBorderColor);
        paint.setColorFilter(colorFilter);
        canvas.drawPath(leftBorder, paint);
      }

      if (rightBorder != null) {
        Paint paint = new Paint();
        paint.setColor(currentRightBorderColor);
        paint.setColorFilter(colorFilter);
        canvas.drawPath(rightBorder, paint);
      }

      if (bottomBorder != null) {
        Paint paint = new Paint();
        paint.setColor(currentBottomBorderColor);
        paint.setColorFilter(colorFilter);
        canvas.drawPath(bottomBorder, paint);
      }
    }
  }

  /**
   * A nine-patch original is stretched over the whole border frame. Any other kind of original
   * layer is dropped, so later draws do not check it again.
   */
  private void drawOriginalBorder(Canvas canvas) {
    if (!hasBorder) {
      if ((originalBackgroundLayer != null) && NinePatchDrawable.class.isAssignableFrom(originalBackgroundLayer.getClass())) {
        originalBackgroundLayer.setBounds(borderFrame);
        originalBackgroundLayer.draw(canvas);
      } else {
        originalBackgroundLayer = null;
      }
    } else {
      originalBackgroundLayer = null;
    }
  }

  /**
   * Renders the drawable into a width x height bitmap with bounds (originX, originY, width,
   * height), then crops from the origin. For example, origin (10,5) in a 100x50 bitmap gives a
   * 90x45 result.
   */
  private static Bitmap drawableToBitmap(Drawable drawable, int originX, int originY, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(originX, originY, width, height);
    drawable.draw(canvas);
    return  Bitmap.createBitmap(bitmap, originX, originY, width-originX, height-originY);
  }

  /**
   * Creates a width x height ARGB bitmap filled with one colour.
   */
  private static Bitmap fill(int width, int height, int color) {
    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    canvas.drawColor( color );
    return result;
  }

  /**
   * True when the plain key is set, or when the active or focus variant is set and that state
   * applies.
   */
  private boolean hasModalValue(String key) {
    return (isActive && style.containsKey("-nc-active-"+key))
      || (isFocused && style.containsKey("-nc-focus-"+key))
      || style.containsKey(key);
  }

  /**
   * After removing "px", only digits, whitespace, '-' and '%' count as numeric, so "-10px" and
   * "50%" pass. A decimal such as "1.5px" fails and is handled as a keyword by
   * pointForCSSPosition. An empty string passes.
   */
  private static boolean isNumber(String str) {
    str = str.replace("px","");
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      boolean isNumber = Character.isDigit(c) || Character.isWhitespace(c) || c == '-' || c == '%';
      if (!isNumber) return false;
    }
    return true;
  }

  /**
   * Returns bmp2 itself when it covers bmp1 fully and has no alpha, since bmp1 could not show
   * through. Otherwise it draws bmp2 over a copy of bmp1, using bmp1's size and config.
   */
  private static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
    if ((bmp2.getWidth() >= bmp1.getWidth() && bmp2.getHeight() >= bmp1.getHeight()) && !bmp2.hasAlpha()) return bmp2;
    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(bmp1, new Matrix(), null);
    canvas.drawBitmap(bmp2, 0, 0, null);
    return bmOverlay;
  }

  /**
   * Adds a transparent margin of x pixels on the left and y on the top. For example, a 50x50
   * bitmap padded by (10,0) becomes 60x50 with the image starting at x=10.
   */
  private static Bitmap pad(Bitmap bitmap, int x, int y) {
    Bitmap paddedBitmap = Bitmap.createBitmap(bitmap.getWidth()+x, bitmap.getHeight()+y, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(paddedBitmap);
    canvas.drawARGB(0, 255, 255, 255);
    canvas.drawBitmap(bitmap, x, y, null);
    return paddedBitmap;
  }

  /**
   * Needs exactly two space-separated parts; any other form leaves the origin at (0,0). Numeric
   * parts are resolved against the parent's size. Keywords are measured against the view's size
   * less the scaled image size, and any unknown keyword is treated as center.
   */
  private static PointF pointForCSSPosition(String backgroundPositionValue, int modifiedWidth, int modifiedHeight, View view) {
    float offsetX = 0;
    float offsetY = 0;

    if (backgroundPositionValue != null) {
      String[] parts = backgroundPositionValue.split(" ");
      if (parts.length == 2) {
        String xPart = parts[0];
        if (isNumber(xPart))
          offsetX = absoluteOrRelativeWidthValue(view, xPart);
        else {
          if (xPart.equals("left")) {
            offsetX = 0;
          } else if (xPart.equals("right")) {
            // TODO: account for padding and border width
            offsetX = (float)(view.getWidth() - modifiedWidth);
          } else { // center
            // Integer division happens before floor. For example, a 200 px view with a 50 px image
            // gives (200-50)/2 = 75.
            offsetX = (float)Math.floor((view.getWidth() - modifiedWidth) / 2);
          }
        }

        String yPart = parts[1];
        if (isNumber(yPart))
          offsetY = absoluteOrRelativeHeightValue(view, yPart);
        else {
          if (yPart.equals("top")) {
            offsetY = 0;
          } else if (yPart.equals("bottom")) {
            offsetY = (float)(view.getHeight() - modifiedHeight);
          } else { // center
            offsetY = (int)Math.floor((view.getHeight() - modifiedHeight) / 2);
          }
        }
      }
    }
    return new PointF(offsetX, offsetY);
  }

  /**
   * Turns a decoded bitmap into a layer for CSS layer layerIndex. It scales the bitmap by that
   * layer's background-size, positions it by background-position, and wraps it according to
   * background-repeat. Each of these style values is an array indexed per layer, and a missing
   * entry means the default is used.
   */
  private static Drawable repeatingBackgroundImage(Activity activity, Map<String,Object> style, View view, Rect frame, Bitmap bitmap, float borderRadius, boolean isActive, int layerIndex) {
    if (bitmap == null) return null;

    int boundsWidth = frame.width();
    int boundsHeight = frame.height();
    int modifiedWidth = 0;
    int modifiedHeight = 0;

    Drawable previousDrawable = null;
    PointF origin = new PointF(0,0);
    // With one size part, the height keeps the bitmap's aspect ratio. For example, "50%" of a 200
    // px frame gives width 100, and a 40x20 bitmap then gets height 50. With two parts, each axis
    // is resolved on its own.
    if ((style.get("background-size") != null) && (((Object[])style.get("background-size")).length > layerIndex)) {
      String[] parts = ((String)((Object[])style.get("background-size"))[layerIndex]).split(" ");
      if (parts.length > 1) {
        modifiedWidth = (int)absoluteOrRelativeWidthValue(view, frame.width(), parts[0]);
        modifiedHeight = (int)absoluteOrRelativeHeightValue(view, frame.height(), parts[1]);
      } else {
        modifiedWidth = (int)absoluteOrRelativeWidthValue(view, frame.width(), parts[0]);
        modifiedHeight = (int)(((float)modifiedWidth / (float)bitmap.getWidth()) * (float)bitmap.getHeight());
      }
    } else {
      modifiedWidth = bitmap.getWidth();
      modifiedHeight = bitmap.getHeight();
    }

    // A zero size, such as from an unsupported unit that parses to 0, gives no layer;
    // createScaledBitmap would reject a zero dimension.
    if ((modifiedHeight == 0) || (modifiedWidth == 0)) return null;

    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, modifiedWidth, modifiedHeight, true);
    origin = new PointF(0, 0);
    if ((style.get("background-position") != null) && (((Object[])style.get("background-position")).length > layerIndex)) {
      String backgroundPositionValue = (String)((Object[])style.get("background-position"))[layerIndex];
      origin = pointForCSSPosition(backgroundPositionValue, modifiedWidth, modifiedHeight, view);
    }
    
    final int processedOriginX = (int)origin.x;
    final int processedOriginY = (int)origin.y;
    int insetOriginX = 0;
    int insetOriginY = 0;
    
    // A positive offset is wrapped back by one tile so tiling starts before the edge. For example,
    // y=70 with a 30 px tile gives 70%30=10, then 10-30=-20. A negative offset keeps its full
    // truncated value, so -70 stays -70.
    if (origin.y != 0) {
      insetOriginY = (int)origin.y % modifiedHeight;
      if (insetOriginY > 0) {
        insetOriginY = insetOriginY - modifiedHeight;
      } else if (insetOriginY < 0) {
        insetOriginY = processedOriginY;
      }
    }

    if (origin.x != 0) {
      insetOriginX = (int)origin.x % modifiedWidth;
      if (insetOriginX > 0) {
        insetOriginX = insetOriginX - modifiedWidth;
      } else if (insetOriginX < 0) {
        insetOriginX = processedOriginX;
      }
    }

    // The last constructor argument below is true only for an active-state drawable whose style
    // defines no active background colour or image.
    boolean hasAnyActiveBackgroundModifiers = style.containsKey("-nc-active-background-color") || style.containsKey("-nc-active-background-image");
    BitmapDrawable result = new BitmapDrawable(activity.getResources(), scaledBitmap, borderRadius);

    if ((style.get("background-repeat") != null) && (((Object[])style.get("background-repeat")).length > layerIndex)) {
      String backgroundRepeatValue = (String)((Object[])style.get("background-repeat"))[layerIndex];
      
      // For repeat-y, a positive x offset is baked in as left padding, so the single tiled column
      // sits at that x.
      if (backgroundRepeatValue.equalsIgnoreCase("repeat-y")) {
        if (processedOriginX > 0) {
          Bitmap finalBitmap = pad(scaledBitmap, processedOriginX, 0);
          result = new BitmapDrawable(activity.getResources(), finalBitmap, borderRadius);
        }
        result.setTileModeY(Shader.TileMode.REPEAT);
        previousDrawable = new InsetDrawable(result, 0, -insetOriginY, processedOriginX+modifiedWidth, -insetOriginY+boundsHeight, isActive && !hasAnyActiveBackgroundModifiers);
      } else if (backgroundRepeatValue.equalsIgnoreCase("repeat-x")) {
        // For repeat-x, a positive y offset is baked in as top padding, so the single tiled row
        // sits at that y.
        if (processedOriginY > 0) {
          Bitmap finalBitmap = pad(scaledBitmap, 0, processedOriginY);
          result = new BitmapDrawable(activity.getResources(), finalBitmap, borderRadius);
        }
        result.setTileModeX(Shader.TileMode.REPEAT);
        previousDrawable = new InsetDrawable(result, -insetOriginX, 0, -insetOriginX+boundsWidth, boundsHeight, isActive && !hasAnyActiveBackgroundModifiers);
      } else if (backgroundRepeatValue.equalsIgnoreCase("no-repeat")) {
        // A no-repeat image is placed once at the resolved position.
        previousDrawable = new ShapeBitmapDrawable(scaledBitmap, processedOriginX, processedOriginY, isActive && !hasAnyActiveBackgroundModifiers);
      } else {
        result.setTileModeX(Shader.TileMode.REPEAT);
        result.setTileModeY(Shader.TileMode.REPEAT);
        previousDrawable = new InsetDrawable(result, -insetOriginX, -insetOriginY, -insetOriginX+boundsWidth, -insetOriginY+boundsHeight, isActive && !hasAnyActiveBackgroundModifiers);      
      }
      
    } else {
      result.setTileModeX(Shader.TileMode.REPEAT);
      result.setTileModeY(Shader.TileMode.REPEAT);
      previousDrawable = new InsetDrawable(result, -insetOriginX, -insetOriginY, -insetOriginX+boundsWidth, -insetOriginY+boundsHeight, isActive && !hasAnyActiveBackgroundModifiers);      
    }

    return previousDrawable;
  }

  /**
   * Priority is the active variant, then the focus variant, then the plain key. The value is a
   * Float in dips, converted to pixels and truncated; with no key the result is 0. This is called
   * from the constructor, while the view reference is still strong.
   */
  private int returnModalValue(String key) {
    String modalKey = null;
    if (isActive && style.containsKey(modalKey = "-nc-active-"+key)) {
      return (int) DalmeRoPrivateUtils.dipsToPixels(viewRef.get().getContext(), (Float)style.get(modalKey));
    } else if (isFocused && style.containsKey(modalKey = "-nc-focus-"+key)) {
      return (int) DalmeRoPrivateUtils.dipsToPixels(viewRef.get().getContext(), (Float)style.get(modalKey));
    } else if (style.containsKey(key)) {
      return (int) DalmeRoPrivateUtils.dipsToPixels(viewRef.get().getContext(), (Float)style.get(key));
    }
    return 0;
  }

  /**
   * Sources, in order: the state's own colour key; for the active state, a darker shade of the
   * normal colour; the colour of an existing ColorDrawable background; and a colour recorded
   * earlier for this view. A Button still at 0 then tries its state-list background.
   */
  private void setupBackgroundColor(View view) {
    String backgroundColorKey = isActive ? "-nc-active-background-color" : "background-color";
    if (style.containsKey(backgroundColorKey)) {
      backgroundColor = (Integer)style.get(backgroundColorKey);
    } else if (isActive && style.containsKey("background-color")) {
      backgroundColor = DalmeRoColors.darker((Integer)style.get("background-color"));
    } else if ((view.getBackground() != null) && ColorDrawable.class.isAssignableFrom(view.getBackground().getClass()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ColorDrawable backgroundColorDrawable = ((ColorDrawable)view.getBackground());
      // Records the original colour per view, so a later styling pass, once the background is no
      // longer a ColorDrawable, can still find it through the next branch.
      BackgroundStyler.originalBackgroundColor.put(view, backgroundColorDrawable.getColor());
      backgroundColor = backgroundColorDrawable.getColor();
    } else if (BackgroundStyler.originalBackgroundColor.containsKey(view)) {
      backgroundColor = BackgroundStyler.originalBackgroundColor.get(view);
    }

    if ((backgroundColor == 0) && Button.class.isAssignableFrom(view.getClass())) {
      Drawable backgroundForState = BackgroundStyler.backgroundForStateList((Button)view, isActive);
      if ((backgroundForState != null) && ColorDrawable.class.isAssignableFrom(backgroundForState.getClass()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        backgroundColor = ((ColorDrawable)backgroundForState).getColor();
      }
    }
  }

  /**
   * The active state falls back to the plain image list when it has no active list of its own.
   * Layers are built against paddingFrame, so this must run after draw() has set it. The view's
   * context must be an Activity.
   */
  private void setupBackgroundImages() {
    String backgroundImageKey = isActive ? "-nc-active-background-image" : "background-image";
    if (style.containsKey(backgroundImageKey) || (isActive && style.containsKey("background-image"))) {
      Object[] backgroundImageValues;
      if (!style.containsKey(backgroundImageKey) && style.containsKey("background-image")) {
        backgroundImageValues = (Object[])style.get("background-image");
      } else {
        backgroundImageValues = (Object[])style.get(backgroundImageKey);
      }

      backgroundLayers = new Drawable[backgroundImageValues.length];
      Drawable drawable;
      // i walks the CSS list from last to first while j fills the array from the front, so the
      // layers are reversed.
      for (int i = backgroundImageValues.length - 1, j = 0; i >= 0; --i) {
        Object image = backgroundImageValues[i];
        String imageValue = String.class.isAssignableFrom(image.getClass())? (String)image : null;
        drawable = backgroundImage((Activity)viewRef.get().getContext(), style, viewRef.get(), paddingFrame, image, imageValue, isActive, borderRadius, i);
        backgroundLayers[(j++)] = drawable;
      }
    }
  }

  /**
   * Builds the four side paths in borderFrame coordinates from the inner and outer corner points,
   * then merges sides that share a colour so fewer paths are drawn. Colours follow the same rules
   * as drawBorder.
   */
  private void setupBorder(View view) {
    if (hasBorder) {
      // The paths are built anew for each size.
      leftBorder.reset();
      topBorder = new Path();
      rightBorder = new Path();
      bottomBorder = new Path();
      PointF topRightInner = new PointF(borderFrame.width() - rightBorderWidth - borderRadius, topBorderWidth + borderRadius);
      PointF bottomRightInner = new PointF(borderFrame.width() - rightBorderWidth - borderRadius, borderFrame.height() - (bottomBorderWidth + borderRadius));
      PointF topLeftInner = new PointF(leftBorderWidth + borderRadius, topBorderWidth + borderRadius);
      PointF bottomLeftInner = new PointF(leftBorderWidth + borderRadius, borderFrame.height() - (bottomBorderWidth + borderRadius));

      PointF topRightOuter = new PointF(borderFrame.width() - borderRadius, borderRadius);
      PointF bottomRightOuter = new PointF(borderFrame.width() - borderRadius, borderFrame.height() - borderRadius);
      PointF topLeftOuter = new PointF(borderRadius, borderRadius);
      PointF bottomLeftOuter = new PointF(borderRadius, borderFrame.height() - borderRadius);

      int topBorderColor = style.containsKey("border-top-color") ? (Integer)style.get("border-top-color") : 0;
      int rightBorderColor = style.containsKey("border-right-color") ? (Integer)style.get("border-right-color") : 0;
      int bottomBorderColor = style.containsKey("border-bottom-color") ? (Integer)style.get("border-bottom-color") : 0;
      int leftBorderColor = style.containsKey("border-left-color") ? (Integer)style.get("border-left-color") : 0;

      if (isFocused) {
        if (style.containsKey("-nc-focus-border-top-color")) {
          topBorderColor = (Integer)style.get("-nc-focus-border-top-color");
        }
        if (style.containsKey("-nc-focus-border-right-color")) {
          rightBorderColor = (Integer)style.get("-nc-focus-border-right-color");
        }
        if (style.containsKey("-nc-focus-border-bottom-color")) {
          bottomBorderColor = (Integer)style.get("-nc-focus-border-bottom-color");
        }
        if (style.containsKey("-nc-focus-border-left-color")) {
          leftBorderColor = (Integer)style.get("-nc-focus-border-left-color");
        }
      }

      // With a radius, each side is four arcs around the outer and inner corner points; otherwise
      // each side is a straight-edged quadrilateral.
      if (borderRadius > 0) {
        leftBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topLeftInner), 180, 45);
        leftBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topLeftOuter), 180 + 180 / 4, -45);
        leftBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomLeftOuter), 180, -45);
        leftBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomLeftInner), 180 - 180 / 4, 45);
      } else {
        // For example, a 100x40 frame with 2 px borders gives the left side (0,0), (2,2), (2,38),
        // (0,40).
        leftBorder.moveTo(0, 0);
        leftBorder.lineTo(leftBorderWidth, topBorderWidth);
        leftBorder.lineTo(leftBorderWidth, borderFrame.height() - bottomBorderWidth);
        leftBorder.lineTo(0, borderFrame.height());
      }

      if (borderRadius > 0) {
        topBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topLeftOuter), 270, -45);
        topBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topLeftInner), 270 - 45, 45);
        topBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topRightInner), -90, 45);
        topBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topRightOuter), -45, -45);
      } else {
        // Without a radius, the top and bottom sides are only traced when their width is positive,
        // while the left and right sides are always traced.
        if (topBorderWidth > 0) {
          topBorder.moveTo(0, 0);
          topBorder.lineTo(borderFrame.width(), 0);
          topBorder.lineTo(borderFrame.width(), 0);
          topBorder.lineTo(borderFrame.width() - rightBorderWidth, 0 + topBorderWidth);
          topBorder.lineTo(borderFrame.width() - rightBorderWidth, topBorderWidth);
          topBorder.lineTo(leftBorderWidth, topBorderWidth);
          topBorder.lineTo(leftBorderWidth, 0 + topBorderWidth);
          topBorder.lineTo(0, 0);
        }
      }
      // Borders sharing a colour are merged into a single path
      if (topBorderColor == leftBorderColor) {
        leftBorder.addPath(topBorder);
        topBorder = null;
      }

      if (borderRadius > 0) {
        rightBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomRightInner), 0, 45);
        rightBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomRightOuter), 45, -45);
        rightBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topRightOuter), 0, -45);
        rightBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, topRightInner), -45, 45);
      } else {
        rightBorder.moveTo(borderFrame.width(), borderFrame.height());
        rightBorder.lineTo(borderFrame.width() - rightBorderWidth, borderFrame.height() - bottomBorderWidth);
        rightBorder.lineTo(borderFrame.width() - rightBorderWidth, topBorderWidth);
        rightBorder.lineTo(borderFrame.width(), 0);
      }

      // The else branch runs only when top differs from left, so topBorder has not been nulled and
      // can take the right side.
      if (rightBorderColor == topBorderColor && rightBorderColor == leftBorderColor) {
        leftBorder.addPath(rightBorder);
        rightBorder = null;
      } else if (rightBorderColor == topBorderColor) {
        topBorder.addPath(rightBorder);
        rightBorder = null;
      }

      if (borderRadius > 0) {
        bottomBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomLeftInner), 90, 45);
        bottomBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomLeftOuter), 135, -45);
        bottomBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomRightOuter), 90, -45);
        bottomBorder.arcTo(BackgroundStyler.pointToInnerRect(borderRadius, bottomRightInner), 90 - 45, 45);
      } else {
        if (bottomBorderWidth > 0) {
          bottomBorder.moveTo(0, borderFrame.height());
          bottomBorder.lineTo(0, borderFrame.height() - 0);
          bottomBorder.lineTo(leftBorderWidth, borderFrame.height() - (bottomBorderWidth + 0));
          bottomBorder.lineTo(leftBorderWidth, borderFrame.height() - bottomBorderWidth);
          bottomBorder.lineTo(borderFrame.width() - rightBorderWidth, borderFrame.height() - bottomBorderWidth);
          bottomBorder.lineTo(borderFrame.width() - rightBorderWidth, borderFrame.height() - (bottomBorderWidth + 0));
          bottomBorder.lineTo(borderFrame.width(), borderFrame.height() - 0);
          bottomBorder.lineTo(borderFrame.width(), borderFrame.height());
        }
      }

      // Each else branch relies on an earlier merge having kept its target. When bottom equals
      // right and top but not left, topBorder is still set. When bottom equals right but not top,
      // rightBorder was not merged and is still set.
      if (bottomBorderColor == rightBorderColor && bottomBorderColor == topBorderColor && bottomBorderColor == leftBorderColor) {
        leftBorder.addPath(bottomBorder);
        bottomBorder = null;
      } else if (bottomBorderColor == rightBorderColor && bottomBorderColor == topBorderColor) {
        topBorder.addPath(bottomBorder);
        bottomBorder = null;
      } else if (bottomBorderColor == rightBorderColor) {
        rightBorder.addPath(bottomBorder);
        bottomBorder = null;
      }
    }
  }
  
  /**
   * Unboxes the gradient stop locations; a null list or element throws.
   */
  private static float[] toFloatArray(List<Float> list) {
    float[] ret = new float[list.size()];
    int i = 0;
    for (Float e : list)  
        ret[i++] = e.floatValue();
    return ret;
  }

  /**
   * Unboxes the gradient colours; a null list or element throws.
   */
  private static int[] toIntArray(List<Integer> list) {
    int[] ret = new int[list.size()];
    int i = 0;
    for (Integer e : list)  
        ret[i++] = e.intValue();
    return ret;
  }  

  /**
   * Parses space-separated functions such as "hue-rotate(90deg) saturate(50%)", which give
   * hueRotate 90, saturation 50 and brightness 0. Values are truncated to ints, and contrast is
   * always passed as 0. Tokens without '(' and unknown function names are ignored.
   */
  private void setupColorFilter() {
    if (style.containsKey("filter")) {
      String[] filters = ((String)style.get("filter")).split(" ");
      int hueRotate = 0, brightness = 0, saturation = 0;
      for (String filter : filters) {
        int openParen = filter.indexOf('(');
        int closeParen = filter.indexOf(')');
        if (openParen != -1) {
          int n = (int)Float.parseFloat(filter.substring(openParen + 1, closeParen).trim().replaceFirst("%$", "").replaceFirst("deg$", ""));
          if (filter.startsWith("hue-rotate")) hueRotate = n;
          else if (filter.startsWith("brightness")) brightness = n;
          else if (filter.startsWith("saturate")) saturation = n;
        }
      }
      colorFilter = ColorFilterGenerator.adjustColor(brightness, 0, saturation, hueRotate);
    }
  }

  /**
   * Padding uses the parent's size, border widths use the state-aware lookup, and the radius is
   * stored raw. hasBorder is true if any side has a width key for the current state, even one
   * whose value is 0.
   */
  private void setupParams(View view) {
    if (style.containsKey("padding-top"))
      topPaddingWidth = (int)absoluteOrRelativeHeightValue(view, (String)style.get("padding-top"));
    if (style.containsKey("padding-right"))
      rightPaddingWidth = (int)absoluteOrRelativeWidthValue(view, (String)style.get("padding-right"));
    if (style.containsKey("padding-bottom"))
      bottomPaddingWidth = (int)absoluteOrRelativeHeightValue(view, (String)style.get("padding-bottom"));
    if (style.containsKey("padding-left"))
      leftPaddingWidth = (int)absoluteOrRelativeWidthValue(view, (String)style.get("padding-left"));

    topBorderWidth = returnModalValue("border-top-width");
    rightBorderWidth = returnModalValue("border-right-width");
    bottomBorderWidth = returnModalValue("border-bottom-width");
    leftBorderWidth = returnModalValue("border-left-width");

    if (style.containsKey("border-radius"))
      borderRadius = (Float)style.get("border-radius");

    this.hasBorder = (hasModalValue("border-top-width")
      || hasModalValue("border-right-width")
      || hasModalValue("border-bottom-width")
      || hasModalValue("border-left-width"));
  }

  @Override
  public void draw(Canvas canvas) {
    if (viewRef.get() != null) {
      // Frames, border paths and image layers are built on the first draw, because the view's size
      // is not known at construction, and again on the first draw after the bounds change.
      if (isFirstLoad) {
        final long startTime = System.nanoTime();

        // The padding frame is moved so its top-left corner sits just inside the left and top
        // borders.
        this.paddingFrame = BackgroundStyler.paddingframeForView(viewRef.get());
        this.paddingFrame.offsetTo(leftBorderWidth, topBorderWidth);
        // Under a box-shadow this is a layer inset from the view's right and bottom: keep to its bounds.
        this.paddingFrame.right -= viewRef.get().getWidth() - getBounds().width();
        this.paddingFrame.bottom -= viewRef.get().getHeight() - getBounds().height();
        // The border frame wraps the padding frame. For example, a 100x40 padding frame with 2 px
        // borders gives a 104x44 border frame.
        this.borderFrame = new Rect(0, 0, leftBorderWidth + rightBorderWidth + paddingFrame.width(), topBorderWidth + bottomBorderWidth + paddingFrame.height());
        // Paths need borderFrame and layers need paddingFrame, so both run only after the frames
        // are set.
        setupBorder(viewRef.get());
        setupBackgroundImages();

        AbstractDalmeRoImpl.stylingTime += (System.nanoTime() - startTime);
        isFirstLoad = false;
      }

      // Nothing is drawn until the view has a size
      if (viewRef.get().getHeight() <= 0 || viewRef.get().getWidth() <= 0) {
        return;
      }

      // The colour goes underneath, then the images, and the border on top.
      drawBackgroundColor(canvas);
      drawBackgroundImages(canvas);
      drawBorder(canvas);
    }
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    isFirstLoad = true;
  }

  @Override
  public void setAlpha(int alpha) {}
  @Override
  public void setColorFilter(ColorFilter cf) {}
  @Override
  public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  @Override
  public Drawable mutate() {
    return super.mutate();
  }
}
