/*
 * Shows a bundled HTML map page in a WebView and gives its scripts a bridge object named
 * "Android". onCreate stores the "KEY_PKID" intent extra before the page loads, so every bridge
 * method that returns a value hands back that stored key. The status methods on the bridge open
 * the mapall_h screen with an "sts" extra naming the vehicle status to list. The options menu
 * title shows the session user's name, cut at the first '#'.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

public class map_new1 extends Activity {
	UserSessionManager session;
	ProgressDialog progressDialog;
	/**
	 * Holds the "KEY_PKID" extra from the launching intent, or stays empty when the intent has no
	 * extras; Bundle.getString yields null if extras exist but lack the key.
	 */
	String KEY_PKID = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new UserSessionManager(getApplicationContext());
		setContentView(R.layout.main);
		progressDialog = new ProgressDialog(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			KEY_PKID = extras.getString("KEY_PKID");
		}
		WebView browser = (WebView) findViewById(R.id.webkit);
		browser.getSettings().setJavaScriptEnabled(true);
		// The bridge becomes window.Android in the page; only methods marked @JavascriptInterface
		// can be called from script.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		progressDialog.setMessage("Loading ....");
		progressDialog.show();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		WebView wv = new WebView(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		// Setting a WebViewClient keeps link navigation inside this WebView; onPageFinished adds
		// nothing to the default behaviour.
		browser.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});
		setTitle("Map");
		browser.loadUrl("file:///android_asset/map_new.html");
		browser.getSettings().setBuiltInZoomControls(true);
		progressDialog.hide();
	}

	/**
	 * Script calls reach these methods on a WebView background thread, not the UI thread; each
	 * status method starts mapall_h and then returns the stored intent key to the caller.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			// mContext is the activity itself, which the AlertDialog in showDialog needs in order
			// to attach its window.
			mContext = c;
		}

		@JavascriptInterface
		public void stoppd() {
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void showDialog(String dialogMsg) {
			AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
			alertDialog.setTitle("JS triggered Dialog");
			alertDialog.setMessage(dialogMsg);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(mContext, "Dialog dismissed!", Toast.LENGTH_SHORT).show();
				}
			});
			alertDialog.show();
		}

		@JavascriptInterface
		public String getValue() {
			String pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
			return KEY_PKID;

		}

		@JavascriptInterface
		public String getall() {
			Log.v("Mwwww", "dd");
			String pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
			// Passes only the "All" status, with no "KEY_PKID" extra.
			Intent mapa = new Intent(mContext, mapall_h.class);
			mapa.putExtra("sts", "All");
			startActivity(mapa);
			return KEY_PKID;
		}

		@JavascriptInterface
		public String getrunning() {
			Log.v("Mwwww", "dd");
			String pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
			Intent mapa = new Intent(mContext, mapall_h.class);
			// The key put in the extra is the session's stored id, while the value returned to
			// script is the intent's key.
			mapa.putExtra("KEY_PKID", pkid);
			mapa.putExtra("sts", "running");
			startActivity(mapa);
			return KEY_PKID;
		}

		@JavascriptInterface
		public String getidlei() {
			Log.v("Mwwww", "dd");
			String pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
			Intent mapa = new Intent(mContext, mapall_h.class);
			mapa.putExtra("KEY_PKID", pkid);
			mapa.putExtra("sts", "idle - ign");
			startActivity(mapa);
			return KEY_PKID;
		}

		@JavascriptInterface
		public String getidle() {
			Log.v("Mwwww", "dd");
			String pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
			Intent mapa = new Intent(mContext, mapall_h.class);
			mapa.putExtra("KEY_PKID", pkid);
			mapa.putExtra("sts", "idle");
			startActivity(mapa);
			return KEY_PKID;
		}

		@JavascriptInterface
		public String getnogps() {
			Log.v("Mwwww", "dd");
			String pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
			Intent mapa = new Intent(mContext, mapall_h.class);
			mapa.putExtra("KEY_PKID", pkid);
			mapa.putExtra("sts", "no gps");
			startActivity(mapa);
			return KEY_PKID;
		}

		@JavascriptInterface
		public String getoffline() {
			Log.v("Mwwww", "dd");
			String pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
			Intent mapa = new Intent(mContext, mapall_h.class);
			mapa.putExtra("KEY_PKID", pkid);
			mapa.putExtra("sts", "offline");
			startActivity(mapa);
			return KEY_PKID;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		// The stored name may carry a suffix after '#', and only the part before the first '#' is
		// shown, e.g. "abc#12" becomes "abc".
		if (user.get("name").contains("#")) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else
			myItem.setTitle(user.get("name"));
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu must contain show_menu_log, because onPrepareOptionsMenu looks it up
		// and sets its title.
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}
}
