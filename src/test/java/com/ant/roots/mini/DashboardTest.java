/*
 * Walks from the home screen to the dashboard and its charts. dashboard() logs in, opens home and
 * calls Show_wil to reach Dash_ho, whose tile methods each start one chart screen on chart.html.
 * One test checks that every tile call is wired in dash_board_new.html and opens the right chart
 * class, set to the day period and its chart type. The other switches the period through the
 * chart's menu and compares the distance rows that distances() fetches for a day and a week, built
 * the way chart.html builds its request.
 */
package com.ant.roots.mini;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home -> Show_wil -> Dash_ho (dash_board_new.html) -> the six chart screens (chart.html), by day, week and month. */
public class DashboardTest extends AppTestBase {
	@Test
	public void eachTileOpensItsChart() throws Exception {
		Dash_ho dash = dashboard();
		assertEquals("file:///android_asset/dash_board_new.html", loadedPage(dash, R.id.webkit));
		Dash_ho.WebAppInterface tiles = android(dash, R.id.webkit);
		// getValue hands the page the same 15 that login() put in the session.
		assertEquals("15", tiles.getValue());
		String page = asset("dash_board_new.html");
		// Each row holds a tile method, the chart screen class it must open and the chtype that
		// screen reports.
		String[][] charts = {{"geteng", "eng_dash", "eng"}, {"getidle", "idle_dash", "idle"}, {"getrash", "rash_dash", "rash"},
				{"gettop", "speed_dash", "speed"}, {"getdis", "dis_dash", "dis"}, {"getper", "per_dash", "bperf"}};
		for (String[] c : charts) {
			assertTrue(c[0], page.contains("Android." + c[0] + "()"));
			// The method is called by its name, so a tile listed here but missing from the
			// interface fails with NoSuchMethodException.
			Dash_ho.WebAppInterface.class.getMethod(c[0]).invoke(tiles);
			Activity chart = openNext();
			assertEquals(c[1], chart.getClass().getSimpleName());
			assertEquals("file:///android_asset/chart.html", loadedPage(chart, R.id.webkit));
			chart_dash.WebAppInterface a = android(chart, R.id.webkit);
			assertEquals("day", a.getdayfor());
			assertEquals(c[2], a.getchtype());
		}
	}

	@Test
	public void menuSwitchesTheChartsPeriod() throws Exception {
		Dash_ho.WebAppInterface tiles = android(dashboard(), R.id.webkit);
		tiles.getdis();
		chart_dash chart = (chart_dash) openNext();
		chart_dash.WebAppInterface page = android(chart, R.id.webkit);
		String html = asset("chart.html");
		assertTrue(html.contains("rpt_dis.action?vname=All&dfrom=") && html.contains("dis: \"distance\""));
		JSONObject day = distances(page);
		assertTrue(shadowOf(chart).clickMenuItem(R.id.show_menu_dash_W));
		assertEquals("week", page.getdayfor());
		// Exactly one reload: the menu item refetches the page once for the new period.
		assertEquals(1, shadowOf(chart.browser).getReloadInvocations());
		JSONObject week = distances(page);
		// van7's points lie 700 to 2200 minutes back: a day holds part of its travel, a week all; TN 22 GH 3344's lie within a day
		assertTrue(day.getDouble("van7") < week.getDouble("van7"));
		assertEquals(day.getDouble("TN 22 GH 3344"), week.getDouble("TN 22 GH 3344"), 0);
		assertEquals(5, week.length());
		assertTrue(shadowOf(chart).clickMenuItem(R.id.show_menu_dash_M));
		assertEquals("month", page.getdayfor());
	}

	private Dash_ho dashboard() {
		ChennaiIntent.WebAppInterface home = android(home(), R.id.webkit);
		home.Show_wil();
		return (Dash_ho) openNext();
	}

	/** What chart.html fetches for the period the screen names, as vehicle -> the charted column (chtype dis: distance). */
	private static JSONObject distances(chart_dash.WebAppInterface page) throws Exception {
		String dayfor = page.getdayfor();
		// back is the period length in milliseconds: day gives 1, week 7 and anything else (month)
		// 30 days, so a week is 7 * 86400000 = 604800000.
		long now = System.currentTimeMillis(), back = (dayfor.equals("day") ? 1 : dayfor.equals("week") ? 7 : 30) * 86400000L;
		// The quoted %20 puts an already encoded space between date and time, the same form the
		// page sends.
		SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy'%20'HH:mm");
		JSONArray rows = webs.requestWebService("http://t.fleetapp.example:8080/restapi/rpt_dis.action?vname=All&dfrom=" + f.format(new Date(now - back))
				+ "&dto=" + f.format(new Date(now)) + "&rptday=" + dayfor + "&ind=0&afk=" + page.getValue()).getJSONArray("vchlst1");
		JSONObject r = new JSONObject();
		for (int i = 0; i < rows.length(); i++) {
			// Every row must carry the period that was asked for, so an answer for another period
			// fails here.
			assertEquals(dayfor, rows.getJSONObject(i).getString("period"));
			// Rows are keyed by vehicle name; a repeated name would keep only its last row's
			// distance.
			r.put(rows.getJSONObject(i).getString("vehicle_Name"), rows.getJSONObject(i).getDouble("distance"));
		}
		return r;
	}
}
