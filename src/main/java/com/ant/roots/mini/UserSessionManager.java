package com.ant.roots.mini;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class UserSessionManager {
	// Shared Preferences

	public static SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;
	public static SharedPreferences rpref;

	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Shared pref file name
	public static final String PREFER_NAME = "AndroidExamplePref";
	public static final String PATHURL = "file:///android_asset/";
	public static final String PATHURL1 = "http://t.fleet.example:8080/restapi/";

	// All Shared Preferences Keys
	private static final String IS_USER_LOGIN = "IsUserLoggedIn";
	public static String NOF = "1";

	// User name (make variable public to access from outside)
	public static final String KEY_NAME = "name";

	// Email address (make variable public to access from outside)
	public static final String KEY_EMAIL = "email";
	// id
	public static final String KEY_PKID = "0";
	public static final String KEY_ADMINFK = "adminfk";

	public static final String RPREFER_NAME = "RPre";
	public static final String RKEY_NAME = "rname";
	public static final String RKEY_PWD = "rpwd";
	SharedPreferences.Editor reditor;

	// Constructor
	public UserSessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
		editor = pref.edit();
		rpref = _context.getSharedPreferences(RPREFER_NAME, PRIVATE_MODE);

	}

	/**
	 * Create login session
	 * */
	public void createUserLoginSession(String uName, String uPwd, int upkid,
			int uadmin_fk, boolean remb) {
		// uPwd, the remembered password, is kept out of the log
		Log.v("Main", "LSession is " + uName + upkid + uadmin_fk);
		// Storing login value as TRUE
		editor.putBoolean(IS_USER_LOGIN, true);

		// Storing name in pref
		editor.putString(KEY_NAME, uName + "#1");

		// Storing pkid in pref
		editor.putInt(KEY_PKID, upkid);

		// Storing adminfk in pref
		editor.putInt(KEY_ADMINFK, uadmin_fk);

		if (remb == true) {
			Log.v("Main", "remember added--" + remb);
			reditor = rpref.edit();
			reditor.putString(RKEY_NAME, uName);
			reditor.putString(RKEY_PWD, uPwd);

			// Commit the edits!
			reditor.commit();

		}
		// commit changes
		editor.commit();
	}

	/**
	 * Store the user name in shared preferences
	 **/

	public void nof(String uName) {

		// Storing name in pref
		editor.putString(KEY_NAME, uName);

		// commit changes
		editor.commit();
		Log.v("Main", "LSession is " + uName);
	}

	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();

		// user name
		user.put(KEY_NAME, pref.getString(KEY_NAME, null));

		// user email id
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

		// url
		user.put(PATHURL, pref.getString(PATHURL, null));

		// pk id
		user.put(KEY_PKID, new StringBuilder().append(pref.getInt(KEY_PKID, 0))
				.toString());
		// admin_fk
		user.put(KEY_ADMINFK, new StringBuilder()
				.append(pref.getInt(KEY_ADMINFK, 0)).toString());
		Log.v("Main", "USM- " + pref.getInt(KEY_ADMINFK, 0));

		// return user
		return user;
	}
	

	/**
	 * Check login method wil check user login status If false it will redirect
	 * user to login page Else won't do anything
	 * */
	public boolean checkLogin() {
		// Check login status
		Log.v("Main", "Asdsad" + isUserLoggedIn());
		if (!this.isUserLoggedIn()) {
			Log.v("Main", "Asdsad");
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(_context, LoginActivity.class);

			// Closing all the Activities from stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Staring Login Activity
			_context.startActivity(i);

			return true;
		}
		return false;
	}

	/**
	 * Clear session details
	 * */
	public void logoutUser() {

		// Clearing all data from Shared Preferences
		editor.clear();
		editor.commit();

		// After logout redirect user to Login Activity
		Intent i = new Intent(_context, LoginActivity.class);
		// Closing all the Activities
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Add new Flag to start new Activity
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Staring Login Activity
		_context.startActivity(i);

	}

	/**
	 * Quick check for login
	 */
	public boolean isUserLoggedIn() {
		return pref.getBoolean(IS_USER_LOGIN, false);

	}

}
