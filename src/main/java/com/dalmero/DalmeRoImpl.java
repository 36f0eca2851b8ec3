/*
 * Supplies the one shared styling engine and ties it to the activity lifecycle: once an
 * application is registered, the engine receives that application's lifecycle callbacks, starts
 * styling an activity when it resumes and stops when it is destroyed, while pause only logs and
 * the other callbacks do nothing.
 */
package com.dalmero;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

@TargetApi(14)
public class DalmeRoImpl extends AbstractDalmeRoImpl implements Application.ActivityLifecycleCallbacks {
	/**
	 * Returned by getShared and passed as the callback object, so the unregister and register
	 * calls below act on the same instance.
	 */
	public static final DalmeRoImpl shared = new DalmeRoImpl();
	@Override
	public AbstractDalmeRoImpl getShared() {
		return shared;
	}
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
		shared.stopStylingActivity(activity);
	}
	@Override
	public void onActivityPaused(Activity activity) {
		Log.d("dalmeRo", "onActivityPaused");
	}
	@Override
	public void onActivityResumed(Activity activity) {
		shared.styleNewActivity(activity);
	}
	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
	}
	@Override
	public void onActivityStarted(Activity activity) {
	}
	@Override
	public void onActivityStopped(Activity activity) {
	}
	@Override
	public void registerApplication(Application application) {
		super.registerApplication(application);
		// re-register so the callbacks are only added once
		DalmeRoImpl.application.unregisterActivityLifecycleCallbacks(shared);
		DalmeRoImpl.application.registerActivityLifecycleCallbacks(shared);
	}
	

}
