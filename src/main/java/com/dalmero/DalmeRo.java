package com.dalmero;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalmero.enums.RemoteContentRefreshPeriod;
import com.dalmero.interfaces.CSSAssetsLoadingListener;
import com.dalmero.interfaces.CSSLoadingListener;
import com.dalmero.util.DalmeRoAssetCache;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * Public entry point. Every styling call is gated by versionCheck, so below API 14 it logs and
 * does nothing. The cache and CSS class helpers are not gated.
 */
@TargetApi(14)
public class DalmeRo {
	private static Application _application = null;
	/**
	 * Returns false and logs an error below API 14. Callers then skip their work silently instead
	 * of throwing.
	 */
	private static boolean versionCheck() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.e("dalmeRo", "Unsupported SDK - use com.dalmero.support.v10.DalmeRo instead");
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Set to true if you want dalmeRo logging to appear in logcat
	 * 
	 * @param debugLogging
	 *            True to enable debug logging
	 */
	public static void setDebugLogging(Boolean debugLogging) {
		AbstractDalmeRoImpl.debugLogEnabled = debugLogging;
	}
	
	/**
	 * Stops styling the given activity.
	 */
	public static void onActivityDestroyed(Activity activity) {
		// Skipped entirely on unsupported SDKs, so nothing is registered or released there.
		if (versionCheck()) DalmeRoImpl.shared.stopStylingActivity(activity);
	}

	/**
	 * Starts styling the given activity.
	 */
	public static void onActivityResumed(Activity activity) {
		if (versionCheck()) DalmeRoImpl.shared.styleNewActivity(activity);
	}

	/**
	 * Set the pre-defined class "css_class" for use with class-based CSS selectors such as .css_class or p.css_class
	 * 
	 * @param view
	 *            The view to set the class for
	 * @param className
	 *            The class name (i.e. "my_class") to set for this view
	 */
	public static void addCSSClass(View view, String className) {
		AbstractDalmeRoImpl.addCSSClass(view, className);
	}

	/**
	 * Set the pre-defined class "css_class" for use with class-based CSS selectors such as .css_class or p.css_class
	 * 
	 * @param views
	 *            An array of views to set the class for
	 * @param className
	 *            The class name (i.e. "my_class") to set for these views
	 */
	public static void addCSSClass(View[] views, String className) {
		AbstractDalmeRoImpl.addCSSClass(views, className);
	}

	/**
	 * Clear all dalmeRo cached assets
	 */
	public static void clearCache() {
		// Not gated by versionCheck. If getApplication cannot resolve an application, null is
		// passed to the cache.
		DalmeRoAssetCache.clearCache(getApplication());
	}

	/**
	 * Clear a cached asset from the dalmeRo cache
	 * 
	 * @param assetURL
	 *            The URL of the asset to clear
	 */
	public static void deleteCachedAsset(URL assetURL) {
		DalmeRoAssetCache.deleteCachedAsset(getApplication(), assetURL);
	}

	/**
	 * Delete all of the assets from a stylesheet URL from the dalmeRo cache
	 * 
	 * @param stylesheetURL
	 *            The URL of the stylesheet which you wish to remove all of the cached assets for
	 */
	public static void deleteCachedAssetsFromURL(URL stylesheetURL) {
		DalmeRoImpl.shared.deleteCachedAssetsFromURL(getApplication(), stylesheetURL);
	}

	/**
	 * Download the Remote CSS from a URL and all its asset references which are not already in the cache, and call the provided callback with a list of any assets that could not be downloaded
	 * 
	 * @param cssURL
	 *            The URL to download the CSS from
	 * @param loadingListener
	 *            The CSSAssetsLoadingListener to call when the download has finished, provided with any failed asset URLs
	 */
	public static void fetchMissingCSSAndAssetsFromURL(URL cssURL, final CSSAssetsLoadingListener loadingListener) {
		if (versionCheck()) DalmeRoImpl.shared.fetchMissingCSSAndAssetsFromURL(getApplication(), cssURL, loadingListener);
	}

	/**
	 * Lazily resolves the application through the ActivityThread.currentApplication reflection
	 * call. Any exception is swallowed. A non-null result is kept for later calls, and
	 * setApplication takes precedence over it. While the result is still null, every call retries
	 * the lookup, logs the error and returns null.
	 */
	private static Application getApplication() {
		if (_application == null) {
			try {
				_application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[]) null);
			}
			catch (Exception e) {}
		}
		if (_application == null) Log.e("dalmeRo", "Error - There was a problem finding the current application. dalmeRo will act unreliably");
		return _application;
	}

	/**
	 * List all of the asset URLs that have been included in a stylesheet
	 * 
	 * @param stylesheetURL
	 *            The URL of the stylesheet you wish to find the assets for
	 * @return The asset URLs
	 */
	public static String[] getAssetURLsFromURL(URL stylesheetURL) {
		return DalmeRoImpl.shared.assetsFromURL(getApplication(), stylesheetURL);
	}

	public static String[] getCSSClasses(View view) {
		return AbstractDalmeRoImpl.getCSSClasses(view);
	}

	public static String getCSSId(View view) {
		return AbstractDalmeRoImpl.getCSSId(view);
	}

	/**
	 * Retrieve a cached asset as a file
	 * 
	 * @param assetURL
	 *            The URL of the asset to find in the cache
	 * @return The file object (if available)
	 */
	public static File getCachedAsset(URL assetURL) {
		// Returns null when the asset is not in the cache, rather than a File that does not exist.
		return (isAssetCached(assetURL)) ? DalmeRoAssetCache.fileForAsset(getApplication(), assetURL.toString()) : null;
	}

	/**
	 * Get the last modified date of a cached asset file
	 * 
	 * @param assetURL
	 *            The URL of the asset in the cache
	 * @return The Date object or null if asset not found
	 */
	public static Date getLastModifiedCachedAsset(URL assetURL) {
		// Converts the cached file's lastModified milliseconds into a Date. Returns null when the
		// asset is not cached.
		return (isAssetCached(assetURL)) ? new Date(DalmeRoAssetCache.fileForAsset(getApplication(), assetURL.toString()).lastModified()) : null;
	}

	/**
	 * The cache is keyed by the URL's string form. Two URL objects with the same text refer to the
	 * same entry.
	 */
	public static boolean isAssetCached(URL assetURL) {
		return DalmeRoAssetCache.contains(getApplication(), assetURL.toString());
	}

	/**
	 * Restyles the view that AbstractDalmeRoImpl resolves for the action bar, using the same
	 * path as any other view.
	 */
	public static void refreshCSSStyling(ActionBar actionBar) {
		refreshCSSStyling(AbstractDalmeRoImpl.viewForActionBar(actionBar));
	}

	/**
	 * Reapply the CSS styling to a view at a given position whose superview is not set (i.e. when you're creating views for recycling)
	 * 
	 * @param position
	 *            The current position to style
	 * @param convertView
	 *            The view to style. Note that this can be null and handled properly
	 * @param parent
	 *            The parent view group
	 */
	public static void refreshCSSStyling(int position, View convertView,
			ViewGroup parent) {
		// A null convertView is ignored. The parent and position are stored only while this one
		// view is styled, then removed. This keeps the stores from holding recycled views. The put
		// must come before the refresh for the styling to see the entries.
		if (convertView != null){
		if (parent != null) AbstractDalmeRoImpl.parentStore.put(convertView, parent);
		AbstractDalmeRoImpl.positionStore.put(convertView, position);
		refreshCSSStyling(convertView);
		AbstractDalmeRoImpl.positionStore.remove(convertView);
		AbstractDalmeRoImpl.parentStore.remove(convertView);
		}

	}

	/**
	 * Reapply the CSS styling to the current view
	 */
	public static void refreshCSSStyling(View view) {
		// The view's context must be an Activity. Any other context makes this cast throw
		// ClassCastException. A null view (no action bar view found) is ignored.
		if (versionCheck() && view != null)
			DalmeRoImpl.shared.styleViewsAndProfile((Activity) view.getContext(), view);
	}

	public static void removeCSSClass(View view, String className) {
		AbstractDalmeRoImpl.removeCSSClass(view, className);
	}

	public static void removeCSSClass(View[] views, String className) {
		AbstractDalmeRoImpl.removeCSSClass(views, className);
	}

	/**
	 * Optionally set the application for dalmeRo to use during its processing
	 * 
	 * @param application
	 *            The application to use
	 */
	public static void setApplication(Application application) {
		// Setting this skips the reflection lookup in getApplication. Setting null makes the next
		// lookup try reflection again.
		DalmeRo._application = application;
	}

	/**
	 * Set the "css_id" id for use with the CSS "#css_id" selector
	 * 
	 * @param view
	 *            The view to set the ID for
	 * @param cssId
	 *            The ID to set for this view
	 */
	public static void setCSSId(View view, String cssId) {
		AbstractDalmeRoImpl.setCSSId(view, cssId);
	}

	/**
	 * Load and apply some CSS from an asset file with a URL context and refresh period
	 * 
	 * @param urlContext
	 *            The URL to prefix to any relative CSS paths found
	 * @param refreshPeriod
	 *            The frequency to check
	 * @param cssFileName
	 *            The name of the CSS file in the app's assets to parse
	 */
	public static void styleWithCSS(String cssFileName, URL urlContext, RemoteContentRefreshPeriod refreshPeriod) {
		// The implementation takes the URL context and refresh period before the CSS string, which
		// is the reverse of this method's order.
		if (versionCheck()) DalmeRoImpl.shared.styleWithCSS(getApplication(), urlContext, refreshPeriod, cssFileName);
	}

	/**
	 * Load and apply some CSS from a string
	 * 
	 * @param cssString
	 *            The CSS to parse
	 */
	public static void styleWithCSS(String cssString) {
		// Wraps the string in a StringBuilder and delegates, so the version check happens in the
		// StringBuilder overload.
		styleWithCSS(new StringBuilder(cssString));
	}

	/**
	 * Load and apply some CSS from a string, optionally turning on debug logging
	 * 
	 * @param cssString
	 *            The CSS to parse
	 * @param debugLogging
	 *            True to turn on debug logging, false to turn it off
	 */
	public static void styleWithCSS(String cssString, boolean debugLogging) {
		styleWithCSS(new StringBuilder(cssString), debugLogging);
	}

	/**
	 * Load and apply some CSS from a string
	 * 
	 * @param cssBuilder
	 *            The CSS to parse
	 */
	public static void styleWithCSS(StringBuilder cssBuilder) {
		if (versionCheck()) DalmeRoImpl.shared.styleWithCSS(getApplication(), cssBuilder);
	}

	/**
	 * Load and apply some CSS from a string
	 * 
	 * @param cssBuilder
	 *            The CSS to parse
	 * @param urlContext
	 *            The URL to prefix to any relative CSS paths found
	 */
	public static void styleWithCSS(StringBuilder cssBuilder, URL urlContext) {
		if (versionCheck()) DalmeRoImpl.shared.styleWithCSS(getApplication(), cssBuilder, urlContext);
	}

	/**
	 * Load and apply some CSS from a string, optionally turning on debug logging
	 * 
	 * @param cssBuilder
	 *            The CSS to parse
	 * @param debugLogging
	 *            True to turn on debug logging, false to turn it off
	 */
	public static void styleWithCSS(StringBuilder cssBuilder, boolean debugLogging) {
		if (versionCheck()) DalmeRoImpl.shared.styleWithCSS(getApplication(), cssBuilder, debugLogging);
	}

	/**
	 * Load and apply some LESS from a string
	 * 
	 * @param lessString
	 *            The LESS to parse
	 */
	public static void styleWithLESS(String lessString) {
		if (versionCheck()) DalmeRoImpl.shared.styleWithLESS(getApplication(), lessString);
	}

	/**
	 * Load and apply some LESS from a string, optionally turning on debug logging
	 * 
	 * @param lessString
	 *            The LESS to parse
	 * @param debugLogging
	 *            True to turn on debug logging, false to turn it off
	 */
	public static void styleWithLESS(String lessString, boolean debugLogging) {
		if (versionCheck()) DalmeRoImpl.shared.styleWithLESS(getApplication(), lessString, debugLogging);
	}

	/**
	 * Download and update the Remote CSS from a URL and all its asset references immediately
	 * 
	 * @param cssURL
	 *            The URL to download the CSS from
	 * @param loadingListener
	 *            The CSSAssetsLoadingListener to call when the download has finished, provided with any failed asset URLs
	 */
	public static void updateCSSAndAssetsFromURL(URL cssURL, CSSAssetsLoadingListener loadingListener) {
		if (versionCheck()) DalmeRoImpl.shared.updateCSSAndAssetsFromURL(getApplication(), cssURL, loadingListener);
	}

	/**
	 * Download and update the Remote CSS from a URL now and then regularly
	 * 
	 * @param cssURL
	 *            The URL to download the CSS from
	 * @param refreshPeriod
	 *            The interval at which to regularly poll the server to check for changes
	 * @param loadingListener
	 *            The CSSLoadingListener to call each time the download has finished
	 */
	public static void updateCSSFromURL(URL cssURL, long refreshPeriod, final CSSLoadingListener loadingListener) {
		// The refresh period is passed to Timer.schedule as both the delay and the repeat
		// interval, in milliseconds. It must be greater than zero.
		if (versionCheck()) DalmeRoImpl.shared.updateCSSFromURL(getApplication(), cssURL, refreshPeriod, loadingListener);
	}

	/**
	 * Download and update the Remote CSS from a URL
	 * 
	 * @param cssURL
	 *            The URL to download the CSS from
	 * @param loadingListener
	 *            The CSSLoadingListener to call when the download has finished
	 */
	public static void updateCSSFromURL(URL cssURL, CSSLoadingListener loadingListener) {
		if (versionCheck()) DalmeRoImpl.shared.updateCSSFromURL(getApplication(), cssURL, loadingListener);
	}

}
