package com.ant.roots.mini;

import android.content.Context;
import android.os.PowerManager;

// Holds the wake lock that keeps the phone awake while a push message is shown
public class Controller {
	private PowerManager.WakeLock wakeLock;

	// wakes the phone and keeps its screen on until releaseWakeLock()
	@SuppressWarnings("deprecation")
	public void acquireWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, Config.TAG + ":WakeLock");
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		wakeLock.release();
		wakeLock = null;
	}
}
