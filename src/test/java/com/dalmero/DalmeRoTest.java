/*
 * Exercises the DalmeRo styling facade under Robolectric with native graphics. Each test builds a
 * plain Activity with views, applies CSS or LESS, shows it, and then checks text colours, sizes,
 * margins and drawn pixels. A local HTTP server is started once per JVM and serves remote.css from
 * the mutable css field, the launcher image for other paths, and 404 for missing.png; requested
 * records the paths it receives. fresh resets the shared static state before each test, and after
 * destroys every activity opened through created.
 */
package com.dalmero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ant.roots.mini.R;
import com.dalmero.assets.AssetDownloader;
import com.dalmero.enums.RemoteContentRefreshPeriod;
import com.dalmero.ui.BackgroundStyler;
import com.dalmero.util.DalmeRoUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** com.dalmero through its facade com.dalmero.DalmeRo, on real Activities with views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DalmeRoTest {
	/**
	 * Controllers of the activities built by created. close destroys each one and empties the
	 * list, so a test that destroys an activity itself removes it from here first, and close never
	 * pauses a destroyed controller.
	 */
	static final List<ActivityController<Activity>> opened = new ArrayList<>();
	/**
	 * Paths the test server was asked for, in arrival order. It is synchronized because the server
	 * thread adds to it while the test thread reads and clears it.
	 */
	static final List<String> requested = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The default stylesheet names img.png, which the server returns, and missing.png, which gets
	 * 404. Asset downloads from it therefore report exactly one failed URL.
	 */
	static final String REMOTE = "Button { background-image: url(img.png); } EditText { background-image: url(missing.png); }";
	/**
	 * Body served for any .css path. It is volatile because tests change it while the server
	 * thread reads it; null makes the server answer 304.
	 */
	static volatile String css;
	/**
	 * These URLs are set only when the server starts, so a non-null cssURL tells freshProcess that
	 * the server is already running.
	 */
	static URL cssURL, imgURL, missingURL;

	@Before
	public void fresh() throws Exception {
		DalmeRo.setApplication(RuntimeEnvironment.getApplication());
		freshProcess();
	}

	/** As in a new process; and a server on this machine: remote.css, an image, and 404 for missing.png. */
	static void freshProcess() throws Exception {
		// Clears library statics that would otherwise survive between tests in the same JVM: the
		// downloader's application and remote host, and four static fields of BackgroundStyler,
		// which are reached by reflection.
		AssetDownloader.application = null;
		AssetDownloader.shared.remoteHost = null;
		for (String f : new String[] {"getStateDrawable", "getStateDrawableIndex", "getStateCount", "getStateSetIndex"}) {
			Field m = BackgroundStyler.class.getDeclaredField(f);
			m.setAccessible(true);
			m.set(null, null);
		}
		DalmeRo.setDebugLogging(false);
		// Every test starts with REMOTE being served and with an empty request log.
		css = REMOTE;
		requested.clear();
		// The server outlives single tests, so later calls only reset state.
		if (cssURL != null) return;
		// Port 0 lets the OS pick a free port; the real port is read back after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			requested.add(path);
			// With css set to null, a stylesheet request gets 304 with no body (length -1), as a
			// server reports an unchanged file.
			if (css == null && path.endsWith(".css")) { x.sendResponseHeaders(304, -1); x.close(); return; } // no css: not modified
			// Every non-css path gets the launcher icon bytes, read relative to the working
			// directory, so the tests must run from the project root.
			byte[] body = path.endsWith(".css") ? css.getBytes() : Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
			// The status code is chosen by path: missing.png gets 404 while still sending the
			// image body, and every other path gets 200.
			x.sendResponseHeaders(path.endsWith("missing.png") ? 404 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		cssURL = new URL(base + "remote.css");
		imgURL = new URL(base + "img.png");
		missingURL = new URL(base + "missing.png");
	}

	@After
	public void after() {
		close();
	}

	static void close() {
		for (ActivityController<Activity> c : opened) c.pause().stop().destroy();
		opened.clear();
	}

	/**
	 * The activity is only created, not started. Tests add views and styles first, and show then
	 * drives it to resumed, which is where styling is expected to begin.
	 */
	static ActivityController<Activity> created() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
		opened.add(c);
		return c;
	}

	/** Shows the activity (resumed, laid out). */
	static Activity show(ActivityController<Activity> c) {
		// These calls attach and lay out the window; idling the main looper then runs whatever was
		// posted to the main thread before results are read.
		c.start().resume().visible();
		idle();
		return c.get();
	}

	/**
	 * Gives the activity a fresh vertical LinearLayout as its whole content, so nth-child
	 * positions follow the order of add calls.
	 */
	static LinearLayout rootOf(Activity a) {
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		a.setContentView(root);
		return root;
	}

	static <T extends View> T add(LinearLayout parent, T view, String text) {
		if (view instanceof TextView) ((TextView) view).setText(text);
		// Every view gets a fixed 200 by 60 pixel slot. Probes such as (100, 30) therefore land
		// mid-view, and the auto-width test starts from a width of 200.
		parent.addView(view, new LinearLayout.LayoutParams(200, 60));
		return view;
	}

	static void idle() {
		// Robolectric's paused main looper runs queued tasks only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times, 20 ms apart (about 5 seconds). Each round idles the main looper
		// so that results posted back from background work get delivered; the final assert fails
		// the test if done never became true.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static int pixel(View v, int x, int y) {
		// Draws the view into an ARGB bitmap of its own size and reads one pixel, so the check
		// covers what actually renders, backgrounds and shadows included. The view must already be
		// laid out with a non-zero size.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	/** The activity's title as its action bar shows it. */
	static TextView barTitle(Activity a, String title) {
		a.getActionBar().setTitle(title);
		ArrayList<View> found = new ArrayList<>();
		// Takes the first view in the decor view that shows this text, so the title must be unique
		// in the window.
		a.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		return (TextView) found.get(0);
	}

	@Test
	public void configuredStylingStartsOnResumeAndStopsOnDestroy() {
		// Debug logging is switched on so that the resume message can be found in the captured log
		// under the tag dalmeRo.
		DalmeRo.setDebugLogging(true);
		DalmeRo.styleWithCSS("TextView { color: #ff0000; }");
		ActivityController<Activity> c = created();
		TextView text = add(rootOf(c.get()), new TextView(c.get()), "Hello");
		show(c);
		assertEquals(0xffff0000, text.getCurrentTextColor());
		assertTrue(ShadowLog.getLogsForTag("dalmeRo").stream().anyMatch(l -> l.msg.startsWith("Activity resuming")));

		// Removed from opened because this test destroys the activity itself. The later style
		// change must not reach the destroyed activity, so the text stays red.
		opened.remove(c);
		c.pause().stop().destroy();
		DalmeRo.styleWithCSS("TextView { color: #00ff00; }");
		assertEquals(0xffff0000, text.getCurrentTextColor());
	}

	@Test
	public void cssTextStylesTheMatchingViews() {
		ActivityController<Activity> c = created();
		Activity a = c.get();
		LinearLayout root = rootOf(a);
		TextView plain = add(root, new TextView(a), "Hi");
		TextView big = add(root, new TextView(a), "Big");
		Button first = add(root, new Button(a), "One");
		Button date = add(root, new Button(a), "Date");
		date.setId(R.id.btndate);
		EditText edit = add(root, new EditText(a), "");
		// Root child positions in add order are plain 1, big 2, first 3, date 4, edit 5, shade 6,
		// image 7 and card 8. Button:nth-child(3) therefore hits first, and the gradient and image
		// rules hit shade and image.
		View shade = add(root, new View(a), null);
		View image = add(root, new View(a), null);
		View card = add(root, new View(a), null);
		DalmeRo.addCSSClass(big, "big");
		DalmeRo.addCSSClass(card, "card");
		// Only the min-width query matches, so the edit field takes blue and its shadow but keeps
		// the 20px from the TextView rule, not 50px.
		DalmeRo.styleWithCSS("LinearLayout { background-color: #112233; }\n"
				+ "TextView { color: #ff0000; font-size: 20px; }\n"
				+ ".big { font-size: 30px; font-family: monospace; }\n"
				+ "#btndate { color: #00ff00; }\n"
				+ "[text=Hi] { padding: 6px; }\n"
				+ "Button:nth-child(3) { margin-left: 10px; background-color: #445566; }\n"
				+ "@media (min-width: 10px) { EditText { color: #0000ff; box-shadow: 4px 4px #000000; } }\n"
				+ "@media (max-width: 10px) { EditText { font-size: 50px; } }\n"
				+ "View:nth-child(6) { background-image: linear-gradient(top, #ff0000, #0000ff); }\n"
				+ "View:nth-child(7) { background-image: url(ic_launcher.png); }\n"
				+ ".card { background-color: #ffffff; box-shadow: 4px 4px #000000; }\n");
		show(c);

		// Sampled near the bottom of the root, below the 60-pixel children, where only the root's
		// background shows.
		assertEquals(0xff112233, pixel(root, 5, root.getHeight() - 5));
		assertEquals(0xffff0000, plain.getCurrentTextColor());
		assertEquals(6, plain.getPaddingLeft());
		assertEquals(30f, big.getTextSize(), 0.01f);
		assertSame(Typeface.MONOSPACE, big.getTypeface());
		// The id rule replaces the colour while the TextView size still applies, because a Button
		// is a TextView.
		assertEquals(0xff00ff00, date.getCurrentTextColor());
		assertEquals(20f, date.getTextSize(), 0.01f);
		assertEquals(10, ((ViewGroup.MarginLayoutParams) first.getLayoutParams()).leftMargin);
		assertEquals(0xff445566, pixel(first, 100, 30));
		assertEquals(0xff0000ff, edit.getCurrentTextColor());
		assertEquals(20f, edit.getTextSize(), 0.01f);
		// one shadow under the field's own background, however often it was styled
		assertFalse(((LayerDrawable) edit.getBackground()).getDrawable(1) instanceof LayerDrawable);
		// The bottom-right corner falls inside the 4px offset shadow, so it is black.
		assertEquals(0xff000000, pixel(edit, edit.getWidth() - 1, edit.getHeight() - 1));
		// The gradient runs from red at the top to blue at the bottom of the 60-pixel-high view.
		assertTrue(Color.red(pixel(shade, 100, 1)) > 200);
		assertTrue(Color.blue(pixel(shade, 100, 58)) > 200);
		// Any opaque pixel shows that the image from ic_launcher.png was drawn.
		assertEquals(255, Color.alpha(pixel(image, 20, 20)));
		// the shadow shows beside a CSS background too
		assertEquals(0xffffffff, pixel(card, 100, 30));
		assertEquals(0xff000000, pixel(card, card.getWidth() - 1, card.getHeight() - 1));
	}

	@Test
	public void selectorsMatchTheViewsTheyNameAndNoOthers() {
		ActivityController<Activity> c = created();
		Activity a = c.get();
		LinearLayout root = rootOf(a);
		DalmeRo.addCSSClass(root, "summary");
		TextView first = add(root, new TextView(a), "1"), second = add(root, new TextView(a), "2");
		android.widget.Switch toggle = add(root, new android.widget.Switch(a), "On");
		TextView inner = add(add(root, new LinearLayout(a), null), new TextView(a), "3");
		// attribute selectors take subclasses: a CheckBox is a button, an AutoCompleteTextView a text field
		CheckBox check = add(root, new CheckBox(a), "4");
		AutoCompleteTextView field = add(root, new AutoCompleteTextView(a), "5");
		// An anonymous ListView subclass with no adapter, checked against the [rows=0] rule below.
		ListView rows = add(root, new ListView(a) {}, null);
		// The first TextView is child 1, so n+2 skips it. The Switch must not take the EditText
		// colour. The descendant rule needs a LinearLayout inside the .summary root, so it reaches
		// only inner.
		DalmeRo.styleWithCSS("TextView:nth-child(n+2) { font-size: 30px; }\n"
				+ "EditText { color: #0000ff; }\n"
				+ ".summary LinearLayout TextView { color: #00ff00; }\n"
				+ "[type=button] { color: #ff0000; } [type=text] { color: #ff00ff; } [rows=0] { background-color: #445566; }\n");
		show(c);
		assertNotEquals(30f, first.getTextSize(), 0.01f);
		assertEquals(30f, second.getTextSize(), 0.01f);
		assertNotEquals(0xff0000ff, toggle.getCurrentTextColor());
		assertEquals(0xff00ff00, inner.getCurrentTextColor());
		assertEquals(Arrays.asList(0xffff0000, 0xffff00ff), Arrays.asList(check.getCurrentTextColor(), field.getCurrentTextColor()));
		assertNotEquals(0xffff0000, first.getCurrentTextColor());
		assertEquals(0xff445566, pixel(rows, 10, 30));
	}

	@Test(timeout = 30000)
	public void declarationsKeepTheirValues() throws Exception {
		ActivityController<Activity> c = created();
		LinearLayout root = rootOf(c.get());
		View panel = add(root, new View(c.get()), null);
		DalmeRo.addCSSClass(panel, "panel");
		// A shorthand background with a trailing keyword must still give its colour.
		DalmeRo.styleWithCSS(".panel { background: #445566 no-repeat; }");
		show(c);
		assertEquals(0xff445566, pixel(panel, 10, 30));

		// The sheet served now holds declarations with unusual values. Listing its assets must
		// still find the one url(), resolved against the sheet's own URL, so img.png becomes
		// imgURL.
		css = "Button { font-family: rgb sans; border-style: solid; border-image: url(img.png); }";
		assertEquals(Arrays.asList(imgURL.toString()), Arrays.asList(DalmeRo.getAssetURLsFromURL(new URL(cssURL, "borders.css"))));
	}

	@Test
	public void buttonsStyledAfterABorderedButtonKeepTheirBackground() {
		ActivityController<Activity> c = created();
		LinearLayout root = rootOf(c.get());
		add(root, new Button(c.get()), "One");
		Button coloured = add(root, new Button(c.get()), "Two");
		// The bordered first button is styled first, and the second button must still get its own
		// background colour.
		DalmeRo.styleWithCSS("Button:nth-child(1) { border: 2px solid #000000; } Button:nth-child(2) { background-color: #445566; }");
		show(c);
		assertEquals(0xff445566, pixel(coloured, 10, 30));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void anAutoWidthBoxPlacedByRightAndBottomStaysInsideItsParent() {
		ActivityController<Activity> c = created();
		LinearLayout root = rootOf(c.get());
		View box = add(root, new View(c.get()), null);
		DalmeRo.addCSSClass(box, "box");
		// At xhdpi density (2x), 5px padding and a 2px border become 10 and 4 pixels per side, so
		// the width is 200 + 2 × (10 + 4) = 228. Right and bottom of 0 pin the box to the parent's
		// far corner.
		DalmeRo.styleWithCSS(".box { width: auto; right: 0px; bottom: 0px; padding: 5px; border: 2px solid #000000; }");
		show(c);
		assertEquals(200 + 2 * (10 + 4), box.getWidth()); // the origin width, plus padding and border in pixels
		assertEquals(root.getWidth(), box.getRight());
		assertEquals(root.getHeight(), box.getBottom());
	}

	@Test
	public void boldItalicTextWithAnEmSizeKeepsBothAndTheRestOfItsStyle() {
		ActivityController<Activity> c = created();
		TextView text = add(rootOf(c.get()), new TextView(c.get()), "Hi");
		// An em size is combined with both style keywords; bold and italic must both survive in
		// the typeface, and the colour must still apply.
		DalmeRo.styleWithCSS("TextView { font-weight: bold; font-style: italic; font-size: 2em; color: #ff0000; }");
		show(c);
		assertEquals(Typeface.BOLD_ITALIC, text.getTypeface().getStyle());
		assertEquals(0xffff0000, text.getCurrentTextColor());
	}

	@Test
	public void anAnimationTimedInMillisecondsRuns() {
		ActivityController<Activity> c = created();
		TextView text = add(rootOf(c.get()), new TextView(c.get()), "Hi");
		// Delay plus duration is 100 + 200 = 300 ms, so a one-second idle of the main looper lets
		// the animation finish at opacity 0.5.
		DalmeRo.styleWithCSS("@keyframes fade { to { opacity: 0.5; } } TextView { animation-name: fade; animation-delay: 100ms; animation-duration: 200ms; }");
		show(c);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0.5f, text.getAlpha(), 0.01f);
	}

	@Test
	public void aRoundedBackgroundIsTranslucentAndFollowsItsViewsSize() {
		ActivityController<Activity> c = created();
		View card = add(rootOf(c.get()), new View(c.get()), null);
		DalmeRo.addCSSClass(card, "card");
		DalmeRo.styleWithCSS(".card { background-color: #ff0000; border-radius: 8px; }");
		show(c);
		// Rounded corners leave the view's corners transparent, so the view must not claim to be
		// opaque.
		assertFalse(card.isOpaque());
		assertEquals(0xffff0000, pixel(card, 100, 30));
		// Widening the view to 300 checks that the background is resized, since x 250 lies beyond
		// the original width of 200.
		card.getLayoutParams().width = 300;
		card.requestLayout();
		idle();
		assertEquals(0xffff0000, pixel(card, 250, 30));
	}

	@Test
	public void bundledStylesCssStylesTheAppLayoutAndRefreshesFromItsURL() throws Exception {
		ActivityController<Activity> c = created();
		// A real app layout is used, so the bundled styles.css rules are checked on the app's own
		// buttons.
		c.get().setContentView(R.layout.activity_distance);
		DalmeRo.clearCache();
		// With the Never period, styles.css is read from the assets and remote.css is not
		// requested, as the last check of this block confirms.
		DalmeRo.styleWithCSS("styles.css", cssURL, RemoteContentRefreshPeriod.Never); // as the launcher does
		Activity a = show(c);
		Button date = a.findViewById(R.id.btndate), go = a.findViewById(R.id.btn_rpt_dist);
		assertEquals(0xff1e5a8c, date.getCurrentTextColor());
		assertEquals(0xffffffff, pixel(date, date.getWidth() / 2, date.getHeight() / 2));
		assertEquals(0xffffffff, go.getCurrentTextColor());
		assertEquals(18f, go.getTextSize(), 0.01f);
		// Sampled 10 pixels from the left edge at mid-height, inside the button's own background.
		assertEquals(0xff2e7db5, pixel(go, 10, go.getHeight() / 2));
		assertFalse(requested.contains("/remote.css"));

		css = "Button { color: #aa0000; }";
		// An EverySecond refresh fetches the changed sheet, and await waits until the dark red
		// reaches the already shown button.
		DalmeRo.styleWithCSS("styles.css", cssURL, RemoteContentRefreshPeriod.EverySecond);
		await(() -> date.getCurrentTextColor() == 0xffaa0000);
		close();
		Thread.sleep(1100); // the timer stops once no activity is styled
	}

	/** Stands in for the WebView's host: keeps the last WebView that loaded a page. */
	@Implements(WebView.class)
	public static class LastWebView extends ShadowWebView {
		/**
		 * Static, because the library rather than the test creates the WebView. It is set on every
		 * load, so only the latest WebView is kept.
		 */
		static WebView last;
		@RealObject WebView real;

		@Implementation
		protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
			// Keeps the real WebView, not the shadow; the call to super still records the load for
			// getLastLoadDataWithBaseURL.
			last = real;
			super.loadDataWithBaseURL(base, data, mime, encoding, history);
		}
	}

	@Test
	@Config(shadows = LastWebView.class)
	public void lessIsHandedToLessJsAndTheCompiledCssApplied() throws Exception {
		String lessJs = DalmeRoUtils.readFileFromAssets(RuntimeEnvironment.getApplication(), "less-1.3.1.js");
		// Confirms that the bundled less.js asset is readable, because it must appear whole in the
		// page checked below.
		assertTrue(lessJs.contains("LESS - Leaner CSS v1.3.1"));
		ActivityController<Activity> c = created();
		TextView text = add(rootOf(c.get()), new TextView(c.get()), "Hello");
		DalmeRo.styleWithLESS("@red: #ff0000; TextView { color: @red; }");
		show(c);
		ShadowWebView web = shadowOf(LastWebView.last);
		// The page must carry the LESS source in a text/less style element, followed by the
		// complete less.js script.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<style type='text/less'>@red: #ff0000; TextView { color: @red; }</style><script>" + lessJs));
		// Robolectric runs no page script, so the test fires onPageFinished itself; the client
		// then loads a javascript URL that passes the compiled style to the dalmeRo bridge.
		web.getWebViewClient().onPageFinished(LastWebView.last, null);
		assertTrue(web.getLastLoadedUrl().contains("dalmeRo.finishedStyleWithLESS(document.getElementsByTagName('style')[0].innerHTML)"));

		// less.js compiles the style element in place; the page hands it back on the JS bridge's thread
		AbstractDalmeRoImpl bridge = (AbstractDalmeRoImpl) web.getJavascriptInterface("dalmeRo");
		// Without this annotation, a WebView on API 17 and later does not expose the method to
		// page script.
		assertNotNull(AbstractDalmeRoImpl.class.getMethod("finishedStyleWithLESS", String.class).getAnnotation(JavascriptInterface.class));
		// Called from a separate thread, as the WebView's script thread would call it; idle then
		// runs the work posted to the main looper.
		Thread js = new Thread(() -> bridge.finishedStyleWithLESS("TextView {\n  color: #ff0000;\n}\n"));
		js.start();
		js.join();
		idle();
		assertEquals(0xffff0000, text.getCurrentTextColor());
	}

	@Test
	public void remoteCssAndAssetsAreDownloadedWithTheListenersResults() throws Exception {
		DalmeRo.clearCache();
		List<Object[]> got = Collections.synchronizedList(new ArrayList<>());
		// This call fetches only the sheet: the listener gets ok, changed and the text, and
		// img.png stays uncached.
		DalmeRo.updateCSSFromURL(cssURL, (ok, changed, text) -> got.add(new Object[] {ok, changed, text.toString()}));
		await(() -> got.size() == 1);
		assertArrayEquals(new Object[] {true, true, REMOTE}, got.get(0));
		assertFalse(DalmeRo.isAssetCached(imgURL));

		// With assets included, img.png is cached and failed lists only missing.png, which got
		// 404.
		DalmeRo.updateCSSAndAssetsFromURL(cssURL, (ok, changed, text, failed) -> got.add(new Object[] {ok, failed}));
		await(() -> got.size() == 2);
		assertArrayEquals(new Object[] {true, Arrays.asList(missingURL.toString())}, got.get(1));
		assertTrue(DalmeRo.isAssetCached(imgURL));

		// the cached sheet is kept and only what is missing is fetched
		css = "TextView { color: #00ff00; }";
		requested.clear();
		// Although the served sheet has changed, the listener still gets the cached REMOTE, and
		// the only request made is for missing.png, which is still uncached after its 404.
		DalmeRo.fetchMissingCSSAndAssetsFromURL(cssURL, (ok, changed, text, failed) -> got.add(new Object[] {ok, text.toString(), failed}));
		await(() -> got.size() == 3);
		assertArrayEquals(new Object[] {true, REMOTE, Arrays.asList(missingURL.toString())}, got.get(2));
		assertEquals(Arrays.asList("/missing.png"), requested);

		// again and again while an activity is styled
		show(created());
		// A 200 ms period repeats the update while an activity is shown; by the fifth result, the
		// newly served css is reported.
		DalmeRo.updateCSSFromURL(cssURL, 200, (ok, changed, text) -> got.add(new Object[] {ok, changed, text.toString()}));
		await(() -> got.size() >= 5);
		assertArrayEquals(new Object[] {true, true, css}, got.get(4));
		close();
		// Waits longer than one 200 ms period after the activities are destroyed.
		Thread.sleep(300);
	}

	@Test
	public void cachedAssetsAreListedReadDatedAndDeleted() throws Exception {
		DalmeRo.clearCache();
		// One second of slack, so a last-modified time with whole-second precision still counts as
		// after the start.
		long start = System.currentTimeMillis() - 1000;
		// Listing the assets downloads the sheet into the cache, as the next line reads it back;
		// its two url() references come out as absolute URLs in their order.
		assertEquals(Arrays.asList(imgURL.toString(), missingURL.toString()), Arrays.asList(DalmeRo.getAssetURLsFromURL(cssURL)));
		assertEquals(REMOTE, new String(Files.readAllBytes(DalmeRo.getCachedAsset(cssURL).toPath())));
		assertTrue(DalmeRo.getLastModifiedCachedAsset(cssURL).getTime() >= start);
		assertNull(DalmeRo.getCachedAsset(imgURL));
		assertNull(DalmeRo.getLastModifiedCachedAsset(imgURL));

		List<String> failed = new ArrayList<>();
		DalmeRo.fetchMissingCSSAndAssetsFromURL(cssURL, (ok, changed, text, f) -> failed.addAll(f));
		// Waiting on the failure list works because missing.png always fails, so the list is
		// non-empty once the fetch has ended.
		await(() -> !failed.isEmpty());
		assertTrue(DalmeRo.isAssetCached(imgURL));
		// Deleting a sheet's assets leaves the sheet itself cached; deleteCachedAsset then removes
		// the sheet alone.
		DalmeRo.deleteCachedAssetsFromURL(cssURL);
		assertFalse(DalmeRo.isAssetCached(imgURL));
		assertTrue(DalmeRo.isAssetCached(cssURL));
		DalmeRo.deleteCachedAsset(cssURL);
		assertFalse(DalmeRo.isAssetCached(cssURL));
		// Caches the sheet again so that clearCache can be shown to remove it.
		DalmeRo.getAssetURLsFromURL(cssURL);
		DalmeRo.clearCache();
		assertFalse(DalmeRo.isAssetCached(cssURL));
	}

	@Test
	public void eachLoadListsTheAssetsOfItsOwnStylesheet() throws Exception {
		DalmeRo.clearCache();
		List<Object> got = Collections.synchronizedList(new ArrayList<>());
		DalmeRo.updateCSSAndAssetsFromURL(cssURL, (ok, changed, text, failed) -> got.add(failed));
		await(() -> got.size() == 1);
		DalmeRo.fetchMissingCSSAndAssetsFromURL(cssURL, (ok, changed, text, failed) -> got.add(failed));
		await(() -> got.size() == 2);
		// After two loads, the list still holds exactly the two URLs of this sheet, with no
		// duplicates.
		assertEquals(Arrays.asList(imgURL.toString(), missingURL.toString()), Arrays.asList(DalmeRo.getAssetURLsFromURL(cssURL)));

		// a CSS update fetches no asset
		requested.clear();
		DalmeRo.updateCSSFromURL(cssURL, (ok, changed, text) -> got.add(ok));
		await(() -> got.size() == 3);
		assertEquals(Arrays.asList("/remote.css"), requested);

		// a stylesheet that is not there has no assets to list or delete
		assertNull(DalmeRo.getAssetURLsFromURL(missingURL));
		// missingURL returns 404, so no sheet exists for it, and deleting its assets must leave
		// img.png cached.
		DalmeRo.deleteCachedAssetsFromURL(missingURL);
		assertTrue(DalmeRo.isAssetCached(imgURL));
	}

	@Test
	public void aStylesheetThatIsNotDownloadedComesFromTheCacheUntouched() throws Exception {
		DalmeRo.clearCache();
		URL otherURL = new URL(cssURL, "other.css");
		List<Object[]> got = Collections.synchronizedList(new ArrayList<>());
		DalmeRo.updateCSSFromURL(cssURL, (ok, changed, text) -> got.add(new Object[] {ok, changed, text}));
		await(() -> got.size() == 1);
		css = "TextView { color: #00ff00; }";
		DalmeRo.updateCSSFromURL(otherURL, (ok, changed, text) -> got.add(new Object[] {ok, changed, text}));
		await(() -> got.size() == 2);
		// The first result keeps the listener's own text object, not a string copy, and it must
		// still read REMOTE after another sheet is loaded.
		assertEquals(REMOTE, got.get(0)[2].toString());

		// at the start of a new process, where no stylesheet has been read yet
		Field last = AssetDownloader.class.getDeclaredField("newCSS");
		last.setAccessible(true);
		last.set(null, null);
		DalmeRo.updateCSSFromURL(missingURL, (ok, changed, text) -> got.add(new Object[] {ok, changed, text}));
		await(() -> got.size() == 3);
		// The 404 leaves nothing cached for missingURL.
		assertFalse(DalmeRo.isAssetCached(missingURL));
		css = null; // the server's sheet is unchanged (304)
		DalmeRo.updateCSSFromURL(cssURL, (ok, changed, text) -> got.add(new Object[] {ok, changed, text}));
		await(() -> got.size() == 4);
		// After a 304, the listener reports ok but not changed, and both the text and the cached
		// file are the earlier REMOTE.
		assertArrayEquals(new Object[] {true, false, REMOTE}, new Object[] {got.get(3)[0], got.get(3)[1], got.get(3)[2].toString()});
		assertEquals(REMOTE, new String(Files.readAllBytes(DalmeRo.getCachedAsset(cssURL).toPath())));
	}

	@Test
	public void viewsCanBeRemovedWhenTheFirstStylesheetFailsToParse() {
		AbstractDalmeRoImpl.style = null; // as in a new process
		DalmeRo.styleWithCSS("TextView { color: #ff0000 font-size: 20px; }"); // a ';' left out
		ActivityController<Activity> c = created();
		LinearLayout root = rootOf(c.get());
		TextView text = add(root, new TextView(c.get()), "Hello");
		show(c);
		// Removing a view must still work when the first parse failed.
		root.removeView(text);
		assertNull(text.getParent());
	}

	@Test
	public void classesAndIdsSetOnViewsRestyleThemOnRefresh() {
		DalmeRo.styleWithCSS("TextView { color: #000000; font-size: 10px; } .warn { color: #ff0000; } #total { font-size: 30px; }");
		ActivityController<Activity> c = created();
		LinearLayout root = rootOf(c.get());
		TextView speed = add(root, new TextView(c.get()), "80"), total = add(root, new TextView(c.get()), "120");
		show(c);
		assertEquals(0xff000000, speed.getCurrentTextColor());
		// The action bar title lies outside the content root, so it is refreshed through the
		// action bar.
		TextView title = barTitle(c.get(), "Fleet");
		DalmeRo.addCSSClass(title, "warn");
		DalmeRo.refreshCSSStyling(c.get().getActionBar());
		assertEquals(0xffff0000, title.getCurrentTextColor());

		DalmeRo.addCSSClass(speed, "warn");
		// The class and id are set after the first styling, then applied by refreshing the root,
		// which reaches its children.
		DalmeRo.setCSSId(total, "total");
		assertArrayEquals(new String[] {"warn"}, DalmeRo.getCSSClasses(speed));
		assertEquals("total", DalmeRo.getCSSId(total));
		DalmeRo.refreshCSSStyling(root);
		assertEquals(0xffff0000, speed.getCurrentTextColor());
		assertEquals(30f, total.getTextSize(), 0.01f);

		DalmeRo.removeCSSClass(speed, "warn");
		assertEquals(0, DalmeRo.getCSSClasses(speed).length);
		// Once the class is removed, refreshing the single view restores the black from the
		// TextView rule.
		DalmeRo.refreshCSSStyling(speed);
		assertEquals(0xff000000, speed.getCurrentTextColor());
	}

	@Test
	public void recycledListRowsAreRestyledForTheirPosition() {
		DalmeRo.styleWithCSS("LinearLayout:nth-child(odd) TextView { color: #ff0000; } LinearLayout:nth-child(even) TextView { color: #0000ff; }");
		ActivityController<Activity> c = created();
		Activity a = c.get();
		ListView list = new ListView(a);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, 0, Arrays.asList("pt1", "pt2", "pt3")) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				// A new row is a LinearLayout holding one TextView; a recycled row is reused as it
				// is.
				if (row == null) DalmeRoTest.add((LinearLayout) (row = new LinearLayout(a)), new TextView(a), "");
				((TextView) ((LinearLayout) row).getChildAt(0)).setText(getItem(position));
				// The position argument lets nth-child rules match the adapter position of a
				// recycled row rather than its place among views.
				DalmeRo.refreshCSSStyling(position, row, parent);
				return row;
			}
		};
		list.setAdapter(adapter);
		a.setContentView(list);
		show(c);
		// Position 0 is child 1 in nth-child counting, which is odd, so the text is red; the same
		// row reused for position 1 becomes even, so blue.
		View row = adapter.getView(0, null, list);
		TextView name = (TextView) ((LinearLayout) row).getChildAt(0);
		assertEquals(0xffff0000, name.getCurrentTextColor());
		assertSame(row, adapter.getView(1, row, list));
		assertEquals(0xff0000ff, name.getCurrentTextColor());
	}
}
