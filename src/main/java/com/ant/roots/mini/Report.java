/*
 * Shows a bundled HTML page of report choices in a WebView and lets that page's JavaScript open
 * the report screens. The page calls methods on the object registered as "Android", and each
 * method forwards to a launcher in this activity. Each launcher creates a progress dialog, starts
 * one report activity by explicit class and dismisses the dialog in the same call. The session
 * manager created in onCreate supplies the user name shown on the options menu. Four click
 * listeners forward to the same launchers as the page.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;

@SuppressLint("NewApi")
public class Report extends Activity {
	Button btr1, btr2, btr3, btr4;
	AlertDialog alertDialog;
	/**
	 * Created in onCreate and read by onPrepareOptionsMenu, so the menu depends on onCreate having
	 * run first.
	 */
	UserSessionManager session;
	/**
	 * Each launcher overwrites this with a new dialog, so the field only refers to the most recent
	 * one.
	 */
	ProgressDialog progressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		setTitle("Reports");
		session = new UserSessionManager(getApplicationContext());

		WebView browser = (WebView) findViewById(R.id.webkit_rpt);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);

		// Enable Javascript
		browser.getSettings().setJavaScriptEnabled(true);

		// Expose the report actions to the page
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");

		// The page is loaded after the interface is registered, so its scripts can find the
		// Android object from this first load.
		browser.loadUrl("file:///android_asset/report.html");
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/**
		 * summary, dist, idle, speed, trip and ign open Summaryrpt, Distance, Idlerpt,
		 * Overspeedrpt, basictrip and ign_rpt through the launchers below.
		 */
		@JavascriptInterface
		public void summary() {
			ShowSumrpt();
		}

		@JavascriptInterface
		public void dist() {
			ShowDist();
		}

		@JavascriptInterface
		public void idle() {
			Showidlerpt();
		}

		@JavascriptInterface
		public void speed() {
			ShowOspdrpt();

		}

		@JavascriptInterface
		public void trip() {
			Showtriprpt();

		}

		@JavascriptInterface
		public void ign() {
			showign();

		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showToast(String toast) {
			// Shows whatever text the page passes, using the short duration.
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * These four listeners open the summary, distance, idle and overspeed reports; the trip and
	 * ign reports have no listener here.
	 */
	View.OnClickListener rhandle1 = new View.OnClickListener() {
		public void onClick(View v) {
			ShowSumrpt();
		}
	};
	View.OnClickListener rhandle2 = new View.OnClickListener() {
		public void onClick(View v) {
			ShowDist();
		}
	};
	View.OnClickListener rhandle3 = new View.OnClickListener() {
		public void onClick(View v) {
			Showidlerpt();
		}
	};
	View.OnClickListener rhandle4 = new View.OnClickListener() {
		public void onClick(View v) {
			ShowOspdrpt();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_all, menu);

		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This expects a name to be stored under KEY_NAME.
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		// A login session stores the name with a "#1" suffix, so "driver#1" shows as "driver". A
		// name stored without '#' is shown whole.
		if (user.get(UserSessionManager.KEY_NAME).contains("#"))
			myItem.setTitle(user.get(UserSessionManager.KEY_NAME).split("#")[0]);
		else
			myItem.setTitle(user.get(UserSessionManager.KEY_NAME));
		return true;
	}

	/**
	 * Uses an explicit intent, so only the named class is started. The dialog is dismissed as soon
	 * as startActivity returns.
	 */
	public void ShowDist() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");

		// progress dialog show
		progressDialog.show();
		Intent intent = new Intent();
		intent.setClass(this, Distance.class);
		startActivity(intent);
		// progress dialog dismiss
		progressDialog.dismiss();

	}

	/**
	 * Same show, start, dismiss sequence as ShowDist, but for Summaryrpt.
	 */
	public void ShowSumrpt() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");

		// progress dialog show
		progressDialog.show();
		Intent intent1 = new Intent();
		intent1.setClass(this, Summaryrpt.class);
		startActivity(intent1);
		// progress dialog dismiss
		progressDialog.dismiss();
	}

	/**
	 * Same sequence, but opens Overspeedrpt.
	 */
	public void ShowOspdrpt() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");

		// progress dialog show
		progressDialog.show();
		Intent intent = new Intent();
		intent.setClass(this, Overspeedrpt.class);
		startActivity(intent);
		// progress dialog dismiss
		progressDialog.dismiss();
	}

	/**
	 * Same sequence, but opens Idlerpt.
	 */
	public void Showidlerpt() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");

		// progress dialog show
		progressDialog.show();
		Intent intent = new Intent();
		intent.setClass(this, Idlerpt.class);
		startActivity(intent);
		// progress dialog dismiss
		progressDialog.dismiss();
	}

	/**
	 * Same sequence, but opens basictrip.
	 */
	public void Showtriprpt() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");

		// progress dialog show
		progressDialog.show();
		Intent intent = new Intent();
		intent.setClass(this, basictrip.class);
		startActivity(intent);
		// progress dialog dismiss
		progressDialog.dismiss();
	}

	/**
	 * Same sequence, but opens ign_rpt.
	 */
	public void showign() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");

		// progress dialog show
		progressDialog.show();
		Intent intent = new Intent();
		intent.setClass(this, ign_rpt.class);
		startActivity(intent);
		// progress dialog dismiss
		progressDialog.dismiss();
	}

}
