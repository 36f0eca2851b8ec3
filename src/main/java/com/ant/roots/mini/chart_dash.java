/*
 * Shows chart.html in a WebView and exposes the user id, the period and the chart type to its
 * script through the Android bridge. A loading dialog is shown on each load and closed when the
 * page calls stoppd. The period starts from the dayfor extra or "day". The options menu switches
 * it to day, week or month and reloads, so the page reads the new value through getdayfor.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

// The dashboard charts: one bar per vehicle of the column that chtype names, for the period dayfor names
public class chart_dash extends Activity {
	UserSessionManager session;
	ProgressDialog progressDialog;
	WebView browser;
	String dayfor = "day";
	String chtype = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new UserSessionManager(getApplicationContext());
		setContentView(R.layout.main);
		progressDialog = new ProgressDialog(this);
		Bundle extras = getIntent().getExtras();
		// When extras exist but lack a key, getString returns null, which replaces the default.
		if (extras != null) {
			dayfor = extras.getString("dayfor");
			chtype = extras.getString("chtype");
		}
		browser = (WebView) findViewById(R.id.webkit);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		// the page fetches the report rows itself
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Lets a page loaded from a file URL request other origins; the method exists only
			// from JELLY_BEAN, hence the version check.
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		progressDialog.setMessage("Loading ....");
		progressDialog.show();
		setTitle("Dash Board");
		browser.loadUrl("file:///android_asset/chart.html");
		browser.getSettings().setBuiltInZoomControls(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dash_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.show_menu_dash_D:
			dayfor = "day";
			break;
		case R.id.show_menu_dash_W:
			dayfor = "week";
			break;
		case R.id.show_menu_dash_M:
			dayfor = "month";
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		Log.v("Main", "chart " + chtype + " for " + dayfor);
		// Shown again before reload; it stays until the reloaded page calls stoppd.
		progressDialog.show();
		browser.reload();
		return true;
	}

	public class WebAppInterface {
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public String getValue() {
			// The session's KEY_PKID, the same user id rpt_param sends as ufk.
			return session.getUserDetails().get(UserSessionManager.KEY_PKID);
		}

		@JavascriptInterface
		public String getdayfor() {
			return dayfor;
		}

		@JavascriptInterface
		public String getchtype() {
			return chtype;
		}

		@JavascriptInterface
		public void stoppd() {
			progressDialog.dismiss();
		}
	}
}
