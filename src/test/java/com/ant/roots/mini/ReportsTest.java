/*
 * Tests the report flow. reports() reaches the report menu, each parameter screen is filled
 * through its static views, and Show starts a grid screen whose WebView page fetches rows and
 * hands them to the screen. Helpers such as overspeed, idleRows and ignRows send the request the
 * page would send, then call setval and stoppd as the page does, so pdf_alert and pdf_alert_em
 * have rows to write. The PDFs are read back from external storage or from the mail intent. Row
 * times are checked against the picked period, and row actions must open map_alert or maprouteplay
 * with the right extras.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The report menu; the overspeed, distance, summary, idle, trip and ignition reports with their PDF and mail. */
public class ReportsTest extends AppTestBase {
	/**
	 * PICKED is the period format the screens hand out, with %20 in place of the space; SERVER is
	 * the format of the rows' timestamps.
	 */
	static final SimpleDateFormat PICKED = new SimpleDateFormat("MM/dd/yyyy HH:mm"), SERVER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	@Test
	public void menuOpensEachParameterScreen() throws Exception {
		Report.WebAppInterface menu = reports();
		Object[][] items = {{"summary", Summaryrpt.class}, {"dist", Distance.class}, {"idle", Idlerpt.class},
				{"speed", Overspeedrpt.class}, {"trip", basictrip.class}, {"ign", ign_rpt.class}};
		for (Object[] item : items) {
			assertTrue(asset("report.html").contains("Android." + item[0] + "()"));
			// Called by name, so a menu call missing from the interface fails.
			Report.WebAppInterface.class.getMethod((String) item[0]).invoke(menu);
			assertEquals(item[1], openNext().getClass());
		}
	}

	@Test
	public void overspeedReportWithPdfMailAndSpot() throws Exception {
		reports().speed();
		openNext();
		// All comes first, followed by the vehicles in the server's order.
		assertEquals(Arrays.asList("All", "pt1", "TN 01 AB 1234", "TN 09 CD 5678", "van7", "TN 22 GH 3344"), items(Overspeedrpt.spinner2));
		Overspeedrpt.spinner2.setSelection(1);
		Overspeedrpt.et_rpt_ospd.setText("60");
		Overspeedrpt.show.performClick();
		Grid_Ospeed grid = (Grid_Ospeed) openNext();
		assertEquals("file:///android_asset/overspeed.html", loadedPage(grid, R.id.webkit_o_sp));
		Grid_Ospeed.WebAppInterface page = android(grid, R.id.webkit_o_sp);
		JSONArray rows = overspeed(page);
		// pt1's points above 60 km/h in the last day (its 85 km/h of two days ago is outside)
		List<Integer> speeds = new ArrayList<Integer>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			assertEquals("pt1", r.getString("vehicle_name"));
			inPeriod(r.getString("position_time"), page.getdf(), page.getdt());
			speeds.add(r.getInt("speed"));
		}
		// The list keeps the server's row order, so these speeds also check the ordering.
		assertEquals(Arrays.asList(61, 88, 62), speeds);

		page.pdf_alert();
		// The toast names the written file; the part after sdcard/ is resolved against external
		// storage.
		String pdf = pdf(ShadowToast.getTextOfLatestToast().split("sdcard/")[1]);
		assertTitle(pdf, "Over Speed Report", page.getdf(), page.getdt());
		assertHas(pdf, "Vehicle Name : pt1");
		for (int i = 0; i < rows.length(); i++)
			assertHas(pdf, rows.getJSONObject(i).getString("position_time").replace('T', ' '));
		page.pdf_alert_em();
		assertHas(mailedPdf(), "Over Speed Report", "88");

		// Row 1 is the 88 km/h point; it must open map_alert with its place and the status
		// Running.
		JSONObject r = rows.getJSONObject(1);
		page.moveToNextScreen(r.getString("lat"), r.getString("lon"), "Running");
		Intent spot = nextStarted();
		assertEquals(map_alert.class.getName(), spot.getComponent().getClassName());
		assertEquals(Arrays.asList(r.getString("lat"), r.getString("lon"), "Running"),
				Arrays.asList(spot.getStringExtra("lat"), spot.getStringExtra("lon"), spot.getStringExtra("st")));
		assertEquals("Track", open(map_alert.class, spot).getTitle());
	}

	@Test
	public void overspeedRefusesEmptyLimitAndAllTakesEveryVehicle() throws Exception {
		reports().speed();
		openNext();
		// An empty limit sets the Required error and starts no grid screen.
		Overspeedrpt.show.performClick();
		assertNull(nextStarted());
		assertEquals("Required", Overspeedrpt.et_rpt_ospd.getError().toString());

		Overspeedrpt.et_rpt_ospd.setText("60");
		Overspeedrpt.show.performClick();
		JSONArray rows = overspeed((Grid_Ospeed.WebAppInterface) android(openNext(), R.id.webkit_o_sp));
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < rows.length(); i++) {
			assertTrue(rows.getJSONObject(i).getInt("speed") > 60);
			names.add(rows.getJSONObject(i).getString("vehicle_name"));
		}
		// every vehicle of company 1107 that went above 60 in the last day, and none of another company
		assertEquals(new HashSet<String>(Arrays.asList("pt1", "TN 01 AB 1234", "TN 22 GH 3344")), names);
	}

	@Test
	public void distanceReportWithPdfAndMail() throws Exception {
		reports().dist();
		Distance screen = (Distance) openNext();
		assertEquals("All", Distance.spinner2.getSelectedItem());
		screen.findViewById(R.id.btn_rpt_dist).performClick();
		Grid_distance_activity grid = (Grid_distance_activity) openNext();
		assertEquals("file:///android_asset/dist.html", loadedPage(grid, R.id.webkit_dist));
		Grid_distance_activity.WebAppInterface page = android(grid, R.id.webkit_dist);
		// ind is derived as the page derives it: an empty getind gives "0", anything else gives
		// "".
		String ind = ind(page.getind());
		JSONObject json = fetch(page, "dist.html", "http://t.fleetapp.example:8080/restapi/rpt_dis.action?vname=" + page.getVeh() + "&dfrom="
				+ page.getdf() + "&dto=" + page.getdt() + "&rptday=day&ind=" + ind + "&afk=" + page.get_fk());
		page.setval(json.toString());
		page.stoppd();
		// one row per vehicle of the company that has points in the last day
		JSONArray rows = json.getJSONArray("vchlst1");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			names.add(r.getString("vehicle_Name"));
			// distance is the end odometer minus the start odometer, rounded to one decimal; eodo
			// 120.46 and sodo 100.0 give round(204.6) / 10 = 20.5.
			assertEquals(Math.round((r.getDouble("eodo") - r.getDouble("sodo")) * 10) / 10.0, r.getDouble("distance"), 0.001);
		}
		assertEquals(Arrays.asList("pt1", "TN 01 AB 1234", "TN 09 CD 5678", "van7", "TN 22 GH 3344"), names);
		// The first row, pt1, tops out at 88, the same speed the overspeed report finds.
		assertEquals(88, rows.getJSONObject(0).getInt("tops"));

		page.pdf_alert();
		String pdf = pdf(ShadowToast.getTextOfLatestToast().split("sdcard/")[1]);
		assertTitle(pdf, "Distance Report", page.getdf(), page.getdt());
		assertHas(pdf, "Vehicle Name : All", "pt1", "van7");
		page.pdf_alert_em();
		assertHas(mailedPdf(), "Distance Report", "van7");
	}

	@Test
	public void summaryReportWithTotalsPdfMailAndRoutePlay() throws Exception {
		reports().summary();
		Summaryrpt screen = (Summaryrpt) openNext();
		Summaryrpt.spinner2.setSelection(1);
		screen.findViewById(R.id.btn_rpt_sumr).performClick();
		Grid_summ_rpt grid = (Grid_summ_rpt) openNext();
		assertEquals("file:///android_asset/sum.html", loadedPage(grid, R.id.webkit_sum));
		Grid_summ_rpt.WebAppInterface page = android(grid, R.id.webkit_sum);
		String ind = ind(page.getind());
		JSONObject sum = fetch(page, "sum.html", "http://api.example:8080/restapi/rpt_route_sum.action?vname=" + page.getVeh() + "&dfrom="
				+ page.getdf() + "&dto=" + page.getdt() + "&aufk=" + page.get_fk() + "&ind=" + ind);
		page.setval(sum.toString());
		page.stoppd();
		// pt1's three ignition periods of the last day; their running minutes make the total
		JSONArray rows = sum.getJSONArray("vchlst1");
		long run = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			assertEquals("pt1", r.getString("vehicle_Name"));
			inPeriod(r.getString("start_Time"), page.getdf(), page.getdt());
			inPeriod(r.getString("end_Time"), page.getdf(), page.getdt());
			run += r.getLong("ignition");
		}
		assertEquals(3, rows.length());
		// The summary's run total must equal the sum of the rows' ignition values.
		assertEquals(run, sum.getLong("run"));
		assertEquals(Math.round((sum.getDouble("eodo") - sum.getDouble("sodo")) * 10) / 10.0, sum.getDouble("dist"), 0.001);

		page.pdf_alert();
		String pdf = pdf(ShadowToast.getTextOfLatestToast().split("sdcard/")[1]);
		assertTitle(pdf, "Summary Report", page.getdf(), page.getdt());
		assertHas(pdf, "Total Distance Traveled : " + sum.getString("dist"),
				"Total Running Time : " + run, rows.getJSONObject(2).getString("start_Address"));
		page.pdf_alert_em();
		assertHas(mailedPdf(), "Total Idle Time");

		JSONObject r = rows.getJSONObject(0);
		// The times go back in server form with T replaced by a space; the intent must carry them
		// in PICKED form with %20.
		page.sum_rpl(r.getString("start_Time").replace('T', ' '), r.getString("end_Time").replace('T', ' '), r.getString("vehicle_Name"));
		Intent play = nextStarted();
		assertEquals(maprouteplay.class.getName(), play.getComponent().getClassName());
		assertEquals(PICKED.format(SERVER.parse(r.getString("start_Time"))).replace(" ", "%20"), play.getStringExtra("dfrom"));
		assertEquals(PICKED.format(SERVER.parse(r.getString("end_Time"))).replace(" ", "%20"), play.getStringExtra("dto"));
		assertEquals("pt1", play.getStringExtra("vname"));
		assertEquals("RouteHistory", open(maprouteplay.class, play).getTitle());
	}

	@Test
	public void pdfNotCreated() throws Exception {
		// A plain file at each folder name stops the PDF folders from being made, so every
		// report's PDF and mail calls must fail.
		pdfFolderBlocked();
		reports().speed();
		openNext();
		Overspeedrpt.et_rpt_ospd.setText("60");
		Overspeedrpt.show.performClick();
		Grid_Ospeed.WebAppInterface o = android(openNext(), R.id.webkit_o_sp);
		notCreated(o::pdf_alert, o::pdf_alert_em);
		reports().dist();
		openNext().findViewById(R.id.btn_rpt_dist).performClick();
		Grid_distance_activity.WebAppInterface d = android(openNext(), R.id.webkit_dist);
		notCreated(d::pdf_alert, d::pdf_alert_em);
		reports().summary();
		openNext().findViewById(R.id.btn_rpt_sumr).performClick();
		Grid_summ_rpt.WebAppInterface s = android(openNext(), R.id.webkit_sum);
		notCreated(s::pdf_alert, s::pdf_alert_em);
		// Each helper goes back through the report menu, so each report gets a freshly opened
		// grid.
		Grid_idle_rpt.WebAppInterface i = idle(false);
		notCreated(i::pdf_alert, i::pdf_alert_em);
		Grid_trip.WebAppInterface t = trip();
		notCreated(t::pdf_alert, t::pdf_alert_em);
		Grid_ign.WebAppInterface g = ign("pt1");
		notCreated(g::pdf_alert, g::pdf_alert_em);
	}

	@Test
	public void idleReport() throws Exception {
		Grid_idle_rpt.WebAppInterface page = idle(false);
		JSONObject json = idleRows(page);
		// pt1's stops of the day last 15 (at Tambaram Yard), 1120 and 155 minutes: one within 10..30
		assertEquals("[pt1 15 Tambaram Yard]", cols(json, "vehicle_Name", "idle_Time", "nupm").toString());
		page.pdf_alert(); // before the page hands the rows on
		assertEquals("Pdf not created!", ShadowToast.getTextOfLatestToast());
		page.setval(json.toString());
		page.stoppd();
		JSONObject r = json.getJSONArray("vchlst1").getJSONObject(0);
		page.pdf_alert();
		// pdf() strips everything up to sdcard/, so the toast text can be passed as it is.
		String pdf = pdf(ShadowToast.getTextOfLatestToast());
		assertTrue(pdf, pdf.startsWith("Idle Report From : " + page.getdf() + "  To : " + page.getdt()));
		// flat removes all whitespace, so the table cells run together: the row number 1, pt1 and
		// the address.
		assertTrue(flat(pdf).contains("1pt1GSTRoad") && flat(pdf).contains(r.getString("idle_Started").replace("T", "")));
		page.pdf_alert_em();
		assertTrue(mailedPdf().contains("Idle Report"));
		// The stop's place opens map_alert, whose marker sits at the stop's latitude.
		page.moveToNextScreen(r.getString("latitude"), r.getString("longitude"), "idle");
		assertEquals(12.9249, marker(openNext(), R.id.map).latitude, 1e-6);
		assertPage("idle.html", "rpt_ideal.action", "Android.moveToNextScreen(");
	}

	@Test
	public void idleMinutesRequired() {
		reports().idle();
		Activity p = openNext();
		p.findViewById(R.id.btn_rpt_idl).performClick();
		assertNull(nextStarted());
		// Both minute fields are required; filling only the from field clears its error but still
		// starts nothing.
		assertEquals("Required", String.valueOf(Idlerpt.et_rpt_idle_from.getError()));
		assertEquals("Required", String.valueOf(Idlerpt.et_rpt_idle_to.getError()));
		Idlerpt.et_rpt_idle_from.setText("10");
		p.findViewById(R.id.btn_rpt_idl).performClick();
		assertNull(nextStarted());
		assertNull(Idlerpt.et_rpt_idle_from.getError());
	}

	@Test
	public void idleWithIgnitionOnly() throws Exception {
		Grid_idle_rpt.WebAppInterface page = idle(true);
		// With the box checked, getign sends 1.
		assertEquals("1", page.getign());
		// the 1120 and 155 minute stops split where the ignition is off: 10 and 25 minutes remain, and the last 10
		assertEquals("[15, 10, 25, 10]", cols(idleRows(page), "idle_Time").toString());
	}

	@Test
	public void tripReport() throws Exception {
		Grid_trip.WebAppInterface page = trip();
		// rptyp takes the ind derived from getind, and the waypoints come from the chosen spinner
		// items with their spaces encoded.
		String url = "http://reports.example:8080/restapi/rpt_overspeed.action?vname_rpt=" + page.getVeh() + "&dfrom=" + page.getdf() + "&dto=" + page.getdt()
				+ "&rptwaypoint_start=" + page.getsw() + "&rptwaypoint_end=" + page.getew() + "&afk=" + page.get_fk() + "&rptyp=" + ind(page.getind());
		assertTrue(url, url.contains("vname_rpt=pt1&") && url.contains("&rptwaypoint_start=Guindy%20Depot&rptwaypoint_end=Port%20Gate&"));
		JSONObject json = webs.requestWebService(url);
		// left Guindy at the point of 240 minutes ago, at Port Gate 55 minutes later
		assertEquals("[pt1 Guindy Depot Port Gate 00:55:00 16.9]", cols(json, "vname", "sloc", "eloc", "traveltime", "dist").toString());
		page.pdf_alert(); // before the page hands the rows on
		assertEquals("Pdf not created!", ShadowToast.getTextOfLatestToast());
		page.setval(json.toString());
		page.stoppd();
		JSONObject r = json.getJSONArray("vchlst1").getJSONObject(0);
		page.pdf_alert();
		// The row number 1, the vehicle and the start time run together in the flattened PDF text.
		assertTrue(flat(pdf(ShadowToast.getTextOfLatestToast())).contains("1pt1" + r.getString("sttime").replace("T", "")));
		page.pdf_alert_em();
		assertTrue(mailedPdf().contains("Basic Trip Report"));
		// Playing the trip's span must show 5 route points.
		playAndSpot(r.getString("sttime"), r.getString("entime"), page::sum_rpl, 5);
		page.moveToNextScreen(r.getString("elat"), r.getString("elon"), "idle");
		assertEquals(13.1067, marker(openNext(), R.id.map).latitude, 1e-6);
		assertPage("trip.html", "rptwaypoint_start=\" + Android.getsw() + \"&rptwaypoint_end=\" + Android.getew()", "Android.sum_rpl(");
	}

	@Test
	public void ignitionReport() throws Exception {
		Grid_ign.WebAppInterface page = ign("pt1");
		JSONObject json = ignRows(page);
		// ignition on->off: 30, 80 minutes, and the last still on at the end of the track
		assertEquals("[00:30:00 19.9, 01:20:00 16.9, 00:38:00 10.8]", cols(json, "ttime", "dist").toString());
		page.pdf_alert(); // before the page hands the rows on
		assertEquals("Pdf not created!", ShadowToast.getTextOfLatestToast());
		page.setval(json.toString());
		page.stoppd();
		// Row 1, the 80-minute period, is used for the PDF, route play and map checks.
		JSONObject r = json.getJSONArray("vchlst1").getJSONObject(1);
		page.pdf_alert();
		// Row numbers start at 1, so the second row reads 2pt1 followed by its start time.
		assertTrue(flat(pdf(ShadowToast.getTextOfLatestToast())).contains("2pt1" + r.getString("stime").replace("T", "")));
		page.pdf_alert_em();
		assertTrue(mailedPdf().contains("Ignition Report"));
		playAndSpot(r.getString("stime"), r.getString("etime"), page::sum_rpl, 6);
		page.moveToNextScreen(r.getString("slat"), r.getString("slon"), "Running");
		assertEquals(13.0067, marker(openNext(), R.id.map).latitude, 1e-6);
		// every row offers its start on the map
		assertPage("ign_rpt.html", "Android.sum_rpl(", "Android.moveToNextScreen(String(rows[i].slat), String(rows[i].slon), \"Running\")",
				"+ btn(\"Map\", \"spot(\" + i + \")\"); }");
	}

	@Test
	public void ignitionAllIsOwnCompany() throws Exception {
		Grid_ign.WebAppInterface page = ign("All");
		// the page sends the user's id, so that All is the user's own vehicles, not those of company 2210 too
		assertTrue(asset("ign_rpt.html").contains("&afk=\" + Android.get_fk()"));
		List<String> names = cols(ignRows(page), "vname");
		assertTrue(names.toString(), names.contains("pt1") && names.contains("TN 01 AB 1234") && !names.toString().contains("KA "));
	}

	/** Fetches and hands on the overspeed rows as overspeed.html does. */
	private JSONArray overspeed(Grid_Ospeed.WebAppInterface page) throws Exception {
		String ind = ind(page.getind());
		JSONObject json = fetch(page, "overspeed.html", "http://t.fleetserver.example:8080/restapi/rpt_overspeed.action?vname=" + page.getVeh()
				+ "&dfrom=" + page.getdf() + "&dto=" + page.getdt() + "&rinterval=" + page.getinter() + "&afk=" + page.get_fk() + "&ind=" + ind);
		page.setval(json.toString());
		page.stoppd();
		return json.getJSONArray("vchlst1");
	}

	/** The page's answer; the page fetches the same URL and hands it on. */
	private static JSONObject fetch(Object page, String html, String url) throws Exception {
		// The cut keeps the URL through "?vname=", the ? and six more characters, so the page must
		// contain the same endpoint and first parameter name; for rpt_route_sum.action?vname=pt1
		// it keeps rpt_route_sum.action?vname=.
		assertPage(html, url.substring(0, url.indexOf('?') + 7), "Android.setval(txt)");
		return webs.requestWebService(url);
	}

	private static void inPeriod(String time, String from, String to) throws Exception {
		long t = SERVER.parse(time).getTime();
		// Adding 59999 ms stretches the end to the last millisecond of the picked minute, because
		// PICKED has only minute precision; an end of 10:30 admits times up to 10:30:59.999.
		assertTrue(time, t >= PICKED.parse(from.replace("%20", " ")).getTime() && t <= PICKED.parse(to.replace("%20", " ")).getTime() + 59999);
	}

	/** The PDF's title gives the period as picked. */
	private static void assertTitle(String pdf, String report, String from, String to) {
		// Two spaces separate the From and To parts of the title.
		assertTrue(pdf, pdf.contains(report + " From : " + from.replace("%20", " ") + "  To : " + to.replace("%20", " ")));
	}

	/** Checks the text holds each part, whatever the line breaks and spacing. */
	private static void assertHas(String text, String... parts) {
		// Whitespace is removed from both the text and each part, so a phrase broken over PDF
		// lines still matches.
		String flat = text.replaceAll("\\s+", "");
		for (String p : parts) assertTrue(p + " in " + text, flat.contains(p.replaceAll("\\s+", "")));
	}

	/**
	 * Picks pt1, idle minutes 10 to 30 and the ignition-only box as given, then returns the grid
	 * page's interface.
	 */
	Grid_idle_rpt.WebAppInterface idle(boolean ign) {
		reports().idle();
		Activity p = openNext();
		choose(Idlerpt.spinner2, "pt1");
		Idlerpt.et_rpt_idle_from.setText("10");
		Idlerpt.et_rpt_idle_to.setText("30");
		Idlerpt.chkIgn.setChecked(ign);
		p.findViewById(R.id.btn_rpt_idl).performClick();
		Activity g = openNext();
		assertEquals("file:///android_asset/idle.html", loadedPage(g, R.id.webkit_idle));
		return android(g, R.id.webkit_idle);
	}

	/** rpt_ideal as idle.html asks for it. */
	static JSONObject idleRows(Grid_idle_rpt.WebAppInterface page) {
		// Here the spaces in the dates are escaped with replace, while the other helpers pass
		// getdf as it is.
		return webs.requestWebService("http://reports.example:8080/restapi/rpt_ideal.action?vname=" + page.getVeh() + "&dfrom=" + page.getdf().replace(" ", "%20")
				+ "&dto=" + page.getdt().replace(" ", "%20") + "&rinterval=" + page.getint() + "&rvalue=" + page.getval() + "&Igin=" + page.getign()
				+ "&rptyp=Individual&afk=" + page.get_fk() + "&ind=" + ind(page.getind()));
	}

	Grid_trip.WebAppInterface trip() {
		reports().trip();
		Activity p = openNext();
		choose(basictrip.spinner2, "pt1");
		choose(basictrip.stwp, "Guindy Depot");
		choose(basictrip.enwp, "Port Gate");
		p.findViewById(R.id.btn_rpt_trip_p).performClick();
		Activity g = openNext();
		assertEquals("file:///android_asset/trip.html", loadedPage(g, R.id.webkit_o_sp));
		return android(g, R.id.webkit_o_sp);
	}

	Grid_ign.WebAppInterface ign(String vname) {
		reports().ign();
		Activity p = openNext();
		choose(ign_rpt.spinner2, vname);
		p.findViewById(R.id.btn_rpt_ignr).performClick();
		Activity g = openNext();
		assertEquals("file:///android_asset/ign_rpt.html", loadedPage(g, R.id.webkit_o_sp));
		return android(g, R.id.webkit_o_sp);
	}

	/** rpt_overspeed without waypoints, as ign_rpt.html asks for it. */
	static JSONObject ignRows(Grid_ign.WebAppInterface page) {
		return webs.requestWebService("http://t.fleet.example:8080/restapi/rpt_overspeed.action?vname_rpt=" + page.getVeh() + "&dfrom=" + page.getdf()
				+ "&dto=" + page.getdt() + "&afk=" + page.get_fk() + "&rptyp=" + ind(page.getind()));
	}

	/**
	 * Lets playAndSpot take any report interface's sum_rpl as a method reference.
	 */
	interface Play {
		void sum_rpl(String df, String dt, String vn);
	}

	/** A row's Play: the route of pt1 between the row's times (as app.js's showTime() shows them) on maprouteplay. */
	void playAndSpot(String from, String to, Play play, int points) {
		play.sum_rpl(from.replace('T', ' '), to.replace('T', ' '), "pt1");
		Intent i = nextStarted();
		// Rebuilds MM/dd/yyyy%20HH:mm from the server time by position: characters 5-6 are the
		// month, 8-9 the day, 0-3 the year and 11-15 the hour and minute.
		assertEquals(from.substring(5, 7) + "/" + from.substring(8, 10) + "/" + from.substring(0, 4) + "%20" + from.substring(11, 16), i.getStringExtra("dfrom"));
		// points is the number of route markers expected within that span.
		assertEquals(points, map(open(maprouteplay.class, i), R.id.map_rp).getMarkers().size());
	}

	static void choose(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(item)) s.setSelection(i);
		assertEquals(item, s.getSelectedItem());
	}

	/** The rows' values of the keys, a row's joined by spaces. */
	static List<String> cols(JSONObject json, String... keys) throws Exception {
		List<String> r = new ArrayList<>();
		JSONArray rows = json.getJSONArray("vchlst1");
		for (int i = 0; i < rows.length(); i++) {
			StringBuilder b = new StringBuilder();
			// Values are joined by single spaces and rows kept in order, so the list prints as,
			// for example, [pt1 15 Tambaram Yard].
			for (String k : keys) b.append(b.length() > 0 ? " " : "").append(rows.getJSONObject(i).get(k));
			r.add(b.toString());
		}
		return r;
	}

	static String flat(String s) {
		// Drops every whitespace character; unlike assertHas, it leaves the expected text to the
		// caller.
		return s.replaceAll("\\s", "");
	}

	static LatLng marker(Activity screen, int id) {
		// Returns the first marker's position; a map without markers throws
		// IndexOutOfBoundsException.
		return map(screen, id).getMarkers().get(0).getPosition();
	}
}
