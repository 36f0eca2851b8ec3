/*
 * Static entry point that forwards styling, CSS/LESS loading and asset-cache calls to
 * AbstractDalmeRoImpl helpers, the DalmeRoImpl.shared singleton or DalmeRoAssetCache, passing the
 * Application from getApplication. That Application is held in a static field, either set through
 * setApplication or found by reflection on first need. Calls that style activities or load CSS
 * first pass versionCheck, which logs and skips the work below API 10. List-item styling publishes
 * the row position and parent in shared stores only for one styling pass.
 */
package com.dalmero.support.v10;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.enums.RemoteContentRefreshPeriod;
import com.dalmero.interfaces.CSSAssetsLoadingListener;
import com.dalmero.interfaces.CSSLoadingListener;
import com.dalmero.util.DalmeRoAssetCache;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;

@TargetApi(10)
public class DalmeRo {
	/**
	 * Class and id helpers forward straight to AbstractDalmeRoImpl static methods and skip
	 * versionCheck, so they run on any API level.
	 */
	public static void addCSSClass(View element, String clss) {
		AbstractDalmeRoImpl.addCSSClass(element, clss);
	}

	public static void addCSSClass(View[] elements, String clss) {
		AbstractDalmeRoImpl.addCSSClass(elements, clss);
	}

	/**
	 * Cache operations also skip versionCheck; they use getApplication, which can return null
	 * after logging an error.
	 */
	public static void clearCache() {
		DalmeRoAssetCache.clearCache(getApplication());
	}

	public static void deleteCachedAsset(URL url) {
		DalmeRoAssetCache.deleteCachedAsset(getApplication(), url);
	}

	public static void deleteCachedAssetsFromURL(URL url) {
		DalmeRoImpl.shared.deleteCachedAssetsFromURL(getApplication(),url);
	}

	/**
	 * Below API 10 nothing is fetched and the listener is not handed on, so it is not notified.
	 */
	public static void fetchMissingCSSAndAssetsFromURL(URL url, CSSAssetsLoadingListener listener) {
		if (versionCheck()) {
			DalmeRoImpl.shared.fetchMissingCSSAndAssetsFromURL(getApplication(),url, listener);
		}
	}

	private static Application _application = null;

	/**
	 * While the field is null the reflective lookup is retried on each call, and each failure logs
	 * an error and returns null.
	 */
	private static Application getApplication() {
		if (_application == null) {
			try {
				// ActivityThread is a hidden framework class, so its static currentApplication
				// method is reached by reflection and invoked with a null receiver; any exception
				// leaves the field null.
				Class<?> activityThread = Class.forName("android.app.ActivityThread");
				Method method = activityThread.getMethod("currentApplication");
				_application = (Application) method.invoke(null, (Object[]) null);
			} catch (Exception ignored) {
			}
		}

		if (_application == null) {
			Log.e("dalmeRo", "Error - There was a problem finding the current application. dalmeRo will act unreliably");
		}

		return _application;
	}

	public static String[] getAssetURLsFromURL(URL url) {
		return DalmeRoImpl.shared.assetsFromURL(getApplication(),url);
	}

	public static String[] getCSSClasses(View element) {
		return AbstractDalmeRoImpl.getCSSClasses(element);
	}
	
	public static String getCSSId(View element) {
		return AbstractDalmeRoImpl.getCSSId(element);
	}

	/**
	 * Returns the cached file only when the cache holds an entry keyed by url.toString();
	 * otherwise null.
	 */
	public static File getCachedAsset(URL url) {
		File file = null;
		if (isAssetCached(url)) {
			file = DalmeRoAssetCache.fileForAsset(getApplication(), url.toString());
		}
		return file;
	}

	public static Date getLastModifiedCachedAsset(URL url) {
		if (isAssetCached(url)) {
			// Wraps the cached file's lastModified millisecond timestamp in a Date; uncached URLs
			// give null.
			return new Date(DalmeRoAssetCache.fileForAsset(getApplication(), url.toString()).lastModified());
		} else {
			return null;
		}
	}
	
	private static boolean isAssetCached(URL url) {
		return DalmeRoAssetCache.contains(getApplication(), url.toString());
	}

	/**
	 * A destroyed activity is handed to stopStylingActivity and a resumed one to styleNewActivity,
	 * both only from API 10.
	 */
	public static void onActivityDestroyed(Activity activity) {
		if (versionCheck()) {
			DalmeRoImpl.shared.stopStylingActivity(activity);	
		}	
	}

	public static void onActivityResumed(Activity activity) {
		if (versionCheck()) {
			DalmeRoImpl.shared.styleNewActivity(activity);
		}
	}

	/**
	 * Puts the row position, and the parent when non-null, into AbstractDalmeRoImpl's per-view
	 * stores for one styling pass, then removes both so no entry stays behind on a recycled view.
	 * A null convertView does nothing.
	 */
	public static void refreshCSSStyling(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			if(parent != null) {
				AbstractDalmeRoImpl.parentStore.put(convertView, parent);
			}
			AbstractDalmeRoImpl.positionStore.put(convertView, position);
			// Must run between the puts and the removes so the stores hold the entries while
			// styling runs.
			refreshCSSStyling(convertView);
			AbstractDalmeRoImpl.positionStore.remove(convertView);
			AbstractDalmeRoImpl.parentStore.remove(convertView);
		}
	}

	public static void refreshCSSStyling(ActionBar actionBar) {
		refreshCSSStyling(AbstractDalmeRoImpl.viewForActionBar(actionBar));
	}

	private static void refreshCSSStyling(View convertView) {
		// A null view (no action bar view found) is ignored.
		if (versionCheck() && convertView != null) {
			// Requires the view's context to be the Activity itself; any other context makes this
			// cast throw ClassCastException.
			Activity a = (Activity) convertView.getContext();
			DalmeRoImpl.styleViewsAndProfile(a, convertView);	
		}
	}

	public static void removeCSSClass(View element, String clss) {
		AbstractDalmeRoImpl.removeCSSClass(element, clss);
	}

	public static void removeCSSClass(View[] elements, String clss) {
		AbstractDalmeRoImpl.removeCSSClass(elements, clss);
	}

	/**
	 * Setting the application before other calls skips the reflective lookup in getApplication;
	 * passing null makes the next call retry it.
	 */
	public static void setApplication(Application application) {
		_application = application;
	}

	public static void setCSSId(View element, String value) {
		AbstractDalmeRoImpl.setCSSId(element, value);
	}

	public static void setDebugLogging(Boolean val) {
		AbstractDalmeRoImpl.debugLogEnabled = val;
	}

	public static void styleWithCSS(String css) {
		styleWithCSS(new StringBuilder(css));
	}

	public static void styleWithCSS(String css, URL baseURL) {
		if (versionCheck()) {
			DalmeRoImpl.shared.styleWithCSS(getApplication(),new StringBuilder(css), baseURL);
		}
	}

	public static void styleWithCSS(String cssFileName, URL baseURL, RemoteContentRefreshPeriod interval) {
		if (versionCheck()) {
			DalmeRoImpl.shared.styleWithCSS(getApplication(),baseURL, interval, cssFileName);
		}
	}

	public static void styleWithCSS(String css, boolean debugLogging) {
		styleWithCSS(new StringBuilder(css), debugLogging);
	}

	public static void styleWithCSS(StringBuilder css) {
		if (versionCheck()) {
			DalmeRoImpl.shared.styleWithCSS(getApplication(),css);
		}
	}

	public static void styleWithCSS(StringBuilder css, boolean debugLogging) {
		if (versionCheck()) {
			DalmeRoImpl.shared.styleWithCSS(getApplication(),css, debugLogging);	
		}
	}

	public static void styleWithLESS(String less) {
		if (versionCheck()) {
			DalmeRoImpl.shared.styleWithLESS(getApplication(),less);
		}
	}

	public static void styleWithLESS(String less, boolean debugLogging) {
		if (versionCheck()) {
			DalmeRoImpl.shared.styleWithLESS(getApplication(), less, debugLogging);
		}
	}
	
	public static void updateCSSAndAssetsFromURL(URL url, CSSAssetsLoadingListener listener) {
		if (versionCheck()) {
			DalmeRoImpl.shared.updateCSSAndAssetsFromURL(getApplication(), url, listener);			
		}
	}

	public static void updateCSSFromURL(URL url, long refreshPeriod, CSSLoadingListener listener) {
		if (versionCheck()) {
			DalmeRoImpl.shared.updateCSSFromURL(getApplication(), url, refreshPeriod, listener);	
		}
	}

	public static void updateCSSFromURL(URL url, CSSLoadingListener listener) {
		if (versionCheck()) {
			DalmeRoImpl.shared.updateCSSFromURL(getApplication(),url, listener);
		}
	}

	/**
	 * GINGERBREAD_MR1 is API 10; on older levels each gated call logs this error and does nothing.
	 */
	private static boolean versionCheck() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			Log.e("dalmeRo", "Unsupported SDK - dalmero not available before Gingerbread MR1 (API v 10)");
			return false;
		}

		return true;
	}

}
