/*
 * Shows a local HTML login page in a WebView and gives it a JavaScript bridge named Android. The
 * page reads the remembered name and password, then calls login with what the user typed. login
 * makes a blocking request through webs.requestWebService and turns the JSON reply into either ""
 * or a message for the page. On success, moveToNextHome1 stores a session and opens ChennaiIntent.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	UserSessionManager session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new UserSessionManager(getApplicationContext());
		setContentView(R.layout.main);

		WebView browser = (WebView) findViewById(R.id.webkit);
		browser.getSettings().setJavaScriptEnabled(true);
		// Registered before loadUrl so the page's script finds the Android object from its first
		// run.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		setTitle("Login");
		browser.loadUrl("file:///android_asset/login.html");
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

		// remembered user name and password, "" if none
		@JavascriptInterface
		public String getrname() {
			return UserSessionManager.rpref.getString(UserSessionManager.RKEY_NAME, "");
		}

		@JavascriptInterface
		public String getrpwd() {
			return UserSessionManager.rpref.getString(UserSessionManager.RKEY_PWD, "");
		}

		// "" when the server accepts the user (home opens), else the message to show
		@JavascriptInterface
		public String login(String un, String pwd) {
			Log.v("Main", "login " + un);
			// Both values are URI-encoded, so characters such as & or a space cannot split the
			// query string.
			JSONObject jo = webs.requestWebService(UserSessionManager.PATHURL1
					+ "login.action?uname=" + Uri.encode(un) + "&pwd=" + Uri.encode(pwd));
			if (jo == null)
				return "Server Error!";
			// optString gives "" when sts is absent, so any reply without sts "ok" returns here.
			if (!jo.optString("sts").equals("ok"))
				return jo.optString("msg");
			// optInt yields 0 for a missing pkid or cfk.
			moveToNextHome1(un, pwd, jo.optInt("pkid"), jo.optInt("cfk"));
			return "";
		}

		public void moveToNextHome1(String un, String pwd, int logi, int comid) {
			// here we creating session for user.
			session.createUserLoginSession(un, pwd, logi, comid, true);

			Intent chnIntent = new Intent(LoginActivity.this, ChennaiIntent.class);
			chnIntent.putExtra("un", un);
			chnIntent.putExtra("th", pwd);
			chnIntent.putExtra("logi", logi);
			startActivity(chnIntent);
		}
	}
}
