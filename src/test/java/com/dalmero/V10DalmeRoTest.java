/*
 * Robolectric tests that check, through assertions, how DalmeRo styling reaches an activity's
 * views when the app reports the lifecycle itself. Styles set with styleWithCSS reach the content
 * only after DalmeRo.onActivityResumed. Refreshing the action bar alone styles only the bar. After
 * onActivityDestroyed, a new stylesheet no longer changes the views. A second test checks that a
 * relative url() in a stylesheet loaded with a base URL is requested, cached and stamped with a
 * recent time. Each test begins with setApplication and freshProcess and ends with close, the last
 * two from the statically imported DalmeRoTest helpers.
 */
package com.dalmero;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmero.support.v10.DalmeRo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static com.dalmero.DalmeRoTest.*;
import static org.junit.Assert.*;

/** Where com.dalmero.support.v10.DalmeRo has code of its own: the app drives the lifecycle itself. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V10DalmeRoTest {
	@Before
	public void fresh() throws Exception {
		DalmeRo.setApplication(RuntimeEnvironment.getApplication());
		freshProcess();
	}

	@After
	public void after() {
		close();
	}

	@Test
	public void stylingStartsWhenTheAppReportsTheResumeAndStopsOnItsDestroy() {
		DalmeRo.setDebugLogging(true);
		DalmeRo.styleWithCSS("TextView { color: #ff0000; }");
		ActivityController<Activity> c = created();
		TextView text = add(rootOf(c.get()), new TextView(c.get()), "Hello");
		Activity a = show(c);
		// Red is #ff0000 with full alpha, 0xffff0000. It must not appear before the resume is
		// reported, even though the stylesheet is already set.
		assertNotEquals(0xffff0000, text.getCurrentTextColor());
		TextView title = barTitle(a, "Fleet");
		DalmeRo.refreshCSSStyling(a.getActionBar()); // the bar alone
		assertEquals(0xffff0000, title.getCurrentTextColor());
		assertNotEquals(0xffff0000, text.getCurrentTextColor());

		// Reporting the resume is what applies the stylesheet to the activity's content, so the
		// text view turns red only from here.
		DalmeRo.onActivityResumed(a);
		assertEquals(0xffff0000, text.getCurrentTextColor());
		DalmeRo.setCSSId(text, "hello");
		assertEquals("hello", DalmeRo.getCSSId(text));

		// After the destroy is reported, a green stylesheet must leave the text red, so this
		// activity's views are no longer restyled.
		DalmeRo.onActivityDestroyed(a);
		DalmeRo.styleWithCSS("TextView { color: #00ff00; }");
		assertEquals(0xffff0000, text.getCurrentTextColor());
	}

	@Test
	public void relativeImageURLsAreFetchedFromTheBaseURLAndCached() throws Exception {
		DalmeRo.clearCache();
		ActivityController<Activity> c = created();
		LinearLayout root = rootOf(c.get());
		add(root, new TextView(c.get()), "Hello");
		Activity a = show(c);
		DalmeRo.onActivityResumed(a);
		// The relative url(img.png) is resolved against cssURL, which is why the request checked
		// below must be for the path /img.png.
		DalmeRo.styleWithCSS("LinearLayout { background-image: url(img.png); }", cssURL);
		pixel(root, 20, 100); // drawn: the image is asked for
		// The image is fetched asynchronously, so the test polls until it shows up in the cache
		// before it checks the request log.
		await(() -> DalmeRo.getCachedAsset(imgURL) != null);
		assertTrue(requested.contains("/img.png"));
		// The cached copy's time must fall within the last 5000 ms, that is, it was fetched during
		// this test.
		assertTrue(DalmeRo.getLastModifiedCachedAsset(imgURL).getTime() > System.currentTimeMillis() - 5000);
		DalmeRo.onActivityDestroyed(a);
	}
}
