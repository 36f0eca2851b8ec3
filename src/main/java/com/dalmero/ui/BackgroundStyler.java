/*
 * Builds and installs background drawables for a view from a resolved style map. background() is
 * the entry point: when the style has any background or border-width key it either reuses a
 * matching BackgroundDrawable or builds new ones, and when the view already carries a framework
 * StateListDrawable it rebuilds that list state by state so pressed or focused entries get their
 * own drawable. StateListDrawable internals are read through reflected methods cached in static
 * fields shared by backgroundForStateList and setDrawablesForButton. Border and padding boxes
 * stored per view as {x, y, width, height} arrays are turned into Rects, falling back to the
 * view's own bounds.
 */
package com.dalmero.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmero.ui.drawables.BackgroundDrawable;
import com.dalmero.ui.drawables.ShadedOverlayDrawable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackgroundStyler {

    /**
     * Per-view border box as {x, y, width, height}, read by borderframeForView; as a
     * ConcurrentHashMap it rejects null keys and values.
     */
    static final Map<View, int[]> borderBox = new ConcurrentHashMap<View, int[]>(16);
    public static final Map<View,Integer> originalBackgroundColor = new ConcurrentHashMap<View,Integer>(16);
    /**
     * Reflected StateListDrawable accessors, looked up together while getStateCount is null and
     * then reused by both state-list methods.
     */
    private static Method getStateDrawable=null,getStateDrawableIndex=null,getStateCount=null,getStateSetIndex=null;

    /**
     * Does nothing unless hasBackground finds a background or border-width key. The style map is
     * cast to HashMap for the BackgroundDrawable constructors, so callers must pass a HashMap or
     * the cast throws ClassCastException.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void background(Activity activity, Map<String, Object> fullStyle,View view,BackgroundDrawable backgrounddrawable) {
        if(BackgroundStyler.hasBackground(fullStyle)) {
            // Reuses the caller's drawable only when it was built from an equal style map, so an
            // unchanged style is not rebuilt.
            if(backgrounddrawable!=null&&backgrounddrawable.style.equals(fullStyle)) {
                setBackgroundDrawable(view,backgrounddrawable);
            }
            else {
                BackgroundDrawable normalbackgroundDrawable = new BackgroundDrawable(view,(HashMap) fullStyle,false, false);
                // A framework StateListDrawable background is rebuilt entry by entry rather than
                // replaced, so every state keeps a drawable.
                if(view.getBackground()!=null&&StateListDrawable.class.isAssignableFrom(view.getBackground().getClass())) {
                    if(EditText.class.isAssignableFrom(view.getClass())) {
                        Rect rect = borderframeForView(view);

                        if(fullStyle.containsKey("-nc-focus-border-bottom-color")||fullStyle.containsKey("-nc-focus-background-image")||fullStyle.containsKey("-nc-focus-background-color")) {
                        }
                        else if(fullStyle.containsKey("-nc-focus-background-image")) {
                        }
                        // Same constructor with the last flag set; this drawable goes to the
                        // focused entries of the rebuilt list, and an EditText gets no pressed
                        // drawable.
                        BackgroundDrawable focusBackgroundDrawable = new BackgroundDrawable(view,(HashMap) fullStyle, false, true);
                        com.dalmero.ui.drawables.StateListDrawable d = setDrawablesForButton(view, rect, normalbackgroundDrawable,null, focusBackgroundDrawable);
                        // Installing a new background can reset the view's padding from the
                        // drawable, so the left padding is saved first and put back afterwards.
                        int paddingLeft = view.getPaddingLeft();
                        // A null result means the reflective lookup failed, and the existing
                        // background is left in place.
                        if(d!=null)
                            setBackgroundDrawable(view, d);
                        view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                    }
                    else     {
                        Rect rect = borderframeForView(view);
                        Drawable d = null;
                        // Without an active-state background in the style, pressed entries get the
                        // normal drawable under a ShadedOverlayDrawable rounded by border-radius,
                        // which defaults to 0 and must be stored as a Float.
                        boolean activeStyleHasBackground = fullStyle.containsKey("-nc-active-background-color") || fullStyle.containsKey("-nc-active-background-image");
                        if(!activeStyleHasBackground) {
                            float border_radius = ((fullStyle.containsKey("border-radius")) ? (Float) fullStyle.get("border-radius") : 0);
                            d = new ShadedOverlayDrawable(normalbackgroundDrawable,border_radius);
                        }
                        else {
                            // Otherwise a BackgroundDrawable with the first flag set is built for
                            // the pressed entries.
                            d = new BackgroundDrawable(view,(HashMap) fullStyle,true, false);
                        }
                        // No focus drawable is passed here, so focused entries get the normal
                        // drawable.
                        com.dalmero.ui.drawables.StateListDrawable r = setDrawablesForButton(view, rect, normalbackgroundDrawable,d, null);
                        if(r!=null)
                            setBackgroundDrawable(view,r);
                    }
                }
                else {
                    // A view without a state-list background just gets the normal drawable.
                    setBackgroundDrawable(view,normalbackgroundDrawable);

                }

                // An ImageView whose style sets background-image has its foreground image made
                // fully transparent, leaving the styled background visible.
                if(ImageView.class.isAssignableFrom(view.getClass())) {
                    if(fullStyle.containsKey("background-image")) {
                        setImageToTransparent((ImageView) view);
                    }
                }
            }
        }
    }

    /**
     * Returns the drawable of the first entry whose state set contains state_pressed (pressed
     * true) or lacks it (pressed false). Returns null when the background is not a framework
     * StateListDrawable, the reflective lookup fails or an invocation throws. Example: entries
     * {pressed}, {focused}, {} with pressed false return the focused entry's drawable, since it is
     * the first without state_pressed.
     */
    public static Drawable backgroundForStateList(Button button, boolean pressed) {
        Drawable result = null;

        if(Button.class.isAssignableFrom(button.getClass())) {
            Drawable d = button.getBackground();
            if(d!=null&&StateListDrawable.class.isAssignableFrom(d.getClass())) {
                if(getStateCount==null) {
                    try {
                        getStateCount = StateListDrawable.class.getMethod("getStateCount");
                        getStateDrawableIndex = StateListDrawable.class.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "findStateDrawableIndex" : "getStateDrawableIndex", int[].class); // renamed on API 29
                        getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable",int.class);
                        getStateSetIndex = StateListDrawable.class.getMethod("getStateSet", int.class);
                    } catch (Exception e) {
                        Log.e("dalmeRo", "Unable to style StateListDrawables (buttons)",e);
                        return null;
                    }
                }
                StateListDrawable statedarwable = (StateListDrawable)d;
                try {
                    // getStateSet(i) gives the set for entry i, and getStateDrawableIndex maps
                    // that set back to the index of the drawable it matches.
                    int n = (Integer) getStateCount.invoke(statedarwable);
                    for (int i = 0; i < n; i++) {
                        int[] stateset = (int[]) getStateSetIndex.invoke(statedarwable, i);
                        int drawableIndex = (Integer) getStateDrawableIndex.invoke(statedarwable, new Object[]{stateset});
                        boolean ispressed = false;
                        // Ends with ispressed true exactly when some element of the set is
                        // state_pressed; an empty set leaves it false.
                        for (int k = 0; k < stateset.length; k++) {
                            if(stateset[k]==android.R.attr.state_pressed)  {
                                ispressed = true;
                            }
                            else
                                ispressed = false;

                            if(ispressed)
                                break;
                        }
                        if(ispressed==pressed) {
                            result = (Drawable)getStateDrawable.invoke(d, drawableIndex);
                            break;
                        }

                    }
                } catch (Exception e) {
                }
            }
        }
        // An exception from any reflected call leaves result null.
        return result;
    }

    /**
     * Converts the stored {x, y, width, height} border box into a Rect with right = x + width and
     * bottom = y + height; for example {10, 20, 100, 50} gives (10, 20, 110, 70). Views without a
     * border box use the padding box instead.
     */
    static Rect borderframeForView(View maskView) {
        Rect result = null;
        if(!borderBox.containsKey(maskView)) {
            result = paddingframeForView(maskView);
        }
        else {
            int x = 	borderBox.get(maskView)[0];
            int y = 	borderBox.get(maskView)[1];
            int width = borderBox.get(maskView)[2];
            int height = borderBox.get(maskView)[3];
            result = new Rect(x,y,x+width,y+height);
        }
        return result;
    }

    /**
     * True when any of the six keys is present, whatever its value, so a border width alone is
     * enough to give the view a background drawable.
     */
    static boolean hasBackground(Map<String, Object> fullStyledictionary) {
        return fullStyledictionary.containsKey("background-color")
                ||fullStyledictionary.containsKey("background-image")
                ||fullStyledictionary.containsKey("border-left-width")
                ||fullStyledictionary.containsKey("border-top-width")
                ||fullStyledictionary.containsKey("border-right-width")
                ||fullStyledictionary.containsKey("border-bottom-width");
    }
    /**
     * Returns the same bitmap when all four insets are 0; otherwise a new transparent ARGB_8888
     * bitmap enlarged by the insets, with the source drawn at (left, top). Example: a 100x50 image
     * with left 4, right 6, top 2 and bottom 0 yields a 110x52 bitmap with the image at (4, 2).
     */
    private static Bitmap inset(Bitmap backgroundImage, int left, int top, int right, int bottom) {
        if(top==0&&right==0&&bottom==0&&left==0) {
            return backgroundImage;
        }
        else {
            Bitmap.Config c = Bitmap.Config.ARGB_8888;
            Bitmap newbitmap = Bitmap.createBitmap(backgroundImage.getWidth()+left+right, backgroundImage.getHeight()+top+bottom,c);
            Canvas newcanvas = new Canvas(newbitmap);
            newcanvas.drawARGB(0, 255, 255, 255);
            newcanvas.drawBitmap(backgroundImage, (float)left, (float)top, null);
            return newbitmap;
        }
    }
    /**
     * Uses LayoutStyler.paddingBox when it holds an {x, y, width, height} entry for the view;
     * otherwise the view's own left, top, right and bottom, which are positions within its parent.
     */
    public static Rect paddingframeForView(View view) {
        Rect result;
        if(!LayoutStyler.paddingBox.containsKey(view)) 		{
            result = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
        }
        else 		{
            int x = 	LayoutStyler.paddingBox.get(view)[0];
            int y = 	LayoutStyler.paddingBox.get(view)[1];
            int width = LayoutStyler.paddingBox.get(view)[2];
            int height = LayoutStyler.paddingBox.get(view)[3];
            result = new Rect(x,y,x+width,y+height);
        }
        return result;
    }

    /**
     * Square of side 2 * radius centred on the point; radius 5 at (10, 10) gives (5, 5, 15, 15).
     */
    public static RectF pointToInnerRect(float radius,PointF ellipsepoint)
    {
        float x  = ellipsepoint.x;
        float y = ellipsepoint.y;
        return new RectF(x-radius,y-radius,x+radius,y+radius);
    }

    /**
     * API 16 and later use setBackground; older levels fall back to the deprecated
     * setBackgroundDrawable with the same drawable.
     */
    @SuppressLint("NewApi")
    static void setBackgroundDrawable(View view,Drawable d) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(d);
        }
        else {
            view.setBackgroundDrawable(d);
        }
    }

    /**
     * Copies the entries of the view's framework StateListDrawable into a new com.dalmero
     * StateListDrawable with the same bounds, adding the state sets in original index order but
     * swapping in the given drawables. The view must already have a background, or getBounds
     * throws. Returns null only when the reflective lookup fails; a background that is not a
     * framework StateListDrawable yields a list with no states.
     */
    private static com.dalmero.ui.drawables.StateListDrawable setDrawablesForButton(View button, Rect borderFrame, Drawable normalBackgroundDrawable, Drawable pressedBackgroundDrawable, Drawable focusBackgroundDrawable) {
        Drawable stateListDrawable = button.getBackground();
        com.dalmero.ui.drawables.StateListDrawable updatedStateListDrawable = new com.dalmero.ui.drawables.StateListDrawable();
        updatedStateListDrawable.setBounds(stateListDrawable.getBounds());
        if(StateListDrawable.class.isAssignableFrom(stateListDrawable.getClass())) {
            if(getStateCount==null) {
                try {
                    getStateCount = StateListDrawable.class.getMethod("getStateCount");
                    getStateDrawableIndex = StateListDrawable.class.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "findStateDrawableIndex" : "getStateDrawableIndex", int[].class); // renamed on API 29
                    getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable",int.class);
                    getStateSetIndex = StateListDrawable.class.getMethod("getStateSet", int.class);
                } catch (Exception e) {
                    Log.e("dalmeRo", "Unable to style StateListDrawables (buttons)",e);
                    return null;
                }
            }
            StateListDrawable statedarwable = (StateListDrawable) stateListDrawable;
            try {
                int n = (Integer) getStateCount.invoke(statedarwable);
                for (int i = 0; i < n; i++) {
                    int[] stateset = (int[]) getStateSetIndex.invoke(statedarwable, i);

                    boolean ispressed = false,isfocused = false;
                    // The scan stops at the first element that is state_pressed or state_focused,
                    // and only that element's flag is true; for example {focused, pressed} counts
                    // as focused.
                    for (int k = 0; k < stateset.length; k++) {
                        if(stateset[k]==android.R.attr.state_pressed)  {
                            ispressed = true;
                        }
                        else
                            ispressed = false;
                        if(stateset[k]==android.R.attr.state_focused)  {
                            isfocused = true;
                        }
                        else
                            isfocused = false;

                        if(ispressed||isfocused)
                            break;
                    }
                    // The pressed drawable is used only when it is non-null, then the focus
                    // drawable likewise; every other entry, including the default empty set, gets
                    // the normal drawable.
                    if(ispressed&&pressedBackgroundDrawable!=null)
                        updatedStateListDrawable.addState(stateset, pressedBackgroundDrawable);
                    else if(isfocused&&focusBackgroundDrawable!=null)
                        updatedStateListDrawable.addState(stateset, focusBackgroundDrawable);
                    else
                        updatedStateListDrawable.addState(stateset, normalBackgroundDrawable);
                }
            } catch (Exception e) {
                // An invocation failure is logged and the partly filled list is still returned.
                Log.e("dalmeRo", e.getMessage(),e);
            }
        }
        return updatedStateListDrawable;
    }

    /**
     * API 16 and later use setImageAlpha(0); older levels use setAlpha(0), which also sets the
     * alpha of the image drawable.
     */
    @SuppressLint("NewApi")
    static void setImageToTransparent(ImageView v) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            v.setImageAlpha(0);
        }
        else {
            v.setAlpha(0);
        }
    }

}
