/*
 * Covers the entry flow from the launcher. start() opens AndroidJSWebView, takes the login screen
 * it starts, discards the home screen started under it and returns the login page's JavaScript
 * interface. The tests log in through that interface and check the session. They walk every button
 * of index.html to its screen, use the About and logout menu items, and broadcast a push message.
 * A separate test checks that an HTTP answer with an empty body gives requestWebService a null
 * result.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log in, the home menu, About, log out and the push message, from the launcher. */
public class HomeTest extends AppTestBase {
	private LoginActivity.WebAppInterface start() {
		open(AndroidJSWebView.class, new Intent(app, AndroidJSWebView.class));
		LoginActivity login = (LoginActivity) openNext();
		nextStarted(); // the home screen the launcher opened under the login screen
		return android(login, R.id.webkit);
	}

	@Test
	public void logIn() throws Exception {
		String page = asset("login.html");
		assertTrue(page.contains("Enter user name") && page.contains("Enter password") && page.contains("Android.login(un, pwd)")
				&& page.contains("Android.getrname()") && page.contains("Android.getrpwd()"));
		LoginActivity.WebAppInterface login = start();
		// A wrong password returns the error text, starts no screen and leaves the session logged
		// out.
		assertEquals("Invalid user name or password", login.login("demo", "wrong"));
		UserSessionManager session = new UserSessionManager(app);
		assertFalse(session.isUserLoggedIn());
		assertNull(nextStarted());

		// Success returns an empty string and fills the session from the server's answer.
		assertEquals("", login.login("demo", "demo123"));
		assertTrue(session.isUserLoggedIn());
		assertEquals("15", session.getUserDetails().get(UserSessionManager.KEY_PKID));
		assertEquals("1107", session.getUserDetails().get(UserSessionManager.KEY_ADMINFK));
		// The stored name is the one the server returned, not the typed "demo".
		assertEquals("demo#1", session.getUserDetails().get(UserSessionManager.KEY_NAME));
		assertTrue(openNext() instanceof ChennaiIntent);
	}

	@Test
	public void anEmptyAnswerIsNoAnswer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress; a length of
		// -1 sends a 200 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		try {
			// A 200 with no body must come back as null, not as an empty object or an exception.
			assertNull(webs.requestWebService("http://127.0.0.1:" + server.getAddress().getPort() + "/login.action"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void homeMenuOpensEachScreen() throws Exception {
		Map<String, Class<?>> screens = new LinkedHashMap<>();
		screens.put("mapview", map_new1.class);
		screens.put("moveTohomeScreen", dash_new.class);
		screens.put("Show_wil", Dash_ho.class);
		screens.put("ShowReport", Report.class);
		screens.put("ShowRoute_play", Summaryrpt_roueplay.class);
		screens.put("alertlog", GridAlert.class);
		// These two screens get no KEY_PKID extra; the other four get the user's id.
		Set<String> noPkid = Set.of("ShowReport", "ShowRoute_play");
		ChennaiIntent.WebAppInterface home = android(home(), R.id.webkit);
		// Each button whose onclick calls an Android method is found; a call missing from screens
		// makes screens.get return null, and getName then throws NullPointerException.
		Matcher button = Pattern.compile("<button onclick=\"Android\\.(\\w+)\\(\\)\"").matcher(asset("index.html"));
		int buttons = 0;
		while (button.find()) {
			String call = button.group(1);
			home.getClass().getMethod(call).invoke(home);
			Intent next = nextStarted();
			assertEquals(screens.get(call).getName(), next.getComponent().getClassName());
			// the screens that list the company's vehicles read the user's id; GridAlert also reads where it came from
			assertEquals(noPkid.contains(call) ? null : "15", next.getStringExtra("KEY_PKID"));
			if (call.equals("alertlog")) assertEquals("back", next.getStringExtra("frm"));
			// Opening each screen also runs its setup, so a crash there fails the test.
			open(screens.get(call).asSubclass(Activity.class), next);
			buttons++;
		}
		// The count must equal the six mapped screens, so a removed button fails here.
		assertEquals(screens.size(), buttons);
	}

	@Test
	public void aboutShowsTheDialog() {
		ChennaiIntent home = home();
		assertTrue(shadowOf(home).clickMenuItem(R.id.abus));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertTrue(shadowOf(about).getMessage().toString().contains("All Rights Reserved"));
	}

	@Test
	public void logOutAsksForTheLoginAgain() {
		ChennaiIntent home = home();
		assertTrue(shadowOf(home).clickMenuItem(R.id.lo));
		// Logout clears the login flag but, as the lines below show, keeps the name and password
		// for the login form.
		assertFalse(new UserSessionManager(app).isUserLoggedIn());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// the next start shows the login screen, filled with the remembered name and password
		LoginActivity.WebAppInterface login = start();
		assertEquals("demo", login.getrname());
		assertEquals("demo123", login.getrpwd());
	}

	@Test
	public void pushMessageShowsAToast() {
		home();
		app.sendBroadcast(new Intent(Config.DISPLAY_MESSAGE_ACTION).putExtra(Config.EXTRA_MESSAGE, "pt1 overspeed"));
		idle();
		assertEquals("Got Message: pt1 overspeed", ShadowToast.getTextOfLatestToast());
		// The receiver took a wake lock and has released it again.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		assertFalse(lock.isHeld());
	}
}
