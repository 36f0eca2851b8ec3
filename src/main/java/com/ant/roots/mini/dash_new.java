/*
 * Shows a dashboard page from the bundled asset load.html in a WebView and exposes a JavaScript
 * bridge named "Android" to that page. onCreate reads the optional extras KEY_PKID and val,
 * configures the WebView and then loads the page. The inner WebAppInterface reads the activity's
 * session and val fields, so both must be set before the page calls into it. The page can also
 * start the mapall activity through moveToNextScreen, passing position and status values as intent
 * extras.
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

public class dash_new extends Activity {
	UserSessionManager session;
	String KEY_PKID = "";
	ProgressDialog progressDialog;
	/**
	 * Stays "0" when the intent has no extras; if extras exist but lack "val", Bundle.getString
	 * returns null and replaces this default.
	 */
	String val= "0";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new UserSessionManager(getApplicationContext());
		setContentView(R.layout.main);
		progressDialog = new ProgressDialog(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			KEY_PKID = extras.getString("KEY_PKID");
			 val = extras.getString("val");
		}

		// get WebView instance
		WebView browser = (WebView) findViewById(R.id.webkit);

		// enable javascript
		browser.getSettings().setJavaScriptEnabled(true);
		// The page sees this object as the global "Android"; on newer platforms only methods
		// marked @JavascriptInterface can be called from script.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		progressDialog.setMessage("Loading ....");
		progressDialog.show();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		WebView wv = new WebView(this);

		// now set this when initializing webview
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		// To create the webview client
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		setTitle("Grid");
		browser.loadUrl("file:///android_asset/load.html");
		browser.getSettings().setBuiltInZoomControls(true);
		progressDialog.hide();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so the item title follows the current session name;
		// the stored "name" entry must be non-null here.
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		// Only the text before the first '#' is shown, e.g. "abc#12" becomes "abc"; a name without
		// '#' is used whole.
		if (user.get("name").contains("#")) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else {
			myItem.setTitle(user.get("name"));
		}
		return true;
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		// here is javascript calling / interface method,
		@JavascriptInterface
		public void showDialog(String dialogMsg) {
			AlertDialog alertDialog = new AlertDialog.Builder(mContext)
					.create();
			alertDialog.setTitle("JS triggered Dialog");
			alertDialog.setMessage(dialogMsg);
			alertDialog.setButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(mContext, "Dialog dismissed!",
									Toast.LENGTH_SHORT).show();

						}
					});
			alertDialog.show();
		}

		@JavascriptInterface
		public String getValue() {
			// Reads the id from the stored session, not the KEY_PKID field taken from the intent
			// extras.
			HashMap<String, String> user = session.getUserDetails();
			String pkid = user.get(UserSessionManager.KEY_PKID);
			return pkid;
		}
		@JavascriptInterface
		public String getval() {
			
			// Returns whatever onCreate stored, which is "0" when no extras were passed.
			return val;
		}
		@JavascriptInterface
		public void i(){
			
		}
		@JavascriptInterface
		public void stoppd(){
			
		}
		@JavascriptInterface
		public void ii(){
			
		}@JavascriptInterface
		public void run(){
			
		}@JavascriptInterface
		public void ng(){
			
		}@JavascriptInterface
		public void of(){
			
		}@JavascriptInterface
		public void all(){
			
		}
		/**
		 * Called from page script with five strings; sp is passed on under the key "sp_fk", while
		 * "sp" and the other detail keys are sent as empty strings.
		 */
		@JavascriptInterface
		public void moveToNextScreen(String lat, String lon, String st,  String vn,String sp) {
			// Yes,start Next Activity
			Intent in = new Intent(dash_new.this, mapall.class);
			in.putExtra("lat", String.valueOf(lat));
			in.putExtra("lon", String.valueOf(lon));
			System.out.println("v.getid is:- " + lat +lon + st);
			in.putExtra("st", st);
			in.putExtra("vname", vn);
			in.putExtra("d&t", "");
			in.putExtra("ign", "");
			in.putExtra("sp", "");
			in.putExtra("odo", "");
			in.putExtra("bty", "");
			in.putExtra("fuel", "");
			in.putExtra("ac", "");
			in.putExtra("add", "");
			in.putExtra("sp_fk", sp);
			in.putExtra("lat", lat);
			in.putExtra("lon", lon);
			in.putExtra("st", st);
			startActivity(in);

		}
	}

}
