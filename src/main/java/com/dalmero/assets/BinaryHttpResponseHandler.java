package com.dalmero.assets;

import java.util.Date;

/**
 * Callbacks of an AsyncHttpClient request, run on the looper of the thread that made the request.
 * onFinish follows either onSuccess or onFailure. All do nothing unless overridden.
 */
public class BinaryHttpResponseHandler {
	/**
	 * @param lastModified the Last-Modified header, or null if the server sent none
	 */
	public void onSuccess(byte[] body, Date lastModified) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onFinish() {
	}
}
