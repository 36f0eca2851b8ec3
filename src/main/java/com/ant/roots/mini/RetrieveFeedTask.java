/*
 * An AsyncTask whose background step ignores its URLs and returns null.
 */
package com.ant.roots.mini;

import android.os.AsyncTask;

class RetrieveFeedTask extends AsyncTask<String, Void, R> {

	private Exception exception;

	protected R doInBackground(String... urls) {
		return null;
	}
}
