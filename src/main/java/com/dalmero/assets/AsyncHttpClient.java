package com.dalmero.assets;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Fetches URLs with GET on a background thread through plain HttpURLConnection (so the JVM's
 * proxy settings apply) and reports to a BinaryHttpResponseHandler on the caller's looper (the
 * main looper if the caller has none). A failure passes no content.
 */
public class AsyncHttpClient {

	public void get(final String url, final BinaryHttpResponseHandler handler) {
		final Handler callbacks = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable outcome;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) >= 0) out.write(buffer, 0, len);
					in.close();
					final byte[] body = out.toByteArray();
					final Date lastModified = connection.getLastModified() > 0 ? new Date(connection.getLastModified()) : null;
					outcome = new Runnable() {
						public void run() {
							handler.onSuccess(body, lastModified);
						}
					};
				} catch (final Exception e) {
					outcome = new Runnable() {
						public void run() {
							handler.onFailure(e, null);
						}
					};
				}
				final Runnable result = outcome;
				callbacks.post(new Runnable() {
					public void run() {
						result.run();
						handler.onFinish();
					}
				});
			}
		}, "dalmeRo-http");
		thread.setDaemon(true);
		thread.start();
	}
}
