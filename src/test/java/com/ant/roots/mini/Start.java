/*
 * Launches the app under Robolectric and walks the screens it opens. The launcher activity is
 * built and set up first. Each activity that it or a later screen asks to start is then built from
 * its own intent. For every screen, show prints the class, the title and the page its WebView
 * loaded, and checks that page against the bundled assets.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackingserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the host would: `mvn -q test -Dtest=Start`. Robolectric is the Android host. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TrackingServer.ensureStarted();
		Activity activity = Robolectric.buildActivity(AndroidJSWebView.class).setup().get();
		show(activity);
		Intent next;
		// Setting up a screen may start further activities, so the queue is drained until it is
		// empty.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			show(Robolectric.buildActivity(screen, next).setup().get());
		}
	}

	private static void show(Activity activity) throws Exception {
		WebView page = (WebView) activity.findViewById(R.id.webkit);
		String url = page == null ? null : shadowOf(page).getLastLoadedUrl();
		boolean exists = url != null && Arrays.asList(activity.getAssets().list("")).contains(url.replace("file:///android_asset/", ""));
		System.out.println(activity.getClass().getSimpleName() + " | " + activity.getTitle() + " | "
				+ (url == null ? "(no page)" : url + (exists ? " (asset found)" : " (asset MISSING)")));
	}
}
