/*
 * Displays dash_br.html in a WebView and gives its script read access, through the Android bridge,
 * to eight vehicle values passed as string extras. Each getter returns its field unchanged, and
 * nothing is fetched or refreshed here.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// One vehicle's dashboard, opened from a marker of the map screens
public class dash_br extends Activity {
	/**
	 * The "" defaults remain only when the intent carries no extras; a key missing from existing
	 * extras gives null.
	 */
	String v_name = "", dt = "", odo = "", bvol = "", vstat = "", rt = "", it = "", speed = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			v_name = extras.getString("v_name");
			dt = extras.getString("dt");
			odo = extras.getString("odo");
			bvol = extras.getString("bvol");
			vstat = extras.getString("vstat");
			rt = extras.getString("rt");
			it = extras.getString("it");
			speed = extras.getString("speed");
		}

		WebView browser = (WebView) findViewById(R.id.webkit);
		browser.getSettings().setJavaScriptEnabled(true);
		// The bridge needs no context, since it only returns fields of the enclosing activity.
		browser.addJavascriptInterface(new WebAppInterface(), "Android");
		setTitle("Dash Board");
		browser.loadUrl("file:///android_asset/dash_br.html");
		browser.getSettings().setBuiltInZoomControls(true);
	}

	public class WebAppInterface {
		@JavascriptInterface
		public String getv_name() {
			return v_name;
		}

		@JavascriptInterface
		public String getdt() {
			return dt;
		}

		@JavascriptInterface
		public String getodo() {
			return odo;
		}

		@JavascriptInterface
		public String getbvol() {
			return bvol;
		}

		@JavascriptInterface
		public String getvstat() {
			return vstat;
		}

		@JavascriptInterface
		public String getrt() {
			return rt;
		}

		@JavascriptInterface
		public String getit() {
			return it;
		}

		@JavascriptInterface
		public String getspeed() {
			return speed;
		}
	}
}
