package com.dalmero.interfaces;

/**
 * Told when a stylesheet has been fetched.
 */
public interface CSSLoadingListener {
	void onComplete(boolean success, boolean changed, StringBuilder css);
}
