/*
 * Hosts a JavaScript bridge whose moveToNextScreen call opens the map_alert screen for one
 * coordinate pair and status. The bridge sends those three values with empty vehicle-detail extras
 * in one Intent, and onCreate sets no content view of its own.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class AlertGCM extends Activity {
	WebView browser;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	public class WebAppInterface {
		Context mContext;

		/**
		 * Instantiate the interface and set the context
		 */
		WebAppInterface(Context c) {
			mContext = c;
		}
		WebAppInterface(){
		}

		@JavascriptInterface
		public void moveToNextScreen(String lat, String lon,String st) {
			Intent chnIntent = new Intent(AlertGCM.this, map_alert.class);
			chnIntent.putExtra("lat", String.valueOf(lat));
			chnIntent.putExtra("lon",String.valueOf(lon));

			System.out.println("v.getid is:- "+lat +lon+st);
			chnIntent.putExtra("st",st);
			chnIntent.putExtra("vname", "");
			chnIntent.putExtra("d&t", "");
			chnIntent.putExtra("ign", "");
			chnIntent.putExtra("sp","");
			chnIntent.putExtra("odo","");
			chnIntent.putExtra("bty","");
			chnIntent.putExtra("fuel","");
			chnIntent.putExtra("ac","");
			chnIntent.putExtra("add","");
			chnIntent.putExtra("sp_fk","");
			chnIntent.putExtra("lat", lat);
			chnIntent.putExtra("lon", lon);
			chnIntent.putExtra("st",st);
			startActivity(chnIntent);
		}

	}


}
