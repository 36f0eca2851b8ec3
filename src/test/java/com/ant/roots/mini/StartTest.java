package com.ant.roots.mini;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.DalmeRo;
import com.dalmero.cssparser.Rule;

import java.net.URL;

import org.junit.Test;

import static org.junit.Assert.*;

/** The launcher styles the app from the bundled styles.css and, with no session, asks for the login. */
public class StartTest extends AppTestBase {
	@Test
	public void startStylesAndOpensHomeAndLogin() throws Exception {
		AbstractDalmeRoImpl.style = null; // forget a style that an earlier test parsed
		open(AndroidJSWebView.class, new Intent(app, AndroidJSWebView.class));
		// styles.css, read from the assets and parsed: its Button rule holds the colour it gives buttons
		Rule button = null;
		for (Rule r : AbstractDalmeRoImpl.style.rules)
			if (r.getSelectors().toString().equals("[button]")) button = r;
		assertEquals(Color.parseColor("#1e5a8c"), button.propertyValues.get("color"));
		// RemoteContentRefreshPeriod.Never: the remote copy is not fetched
		assertFalse(DalmeRo.isAssetCached(new URL("http://10.0.2.2:8000/styles.css")));
		Activity login = openNext();
		assertTrue(login instanceof LoginActivity);
		assertEquals("file:///android_asset/login.html", loadedPage(login, R.id.webkit));
		Activity home = openNext();
		assertTrue(home instanceof ChennaiIntent);
		assertEquals("file:///android_asset/index.html", loadedPage(home, R.id.webkit));
	}
}
