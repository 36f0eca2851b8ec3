package com.dalmero.interfaces;

import java.util.List;

/**
 * Told when a stylesheet and its assets have been fetched. failedAssetURLs lists the assets that
 * could not be downloaded (with no assets to fetch, the empty or null asset list).
 */
public interface CSSAssetsLoadingListener {
	void onComplete(boolean success, boolean changed, StringBuilder css, List<String> failedAssetURLs);
}
