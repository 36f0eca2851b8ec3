/*
 * Draws a debug style guide over a running activity: for a view whose style-guide value is "true",
 * it adds to the content root a dark label with a selector-like path for the view and, unless the
 * label is forced to the top, a transparent frame outlined by a one-dip border built by border.
 * Overlays are placed in coordinates relative to the content root and kept per view in
 * markerViews, where a child's label looks up its parent's label to avoid overlapping it.
 * styleGuideText builds the text, in a longer form with class names and ancestors for the log
 * line. Views inside a ListView also register their list and attach AssetDownloader.shared as its
 * scroll listener.
 */
package com.dalmero.ui;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.assets.AssetDownloader;
import com.dalmero.ui.drawables.BackgroundDrawable;
import com.dalmero.ui.drawables.LayerDrawable;
import com.dalmero.ui.drawables.ShapeDrawable;
import com.dalmero.ui.views.MarkerTextView;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StyleGuideStyler {
    /**
     * Per styled view, its overlays: the label first and, when drawn, the frame second; index 0 is
     * read as the label when placing a child's label.
     */
    public static final Map<View, List<MarkerTextView>> markerViews = new ConcurrentHashMap<View, List<MarkerTextView>>(16);

    /**
     * Builds a LayerDrawable of four side shapes, in the order left, right, bottom, top, sized to
     * the view plus paddings and border widths. Values must have the types cast below: colors
     * Integer, paddings String, widths Float in dips; otherwise a ClassCastException follows.
     */
    static Drawable border(View aView, Map<String, Object> aMatchesStyles) {
        int topColor = 0;
        int rightColor = 0;
        int bottomColor = 0;
        int leftColor = 0;
        int topPadding = 0;
        int rightPadding = 0;
        int bottomPadding = 0;
        int leftPadding = 0;
        int topSize = 0;
        int rightSize = 0;
        int bottomSize = 0;
        int leftSize = 0;
        int radius = 0;

        if (aMatchesStyles.containsKey("border-top-color")) topColor = ((Integer) aMatchesStyles.get("border-top-color"));
        if (aMatchesStyles.containsKey("border-right-color")) rightColor = ((Integer) aMatchesStyles.get("border-right-color"));
        if (aMatchesStyles.containsKey("border-bottom-color")) bottomColor = ((Integer) aMatchesStyles.get("border-bottom-color"));
        if (aMatchesStyles.containsKey("border-left-color")) leftColor = ((Integer) aMatchesStyles.get("border-left-color"));

        // Vertical paddings resolve against the view's height and horizontal ones against its
        // width.
        if (aMatchesStyles.containsKey("padding-top"))
            topPadding = (int) BackgroundDrawable.absoluteOrRelativeHeightValue(aView, (String) aMatchesStyles.get("padding-top"));
        if (aMatchesStyles.containsKey("padding-right"))
            rightPadding = (int) BackgroundDrawable.absoluteOrRelativeWidthValue(aView, (String) aMatchesStyles.get("padding-right"));
        if (aMatchesStyles.containsKey("padding-bottom"))
            bottomPadding = (int) BackgroundDrawable.absoluteOrRelativeHeightValue(aView, (String) aMatchesStyles.get("padding-bottom"));
        if (aMatchesStyles.containsKey("padding-left"))
            leftPadding = (int) BackgroundDrawable.absoluteOrRelativeWidthValue(aView, (String) aMatchesStyles.get("padding-left"));

        if (aMatchesStyles.containsKey("border-top-width"))
            topSize = (int) DalmeRoPrivateUtils.dipsToPixels(aView.getContext(), ((Float) aMatchesStyles.get("border-top-width")));
        if (aMatchesStyles.containsKey("border-right-width"))
            rightSize = (int) DalmeRoPrivateUtils.dipsToPixels(aView.getContext(), ((Float) aMatchesStyles.get("border-right-width")));
        if (aMatchesStyles.containsKey("border-bottom-width"))
            bottomSize = (int) DalmeRoPrivateUtils.dipsToPixels(aView.getContext(), ((Float) aMatchesStyles.get("border-bottom-width")));
        if (aMatchesStyles.containsKey("border-left-width"))
            leftSize = (int) DalmeRoPrivateUtils.dipsToPixels(aView.getContext(), ((Float) aMatchesStyles.get("border-left-width")));

        // Only px is stripped before parsing, so a radius with any other unit throws
        // NumberFormatException.
        if (aMatchesStyles.containsKey("border-radius")) radius = (int) Float.parseFloat(aMatchesStyles.get("border-radius").toString().replace("px", ""));

        List<Drawable> layers = new ArrayList<Drawable>(4);

        // Uses the current size, so the view must already be laid out; at 0 by 0 the area is only
        // as large as the borders and paddings.
        int width = aView.getWidth();
        int height = aView.getHeight();

        // Sizes here are already pixels; e.g. a 100 by 40 view with no padding and 1-pixel borders
        // gives a 102 by 42 area.
        RectF area = new RectF(0, 0, width + rightPadding + (rightSize) + (leftPadding + leftSize), height + bottomPadding + topPadding + (topSize + bottomSize));
        // Reference points for the corner arcs, inset from each edge by the radius and, for the
        // inner ones, also by that side's border width.
        PointF innerRightTop = new PointF(area.width() - rightSize - radius, topSize + radius);
        PointF innerRightBottom = new PointF(area.width() - rightSize - radius, area.height() - (bottomSize + radius));
        PointF innerLeftTop = new PointF(leftSize + radius,
                topSize + radius);
        PointF innerLeftBottom = new PointF(leftSize + radius,
                area.height() - (bottomSize + radius));

        PointF outerRightTop = new PointF(area.width() - radius, radius);
        PointF outerRightBottom = new PointF(area.width() - radius, area.height() - radius);
        PointF outerLeftTop = new PointF(radius, radius);
        PointF outerLeftBottom = new PointF(radius, area.height() - radius);


        // With no positive width no layers are added and no padding is set, giving a LayerDrawable
        // with no layers.
        boolean drawBorder = (topSize > 0 || rightSize > 0 || bottomSize > 0 || leftSize > 0);

        if (drawBorder) {
            Path left = new Path();

            // With a radius each side is traced through four 45-degree arcs on the inner and outer
            // corner ovals, turning back at the corner diagonal.
            if (radius > 0) {
                left.arcTo(BackgroundStyler.pointToInnerRect(radius, innerLeftTop), 180, 45, false);
                left.arcTo(BackgroundStyler.pointToInnerRect(radius, outerLeftTop), 225, -45, false);
                left.arcTo(BackgroundStyler.pointToInnerRect(radius, outerLeftBottom), 180, -45, false);
                left.arcTo(BackgroundStyler.pointToInnerRect(radius, innerLeftBottom), 135, 45, false);
            } else {
                // Without a radius each side is a trapezoid whose ends run diagonally to the inner
                // corners, so neighbouring sides meet on the corner diagonals.
                left.moveTo(0, 0);
                left.lineTo(leftSize, topSize);
                left.lineTo(leftSize, area.height() - bottomSize);
                left.lineTo(0, area.height());
            }

            PathShape leftShape = new PathShape(left, area.width(), area.height());
            ShapeDrawable leftDrawable = new ShapeDrawable(leftShape);
            leftDrawable.getPaint().setColor(leftColor);
            layers.add(leftDrawable);

            Path right = new Path();

            if (radius > 0) {
                right.arcTo(BackgroundStyler.pointToInnerRect(radius, innerRightBottom), 0, 45, false);
                right.arcTo(BackgroundStyler.pointToInnerRect(radius, outerRightBottom), 45, -45, false);
                right.arcTo(BackgroundStyler.pointToInnerRect(radius, outerRightTop), 0, -45, false);
                right.arcTo(BackgroundStyler.pointToInnerRect(radius, innerRightTop), -45, 45, false);
            } else {
                right.moveTo(area.width(), area.height());
                right.lineTo(area.width() - rightSize, area.height() - bottomSize);
                right.lineTo(area.width() - rightSize, topSize);
                right.lineTo(area.width(), 0);
            }

            PathShape rightShape = new PathShape(right, area.width(), area.height());
            ShapeDrawable rightDrawable = new ShapeDrawable(rightShape);
            rightDrawable.getPaint().setColor(rightColor);
            layers.add(rightDrawable);

            Path bottom = new Path();

            if (radius > 0) {
                // Top and bottom arcs sweep 49 degrees, e.g. 94 to 143 on the inner left-bottom
                // oval, which overlaps the 135 to 180 range of the left side's arc there by 8
                // degrees.
                bottom.arcTo(BackgroundStyler.pointToInnerRect(radius, innerLeftBottom), 94, 49, false);
                bottom.arcTo(BackgroundStyler.pointToInnerRect(radius, outerLeftBottom), 139, -49, false);
                bottom.arcTo(BackgroundStyler.pointToInnerRect(radius, outerRightBottom), 86, -49, false);
                bottom.arcTo(BackgroundStyler.pointToInnerRect(radius, innerRightBottom), 41, 49, false);
            } else if (bottomSize > 0) {
                bottom.moveTo(0, area.height());
                bottom.lineTo(0, area.height() - 1);
                bottom.lineTo(leftSize, area.height() - (bottomSize + 1));
                bottom.lineTo(leftSize, area.height() - bottomSize);
                bottom.lineTo(area.width() - rightSize, area.height() - bottomSize);
                bottom.lineTo(area.width() - rightSize, area.height() - (bottomSize + 1));
                bottom.lineTo(area.width(), area.height() - 1);
                bottom.lineTo(area.width(), area.height());
            }

            PathShape bottomShape = new PathShape(bottom, area.width(), area.height());
            ShapeDrawable bottomDrawable = new ShapeDrawable(bottomShape);
            bottomDrawable.getPaint().setColor(bottomColor);
            layers.add(bottomDrawable);

            Path top = new Path();
            if (radius > 0) {
                top.arcTo(BackgroundStyler.pointToInnerRect(radius, outerLeftTop), 266, -49, false);
                top.arcTo(BackgroundStyler.pointToInnerRect(radius, innerLeftTop), 221, 49, false);
                top.arcTo(BackgroundStyler.pointToInnerRect(radius, innerRightTop), -86, 49, false);
                top.arcTo(BackgroundStyler.pointToInnerRect(radius, outerRightTop), -41, -49, false);
            } else if (topSize > 0) {
                // As with the bottom, the diagonal ends sit one pixel lower than the mitre,
                // overlapping the side shapes by a one-pixel band.
                top.moveTo(0, 0);
                top.lineTo(area.width(), 0);
                top.lineTo(area.width(), 1);
                top.lineTo(area.width() - rightSize, topSize + 1);
                top.lineTo(area.width() - rightSize, topSize);
                top.lineTo(leftSize, topSize);
                top.lineTo(leftSize, topSize + 1);
                top.lineTo(0, 1);
            }

            PathShape topShape = new PathShape(top, area.width(), area.height());
            ShapeDrawable topDrawable = new ShapeDrawable(topShape);
            topDrawable.getPaint().setColor(topColor);
            layers.add(topDrawable);

            ((ShapeDrawable) layers.get(layers.size() - 1)).setPadding(leftSize + leftPadding, topSize + topPadding, rightSize + rightPadding, bottomSize + bottomPadding);
        }

        return new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
    }

    /**
     * Adds overlays only when aStyleGuideValue is "true" in any letter case; positions and sizes
     * are read from the laid-out views, so this runs after layout.
     */
    static void styleGuide(Activity aContext, View aView, String aStyleGuideValue) {
        if (!aStyleGuideValue.equalsIgnoreCase("true")) return;

        if (DalmeRoPrivateUtils.hasSuperViewOfClass(aView, ListView.class)) {
            ListView list = (ListView) DalmeRoPrivateUtils.getSuperViewOfClass(aView, ListView.class);
            AbstractDalmeRoImpl.scrollingViewsForStyleGuide.add(list);

            // Removing before adding keeps repeated calls from registering the same listener
            // twice.
            list.getViewTreeObserver().removeOnScrollChangedListener(AssetDownloader.shared);
            list.getViewTreeObserver().addOnScrollChangedListener(AssetDownloader.shared);
        }

        ViewGroup parent = (ViewGroup) aContext.findViewById(android.R.id.content);
        // The content root itself gets no overlay.
        if (parent.equals(aView)) return;

        int[] parentLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        int[] viewLocation = new int[2];
        aView.getLocationInWindow(viewLocation);
        // Converts window coordinates into ones relative to the content root, where the overlays
        // are added.
        viewLocation[0] -= parentLocation[0];
        viewLocation[1] -= parentLocation[1];

        // 16 dips is both the label height and the top band used for forceTop.
        int padding = (int) DalmeRoPrivateUtils.dipsToPixels(aView.getContext(), 16.0f);

        // The view starts within that top band and reaches to within 5 pixels of the root's bottom
        // or past it, so there is no room below; e.g. root height 800, band 48, view at y 20 with
        // height 790 gives 20 <= 48 and 815 > 800, so the label goes to y 0 with no frame.
        boolean forceTop = viewLocation[1] <= padding && viewLocation[1] + aView.getHeight() + 5 > parent.getHeight();
        // When set, no overlay is drawn at all: the view starts above the root's top, or, not
        // forced to the top, its bottom runs past the root's bottom.
        boolean flipOver = viewLocation[1] < 0 || (!forceTop && viewLocation[1] + aView.getHeight() > parent.getHeight());


        // Otherwise the label sits directly below the view.
        int topLocation = (forceTop ? 0 : viewLocation[1] + aView.getHeight());
        // The log line uses the long text with class names and the ancestor path; the label uses
        // the short overlay form.
        Log.i("dalmeRo", "Style Guide " + styleGuideText(aContext, aView, false) + " at " + Arrays.asList(viewLocation[0], viewLocation[1], aView.getWidth(), aView.getHeight()));
        CharSequence text = styleGuideText(aContext, aView, true);

        if (!flipOver) {
            MarkerTextView overlay = new MarkerTextView(parent.getContext());

            overlay.setBackgroundColor(android.graphics.Color.argb(150, 2, 2, 2));
            overlay.setTextColor(android.graphics.Color.WHITE);
            overlay.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            overlay.setTextSize(12);
            overlay.setText(text);

            int xPos = viewLocation[0];
            int yPos = topLocation;

            // topLocation now holds the label's bottom edge.
            topLocation += padding;

            // shift the label right if it would overlap the parent's label
            View parentView = AbstractDalmeRoImpl.getParent(aView);
            if (parentView != null && markerViews.containsKey(parentView)) {
                MarkerTextView parentLabel = markerViews.get(parentView).get(0);

                // Moves only when the parent's label overlaps both vertically and horizontally,
                // e.g. a parent label ending at x 200 pushes a label starting at x 40 over to 200.
                if (parentLabel != null && (topLocation >= parentLabel.getTop() + (padding / 2) && yPos < parentLabel.getBottom() && xPos < parentLabel.getRight()))
                    xPos = parentLabel.getRight();
            }

            // Width is the measured text plus 4 dips.
            overlay.layout(xPos, yPos, (int) overlay.getPaint().measureText(text.toString()) + xPos + (int) DalmeRoPrivateUtils.dipsToPixels(aView.getContext(), 4), topLocation);
            overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            LayoutStyler.setLayout(overlay, overlay.getLeft(), overlay.getTop(), overlay.getWidth(), overlay.getHeight());

            parent.addView(overlay);

            if (!forceTop) {
                MarkerTextView frame = new MarkerTextView(parent.getContext());

                frame.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                frame.setText("");
                frame.setTextColor(android.graphics.Color.TRANSPARENT);
                frame.layout(viewLocation[0], viewLocation[1], viewLocation[0] + aView.getWidth(), viewLocation[1] + aView.getHeight());
                frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                LayoutStyler.setLayout(frame, frame.getLeft(), frame.getTop(), frame.getWidth(), frame.getHeight());
                // Same translucent dark tone as the label background.
                int rgb = android.graphics.Color.argb(150, 2, 2, 2);
                HashMap<String, Object> strokeProperties = new HashMap<String, Object>();

                strokeProperties.put("border-top-color", rgb);
                strokeProperties.put("border-right-color", rgb);
                strokeProperties.put("border-bottom-color", rgb);
                strokeProperties.put("border-left-color", rgb);

                strokeProperties.put("border-top-width", 1.0f);
                strokeProperties.put("border-right-width", 1.0f);
                strokeProperties.put("border-bottom-width", 1.0f);
                strokeProperties.put("border-left-width", 1.0f);

                // The frame was laid out to the view's bounds just above, which border needs
                // because it reads the frame's width and height.
                BackgroundStyler.setBackgroundDrawable(frame, border(frame, strokeProperties));

                parent.addView(frame);
                // Label first and frame second, matching the index 0 lookup used for a child's
                // label.
                markerViews.put(aView, Arrays.asList(overlay, frame));
            } else {
                markerViews.put(aView, Arrays.asList(overlay));
            }
        }
    }

    /**
     * Builds a selector-like description of aView. With aOverlayFlag false it adds the view's
     * class name and, when the view has no id, the parent's text followed by " > ", recursing up
     * until an ancestor with an id or a direct child of the content root; with true only classes,
     * id and position appear. E.g. a second TextView without id or classes, under a LinearLayout
     * that is not a direct child of the content root and whose id name is list, gives
     * linearlayout#list > textview:nth-of-type(2).
     */
    static StringBuilder styleGuideText(Activity aContext, View aView, Boolean aOverlayFlag) {
        StringBuilder sb = new StringBuilder(32);
        ViewGroup parent = (ViewGroup) aContext.findViewById(android.R.id.content);

        // The content root and its direct children are named after the activity, e.g. MainActivity
        // becomes maincontroller.
        if (aView == parent || AbstractDalmeRoImpl.getParent(aView) == parent) {
            String className = aContext.getClass().getSimpleName().toLowerCase();
            if (className.endsWith("activity")) className = className.replace("activity", "controller");
            sb.append(className);
        } else {
            if (!aOverlayFlag) {
                String className = aView.getClass().getSimpleName().toLowerCase();
                if (className.equals("imageview")) className = "img";
                sb.append(className);
            }
        }

        // Each class is written as .name, preceded by a space when text comes before it, and one
        // trailing space follows the whole list.
        if (AbstractDalmeRoImpl.getCSSClasses(aView) != null) {
            for (String cl : AbstractDalmeRoImpl.getCSSClasses(aView)) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(".");
                sb.append(cl);
            }
            sb.append(" ");
        }

        String idName = DalmeRoPrivateUtils.getIdForView(aContext, aView);

        // A direct child of the content root is always shown as #view, even if it has an id.
        if (AbstractDalmeRoImpl.getParent(aView) == parent) sb.append("#view");
        else if (idName != null) sb.append("#").append(idName);
        else if (AbstractDalmeRoImpl.getParent(aView) != null) {
            if (!aOverlayFlag) sb.insert(0, styleGuideText(aContext, AbstractDalmeRoImpl.getParent(aView), false) + " > ");
            int index = DalmeRoPrivateUtils.getNthOfType(aView);
            // The position is shown when the index is above 1 or countOfType reports more than one
            // view of this type.
            boolean useNumber = (index > 1 || DalmeRoPrivateUtils.countOfType(aView) > 1);

            if (useNumber) sb.append(":nth-of-type(").append(index).append(")");
        }

        return sb;
    }
}
