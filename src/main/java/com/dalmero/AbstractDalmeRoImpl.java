/*
 * Applies parsed CSS rules to the view trees of registered activities and keeps them styled as the
 * UI changes. Stylesheets arrive through styleWithCSS (plain text, a cached remote file or a
 * bundled asset) or through styleWithLESS, which compiles in a WebView and returns the result
 * through finishedStyleWithLESS. Each new stylesheet resets old caches, is parsed into the static
 * style, and then every registered activity is restyled. Hierarchy, global-layout and scroll
 * listeners on the shared instance restyle added views, content whose bounds changed, and
 * style-guide scroll containers. Activities enter through styleNewActivity and leave through
 * stopStylingActivity, and the per-activity collections are changed while synchronized on the
 * inherited activities list.
 */
package com.dalmero;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.dalmero.assets.AssetDownloader;
import com.dalmero.cssparser.CSSParser;
import com.dalmero.cssparser.Rule;
import com.dalmero.cssparser.Selector;
import com.dalmero.cssparser.Style;
import com.dalmero.enums.RemoteContentRefreshPeriod;
import com.dalmero.interfaces.CSSAssetsLoadingListener;
import com.dalmero.ui.LayoutStyler;
import com.dalmero.ui.StyleGuideStyler;
import com.dalmero.ui.Styler;
import com.dalmero.ui.views.MarkerTextView;
import com.dalmero.util.DalmeRoAssetCache;
import com.dalmero.util.DalmeRoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AbstractDalmeRoImpl extends AssetDownloader implements ViewGroup.OnHierarchyChangeListener,
		ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

	/**
	 * Activities already styled after their first global layout. onGlobalLayout uses membership
	 * here to style each activity once before it starts tracking that activity's bounds.
	 */
	private static final List<Activity> activitiesAfterLayout = new ArrayList<Activity>();

	/**
	 * CSS class names per view. addCSSClass does not check for duplicates, so a class added twice
	 * is stored twice, and removeCSSClass drops only one occurrence.
	 */
	public static final HashMap<View, List<String>> cssClasses = new HashMap<View, List<String>>();
	/**
	 * At most one CSS id per view. setCSSId with a null id removes the entry.
	 */
	public static final HashMap<View, String> cssIds = new HashMap<View, String>();
	/**
	 * Last recorded bounds of each activity's content view as [left, top, width, height].
	 * onGlobalLayout compares these with the current bounds to detect a layout change.
	 */
	private static final ConcurrentHashMap<Activity, List<Integer>> activitiesContentView = new ConcurrentHashMap<Activity, List<Integer>>();


	/**
	 * Parents that getParent falls back to when a view has no live View parent.
	 */
	public static final ConcurrentHashMap<View, ViewGroup> parentStore = new ConcurrentHashMap<View, ViewGroup>();
	public static final ConcurrentHashMap<View, Integer> positionStore = new ConcurrentHashMap<View, Integer>();

	/**
	 * Duration of the last stylesheet parse in nanoseconds, reported in the debug profiling log.
	 */
	private static long totalParsingTime = 0;

	/**
	 * Reset to zero at each styleViewsAndProfile call and logged in milliseconds by dividing by
	 * 1,000,000.
	 */
	public static long selectorTime = 0;
	static long totalSelectorTime = 0;
	public static long stylingTime = 0;

	/**
	 * Scroll containers whose scrolling triggers a style-guide refresh. resetStyle detaches the
	 * shared scroll listener from each one and empties the set.
	 */
	public static final Set<ViewGroup> scrollingViewsForStyleGuide = new HashSet<ViewGroup>();

	/**
	 * Static guard that stops refreshCSS from starting another download while one is still
	 * running.
	 */
	private static boolean isLoading = false;
    private final String licenseKey = null;
    private final String version = "1.0.9";
    /**
     * Makes the start message in styleWithCSS appear once per instance.
     */
    private boolean hasStarted = false;

	/**
	 * Set on the shared instance by the URL overload of styleWithCSS.
	 */
	public URL remoteHost = null;

    /**
     * Total time of the last profiled styling pass, for example "12.35ms". It is set only when
     * debug logging is enabled.
     */
    public static String profilingString;

    /**
     * Appends to the view's existing list, or to a new list when the view has none. A null view or
     * class is ignored. The put is what stores a newly created list.
     */
    public static void addCSSClass(View v, String cssClass){
        if (v != null && cssClass != null) {
            List<String> classes = null;
            if (cssClasses.containsKey(v)) {
                classes = cssClasses.get(v);
            } else {
                classes = new ArrayList<String>(1);
            }
            classes.add(cssClass);
            cssClasses.put(v, classes);
        }
	}

	/**
	 * A null array is ignored, and null elements are skipped by the single-view overload.
	 */
	public static void addCSSClass(View[] views, String cssClass){
		if (views != null){
			for (View view: views){
                addCSSClass(view, cssClass);
			}
		}
	}

	/**
	 * Detaches every style-guide marker from its current parent, asks each registered activity's
	 * content root to refresh its drawable state, then forgets all markers.
	 */
	private static void clearAllMarkerViews(){
		for (List<MarkerTextView> markers : StyleGuideStyler.markerViews.values()){
			for (MarkerTextView markerView : markers){
				if (markerView.getParent() != null){
					((ViewGroup)markerView.getParent()).removeView(markerView);
				}
			}
		}
		// The activities list is iterated under its own lock so a concurrent register or
		// unregister cannot change it mid-loop.
		synchronized (activities) {
			for (Activity currentActive : activities) {
				//Redrawing
				((ViewGroup) currentActive.findViewById(android.R.id.content)).refreshDrawableState();
			}
		}
		StyleGuideStyler.markerViews.clear();
	}

	/**
	 * Returns the classes as a new array, or null when the view never had any. A view whose
	 * classes were all removed gives an empty array.
	 */
	public static String[] getCSSClasses(View view){
		List<String> classes = cssClasses.get(view);

		if (classes == null){
			return null;
		} else return classes.toArray(new String[classes.size()]);
	}

	public static String getCSSId(View v){
		if (v != null) {
			return cssIds.get(v);
		} else return null;
	}

	/**
	 * Prefers the live parent when it is a View. Otherwise it uses parentStore, and returns null
	 * when neither applies or the view is null.
	 */
	public static View getParent(View view){
		if (view != null && view.getParent() != null
				&& View.class.isAssignableFrom(view.getParent().getClass())){
			return (View)view.getParent();
		} else if (view != null && parentStore.containsKey(view)){
			return parentStore.get(view);
		} else return null;
	}

	/**
	 * With no license key set this returns true. Otherwise it computes an HMAC-SHA1 of the package
	 * name, hex-encodes it and checks whether the result ends with the key.
	 */
	private boolean isValid(Application app) {
        Boolean isValid = true;
        if (licenseKey != null) {
            SecretKeySpec key = new SecretKeySpec(("LICENSE_SALT_PLACEHOLDER").getBytes(), "HmacSHA1");
            Mac mac = null;
            try {
                mac = Mac.getInstance("HmacSHA1");
                mac.init(key);
            } catch (Exception e) {
                Log.e("dalmeRo", "Could not check license.", e);
            }
            byte[] bytes = mac.doFinal(app.getApplicationContext().getApplicationInfo().packageName.getBytes());
            isValid = toHexString(bytes).endsWith(licenseKey);
        }

        return isValid;
    }

	/**
	 * Removes the first matching occurrence only. A view with no entry, or without that class, is
	 * left unchanged.
	 */
	public static void removeCSSClass(View view, String cssClass){
		if (view != null && cssClass != null && cssClasses.containsKey(view)){
			List<String> classes = cssClasses.get(view);
			classes.remove(cssClass);
			cssClasses.put(view, classes);
		}
	}

	/**
	 * A null array is ignored, and null elements are skipped by the single-view overload.
	 */
	public static void removeCSSClass(View[] views, String cssClass){
		if (views != null){
			for (View view: views){
                removeCSSClass(view, cssClass);
			}
		}
	}

	/**
	 * Runs before a new stylesheet is parsed, so that scroll listeners, styler caches and markers
	 * from the previous style do not outlive it.
	 */
	private static void resetStyle(){
		for (ViewGroup view: scrollingViewsForStyleGuide){
			view.getViewTreeObserver().removeOnScrollChangedListener(shared);
		}
		scrollingViewsForStyleGuide.clear();
		Styler.resetCachesForNewStyle();
		clearAllMarkerViews();
	}

	/**
	 * A null view does nothing.
	 */
	public static void setCSSId(View v, String id){
        if (v != null) {
            if (id == null)
                cssIds.remove(v);
            else
                cssIds.put(v, id);
        }
	}

	/**
	 * Walks the tree depth-first and only below a visible view, so an invisible group's whole
	 * subtree is skipped. A group is styled before its children. Leaf children are styled without
	 * their own visibility check, while group children re-check visibility on recursion. An
	 * exception abandons the rest of the current level, but an exception in a child group ends
	 * only that child's subtree.
	 */
	private static void styleViews(Activity activity, View view){
		try {
			if (view.getVisibility() == View.VISIBLE) {
				if (View.class.isAssignableFrom(view.getClass())) {
					Styler.styleView(style.rules, activity, view, false);
				}
				if (ViewGroup.class.isAssignableFrom(view.getClass())) {
					for (int curChild = 0; curChild < ((ViewGroup) view).getChildCount(); curChild++) {
						ViewGroup parent = (ViewGroup) view;
						View subView = parent.getChildAt(curChild);
						if (ViewGroup.class.isAssignableFrom(subView.getClass())) {
							styleViews(activity, subView);
						} else if (View.class.isAssignableFrom(subView.getClass())) {
							Styler.styleView(style.rules, activity, subView, false);
						}
					}
				}
			}
		} catch (Exception e){
			Log.e("dalmeRo", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), e);
		}
	}

	/**
	 * Forgets cached selector matches first, so matching reflects the current tree. A null view
	 * does nothing, which covers the null that viewForActionBar may return.
	 */
	public static void styleViewsAndProfile(Activity activity, View view){
		if (view != null) {
			Selector.forgetMatches();
			long start = System.nanoTime();
			stylingTime = 0;
			selectorTime = 0;

			if (debugLogEnabled) {
				// Counting allocations while styling
				Debug.startAllocCounting();
			}

			styleViews(activity, view);

			//Profiling
			if (debugLogEnabled) {
				Debug.stopAllocCounting();
				long totalElapsed = (System.nanoTime() - start);
                // For example, 12,345,678 ns elapsed becomes "12.35ms".
                profilingString = String.format("%.2fms", totalElapsed / 1000000.0f);
				Log.d("dalmeRo", String.format("Total Time: %.2fms (Parsing Time: %.2fms / Selector Time: %.2fms / Styling Time: %.2fms / Allocs %d / %.2f kb)",
						totalElapsed / 1000000.0f,
						totalParsingTime / 1000000.0f,
						selectorTime / 1000000.0f,
						stylingTime / 1000000.0f,
						Debug.getThreadAllocCount(),
						Debug.getThreadAllocSize() / 1000.0f));
			}
		}
	}

	/**
	 * Writes two lowercase hex digits per byte, with negative bytes taken unsigned. For example,
	 * bytes {0x0a, (byte) 0xff} give "0aff".
	 */
	private String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Returns null when actionBar is null, before Honeycomb, or when the reflective read fails.
     */
    public static View viewForActionBar(ActionBar actionBar){
		if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // The action view is read by reflection from an internal class. Any failure is
                // logged and null is returned.
                // From API 21 the bar is a WindowDecorActionBar, whose view is its container
                boolean decor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                Class<?> c = Class.forName(decor ? "com.android.internal.app.WindowDecorActionBar" : "com.android.internal.app.ActionBarImpl");
                Field f = c.getDeclaredField(decor ? "mContainerView" : "mActionView");
                f.setAccessible(true);
                return (View) f.get(actionBar);
            } catch (Exception e){
                Log.e("dalmeRo", "Cannot style ActionBar", e);
            }
        }
		return null;
	}

    /**
     * This is called from JavaScript through the "dalmeRo" interface, off the UI thread, so it
     * posts to the first activity. With no activity registered, the result is dropped.
     */
    @android.webkit.JavascriptInterface
    public void finishedStyleWithLESS(final String css){
        // Wraps the compiled CSS in a builder and applies it with the inherited application on the
        // UI thread.
        if (activities.size() > 0){
            activities.get(0).runOnUiThread(new Runnable(){
                public void run() {
                    styleWithCSS(application, new StringBuilder(css));
                }
            });
        }
    }

	@Override
	public void onChildViewAdded(View parentView, View child) {
		if (debugLogEnabled) {
			Log.d("dalmeRo", "New view added " + parentView.getClass() + " > " + child.getClass());
		}

		Context childContext = child.getContext();
		Context parentContext = parentView.getContext();
		Activity matchingActivity = null;
		if (Activity.class.isAssignableFrom(childContext.getClass())){
			matchingActivity = (Activity)childContext;
		} else if (Activity.class.isAssignableFrom(parentContext.getClass())) {
			matchingActivity = (Activity)parentContext;
		} else if (activities.size() > 0){
			//Guessing active view
			matchingActivity = activities.get(activities.size() - 1);
		}

		if (matchingActivity != null) {
			styleViewsAndProfile(matchingActivity, child);
		}
		//Adding hierarchy listener
		setupListenerForHierarchyChanges(child);
	}

	@Override
	public void onChildViewRemoved(View parentView, View child) {
		if (debugLogEnabled) {
			Log.d("dalmeRo", "view removed " + parentView.getClass() + " > " + child.getClass());
		}

		// Clear styling caches for this view (there is no style before a stylesheet has parsed)
		if (style != null) for (Rule rule : style.rules) {
			for (Selector selector : rule.getSelectors()) {
				selector.selectorCache.remove(child);
			}
		}
		cssIds.remove(child);
		cssClasses.remove(child);
		scrollingViewsForStyleGuide.remove(child);
		Styler.removeView(child);

		// Clear style guide
		if (StyleGuideStyler.markerViews.containsKey(child)) {
			// Removes the style-guide markers drawn for this view from their parents before the
			// view's marker entry is dropped.
			for (MarkerTextView markerView : StyleGuideStyler.markerViews.get(child)) {
				((ViewGroup) markerView.getParent()).removeView(markerView);
			}
		}
		StyleGuideStyler.markerViews.remove(child);
	}

	@Override
	public void onGlobalLayout() {
		if (debugLogEnabled) {
			Log.d("dalmeRo", "detected global layout change");
		}

		synchronized (activities) {
			for (Activity curActivity : activities) {
				if (!activitiesAfterLayout.contains(curActivity)){
					styleActivityAndProfile(curActivity);

					//Creating new entry
					activitiesAfterLayout.add(curActivity);
					ViewGroup content = (ViewGroup)curActivity.findViewById(android.R.id.content);
					activitiesContentView.put(curActivity, Arrays.asList(content.getLeft(), content.getTop(), content.getWidth(), content.getHeight()));
				}
			}
		}

		//Looking for changes
		synchronized (activities) {
			for (Activity curActivity : activities) {
				ViewGroup content = (ViewGroup)curActivity.findViewById(android.R.id.content);

				//Change detected
				if (!activitiesContentView.get(curActivity).equals(Arrays.asList(content.getLeft(), content.getTop(), content.getWidth(), content.getHeight()))){
					// Drops LayoutStyler's cached entry for the content view before restyling, so
					// the new bounds are used.
					LayoutStyler.originBox.remove(content);
					styleViewsAndProfile(curActivity, content);
				}

				// Bounds are recorded on every pass, so only a change since the last layout
				// triggers a restyle.
				activitiesContentView.put(curActivity, Arrays.asList(content.getLeft(), content.getTop(), content.getWidth(), content.getHeight()));
			}
		}
	}

	/**
	 * Pending debounce task. Each scroll event cancels the previous one.
	 */
	private AsyncTask refreshAfterScroll = null;

	@Override
	public void onScrollChanged() {
		clearAllMarkerViews();

		// Cancelling previous task
		if (refreshAfterScroll != null) {
			refreshAfterScroll.cancel(true);
		}

		refreshAfterScroll = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] objects) {
				//Waiting for last event in case of multiple scroll event instead of unique one
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {}

				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				try {
					synchronized (activities) {
						for (Activity activity : activities) {
							// One runnable is posted per registered activity, and each refreshes
							// every scrolling view.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									for (ViewGroup scrollingView : scrollingViewsForStyleGuide) {
										DalmeRo.refreshCSSStyling(scrollingView);
									}
								}
							});
						}
					}
				} catch (Exception e){
					Log.e("dalmeRo", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), e);
				}
			}
		};
		refreshAfterScroll.execute();
	}

	/**
	 * Downloads only when no fetch is running and the cached copy is older than the chosen period.
	 * A missing cache timestamp forces a download, and Never keeps the cache. The age is now minus
	 * the cache time in milliseconds, compared with the period's refreshPeriod().
	 */
	void refreshCSS(final Application application, final URL remoteCSSURL, RemoteContentRefreshPeriod remoteCSSRefreshPeriod){
		if (!isLoading) {
			//Refresh circumstances
			boolean periodPassed = false;

			//Finding timestamp when content was fetched
			Date lastModified = getLastModifiedCachedAsset(application, remoteCSSURL.toString());
			if (remoteCSSURL == null || lastModified == null){
				periodPassed = true;
			} else {
				//Diff between now and last update
				long diff = new Date().getTime() - lastModified.getTime();
				switch (remoteCSSRefreshPeriod){
					case Never:
						periodPassed = false;
						break;
					case EveryDay:
						periodPassed = diff > RemoteContentRefreshPeriod.EveryDay.refreshPeriod();
						break;
					case EveryHour:
						periodPassed = diff > RemoteContentRefreshPeriod.EveryHour.refreshPeriod();
						break;
					case EveryMinute:
						periodPassed = diff > RemoteContentRefreshPeriod.EveryMinute.refreshPeriod();
						break;
					case EveryWeek:
						periodPassed = diff > RemoteContentRefreshPeriod.EveryWeek.refreshPeriod();
						break;
					default:
						periodPassed = true;
						break;
				}
			}

			if (periodPassed) {
				if (debugLogEnabled) {
					Log.d("dalmeRo", "Updating CSS from " + remoteCSSURL.toString());
				}
				try {
					// This flag stops overlapping downloads. It is cleared in onComplete even on
					// failure, but CSS is applied only when the fetch succeeded and the stylesheet changed.
					isLoading = true;
					// The new CSS replaces the current style only after a successful, changed
					// download. Otherwise the existing styling stays in place.
					updateCSSAndAssetsFromURL(application, remoteCSSURL, new CSSAssetsLoadingListener() {
						@Override
						public void onComplete(boolean success, boolean changed, StringBuilder css, List<String> failedAssetURLs) {
							if (success && changed) {
								styleWithCSS(application, css, remoteCSSURL);
							}
							isLoading = false;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Installs the shared hierarchy listener on the root and recursively on every descendant
	 * group, skipping Spinner children and their subtrees. A root that is not a ViewGroup is
	 * ignored.
	 */
	void setupListenerForHierarchyChanges(View rootView){
		if (rootView != null && ViewGroup.class.isAssignableFrom(rootView.getClass())){
			((ViewGroup)rootView).setOnHierarchyChangeListener(getShared());
			for (int curChild = 0 ; curChild < ((ViewGroup) rootView).getChildCount(); curChild++){
				ViewGroup parent = (ViewGroup) rootView;
				View subView = parent.getChildAt(curChild);
				//Spinners are skipped
				if (!Spinner.class.isAssignableFrom(subView.getClass())) {
					if (ViewGroup.class.isAssignableFrom(subView.getClass())) {
						((ViewGroup) subView).setOnHierarchyChangeListener(getShared());
						setupListenerForHierarchyChanges(subView);
					}
				}
			}
		}
	}

	/**
	 * Removes the activity from all three collections, so a later styleNewActivity treats it as
	 * new and onGlobalLayout styles it again.
	 */
	public void stopStylingActivity(Activity activity){
		if (debugLogEnabled) {
			Log.d("dalmeRo", "Activity paused: " + activity);
		}

		synchronized (activities) {
			activities.remove(activity);
			activitiesAfterLayout.remove(activity);
			activitiesContentView.remove(activity);
		}
	}

	@SuppressLint("NewApi")
	void styleActivity(Activity activity) {
		//Setup listener again
		ViewGroup view = (ViewGroup) activity.findViewById(android.R.id.content);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			view.getViewTreeObserver().removeOnGlobalLayoutListener(getShared());
		} else {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(getShared());
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(getShared());

		if (view.getWidth() > 0){
			styleActivityAndProfile(activity);
		} else {
			view.getViewTreeObserver().dispatchOnGlobalLayout();
		}

		//Adding hierarchy listener
		setupListenerForHierarchyChanges(view);
	}

	/**
	 * Styles the action bar view from Ice Cream Sandwich on, then the content root. A null action
	 * bar view is skipped by styleViewsAndProfile.
	 */
	void styleActivityAndProfile(Activity activity){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View actionBarView = viewForActionBar(activity.getActionBar());
			styleViewsAndProfile(activity, actionBarView);
		}
		styleViewsAndProfile(activity, (ViewGroup) activity.findViewById(android.R.id.content));
	}

	/**
	 * Only an activity not already registered is added and styled, so repeated resumes do nothing.
	 * The check and the add take the lock separately.
	 */
	public void styleNewActivity(Activity activity) {
		if (debugLogEnabled) {
			Log.d("dalmeRo", "Activity resuming: " + activity);
		}

		boolean contains = false;
		synchronized (activities) {
			contains = activities.contains(activity);
		}

		if (!contains) {
			synchronized (activities) {
				activities.add(activity);
			}
			styleActivity(activity);
		}
	}

	/**
	 * Does nothing but log an error when isValid fails. Otherwise it logs a one-time start
	 * message, registers the application, resets the old style, parses with the previous style
	 * passed to the parser, and restyles every registered activity. If parsing throws, the error
	 * is logged and style keeps its earlier value even though the caches were already reset.
	 */
	public void styleWithCSS(Application application, StringBuilder css) {
        if (isValid(application)) {
            // Version / App display
            if (!hasStarted) {
                if (version != null)
                    Log.i("dalmeRo", "dalmeRo " + version + " has started");
                else
                    Log.i("dalmeRo", "dalmeRo has started");

                if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    Log.w("dalmeRo", "dalmeRo performance is 20x faster in release mode.");

                hasStarted = true;
            }

            // Resetting style
            getShared().registerApplication(application);
            resetStyle();

            //Parsing
            totalParsingTime = 0;
            long parsingStart = System.nanoTime();
            try {
                style = CSSParser.parse(application, style, css);
            } catch (Exception e) {
                Log.e("dalmeRo", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), e);
            }
            totalParsingTime = (System.nanoTime() - parsingStart);

            //Restyling views
            synchronized (activities) {
                for (Activity appActivity : activities) {
                    styleActivity(appActivity);
                }
            }
        } else {
            Log.e("dalmeRo", "dalmeRo not valid for package name:" + application.getApplicationContext().getApplicationInfo().packageName);
        }
	}

	public void styleWithCSS(Application application, StringBuilder css, URL remoteHost) {
		// The host is stored on the shared instance, not on this one.
		shared.remoteHost = remoteHost;
		//Styling
		styleWithCSS(application, css);
	}

	public void styleWithCSS(Application application, StringBuilder css, boolean isDebug) {
		// Sets the debug flag before delegating, so the parse and first styling pass are already
		// profiled.
		debugLogEnabled = isDebug;
		getShared().styleWithCSS(application, css);
	}

	public void styleWithCSS(final Application application, final URL remoteCSSURL, final RemoteContentRefreshPeriod remoteCSSRefreshPeriod, String cssFileName) {
		// Refresh counts as enabled only with a URL and a period other than Never. The cached
		// remote copy is preferred; otherwise the bundled file is used. With neither, nothing is
		// styled now.
		boolean refreshEnabled = remoteCSSURL != null && !remoteCSSRefreshPeriod.equals(RemoteContentRefreshPeriod.Never);
		//Using the cached remote CSS if available, the bundled file otherwise
		if (refreshEnabled && DalmeRoAssetCache.contains(application, remoteCSSURL.toString())) {
			StringBuilder css = new StringBuilder();
			InputStreamReader input;
			try {
				input = new InputStreamReader(new FileInputStream(DalmeRo.getCachedAsset(remoteCSSURL)));
				int numRead = 0;
				// Reads in chunks into the inherited charBuffer. An IOException leaves whatever
				// was read, possibly nothing, and styling still runs.
				while ((numRead = input.read(charBuffer)) >= 0) {
					css.append(charBuffer, 0, numRead);
				}
				input.close();
			} catch (IOException e) {}
			//Styling
			styleWithCSS(application, css);
		} else if (cssFileName != null) {
			CharSequence data = DalmeRoUtils.readFileFromAssets(application.getApplicationContext(), cssFileName);
			//Styling
			styleWithCSS(application, new StringBuilder(data));
		}//Scheduling refresh process
        final int refreshPeriod = remoteCSSRefreshPeriod.refreshPeriod();
        // The timer first fires after one period and then every period, posting refreshCSS to the
        // first activity's UI thread. The task cancels itself once no activity is registered.
        if (refreshEnabled) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    if (!activities.isEmpty() && Thread.currentThread().isAlive()) {
                        Activity firstActivity = activities.get(0);
                        firstActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                refreshCSS(application, remoteCSSURL, remoteCSSRefreshPeriod);
                            }
                        });
                    } else {
                        this.cancel();
                    }
                }
            }, refreshPeriod, refreshPeriod);
        }
	}

	/**
	 * Compiles LESS by loading a page with the source in a text/less style tag plus the bundled
	 * less script. When loading finishes, the page passes the first style element's content to
	 * finishedStyleWithLESS through the "dalmeRo" interface.
	 */
	public void styleWithLESS(final Application application, final String css) {
		// As styleWithCSS does, so that the activities resumed meanwhile take the compiled CSS.
		getShared().registerApplication(application);
		final WebView webView = new WebView(application);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		String lessjs = DalmeRoUtils.readFileFromAssets(application, "less-1.3.1.js");
		webView.addJavascriptInterface(getShared(), "dalmeRo");
		webView.loadDataWithBaseURL(null, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body>" +
				"<style type='text/less'>" + css + "</style>" +
				"<script>" + lessjs + "</script>" +
				"</body></html>", "text/html", "utf-8", null);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after the page finishes loading, so the bundled script has executed before
				// the style element is read.
				webView.loadUrl("javascript:(function() { dalmeRo.finishedStyleWithLESS(document.getElementsByTagName('style')[0].innerHTML);})()");
			}
		});
	}

    public void styleWithLESS(Application application, String css, boolean shouldDebugLog){
		// Sets the debug flag, then delegates to the shared instance.
		debugLogEnabled = shouldDebugLog;
		getShared().styleWithLESS(application, css);
    }

	/**
	 * Current parsed stylesheet, shared by all instances. It stays null until the first parse,
	 * which is why onChildViewRemoved checks it.
	 */
	public static Style style = null;
}
