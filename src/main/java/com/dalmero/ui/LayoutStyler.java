/*
 * Positions and sizes a measured view from CSS-like box properties. layout() starts from a box
 * recorded the first time it sees each view and applies width and height, with percentages and
 * aspect-preserving scaling for images. It then applies left, top, right, bottom and margins, and
 * grows the result by padding and border widths into an outer box kept in
 * BackgroundStyler.borderBox. It sets the view's padding through padding(), calls view.layout with
 * the outer box and passes that box to setLayout, which writes layout params to match the parent
 * type. The static maps are keyed by view and shared by every call; this class only adds entries
 * to them.
 */
package com.dalmero.ui;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.ui.drawables.BackgroundDrawable;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LayoutStyler {

    /**
     * The box [x, y, width, height] in pixels each view had the first time layout() handled it.
     * Later calls start from this box, so applying the same style again does not compound. For a
     * view inside a LinearLayout, x and y are its left and top margins rather than its position.
     * setLayout also compares against this box.
     */
    public static final Map<View,int[]> originBox = new ConcurrentHashMap<View,int[]>(16);

    /**
     * Padding [left, top, right, bottom] a view had before its first styling. It is stored only
     * when some side was above zero, and padding() falls back to it for sides the style leaves
     * unset.
     */
    static final Map<View,int[]> originPaddingBox = new ConcurrentHashMap<View,int[]>(16);

    /**
     * Content box widened by the style's padding, as [x, y, width, height]; it is rewritten on
     * each layout() call that gets past the guard.
     */
    static final Map<View,int[]> paddingBox = new ConcurrentHashMap<View,int[]>(16);

    /**
     * True when any property handled by layout() or padding() is present; without one, layout()
     * does nothing.
     */
    private static boolean hasLayout(final Map<String,Object> cssProps) {
        return cssProps.containsKey("width")||cssProps.containsKey("height")||
               cssProps.containsKey("left")||cssProps.containsKey("right")||cssProps.containsKey("top")||cssProps.containsKey("bottom")||
               cssProps.containsKey("margin-top")||cssProps.containsKey("margin-right")||cssProps.containsKey("margin-bottom")||cssProps.containsKey("margin-left")||
               cssProps.containsKey("border-left-width")||cssProps.containsKey("border-top-width")||cssProps.containsKey("border-right-width")||cssProps.containsKey("border-bottom-width")||
               hasPadding(cssProps);
    }

    private static boolean hasPadding(final Map<String,Object> props) {
        return props.containsKey("padding-left")||props.containsKey("padding-top")||props.containsKey("padding-right")||props.containsKey("padding-bottom");
    }

    public static void layout(final Map<String,Object> cssProps, final View view) {
        // Views in the action bar are skipped. So is a view not yet measured (zero width or
        // height), since its origin box would be empty.
        if (!DalmeRoPrivateUtils.isInsideActionBar(view) && hasLayout(cssProps) && view.getWidth()!=0 && view.getHeight()!=0) {

            int x;
            int y;
            int w=0;
            int h=0;

            if (originBox.containsKey(view)) {
                x = originBox.get(view)[0];
                y = originBox.get(view)[1];
                w = originBox.get(view)[2];
                h = originBox.get(view)[3];
            } else {
                // In a LinearLayout the position comes from the flow, so the origin records the
                // current margins; the params are expected to be LinearLayout.LayoutParams for the
                // cast.
                if (LinearLayout.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
                    originBox.put(view, new int[]{p.leftMargin, p.topMargin, view.getWidth(), view.getHeight()});
                    view.requestLayout();
                } else {
                    originBox.put(view, new int[]{view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()});
                }

                x = originBox.get(view)[0];
                y = originBox.get(view)[1];
                w = originBox.get(view)[2];
                h = originBox.get(view)[3];

                // Padding is remembered only if some side is non-zero. A view that had none later
                // gets zero on each side plus the style's values.
                if (view.getPaddingLeft() > 0 || view.getPaddingTop() > 0 || view.getPaddingBottom() > 0 || view.getPaddingRight() > 0) {
                    originPaddingBox.put(view, new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()});
                }

            }

            if (cssProps.containsKey("width")) {
                boolean percentage = false;
                String widthValue = (String)cssProps.get("width");

                if (widthValue != null) {
                    // A "%" width is first converted as dips and then replaced by a share of the
                    // parent's width, e.g. 50% of 720 gives 360. If the parent isn't a View, the
                    // dips result stays.
                    if (widthValue.endsWith("%")) {
                        percentage = true;
                    } else if (widthValue.equalsIgnoreCase("auto")) {
                        // "auto" keeps the origin width, which is in pixels already.
                        widthValue = null;
                    }
                }
                if (widthValue != null) {
                    w = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), DalmeRoPrivateUtils.parseFloat(widthValue));
                }

                if (percentage) {
                    if (View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                        w = (int) (((double) DalmeRoPrivateUtils.parseFloat(widthValue) * (double) (AbstractDalmeRoImpl.getParent(view).getWidth()) / 100));
                    }
                }

                // Images keep their aspect ratio by scaling the height by newWidth / originWidth.
                // For example, a 200x100 origin set to width 400 has ratio 0.5 and gets height
                // 200.
                if (ImageView.class.isAssignableFrom(view.getClass())) {
                    float ratio = (float) originBox.get(view)[2] / (float) w;
                    h = (int) ((float) h / ratio);
                }
            }

            // Unlike width, height has no "auto" case.
            if (cssProps.containsKey("height")) {
                boolean percentage = false;
                String heightValue = (String)cssProps.get("height");
                if (heightValue != null && heightValue.endsWith("%")) {
                    percentage = true;
                }
                // height before this rule, already scaled by width for images
                int previousHeight = h;
                h = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), DalmeRoPrivateUtils.parseFloat(heightValue));
                if (percentage) {
                    if (View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                        h = (int) (((double) DalmeRoPrivateUtils.parseFloat(heightValue) * (double) (AbstractDalmeRoImpl.getParent(view).getHeight()) / 100));
                    }
                }
                // For images the width scales with the height, measured against the height after
                // the width rule. Continuing the example, 400x200 set to height 100 has ratio 2
                // and gets width 200, so when both are given, height decides the final size.
                if (ImageView.class.isAssignableFrom(view.getClass())) {
                    float ratio = (float)previousHeight / (float)h;
                    w = (int)((float)w / ratio);
                }
            }

            // x starts from the origin: "left" replaces it and margin-left is added on top.
            // margin-right is read only when margin-left is "auto", so margin-right alone does not
            // move the view.
            if (cssProps.containsKey("left") || cssProps.containsKey("margin-left")) {
                float marginLeft = x;
                if (cssProps.containsKey("left")) {
                    marginLeft = BackgroundDrawable.absoluteOrRelativeWidthValue(view, (String) cssProps.get("left"));
                }
                if (cssProps.containsKey("margin-left")) {
                    String marginLeftS = ((String)cssProps.get("margin-left"));
                    String marginRightS = ((String)cssProps.get("margin-right"));

                    // When the parent is a View, "auto" on both sides centres the view with
                    // integer division, e.g. (720 - 200) / 2 = 260. "auto" on the left alone
                    // right-aligns the view, less margin-right when that is set. In both cases the
                    // "left" value is discarded.
                    if (marginLeftS.equals("auto")) {
                        if (marginRightS != null && marginRightS.equals("auto")) {
                            if (View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                                marginLeft = (AbstractDalmeRoImpl.getParent(view).getWidth()-w)/2;
                            }
                        } else if (marginRightS != null) {
                            if (View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                                marginLeft = (AbstractDalmeRoImpl.getParent(view).getWidth()-w);
                            }
                            marginLeft = marginLeft - BackgroundDrawable.absoluteOrRelativeWidthValue(view, marginRightS);
                        }
                        else {
                            if (View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                                marginLeft = (AbstractDalmeRoImpl.getParent(view).getWidth()-w);
                            }
                        }
                    }
                    else{
                        marginLeft += BackgroundDrawable.absoluteOrRelativeWidthValue(view, marginLeftS);
                    }
                }
                x = (int)marginLeft;
            }

            // Same pattern for y: "top" replaces the origin y and margin-top is added; there is no
            // "auto" case.
            if (cssProps.containsKey("top") || cssProps.containsKey("margin-top")) {
                float marginTop = y;
                if (cssProps.containsKey("top")) {
                    marginTop = BackgroundDrawable.absoluteOrRelativeHeightValue(view, (String) cssProps.get("top"));
                }
                if (cssProps.containsKey("margin-top")) {
                    marginTop += BackgroundDrawable.absoluteOrRelativeHeightValue(view, (String) cssProps.get("margin-top"));
                }
                y = (int)marginTop;
            }

            // "right" overrides x: x = parentWidth - right - w, less padding and border below.
            // Only "px" and "%" are stripped and the value is not converted from dips. Percentages
            // use integer maths, e.g. 10% of 720 is 72, so x = 720 - 72 - 200 = 448.
            if (cssProps.containsKey("right")) {
                int parentWidth = AbstractDalmeRoImpl.getParent(view).getWidth();
                boolean percentage = false;
                String rightString = (String)cssProps.get("right");
                if (rightString != null) {
                    if (rightString.endsWith("px")) {
                        rightString = rightString.substring(0, rightString.length() - 2);
                    } else if (rightString.endsWith("%")) {
                        rightString = rightString.substring(0, rightString.length() - 1);
                        percentage = true;
                    }
                }
                // Any unit other than "px" or "%", or a null value, makes Float.parseFloat throw,
                // and nothing in layout() catches it.
                int pxValue = (int)Float.parseFloat(rightString);
                if (percentage) {
                    if (View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                        pxValue = (AbstractDalmeRoImpl.getParent(view).getWidth()*pxValue)/100;
                    }
                }
                int rightEdge = parentWidth - pxValue;
                x = rightEdge - w;
            }

            // Mirrors "right": y = parentHeight - bottom - h, with the same stripping and the same
            // exceptions. For example, 5% of 1280 is 64, so a view 100 high gets y = 1280 - 64 -
            // 100 = 1116.
            if (cssProps.containsKey("bottom")) {
                int parentHeight = AbstractDalmeRoImpl.getParent(view).getHeight();
                boolean percentage = false;
                String bottomString = (String)cssProps.get("bottom");
                if (bottomString != null) {
                    if (bottomString.endsWith("px")) {
                        bottomString = bottomString.substring(0, bottomString.length() - 2);
                    } else if (bottomString.endsWith("%")) {
                        bottomString = bottomString.substring(0, bottomString.length() - 1);
                        percentage = true;
                    }
                }
                int pxValue = (int)Float.parseFloat(bottomString);
                if (percentage) {
                    if (View.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
                        pxValue = (AbstractDalmeRoImpl.getParent(view).getHeight()*pxValue)/100;
                    }
                }
                int bottomEdge = parentHeight - pxValue;
                y = bottomEdge - h;
            }

            // These paddings come from the style alone, not from the origin padding; they size the
            // padding box, and padding() sets the view's actual padding.
            int paddingTop = 0;
            int paddingRight = 0;
            int paddingBottom = 0;
            int paddingLeft = 0;
            if (cssProps.containsKey("padding-top")) {
                paddingTop = (int) BackgroundDrawable.absoluteOrRelativeHeightValue(view, (String) cssProps.get("padding-top"));
            }
            if (cssProps.containsKey("padding-right")) {
                paddingRight = (int) BackgroundDrawable.absoluteOrRelativeWidthValue(view, (String) cssProps.get("padding-right"));
            }
            if (cssProps.containsKey("padding-bottom")) {
                paddingBottom = (int) BackgroundDrawable.absoluteOrRelativeHeightValue(view, (String) cssProps.get("padding-bottom"));
            }
            if (cssProps.containsKey("padding-left")) {
                paddingLeft = (int) BackgroundDrawable.absoluteOrRelativeWidthValue(view, (String) cssProps.get("padding-left"));
            }
            paddingBox.put(view, new int[]{x, y, w + paddingLeft + paddingRight, h + paddingTop + paddingBottom});

            int borderTop=0;
            int borderRight=0;
            int borderBottom=0;
            int borderLeft=0;

            // Border widths must be Float values in the map, unlike the String properties above,
            // and are converted from dips to pixels.
            if (cssProps.containsKey("border-top-width")) {
                borderTop = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) cssProps.get("border-top-width"));
            }
            if (cssProps.containsKey("border-right-width")) {
                borderRight = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) cssProps.get("border-right-width"));
            }
            if (cssProps.containsKey("border-bottom-width")) {
                borderBottom = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) cssProps.get("border-bottom-width"));
            }
            if (cssProps.containsKey("border-left-width")) {
                borderLeft = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) cssProps.get("border-left-width"));
            }

            // "right" and "bottom" place the outer box, so its padding and border move it back.
            if (cssProps.containsKey("right")) {
                x -= paddingLeft + paddingRight + borderLeft + borderRight;
            }
            if (cssProps.containsKey("bottom")) {
                y -= paddingTop + paddingBottom + borderTop + borderBottom;
            }

            // The outer box adds padding and border to the content size, as in CSS content-box
            // sizing. For example, width 200 with 10px padding and a 2px border on each side gives
            // 224.
            BackgroundStyler.borderBox.put(view, new int[]{x, y, w + paddingRight + paddingLeft + borderLeft + borderRight, h + paddingTop + paddingBottom + borderTop + borderBottom});

            // The view's padding becomes padding plus border, so its content is inset by the same
            // amounts added to the outer box.
            padding(cssProps, view);

            // The stored outer box is applied twice: view.layout moves the view at once, and
            // setLayout rewrites its params so the parent's next pass uses the new size and
            // margins.
            if (BackgroundStyler.borderBox.containsKey(view)) {
                x = BackgroundStyler.borderBox.get(view)[0];
                y = BackgroundStyler.borderBox.get(view)[1];
                w = BackgroundStyler.borderBox.get(view)[2];
                h = BackgroundStyler.borderBox.get(view)[3];


                view.layout(x, y, x + w, y+h);
                setLayout(view, x, y, w, h);
            }
        }
    }

    /**
     * Each side gets the style's padding if given, else the padding recorded before the first
     * styling, else zero, plus that side's border width. For example, an origin left padding of 8
     * and a border-left-width converting to 4px give a left padding of 12.
     */
    private static void padding(final Map<String,Object> css, final View view) {
        int padding_top = 0;
        int padding_right = 0;
        int padding_bottom = 0;
        int padding_left = 0;

        if (originPaddingBox.containsKey(view)) {
            padding_left = originPaddingBox.get(view)[0];
            padding_top = originPaddingBox.get(view)[1];
            padding_right = originPaddingBox.get(view)[2];
            padding_bottom = originPaddingBox.get(view)[3];
        }

        if (css.containsKey("padding-top")) {
            padding_top = (int) BackgroundDrawable.absoluteOrRelativeHeightValue(view, (String) css.get("padding-top"));
        }
        if (css.containsKey("padding-right")) {
            padding_right = (int) BackgroundDrawable.absoluteOrRelativeWidthValue(view, (String) css.get("padding-right"));
        }
        if (css.containsKey("padding-bottom")) {
            padding_bottom = (int) BackgroundDrawable.absoluteOrRelativeHeightValue(view, (String) css.get("padding-bottom"));
        }
        if (css.containsKey("padding-left")) {
            padding_left = (int) BackgroundDrawable.absoluteOrRelativeWidthValue(view, (String) css.get("padding-left"));
        }
        int borderTop=0;
        int borderRight=0;
        int borderBottom=0;
        int borderLeft=0;

        if (css.containsKey("border-top-width")) {
            borderTop = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) css.get("border-top-width"));
        }
        if (css.containsKey("border-right-width")) {
            borderRight = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) css.get("border-right-width"));
        }
        if (css.containsKey("border-bottom-width")) {
            borderBottom = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) css.get("border-bottom-width"));
        }
        if (css.containsKey("border-left-width")) {
            borderLeft = (int) DalmeRoPrivateUtils.dipsToPixels(view.getContext(), (Float) css.get("border-left-width"));
        }

        view.setPadding(padding_left+borderLeft, padding_top+borderTop, padding_right+borderRight, padding_bottom+borderBottom);
    }

    /**
     * Turns a box into layout params suited to the view's parent. The window's root decor view is
     * left alone. Exceptions, such as a params class without a MarginLayoutParams constructor, are
     * logged and not rethrown.
     */
    public static void setLayout(final View target, final int x, final int y, final int w, final int h) {
        try {
            boolean layoutSet = true;
            if (originBox.containsKey(target)) {
                int ox = originBox.get(target)[0];
                int oy = originBox.get(target)[1];
                int ow = originBox.get(target)[2];
                int oh = originBox.get(target)[3];
                // Compares the origin with the view's current bounds, which layout() has just set,
                // so a box equal to the origin skips the params update.
                layoutSet = ox != target.getLeft() || oy != target.getTop() || ow != target.getWidth() || oh != target.getHeight();
            }

            if (layoutSet && !target.getClass().getName().endsWith("PhoneWindow$DecorView")) {
                boolean isLinearOrRelativeLayout = (LinearLayout.class.isAssignableFrom(target.getClass()) || RelativeLayout.class.isAssignableFrom(target.getClass())) ? true : false;
                boolean insideListView = target.getParent() != null && ListView.class.isAssignableFrom(target.getParent().getClass());
                boolean isRelativeLayoutParams = false;
                if ((target.getLayoutParams() != null && RelativeLayout.LayoutParams.class.isAssignableFrom(target.getLayoutParams().getClass())) || (target.getParent() != null && RelativeLayout.class.isAssignableFrom(target.getParent().getClass()))) {
                    isRelativeLayoutParams = true;
                }
                boolean isLinearLayoutParams = false;
                if ((target.getLayoutParams() != null && LinearLayout.LayoutParams.class.isAssignableFrom(target.getLayoutParams().getClass())) || (target.getParent() != null && LinearLayout.class.isAssignableFrom(target.getParent().getClass()))) {
                    isLinearLayoutParams = true;
                }
                boolean isFrameLayout = FrameLayout.class.isAssignableFrom(target.getClass());

                // A LinearLayout or RelativeLayout target, or a row inside a ListView, keeps its
                // params and holds only the bounds set before this call.
                if (isLinearOrRelativeLayout || insideListView) {
                    //nothing just set layout
                } else if (isRelativeLayoutParams) {
                    // The new params carry only the size and the left and top margins, so rules or
                    // weights in the old params are not kept.
                    ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w, h);
                    marginLayoutParams.setMargins(x, y, 0, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginLayoutParams);
                    target.setLayoutParams(params);
                } else if (isLinearLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w, h);
                    marginLayoutParams.setMargins(x, y, 0, 0);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(marginLayoutParams);
                    target.setLayoutParams(params);
                } else if (isFrameLayout) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w, h);
                    marginLayoutParams.setMargins(x, y, 0, 0);
                    // The params are rebuilt only when absent, or when their class is
                    // FrameLayout.LayoutParams or one of its superclasses. Gravity TOP anchors the
                    // view to the top so the top margin places it.
                    if (target.getLayoutParams() == null || target.getLayoutParams().getClass().isAssignableFrom(FrameLayout.LayoutParams.class)) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(marginLayoutParams);
                        params.gravity = Gravity.TOP;
                        target.setLayoutParams(params);
                    } else {
                        Log.w("dalmeRo", "Can't change layout on " + target.getClass() + " due to unrecognized layout params: " + target.getLayoutParams().getClass());
                    }
                } else {
                    // Any other params are rebuilt by reflection through their MarginLayoutParams
                    // constructor and cast to FrameLayout.LayoutParams. If the params are null,
                    // lack that constructor or are not frame params, the exception goes to the
                    // catch below.
                    Constructor constructor = target.getLayoutParams().getClass().getConstructor(ViewGroup.MarginLayoutParams.class);
                    ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w, h);
                    marginLayoutParams.setMargins(x, y, 0, 0);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) constructor.newInstance(marginLayoutParams);
                    params.gravity = Gravity.TOP;
                    target.setLayoutParams(params);
                }
            }
        } catch (Exception e) {
            Log.e("dalmeRo","dalmeRo could not change layout of "+target+" in "+target.getParent(),e);
        }
    }

}
