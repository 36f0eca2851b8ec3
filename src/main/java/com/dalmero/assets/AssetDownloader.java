/*
 * Downloads remote stylesheets and the assets they reference into the asset cache, or lists those
 * assets. Each public entry point fixes three flags and calls loadCSSAndAssetsFromURL, which runs
 * an AsyncTask. In the background, the task fetches the stylesheet (conditionally when a copy is
 * cached) or reads the cached copy, stores new downloads, and parses the text for url() values and
 * font src entries. On the main thread, it fetches each collected asset with the async client and
 * calls the listener once every asset has finished. The read buffer, the text buffer and the
 * per-stylesheet asset lists are static and shared by every load.
 */
package com.dalmero.assets;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.DalmeRo;
import com.dalmero.cssparser.CSSParser;
import com.dalmero.cssparser.Rule;
import com.dalmero.cssparser.Style;
import com.dalmero.interfaces.CSSAssetsLoadingListener;
import com.dalmero.interfaces.CSSLoadingListener;
import com.dalmero.util.DalmeRoAssetCache;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AssetDownloader {
	/**
	 * Instance returned by getShared, through which each load registers its application.
	 */
	public static final AbstractDalmeRoImpl shared = new AbstractDalmeRoImpl();
	/**
	 * The refresh timer cancels itself once this list is empty.
	 */
	protected final static List<Activity> activities = new ArrayList<Activity>();
	public static boolean debugLogEnabled = false;
	/**
	 * Set by registerApplication from the first non-null application passed; the background cache
	 * lookups read it.
	 */
	public static Application application = null;
	/**
	 * A single text buffer reused by every load; each download or cache read clears it before
	 * filling, so a load copies it into loadedCSS for its listener.
	 */
	private final static StringBuilder newCSSContent = new StringBuilder(8192);
	private static StringBuilder newCSS = null;
	/**
	 * Complete asset lists keyed by stylesheet URL, stored by listing or forced loads and dropped
	 * whenever that stylesheet is downloaded again.
	 */
	private final static HashMap<URL, List<String>> cachedRemoteAssets = new HashMap<URL, List<String>>();
	/**
	 * Chunk buffer of 1000 chars shared by both read loops.
	 */
	protected final static char[] charBuffer = new char[1000];

	/**
	 * Null when the asset is not cached; otherwise the date is the cached file's modification
	 * time.
	 */
	public static Date getLastModifiedCachedAsset(Application application, String assetURL) {
		return (DalmeRoAssetCache.contains(application, assetURL)) ? new Date(DalmeRoAssetCache.fileForAsset(application, assetURL).lastModified()) : null;
	}

	/**
	 * Per-instance result lists, cleared at the start of each asset batch and filled by the
	 * download callbacks under their own locks.
	 */
	final List<String> successfulAssets = new ArrayList<String>(0);
	final List<String> failedAssets = new ArrayList<String>(0);
	final AsyncHttpClient client = new AsyncHttpClient();

	protected AssetDownloader() {
	}

	/**
	 * Blocking listing: the flags make the load return every http asset of the stylesheet, reusing
	 * a stored list for that URL when one exists.
	 */
	public String[] assetsFromURL(Application application, URL cssURL) {
		return (String[]) loadCSSAndAssetsFromURL(application, cssURL, false, false, true, null);
	}

	public void deleteCachedAssetsFromURL(Application application, URL cssURL) {
		final String[] assetURLs = assetsFromURL(application, cssURL);
		// null when the stylesheet could not be read: no asset is known
		if (assetURLs == null) return;
		// Each listed string is parsed back into a URL; one that fails is logged and skipped, so
		// the remaining assets are still deleted.
		for (final String assetURL : assetURLs) {
			try {
				if (AssetDownloader.debugLogEnabled) Log.d("dalmeRo", "Deleting asset " + assetURL);
				DalmeRoAssetCache.deleteCachedAsset(application, new URL(assetURL));
			}
			catch (MalformedURLException e) {
				Log.e("dalmeRo", "Error deleting asset " + assetURL);
			}
		}
	}

	/**
	 * Uses the cached stylesheet when present, collects only assets not yet cached, and passes the
	 * URLs that failed to the listener.
	 */
	public void fetchMissingCSSAndAssetsFromURL(Application application, URL cssURL, final CSSAssetsLoadingListener loadingListener) {
		final boolean forceReplaceCache = false;
		final boolean missingAssetsOnly = true;
		final boolean returnAssetsList = false;
		loadCSSAndAssetsFromURL(application, cssURL, forceReplaceCache, missingAssetsOnly, returnAssetsList, loadingListener);
	}

	public AbstractDalmeRoImpl getShared() {
		return shared;
	}

	/**
	 * forceReplaceCache refetches even when the stylesheet is cached, sending If-Modified-Since.
	 * missingAssetsOnly collects only assets not yet cached. returnAssetsList runs synchronously
	 * and returns a String[] of every http asset (null if the stylesheet could not be read).
	 * Otherwise the load is asynchronous, returns null and reports to the listener.
	 */
	@SuppressWarnings("unchecked")
	Object loadCSSAndAssetsFromURL(final Application _application, final URL cssURL, final boolean forceReplaceCache, final boolean missingAssetsOnly, final boolean returnAssetsList, final CSSAssetsLoadingListener loadingListener) {
		// Runs before the task starts, because the background code reads the static application
		// field for its cache lookups.
		getShared().registerApplication(_application);
		final AsyncTask<URL, Void, Object> referenceDownloader = new AsyncTask<URL, Void, Object>() {
			// Starts true; it becomes false on an HTTP status of 400 or more, or on any exception.
			boolean success = true;
			boolean hasChanged = false;;
			// This load's stylesheet, copied out of the buffer that the next load reuses.
			StringBuilder loadedCSS = null;
			// The assets of this load's stylesheet, or none.
			List<String> allAssets = null;
			@Override
			protected Object doInBackground(URL... params) {
				try {
					final URL url = params[0];
					InputStreamReader cssReader = null;
					final String urlString = url.toString();

					final boolean inCache = DalmeRoAssetCache.contains(AssetDownloader.application, urlString);
					// fetch the remote file or load it from the cache
					Date lastModified = null;
					// The network is used only when forced or when no copy is cached; a cached
					// stylesheet that is not forced is read from disk below.
					if (forceReplaceCache || !inCache) {
						final Date cachedLastModified = AbstractDalmeRoImpl.getLastModifiedCachedAsset(AssetDownloader.application, urlString);
						// make a connection to check last modified
						final URLConnection connection = url.openConnection();
						// For a cached copy, the server is asked to answer 304 if nothing changed
						// since the cached file's date.
						if (inCache) connection.setIfModifiedSince(cachedLastModified.getTime());
						// A connection that is not HTTP gives 0, which counts as success.
						final int responseCode = (connection instanceof HttpURLConnection) ? ((HttpURLConnection) connection).getResponseCode() : 0;
						success = responseCode < 400;
						// download the file if it is newer than the cached one or if nothing is cached
						final boolean cachedContentExists = inCache && connection.getLastModified() > 0 && newCSSContent.length() > 0;
						// Without a Last-Modified header the cache dates the copy now, not 1970.
						lastModified = connection.getLastModified() > 0 ? new Date(connection.getLastModified()) : null;
						// A download happens on any status below 400 except 304, unless a
						// comparable cached copy is at least as new. Example: cache dated 100 and
						// server dated 200 with status 200 gives true; status 304 gives false, and
						// the cached file is read below.
						this.hasChanged = responseCode != HttpURLConnection.HTTP_NOT_MODIFIED && (!cachedContentExists || cachedLastModified.getTime() < lastModified.getTime()) && responseCode < 400;
						if (this.hasChanged) {
							cssReader = new InputStreamReader(connection.getInputStream());
							newCSS = null;
							newCSSContent.setLength(0);
							int len;
							// Reads until read returns -1 and appends only the count actually
							// read.
							while ((len = cssReader.read(charBuffer)) >= 0) {
								newCSSContent.append(charBuffer, 0, len);
							}
							cssReader.close();
						}
					}
					// A stylesheet that was not downloaded is read from the cache.
					if (inCache && !this.hasChanged) {
						// Runs on a cache hit that was not forced, or on a forced check that found
						// nothing newer; the cached file replaces the buffer contents.
						cssReader = new InputStreamReader(new FileInputStream(DalmeRo.getCachedAsset(url)));
						newCSSContent.setLength(0);
						int len;
						while ((len = cssReader.read(charBuffer)) >= 0) {
							newCSSContent.append(charBuffer, 0, len);
						}
						cssReader.close();
					}

					// newCSS refers to newCSSContent while it holds this stylesheet, downloaded or cached.
					newCSS = (this.hasChanged || inCache) ? newCSSContent : null;
					// The copy keeps this load's text for the listener after the shared buffer is
					// reused.
					if (newCSS != null) loadedCSS = new StringBuilder(newCSS);
					// only store the css if it was downloaded
					if (this.hasChanged) {
						// The stylesheet is stored with the server date, or null, and any stored
						// asset list for it is dropped because that list may no longer match.
						DalmeRoAssetCache.put(_application, cssURL.toString(), newCSS, lastModified);
						cachedRemoteAssets.remove(cssURL);
					}

					// A plain forced stylesheet refresh sets neither flag, so parsing is skipped,
					// allAssets stays null and the listener is called at once.
					if (returnAssetsList || missingAssetsOnly) {
						// collect the asset references of the stylesheet
						// Only full lists are kept: a list of the missing assets alone is stale once they are fetched.
						if (cachedRemoteAssets.containsKey(cssURL) && (returnAssetsList || forceReplaceCache)) {
							// reuse the asset list already found for this stylesheet
							allAssets = cachedRemoteAssets.get(cssURL);
						}
						else {
							allAssets = new ArrayList<String>();
							final Style css = CSSParser.parse(_application, null, newCSS);
							final List<Rule> rules = css.rules;
							for (final Rule rule : rules) {
								for (final Object propertyKey : rule.propertyValues.keySet()) {
									final Object propertyValue = rule.propertyValues.get(propertyKey);
									// A single string value that begins with url( is resolved
									// against the stylesheet URL.
									if (propertyValue != null && propertyValue.getClass().equals(String.class) && ((String) propertyValue).trim().startsWith("url(")) {
										final String assetURL = DalmeRoPrivateUtils.extractURL((String) propertyValue, cssURL);
										// Only results that start with http, which includes https,
										// are kept; without listing or forcing, assets already
										// cached are left out.
										if ((returnAssetsList || forceReplaceCache || !DalmeRoAssetCache.contains(AssetDownloader.application, assetURL)) && assetURL.startsWith("http")) {
											allAssets.add(assetURL);
										}
									}
									else if (propertyValue != null && propertyValue.getClass().equals(Object[].class)) {
										for (final Object element : (Object[]) propertyValue) {
											if (String.class.isAssignableFrom(element.getClass()) && ((String) element).trim().startsWith("url(")) {
												final String assetURL = DalmeRoPrivateUtils.extractURL((String) element, cssURL);
												if ((returnAssetsList || forceReplaceCache || !DalmeRoAssetCache.contains(AssetDownloader.application, assetURL)) && assetURL.startsWith("http")) {
													allAssets.add(assetURL);
												}
											}
										}
									}
								}
							}
							// look for any fonts as well
							for (final HashMap<String, Object> properties : css.fonts.values()) {
								if (properties.containsKey("src")) {
									final String fontURL = DalmeRoPrivateUtils.extractURL((String) properties.get("src"), cssURL);
									if (returnAssetsList || forceReplaceCache || !DalmeRoAssetCache.contains(application, fontURL)) {
										allAssets.add(fontURL);
									}
								}
							}
							if (returnAssetsList || forceReplaceCache) cachedRemoteAssets.put(cssURL, allAssets);
						}
					}
				}
				catch (Exception e) {
					Log.e("dalmeRo", (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.toString(), e);
					success = false;
				}
				// In listing mode the list is returned as an array; after an exception the result
				// is null.
				return (returnAssetsList && success) ? allAssets.toArray(new String[allAssets.size()]) : null;
			}

			@Override
			protected void onPostExecute(Object result) {

				// Listing mode delivers its result through get() and never calls a listener.
				if (!returnAssetsList) {
					// With nothing to fetch, the listener is told at once, with the null or empty
					// list in place of failures.
					if (allAssets == null || allAssets.isEmpty()) loadingListener.onComplete(success, hasChanged, loadedCSS, allAssets);
					// download the assets
					else {
						// These lists belong to the instance, so they are emptied before each new
						// batch.
						failedAssets.clear();
						successfulAssets.clear();
						for (final String assetURL : allAssets) {
							if (getShared().debugLogEnabled) Log.d("dalmeRo", "Checking for updates to " + assetURL);
							// Each asset gets its own handler, which captures its URL for caching
							// and counting.
							client.get(assetURL, new BinaryHttpResponseHandler() {
								@Override
								public void onFailure(Throwable error, String content) {
									Log.w("dalmeRo", "could not download " + assetURL, error);
									synchronized (failedAssets) {
										failedAssets.add(assetURL);
									}
								}

								// report once every asset has either succeeded or failed
								@Override
								public void onFinish() {
									// Both locks are held so the count check sees one consistent
									// total. The check fires when successes plus failures equal
									// the asset count: with 3 assets, it fires at the third
									// finish, whether 2 succeeded and 1 failed or all 3 succeeded.
									synchronized (successfulAssets) {
										synchronized (failedAssets) {
											if ((failedAssets.size() + successfulAssets.size()) == allAssets.size()) {
												if (AssetDownloader.debugLogEnabled) Log.d("dalmeRo", "Downloaded " + successfulAssets.size() + " assets, skipped " + failedAssets.size());
												// Only the failed URLs are reported; successful ones
												// are just counted.
												loadingListener.onComplete(success, hasChanged, loadedCSS, failedAssets);
											}
										}
									}
								}

								@Override
								public void onSuccess(byte[] assetContent, Date lastModified) {
									try {
										// Null content is logged as skipped but is still counted
										// below as a success.
										if (assetContent != null) {
											DalmeRoAssetCache.put(AssetDownloader.application, assetURL, assetContent, lastModified);
											if (getShared().debugLogEnabled) Log.d("dalmeRo", "Downloaded " + assetURL);
										}
										else {
											Log.d("dalmeRo", "Skipped " + assetURL);
										}
									}
									catch (Exception e) {
										Log.e("dalmeRo", (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.toString(), e);
									}
									// Counted even if caching threw, so the batch total can still
									// reach the asset count.
									synchronized (successfulAssets) {
										successfulAssets.add(assetURL);
									}
								}
							});
						}
					}
				}
			}

		};
		// Asynchronous path: null is returned at once, and results reach the listener.
		if (!returnAssetsList) referenceDownloader.execute(cssURL);
		else // return synchronously
		{
			try {
				// Blocks the caller until doInBackground returns its array.
				return referenceDownloader.execute(cssURL).get();
			}
			catch (final Exception e) {
				// On interruption or failure, the error is logged and the method falls through to
				// return null.
				Log.e("dalmeRo", "Error listing assets");
			}
		}
		return null;
	}

	protected void registerApplication(Application application) {
		// The first non-null application is kept; later calls change nothing.
		if (AssetDownloader.application == null) {
			if (application != null) AssetDownloader.application = application;
		}
	}

	/**
	 * Because forcing is on, the collection step keeps every http asset whether cached or not, so
	 * all are fetched again; a stored list for the stylesheet is reused when present.
	 */
	public void updateCSSAndAssetsFromURL(Application application, URL cssURL, final CSSAssetsLoadingListener loadingListener) {
		final boolean forceReplaceCache = true;
		final boolean missingAssetsOnly = true;
		final boolean returnAssetsList = false;
		loadCSSAndAssetsFromURL(application, cssURL, forceReplaceCache, missingAssetsOnly, returnAssetsList, loadingListener);
	}

	public void updateCSSFromURL(final Application _application, final URL cssURL, long refreshPeriod, final CSSLoadingListener loadingListener) {
		updateCSSFromURL(_application, cssURL, loadingListener);
		// The refresh runs once now and then every refreshPeriod milliseconds on the Timer thread,
		// until a run finds the activities list empty and cancels.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (activities.isEmpty() || !Thread.currentThread().isAlive()) cancel();
				else updateCSSFromURL(_application, cssURL, loadingListener);
			}
		}, refreshPeriod, refreshPeriod);
	}

	/**
	 * Forced conditional refetch of the stylesheet without asset collection; the wrapper drops the
	 * asset list and passes on the success flag, the changed flag and the text.
	 */
	public void updateCSSFromURL(final Application application, final URL cssURL, final CSSLoadingListener loadingListener) {
		loadCSSAndAssetsFromURL(application, cssURL, true, false, false, new CSSAssetsLoadingListener() {
			@Override
			public void onComplete(boolean success, boolean changed, StringBuilder css, List<String> failedAssetURLs) {
				loadingListener.onComplete(success, changed, css);
			}
		});
	}

}
