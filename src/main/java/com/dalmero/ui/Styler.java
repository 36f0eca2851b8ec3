package com.dalmero.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.assets.AssetDownloader;
import com.dalmero.cssparser.Rule;
import com.dalmero.ui.drawables.BackgroundDrawable;
import com.dalmero.ui.drawables.LayerDrawable;
import com.dalmero.ui.drawables.ShapeDrawable;
import com.dalmero.ui.views.MarkerTextView;
import com.dalmero.util.DalmeRoColors;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs the styling on a view
 */
public class Styler {

	/**
	 * Shared by every styleView call and not cleared here. styleView reads it after
	 * Matcher.styleForView, and applyAnimationToView writes keyframe values into it, so its
	 * contents reflect the last view styled.
	 */
	static final Map<String, Object> matchesStyles = new HashMap<>(16);
	
	/**
	 * If an animation is applied, this method performs it by looking up where to animation to and then using the Android Animation API to achieve that end point.
	 * @param view The view to animate
	 */
	private static void applyAnimationToView(View view) {
		// An animation runs only when the view's styles name one and the stylesheet defines an
		// animation under that exact name.
		boolean hasAnimations = AssetDownloader.shared.style.animations != null && AssetDownloader.shared.style.animations.size() > 0 && matchesStyles.containsKey("animation-name") && AssetDownloader.shared.style.animations.containsKey(matchesStyles.get("animation-name"));
		if(hasAnimations) {
			HashMap<String, Object> animation = AssetDownloader.shared.style.animations.get(matchesStyles.get("animation-name"));
			// The "to" keyframe overwrites matched values in the shared map. This runs after
			// applyStyleToView, so these values only set animation targets and are not applied
			// statically in this pass.
			if(animation.containsKey("to")) {
				HashMap<String, Object> to = (HashMap<String, Object>)animation.get("to");
				for(String key : to.keySet()) {
					matchesStyles.put(key, to.get(key));
				}
			}
			
			// The number is read as seconds, e.g. "1.5s" becomes 1.5 and then 1500 ms below; "ms"
			// reads as thousandths, e.g. "500ms" becomes 500e-3. If absent, the value is 0.
			float delay = matchesStyles.containsKey("animation-delay") ? Float.parseFloat(((String)matchesStyles.get("animation-delay")).toLowerCase().replace("ms", "e-3").replace("s", "")) : 0;
			float duration = matchesStyles.containsKey("animation-duration") ? Float.parseFloat(((String)matchesStyles.get("animation-duration")).toLowerCase().replace("ms", "e-3").replace("s", "")) : 0;
			
			List<Animator> animations = new ArrayList<>();
			
			// Opacity is the only property animated. Other "to" keys are copied but get no
			// animator. The alpha animates from the view's current alpha to the target.
			if(matchesStyles.containsKey("opacity")) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", Float.parseFloat((String)matchesStyles.get("opacity")));
				anim.setDuration((long)(1000 * duration));
				animations.add(anim);
			}
			
			// With no opacity the set is empty, and starting it changes nothing.
			AnimatorSet set = new AnimatorSet();
			set.playTogether(animations);
			set.setStartDelay((long)(delay * 1000));
			set.start();
		}
	}

	/**
	 * Styles a view given a mapping of all the styles that should be applied.
	 * @param activity The current activity
	 * @param matchesStyles The collection of styles
	 * @param view The view to style
	 * @param background The background drawable currently associated with the view
	 * @param animate Animation flag (not used here)
	 */
	public static void applyStyleToView(final Activity activity, final Map<String, Object> matchesStyles, final View view, final BackgroundDrawable background, boolean animate) {
		if(AbstractDalmeRoImpl.debugLogEnabled) Log.d("dalmeRo", "Styling view: " + view.getClass());
		// Views not yet measured are skipped unless they are in the action bar, under a
		// LinearLayout parent, or a RelativeLayout row of a ListView.
		if(view.getWidth() <= 0 || view.getHeight() <= 0) {
			boolean isInActionBar = DalmeRoPrivateUtils.isInsideActionBar(view);
			boolean isInLayout = AbstractDalmeRoImpl.getParent(view) != null && LinearLayout.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass());
			boolean isContentOfListView = AbstractDalmeRoImpl.getParent(view) != null && RelativeLayout.class.isAssignableFrom(view.getClass()) && ListView.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass());
			
			if(!isInActionBar && !isInLayout && !isContentOfListView) {
				return; 
			}
		}
		
		// Layout, background and font run first. The loop below skips their keys so they are not
		// applied twice.
		LayoutStyler.layout(matchesStyles, view); 
		BackgroundStyler.background(activity, matchesStyles, view, background); 
		FontStyler.font(activity, matchesStyles, view);
		
		for(String key : matchesStyles.keySet()) {
			
			// Each key has its own try, so a bad value is logged and the remaining keys are still
			// applied.
			try {
				String simpleValue = null; 
				Object value = matchesStyles.get(key);
				// A null value throws here and is logged by the catch. Non-string values, such as
				// Integer colours, leave simpleValue null.
				if(String.class.isAssignableFrom(value.getClass())) {
					simpleValue = (String)value;
				}
				if(key.equals("top") || key.equals("left") || key.equals("right") || key.equals("bottom") || key.equals("width") || key.equals("height")) {
					//processed above 
				} else if(key.startsWith("margin-")) {
					//processed above
				} else if(key.startsWith("font")) {
					//processed above
				} else if(key.startsWith("-nc-focus") || key.startsWith("-nc-active")) {
					//processed when creating the drawables for background
				} else if(key.startsWith("background")) {
					//processed above
				} else if(key.startsWith("border")) {
					//processed above 
				} else if(key.startsWith("padding")) {
					//processed above 
				} else {
		            if(key.equalsIgnoreCase("opacity")) {
		            	view.setAlpha(Float.parseFloat((String)value));
		            } else if(key.equalsIgnoreCase("display")){
		            	// Any value containing "none" hides the view. INVISIBLE keeps its layout
		            	// space, unlike GONE.
		            	if(simpleValue.contains("none")) {
		            		view.setVisibility(View.INVISIBLE);
		            	} else {
		            		view.setVisibility(View.VISIBLE);
		            	}
		            } else if(key.equalsIgnoreCase("style-guide-visible")) {
		            	StyleGuideStyler.styleGuide(activity, view, simpleValue);
		            } else if(key.equalsIgnoreCase("box-shadow")) {
		            	boxShadow(view, simpleValue);
		            } else if(key.equalsIgnoreCase("text") && TextView.class.isAssignableFrom(view.getClass())) {
		            	((TextView)view).setText(simpleValue);
		            } else if(key.equalsIgnoreCase("text-transform") && TextView.class.isAssignableFrom(view.getClass())) {
		            	TextStyler.textTransform(view, simpleValue);
		            } else if(key.equalsIgnoreCase("text-overflow") && TextView.class.isAssignableFrom(view.getClass())) {
		            	TextStyler.textOverflow(view, simpleValue);
		            } else if(key.equalsIgnoreCase("text-shadow") && TextView.class.isAssignableFrom(view.getClass())) {
		            	TextStyler.textShadow(view, simpleValue);
		            } else if(key.equalsIgnoreCase("text-color") || key.equalsIgnoreCase("color")) {
		            	// Colour values must be Integer ARGB, or the cast throws and is logged. A
		            	// Button with -nc-active-color gets the active colour while pressed and
		            	// this colour otherwise.
		            	if(Button.class.isAssignableFrom(view.getClass()) && matchesStyles.containsKey("-nc-active-color")) {
		            		// A negated attribute matches when that state is absent, so the two
		            		// rows never overlap.
		            		int[][] states = new int[][] {
		            			    new int[] { -android.R.attr.state_pressed }, // not pressed
		            			    new int[] {  android.R.attr.state_pressed }  // pressed
		            			};
		            			int[] colors = new int[] {
					                    (Integer)value,
					                    (Integer)matchesStyles.get("-nc-active-color")
					            };
		            			ColorStateList buttonTextColorStateList = new ColorStateList(states, colors);
		            			((Button)view).setTextColor(buttonTextColorStateList);
		            	} else if(TextView.class.isAssignableFrom(view.getClass())) {
		            		((TextView)view).setTextColor((Integer)value);
		            	}
		            } else if(key.equalsIgnoreCase("placeholder-color")) {
		            	if(TextView.class.isAssignableFrom(view.getClass())) {
		            		((TextView)view).setHintTextColor((Integer)value);
		            	}
		            } else if(key.equalsIgnoreCase("text-align") && TextView.class.isAssignableFrom(view.getClass())) {
		            	TextStyler.textAlign(view, simpleValue);
		            } else {
		            	// Unknown keys land here, and so do text-specific keys on views that are
		            	// not a TextView.
		            	Log.w("dalmeRo", "Warning could not process: " + key + " : " + simpleValue);
		            } 
				}
			} catch(Exception ex) {
				String message;
				// Some exceptions, such as a plain NullPointerException, carry no message, so
				// toString is used instead.
				if(ex.getLocalizedMessage() != null) {
					message = ex.getLocalizedMessage();
				} else {
					message = ex.toString();
				}
				
				Log.e("dalmeRo", message, ex);
			}
		}
	}
	

	/**
	 * Performs styling for all the box-shadow rules.  Box shadows are built as ShapeDrawables from the parsed offsets and color.
	 * @param view The view to style
	 * @param value The box shadow CSS value
	 */
	private static void boxShadow(View view, String value) {

		// Tokens are read as "x y [blur] [spread] [colour] [inset]". For "2px 3px 4px 1px red
		// inset", inset is dropped, red becomes the colour, 1px (spread) is dropped and 4px is
		// read as blur. Only a "px" suffix is stripped before parsing integers.
		List<String> values = new ArrayList<String>(Arrays.asList((value.split(" "))));
		int color = Color.BLACK;
		int xOffset = 0;
		int yOffset = 0;
		
		if(values.size() > 1) {
			xOffset = Integer.parseInt(values.get(0).trim().replaceFirst("px$", ""));
			yOffset = Integer.parseInt(values.get(1).trim().replaceFirst("px$", ""));
		}
		
		if(values.get(values.size() - 1).toLowerCase().equalsIgnoreCase("inset")) {
			values.remove(values.size() - 1);
		}
		
		// Exactly two tokens means there is no colour, and the shadow stays black.
		if(values.size() > 2) {
			color = DalmeRoColors.parseColor(values.get(values.size() - 1));
			values.remove(values.size() - 1);
		}
			
		if(values.size() > 3) {
			values.remove(values.size() - 1);
		}
		
		if(values.size() > 2) {
			// blur radius is parsed but not applied
			Integer.parseInt((values.get(values.size() - 1)).trim().replaceFirst("px$", ""));
			values.remove(values.size() - 1);
		}
		
		List<Drawable> drawables = new ArrayList<Drawable>(4);
		// The bounds grow by the offsets. A 100x50 view with offsets 4,6 gives 104x56.
		Rect bounds = new Rect(0, 0, view.getWidth() + xOffset, view.getHeight() + yOffset);
		// This traces an L-shaped band along the right and bottom edges. With the example above
		// the points run (100,6) (104,6) (104,56) (4,56) (4,50) (100,50).
		Path shadowPath = new Path();
		shadowPath.moveTo(bounds.width() - xOffset, yOffset);
		shadowPath.lineTo(bounds.width(), yOffset);
		shadowPath.lineTo(bounds.width(), bounds.height());
		shadowPath.lineTo(xOffset, bounds.height());
		shadowPath.lineTo(xOffset, bounds.height() - yOffset);
		shadowPath.lineTo(bounds.width() - xOffset, bounds.height() - yOffset);

		// The shape's standard size equals the bounds, so path coordinates map one to one at that
		// size.
		PathShape shadowShape = new PathShape(shadowPath, bounds.width(), bounds.height());
		ShapeDrawable shadowDrawable = new ShapeDrawable(shadowShape);
		shadowDrawable.getPaint().setColor(color);	

		drawables.add(shadowDrawable);
		
		shadowDrawable.setPadding( 0, 0, xOffset, yOffset);
		// The shadow is the bottom layer; its padding insets the current background, drawn above it.
		Drawable background = view.getBackground();
		// The shadow of an earlier pass is replaced, not stacked under another one.
		if(background instanceof LayerDrawable) background = ((LayerDrawable)background).getNumberOfLayers() > 1 ? ((LayerDrawable)background).getDrawable(1) : null;
		if(background != null) drawables.add(background);
		BackgroundStyler.setBackgroundDrawable(view, new LayerDrawable(drawables.toArray(new Drawable[drawables.size()])));
	}
	
	/**
	 * Clears and old background, including any markers associated with the view.  This is used prior to re-styling a view.
	 * @param view The view to clear the old background of.
	 */
	private static void clearOldBackground(View view) {
		if(StyleGuideStyler.markerViews.containsKey(view)) {
			for(MarkerTextView textView : StyleGuideStyler.markerViews.get(view)) {
				ViewGroup parent = (ViewGroup)textView.getParent();
				parent.removeView(textView);	
			}
		}
		
		StyleGuideStyler.markerViews.remove(view);

		Drawable backgroundDrawable = view.getBackground();
		// Only a BackgroundDrawable installed by this library is removed. Any other background is
		// left in place.
		if(backgroundDrawable != null && BackgroundDrawable.class.isAssignableFrom(backgroundDrawable.getClass())) {
			BackgroundStyler.setBackgroundDrawable(view, null);
		}
	}

	/**
	 * Removes all caches related to a view
	 * @param view Removes all cached rules related to a view
	 */
	public static void removeView(View view) {
		// Drops this view's entries from the per-view caches so a detached view is not held or
		// reused.
		BackgroundStyler.borderBox.remove(view);
		LayoutStyler.originBox.remove(view);
		LayoutStyler.originPaddingBox.remove(view);
		Matcher.inheritedProperties.remove(view);
		BackgroundStyler.originalBackgroundColor.remove(view); 
		Matcher.tableRuleSubset.remove(view); 
		Matcher.tempTableRuleSubset.remove(view); 
	}

	/**
	 * Forgets all style caches
	 */
	public static void resetCachesForNewStyle() {
		Matcher.inheritedProperties.clear();
		LayoutStyler.paddingBox.clear();
		BackgroundStyler.borderBox.clear();
		Matcher.tableRuleSubset.clear();
		Matcher.tempTableRuleSubset.clear();
	}


	/**
	 * Styles a single view.
	 * @param rules The list of all rules to match against
	 * @param activity The current activity
	 * @param rootView The view to style.
	 * @param animate Animation flag passed on to applyStyleToView.
	 */
	public static void styleView(List<Rule> rules, Activity activity, View rootView, boolean animate) {
		// Style-guide markers are overlays added by this library and are never styled themselves.
		if(MarkerTextView.class.isAssignableFrom(rootView.getClass())) { 
			return;
		}
		
		// Views hidden by display:none are INVISIBLE, so they are skipped until something else
		// makes them visible again.
		if(rootView.getVisibility() != View.VISIBLE) {
			return;
		}
		
		Matcher.styleForView(rules, activity, rootView);
		
		long start = 0;
		if(AbstractDalmeRoImpl.debugLogEnabled) { 
			start = System.nanoTime();
		}
		BackgroundDrawable background;
		background = null;
		// The current BackgroundDrawable is captured before clearOldBackground removes it, so
		// background styling can still receive it.
		if(rootView.getBackground() != null && BackgroundDrawable.class.isAssignableFrom(rootView.getBackground().getClass())) {
			background = (BackgroundDrawable)rootView.getBackground();
		}
		clearOldBackground(rootView);
		if(!matchesStyles.isEmpty()) {
			Styler.applyStyleToView(activity, matchesStyles, rootView, background, animate);
		}
		
		// This runs even with no matches. It returns early unless an animation name matched.
		Styler.applyAnimationToView(rootView);
		// start stays 0 without debug logging, which is why the accumulation is guarded the same
		// way.
		if(AbstractDalmeRoImpl.debugLogEnabled) { AbstractDalmeRoImpl.stylingTime += System.nanoTime() - start; }
	}
}
