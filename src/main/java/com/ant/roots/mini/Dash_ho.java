/*
 * Shows the dashboard page from the bundled dash_board_new.html. The page can read the primary key
 * the activity was launched with and open one chart screen per metric. Each chart call starts its
 * activity with dayfor set to day and a chtype naming the metric, then returns the same key to the
 * page. The options menu title comes from the session's stored name, cut at the first # when one
 * is present.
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
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

public class Dash_ho extends Activity {
	UserSessionManager session;
	ProgressDialog progressDialog;
	/**
	 * Starts as an empty string and is replaced by the KEY_PKID extra when extras exist. getString
	 * gives null if the bundle lacks that key.
	 */
	String KEY_PKID="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new UserSessionManager(getApplicationContext());
		setContentView(R.layout.main);
		progressDialog = new ProgressDialog(this);
		Bundle extras=getIntent().getExtras();
		if (extras!= null) {
			KEY_PKID = extras.getString("KEY_PKID");

		}

		WebView browser = (WebView) findViewById(R.id.webkit);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		// The progress dialog is shown before the page load begins and hidden at the end of
		// onCreate. Because loadUrl returns before the page has loaded, the dialog closes without
		// waiting for the page.
		progressDialog.setMessage("Loading ....");
		progressDialog.show();
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		WebView wv = new WebView(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}


		// onPageFinished only calls super. Setting a WebViewClient means links followed by the
		// page load inside this WebView rather than being handed to another app.
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
			}
		});
		setTitle("Dash Board");
		browser.loadUrl("file:///android_asset/dash_board_new.html");
		browser.getSettings().setBuiltInZoomControls(true);
		progressDialog.hide();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu;
		// this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_all, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		HashMap<String, String> user = session.getUserDetails();

		MenuItem myItem = menu.findItem(R.id.show_menu_log);

		if (user.get("name").indexOf("#") != -1) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else {
			myItem.setTitle(user.get("name"));
		}

		return true;
	}


	public class WebAppInterface {
		Context mContext;


		WebAppInterface(Context c) {
			mContext = c;

		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void showDialog(String dialogMsg){


			final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

			alertDialog.setTitle("JS triggered Dialog");
			alertDialog.setMessage(dialogMsg);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(mContext, "Dialog dismissed!", Toast.LENGTH_SHORT).show();
				}
			});
			alertDialog.show();
		}

		@JavascriptInterface
		public String getValue(){
			return KEY_PKID;
		}


		@JavascriptInterface
		public String geteng(){
			Intent intent = new Intent(Dash_ho.this, eng_dash.class);
			intent.putExtra("dayfor","day");
			intent.putExtra("chtype","eng");
			startActivity(intent);
			return KEY_PKID;
		}

		@JavascriptInterface
		public String getidle(){
			Intent intent = new Intent(Dash_ho.this, idle_dash.class);
			intent.putExtra("dayfor","day");
			intent.putExtra("chtype","idle");
			startActivity(intent);
			return KEY_PKID;
		}


		@JavascriptInterface
		public String getrash(){
			Intent intent = new Intent(Dash_ho.this, rash_dash.class);
			intent.putExtra("dayfor","day");
			intent.putExtra("chtype","rash");
			startActivity(intent);
			return KEY_PKID;
		}

		@JavascriptInterface
		public String gettop(){
			// gettop opens speed_dash with chtype speed, while getper below sends bperf as its
			// chtype.
			Intent intent = new Intent(Dash_ho.this, speed_dash.class);
			intent.putExtra("dayfor","day");
			intent.putExtra("chtype","speed");
			startActivity(intent);
			return KEY_PKID;
		}
		@JavascriptInterface
		public String getdis(){
			Intent intent = new Intent(Dash_ho.this, dis_dash.class);
			intent.putExtra("dayfor","day");
			intent.putExtra("chtype","dis");
			startActivity(intent);
			return KEY_PKID;
		}
		@JavascriptInterface
		public String getper(){
			Intent intent = new Intent(Dash_ho.this, per_dash.class);
			intent.putExtra("dayfor","day");
			intent.putExtra("chtype","bperf");
			startActivity(intent);
			return KEY_PKID;
		}

		@JavascriptInterface
		public void stoppd(){
		}

	}

}
