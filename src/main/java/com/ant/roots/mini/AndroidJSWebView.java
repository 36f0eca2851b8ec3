/*
 * Starts the app flow by building the user session, listening for push-message broadcasts,
 * applying remote CSS styling through DalmeRo and immediately starting ChennaiIntent. If
 * session.checkLogin() returns true, the activity then finishes itself and leaves ChennaiIntent on
 * top. The nested bridge stores login details in the session and opens follow-on screens. The
 * registered receiver turns each DISPLAY_MESSAGE_ACTION broadcast into a toast while holding a
 * wake lock.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalmero.DalmeRo;
import com.dalmero.enums.RemoteContentRefreshPeriod;

import java.net.URL;

public class AndroidJSWebView extends Activity {
	// Asyntask
	AsyncTask<Void, Void, Void> mRegisterTask;

	Controller aController ;
	UserSessionManager session;
	Context c;
	String android_id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		session=new UserSessionManager(getApplicationContext());

		setContentView(R.layout.main);

		aController = new Controller();
		// Only broadcasts whose action equals Config.DISPLAY_MESSAGE_ACTION reach
		// mHandleMessageReceiver.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));

		URL css = null;
		// A malformed URL or a styling failure is printed and skipped, so the rest of onCreate
		// still runs without the remote stylesheet.
		try
		{
			DalmeRo.setDebugLogging(true);
			css = new URL("http://10.0.2.2:8000/styles.css");
			DalmeRo.styleWithCSS("styles.css", css, RemoteContentRefreshPeriod.Never);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}




		WebView browser=(WebView)findViewById(R.id.webkit);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}


		// This runs before the login check below, so ChennaiIntent opens whether or not this
		// activity then finishes.
		Intent chnIntent = new Intent(AndroidJSWebView.this, ChennaiIntent.class);
		startActivity(chnIntent);

		setTitle("Home");

		//Confirm if Application is Login or not.
		if (session.checkLogin() )
		{
			finish();
		}


	}

	@Override
	public void onBackPressed() {
		this.moveTaskToBack(true);
		this.onDestroy();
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

		@JavascriptInterface
		public void moveToNextHome1(String un, String pwd, int logi, int comid )
		{
			// here we creating session for user.
			session.createUserLoginSession(un, pwd, logi,comid,true);


			Intent chnIntent = new Intent(AndroidJSWebView.this, ChennaiIntent.class);
			chnIntent.putExtra("un",un);
			chnIntent.putExtra("th",pwd);
			chnIntent.putExtra("logi",logi);

			startActivity(chnIntent);

		} // end of moveToNextHome1





		@JavascriptInterface
		public void moveToNextScreen(String lat, String lon,String st) {
			Intent chnIntent = new Intent(AndroidJSWebView.this, mapall.class);
			chnIntent.putExtra("lat",lat);
			chnIntent.putExtra("lon",lon);
			chnIntent.putExtra("st", st);
			startActivity(chnIntent);



		}
	}

	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(Config.EXTRA_MESSAGE);
			// Waking up mobile if it is sleeping
			aController.acquireWakeLock(getApplicationContext());

			Toast.makeText(getApplicationContext(), "Got Message: " + newMessage, Toast.LENGTH_LONG).show();

			// Releasing wake lock
			aController.releaseWakeLock();
		}
	};

}
