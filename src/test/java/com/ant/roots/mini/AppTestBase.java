package com.ant.roots.mini;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in tracking server (stubs/server), as a user of company 1107. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void startServer() {
		TrackingServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
	}

	/** The session that a successful login of demo/demo123 leaves. */
	protected void login() {
		new UserSessionManager(app).createUserLoginSession("demo", "demo123", 15, 1107, true);
	}

	/** Logs in, starts the launcher and opens the home screen it asks for. */
	protected ChennaiIntent home() {
		login();
		open(AndroidJSWebView.class, new Intent(app, AndroidJSWebView.class));
		return (ChennaiIntent) openNext();
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the app asked for last, as the host would. */
	protected Activity openNext() {
		Intent next = nextStarted();
		try {
			return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected Intent nextStarted() {
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The object a screen registered as "Android" on its WebView, as the page sees it. */
	@SuppressWarnings("unchecked")
	protected <T> T android(Activity screen, int webViewId) {
		return (T) shadowOf((WebView) screen.findViewById(webViewId)).getJavascriptInterface("Android");
	}

	protected String loadedPage(Activity screen, int webViewId) {
		return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
	}

	/** Home's Reports: the report menu. */
	protected Report.WebAppInterface reports() {
		((ChennaiIntent.WebAppInterface) android(home(), R.id.webkit)).ShowReport();
		return android(openNext(), R.id.webkit_rpt);
	}

	/** The ind that the report pages send for the screen's getind(). */
	protected static String ind(String getind) {
		return getind.equals("") ? "0" : "";
	}

	/** A report page hands its rows on (setval), closes the dialog, offers PDF and e-mail, and makes the calls given. */
	protected static void assertPage(String page, String... calls) throws Exception {
		String html = asset(page);
		for (String c : new String[] {"Android.setval(", "Android.stoppd()", "Android.pdf_alert()", "Android.pdf_alert_em()"})
			assertTrue(page + " " + c, html.contains(c));
		for (String c : calls)
			assertTrue(page + " " + c, html.contains(c));
	}

	/** The text of a page in src/main/assets. */
	protected static String asset(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> items(Spinner s) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++) r.add(s.getItemAtPosition(i).toString());
		return r;
	}

	protected static GoogleMap map(Activity screen, int id) {
		return ((MapFragment) screen.getFragmentManager().findFragmentById(id)).getMap();
	}

	/** The text of a PDF that the app names on the sd card ("sdcard/…" or "/mnt/sdcard/…": the device's external storage). */
	protected static String pdf(String sdcardPath) throws Exception {
		return pdf(new File(Environment.getExternalStorageDirectory(), sdcardPath.replaceFirst("^.*?sdcard/", "")));
	}

	protected static String pdf(File file) throws Exception {
		PdfReader reader = new PdfReader(file.getPath());
		StringBuilder s = new StringBuilder();
		for (int p = 1; p <= reader.getNumberOfPages(); p++) s.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
		reader.close();
		return s.toString();
	}

	/** The PDF that the mail chooser, started last, attaches to the mail: its text. */
	protected String mailedPdf() throws Exception {
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(attached + " is the file written", attached.isFile());
		return pdf(attached);
	}

	/** Storage where the app's PDF folders (sdcard/Roots, and the distance report's sdcard/FleetApp) can't be made: a plain file stands at each name. */
	protected static void pdfFolderBlocked() throws Exception {
		for (String folder : new String[] {"Roots", "FleetApp"})
			assertTrue(new File(Environment.getExternalStorageDirectory(), folder).createNewFile());
	}

	/** After each of a page's PDF and PDF-by-mail calls, the user is told that no PDF was made, and no mail is offered. */
	protected void notCreated(Runnable pdf, Runnable mail) {
		for (Runnable call : new Runnable[] {pdf, mail}) {
			call.run();
			assertEquals("Pdf not created!", ShadowToast.getTextOfLatestToast());
			Intent next = nextStarted();
			assertTrue(next == null || !Intent.ACTION_CHOOSER.equals(next.getAction()));
			ShadowToast.reset();
		}
	}
}
