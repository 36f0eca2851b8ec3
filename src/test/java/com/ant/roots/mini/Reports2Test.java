package com.ant.roots.mini;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Issue 6: the idle, trip and ignition reports with their PDF and e-mail, for company 1107's pt1 over the last day. */
public class Reports2Test extends AppTestBase {

	@Test
	public void idleReport() throws Exception {
		Grid_idle_rpt.WebAppInterface a = idle(false);
		JSONObject json = idleRows(a);
		// pt1's stops of the day last 15 (at Tambaram Yard), 1120 and 155 minutes: one within 10..30
		assertEquals("[pt1 15 Tambaram Yard]", cols(json, "vehicle_Name", "idle_Time", "nupm").toString());
		a.pdf_alert(); // before the page hands the rows on
		assertEquals("Pdf not created!", ShadowToast.getTextOfLatestToast());
		a.setval(json.toString());
		a.stoppd();
		JSONObject r = json.getJSONArray("vchlst1").getJSONObject(0);
		a.pdf_alert();
		String pdf = pdf(ShadowToast.getTextOfLatestToast());
		assertTrue(pdf, pdf.startsWith("Idle Report From : " + a.getdf() + "  To : " + a.getdt()));
		assertTrue(flat(pdf).contains("1pt1GSTRoad") && flat(pdf).contains(r.getString("idle_Started").replace("T", "")));
		a.pdf_alert_em();
		assertTrue(mailedPdf().contains("Idle Report"));
		a.moveToNextScreen(r.getString("latitude"), r.getString("longitude"), "idle");
		assertEquals(12.9249, marker(openNext(), R.id.map).latitude, 1e-6);
		assertPage("idle.html", "rpt_ideal.action", "Android.moveToNextScreen(");
	}

	@Test
	public void idleMinutesRequired() {
		reports().idle();
		Activity p = openNext();
		p.findViewById(R.id.btn_rpt_idl).performClick();
		assertNull(nextStarted());
		assertEquals("Required", String.valueOf(Idlerpt.et_rpt_idle_from.getError()));
		assertEquals("Required", String.valueOf(Idlerpt.et_rpt_idle_to.getError()));
		Idlerpt.et_rpt_idle_from.setText("10");
		p.findViewById(R.id.btn_rpt_idl).performClick();
		assertNull(nextStarted());
		assertNull(Idlerpt.et_rpt_idle_from.getError());
	}

	@Test
	public void idleWithIgnitionOnly() throws Exception {
		Grid_idle_rpt.WebAppInterface a = idle(true);
		assertEquals("1", a.getign());
		// the 1120 and 155 minute stops split where the ignition is off: 10 and 25 minutes remain, and the last 10
		assertEquals("[15, 10, 25, 10]", cols(idleRows(a), "idle_Time").toString());
	}

	@Test
	public void tripReport() throws Exception {
		Grid_trip.WebAppInterface a = trip();
		String url = "http://reports.example:8080/restapi/rpt_overspeed.action?vname_rpt=" + a.getVeh() + "&dfrom=" + a.getdf() + "&dto=" + a.getdt()
				+ "&rptwaypoint_start=" + a.getsw() + "&rptwaypoint_end=" + a.getew() + "&afk=" + a.get_fk() + "&rptyp=" + ind(a.getind());
		assertTrue(url, url.contains("vname_rpt=pt1&") && url.contains("&rptwaypoint_start=Guindy%20Depot&rptwaypoint_end=Port%20Gate&"));
		JSONObject json = webs.requestWebService(url);
		// left Guindy at the point of 240 minutes ago, at Port Gate 55 minutes later
		assertEquals("[pt1 Guindy Depot Port Gate 00:55:00 16.9]", cols(json, "vname", "sloc", "eloc", "traveltime", "dist").toString());
		a.pdf_alert(); // before the page hands the rows on
		assertEquals("Pdf not created!", ShadowToast.getTextOfLatestToast());
		a.setval(json.toString());
		a.stoppd();
		JSONObject r = json.getJSONArray("vchlst1").getJSONObject(0);
		a.pdf_alert();
		assertTrue(flat(pdf(ShadowToast.getTextOfLatestToast())).contains("1pt1" + r.getString("sttime").replace("T", "")));
		a.pdf_alert_em();
		assertTrue(mailedPdf().contains("Basic Trip Report"));
		playAndSpot(r.getString("sttime"), r.getString("entime"), a::sum_rpl, 5);
		a.moveToNextScreen(r.getString("elat"), r.getString("elon"), "idle");
		assertEquals(13.1067, marker(openNext(), R.id.map).latitude, 1e-6);
		assertPage("trip.html", "rptwaypoint_start=\" + Android.getsw() + \"&rptwaypoint_end=\" + Android.getew()", "Android.sum_rpl(");
	}

	@Test
	public void ignitionReport() throws Exception {
		Grid_ign.WebAppInterface a = ign("pt1");
		JSONObject json = ignRows(a);
		// ignition on->off: 30, 80 minutes, and the last still on at the end of the track
		assertEquals("[00:30:00 19.9, 01:20:00 16.9, 00:38:00 10.8]", cols(json, "ttime", "dist").toString());
		a.pdf_alert(); // before the page hands the rows on
		assertEquals("Pdf not created!", ShadowToast.getTextOfLatestToast());
		a.setval(json.toString());
		a.stoppd();
		JSONObject r = json.getJSONArray("vchlst1").getJSONObject(1);
		a.pdf_alert();
		assertTrue(flat(pdf(ShadowToast.getTextOfLatestToast())).contains("2pt1" + r.getString("stime").replace("T", "")));
		a.pdf_alert_em();
		assertTrue(mailedPdf().contains("Ignition Report"));
		playAndSpot(r.getString("stime"), r.getString("etime"), a::sum_rpl, 6);
		a.moveToNextScreen(r.getString("slat"), r.getString("slon"), "Running");
		assertEquals(13.0067, marker(openNext(), R.id.map).latitude, 1e-6);
		// every row offers its start on the map
		assertPage("ign_rpt.html", "Android.sum_rpl(", "Android.moveToNextScreen(String(rows[i].slat), String(rows[i].slon), \"Running\")",
				"+ btn(\"Map\", \"spot(\" + i + \")\"); }");
	}

	@Test
	public void ignitionAllIsOwnCompany() throws Exception {
		Grid_ign.WebAppInterface a = ign("All");
		// the page sends the user's id, so that All is the user's own vehicles, not those of company 2210 too
		assertTrue(asset("ign_rpt.html").contains("&afk=\" + Android.get_fk()"));
		List<String> names = cols(ignRows(a), "vname");
		assertTrue(names.toString(), names.contains("pt1") && names.contains("TN 01 AB 1234") && !names.toString().contains("KA "));
	}

	@Test
	public void pdfNotCreated() throws Exception {
		pdfFolderBlocked();
		Grid_idle_rpt.WebAppInterface i = idle(false);
		i.pdf_alert();
		notCreated();
		i.pdf_alert_em();
		notCreated();
		Grid_trip.WebAppInterface t = trip();
		t.pdf_alert();
		notCreated();
		t.pdf_alert_em();
		notCreated();
		Grid_ign.WebAppInterface g = ign("pt1");
		g.pdf_alert();
		notCreated();
		g.pdf_alert_em();
		notCreated();
	}

	// ---- the steps the jobs share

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
	static JSONObject idleRows(Grid_idle_rpt.WebAppInterface a) {
		return webs.requestWebService("http://reports.example:8080/restapi/rpt_ideal.action?vname=" + a.getVeh() + "&dfrom=" + a.getdf().replace(" ", "%20")
				+ "&dto=" + a.getdt().replace(" ", "%20") + "&rinterval=" + a.getint() + "&rvalue=" + a.getval() + "&Igin=" + a.getign()
				+ "&rptyp=Individual&afk=" + a.get_fk() + "&ind=" + ind(a.getind()));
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
	static JSONObject ignRows(Grid_ign.WebAppInterface a) {
		return webs.requestWebService("http://t.fleet.example:8080/restapi/rpt_overspeed.action?vname_rpt=" + a.getVeh() + "&dfrom=" + a.getdf()
				+ "&dto=" + a.getdt() + "&afk=" + a.get_fk() + "&rptyp=" + ind(a.getind()));
	}

	interface Play {
		void sum_rpl(String df, String dt, String vn);
	}

	/** A row's Play: the route of pt1 between the row's times (as app.js's t() shows them) on maprouteplay. */
	void playAndSpot(String from, String to, Play play, int points) {
		play.sum_rpl(from.replace('T', ' '), to.replace('T', ' '), "pt1");
		Intent i = nextStarted();
		assertEquals(from.substring(5, 7) + "/" + from.substring(8, 10) + "/" + from.substring(0, 4) + "%20" + from.substring(11, 16), i.getStringExtra("dfrom"));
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
			for (String k : keys) b.append(b.length() > 0 ? " " : "").append(rows.getJSONObject(i).get(k));
			r.add(b.toString());
		}
		return r;
	}

	static String flat(String s) {
		return s.replaceAll("\\s", "");
	}

	static LatLng marker(Activity screen, int id) {
		return map(screen, id).getMarkers().get(0).getPosition();
	}
}
