/*
 * Tests the map screens: the fleet map per status, the vehicle dashboard opened from a marker, the
 * live map's refresh, route play and the single-place map. Helpers either walk the app from home
 * (fleetPage, tracking, routePlaying) or build the intent that a report row makes (spotting), then
 * open the screen. track and spot cancel the screen's 30-second timer, so the test runs myTask1
 * itself. recreated and closed drive the activity lifecycle for a rotation and for closing, and
 * assertCancelled detects a cancelled Timer. Expected markers come from the same summary_a rows
 * the pages fetch.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The map screens, on the maps stand-in (stubs/maps). */
public class MapsTest extends AppTestBase {
	/**
	 * STATUS and HUE run in parallel: a status's index picks its marker hue, so idle at index 2
	 * gets hue 60.
	 */
	static final List<String> STATUS = Arrays.asList("Offline", "Running", "idle", "idle - ign", "no gps");
	static final float[] HUE = {0, 120, 60, 240, 330};

	/** summary_a's rows, as map_new.html and load.html fetch them. */
	static JSONArray fleet(String id) throws Exception {
		// The request is the one the pages make for the user id, so the expected markers follow
		// the server's current data.
		return webs.requestWebService("http://tracking.example:8080/restapi/summary_a.action?id=" + id).getJSONArray("sumr");
	}

	static JSONObject row(JSONArray rows, String vname) throws Exception {
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getString("vname").equals(vname))
				return rows.getJSONObject(i);
		// A vehicle that is missing from the rows fails the test with its name.
		throw new AssertionError(vname);
	}

	static void assertHue(String status, Marker m) {
		// An unknown status gives index -1 and an ArrayIndexOutOfBoundsException instead of an
		// assertion message.
		assertEquals(status, HUE[STATUS.indexOf(status)], m.getIcon().getHue(), 0);
	}

	map_new1.WebAppInterface fleetPage() throws Exception {
		((ChennaiIntent.WebAppInterface) android(home(), R.id.webkit)).mapview();
		map_new1 screen = (map_new1) openNext();
		assertEquals("file:///android_asset/map_new.html", loadedPage(screen, R.id.webkit));
		return android(screen, R.id.webkit);
	}

	/** The vehicle list (load.html) -> a row: the live map it asks for. */
	Intent tracking(String vname) throws Exception {
		((ChennaiIntent.WebAppInterface) android(home(), R.id.webkit)).moveTohomeScreen();
		dash_new list = (dash_new) openNext();
		assertEquals("file:///android_asset/load.html", loadedPage(list, R.id.webkit));
		dash_new.WebAppInterface page = android(list, R.id.webkit);
		JSONObject r = row(fleet(page.getValue()), vname);
		// The row's fields are passed as strings, in the order the page's JavaScript passes them.
		page.moveToNextScreen(r.getString("lat"), r.getString("lon"), r.getString("v_stu"), r.getString("vname"), r.getString("user_fk"));
		return nextStarted();
	}

	/** The live map, whose 30-second timer the test runs itself. */
	mapall track(String vname) throws Exception {
		mapall screen = open(mapall.class, tracking(vname));
		// With the timer cancelled, only the test's own myTask1 calls run the refresh.
		screen.myTimer1.cancel();
		return screen;
	}

	/** The route play parameters -> Show: the route play screen it asks for. */
	Intent routePlaying(String vname) {
		((ChennaiIntent.WebAppInterface) android(home(), R.id.webkit)).ShowRoute_play();
		Summaryrpt_roueplay params = (Summaryrpt_roueplay) openNext();
		Spinner vehicles = Summaryrpt_roueplay.spinner2;
		// Selects vname by scanning the items; the assertion fails if it is absent.
		for (int i = 0; i < vehicles.getCount(); i++)
			if (vehicles.getItemAtPosition(i).equals(vname))
				vehicles.setSelection(i);
		assertEquals(vname, vehicles.getSelectedItem());
		// Clicking Show starts the route play screen; its intent is returned without opening the
		// screen.
		params.findViewById(R.id.btn_rpt_sumr_p).performClick();
		return nextStarted();
	}

	maprouteplay routePlay(String vname) {
		return open(maprouteplay.class, routePlaying(vname));
	}

	/** map_alert's intent as a report or alert row makes it. */
	Intent spotting(String lat, String lon, String st) {
		login();
		// Only lat, lon and st carry values; vname and sp_fk are empty.
		return new Intent(app, map_alert.class).putExtra("lat", lat).putExtra("lon", lon)
				.putExtra("st", st).putExtra("vname", "").putExtra("sp_fk", "");
	}

	map_alert spot(String lat, String lon, String st) {
		map_alert screen = open(map_alert.class, spotting(lat, lon, st));
		screen.myTimer1.cancel();
		return screen;
	}

	/** The screen opened and then recreated, as after a rotation: the new one. */
	static <T extends Activity> T recreated(Class<T> screen, Intent intent) {
		// recreate() destroys the activity and builds a new one from its saved state; get()
		// returns the new instance.
		return Robolectric.buildActivity(screen, intent).setup().recreate().get();
	}

	/** The screen opened and then closed: the closed one. */
	static <T extends Activity> T closed(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy().get();
	}

	static void assertCancelled(Timer timer) {
		try {
			// Timer.schedule throws IllegalStateException once a timer is cancelled, and that path
			// passes. If scheduling succeeds, the timer is cancelled before the failure, so the
			// probe task never runs.
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 30000);
		} catch (IllegalStateException cancelled) {
			return;
		}
		timer.cancel();
		fail("the 30-second refresh still runs");
	}

	@Test
	public void fleetMapShowsTheVehiclesOfAStatusColouredAndFitted() throws Exception {
		map_new1.WebAppInterface page = fleetPage();
		assertTrue(asset("map_new.html").contains("summary_a.action?id=\" + Android.getValue()"));
		JSONArray rows = fleet(page.getValue());
		// buttons and sts run in parallel: index 0 shows every vehicle, and the others filter on
		// the status in sts[k], compared ignoring case.
		List<Callable<String>> buttons = Arrays.asList(page::getall, page::getrunning, page::getidle, page::getidlei, page::getnogps, page::getoffline);
		String[] sts = {"All", "running", "idle", "idle - ign", "no gps", "offline"};
		for (int k = 0; k < buttons.size(); k++) {
			buttons.get(k).call();
			// Each button starts a new map screen; idle() lets the camera fit the markers before
			// its bounds are read.
			GoogleMap map = map(openNext(), R.id.map_h);
			idle();
			LatLngBounds b = map.getCameraBounds();
			int n = 0;
			for (int i = 0; i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				// For k > 0 only rows of the button's status are expected, and markers are matched
				// to rows in row order.
				if (k > 0 && !r.getString("v_stu").equalsIgnoreCase(sts[k]))
					continue;
				Marker m = map.getMarkers().get(n++);
				assertEquals(r.getString("user_fk"), m.getSnippet());
				assertHue(r.getString("v_stu"), m);
				LatLng p = m.getPosition();
				assertTrue(p.latitude >= b.southwest.latitude && p.latitude <= b.northeast.latitude
						&& p.longitude >= b.southwest.longitude && p.longitude <= b.northeast.longitude);
			}
			// All must show five markers and each status exactly one, and the map must hold no
			// extra markers.
			assertEquals(sts[k], k == 0 ? 5 : 1, n);
			assertEquals(n, map.getMarkers().size());
		}
	}

	@Test
	public void markerOpensTheVehicleDashboard() throws Exception {
		fleetPage().getrunning();
		Activity fleetMap = openNext();
		// Showing the info window of the first running vehicle's marker opens that vehicle's
		// dashboard.
		map(fleetMap, R.id.map_h).getMarkers().get(0).showInfoWindow();
		dash_br screen = (dash_br) openNext();
		assertEquals("file:///android_asset/dash_br.html", loadedPage(screen, R.id.webkit));
		dash_br.WebAppInterface page = android(screen, R.id.webkit);
		assertEquals(Arrays.asList("pt1", "Running", "48", "48353.8", "13.8"),
				Arrays.asList(page.getv_name(), page.getvstat(), page.getspeed(), page.getodo(), page.getbvol()));
		assertNotNull(page.getdt());
		String html = asset("dash_br.html");
		for (String getter : new String[] {"getv_name", "getdt", "getodo", "getbvol", "getvstat", "getrt", "getit", "getspeed"})
			assertTrue(getter, html.contains("Android." + getter + "()"));
	}

	@Test
	public void liveMapMovesTheVehicleWithAnArrowAndItsTrail() throws Exception {
		assertTrue(asset("load.html").contains("summary_a.action?id=\" + Android.getValue()"));
		assertTrue(asset("load.html").contains("Android.moveToNextScreen(String(r.lat), String(r.lon), r.v_stu, r.vname, String(r.user_fk))"));
		mapall screen = track("pt1");
		GoogleMap map = map(screen, R.id.map);
		Marker start = map.getMarkers().get(0);
		assertEquals("pt1", start.getTitle());
		assertEquals("501", start.getSnippet());
		assertHue("Running", start);
		LatLng from = start.getPosition();
		screen.myTask1.run(); // the vehicle has not moved yet
		idle();
		assertEquals(1, map.getMarkers().size());
		// Moves pt1 on the server; the finally block puts it back so later tests see its first
		// position.
		TrackingServer.moveTo("pt1", 13.2, 80.32);
		try {
			screen.myTask1.run();
			idle();
		} finally {
			TrackingServer.moveTo("pt1", from.latitude, from.longitude);
		}
		// A move adds a second marker, the arrow, draws a two-point trail from the old place to
		// the new one and centres the camera on the new place.
		assertEquals(2, map.getMarkers().size());
		Marker arrow = map.getMarkers().get(1);
		assertEquals(13.2, arrow.getPosition().latitude, 0);
		assertNotNull(arrow.getIcon().getBitmap());
		List<LatLng> trail = map.getPolylines().get(map.getPolylines().size() - 1);
		assertEquals(2, trail.size());
		assertEquals(from.latitude, trail.get(0).latitude, 0);
		assertEquals(80.32, trail.get(1).longitude, 0);
		assertEquals(13.2, map.getCameraTarget().latitude, 0);
	}

	@Test
	public void liveMapWithNoNetworkSaysSoAndCloses() throws Exception {
		mapall screen = track("pt1");
		// Every network is marked disconnected, so the refresh finds no connection.
		for (NetworkInfo n : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		Thread timer = new Thread(screen.myTask1); // the refresh runs on the timer's thread
		timer.start();
		timer.join();
		idle();
		assertEquals("Internet Connection Error!", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void routePlayDrawsTheRouteAndShowsAPointsDetails() throws Exception {
		maprouteplay screen = routePlay("pt1");
		GoogleMap map = map(screen, R.id.map_rp);
		idle();
		List<Marker> markers = map.getMarkers();
		assertEquals(14, markers.size()); // pt1's points of the last 24 hours
		assertEquals(14, map.getPolylines().get(map.getPolylines().size() - 1).size());
		// The first point has hue 120 and the last hue 0, and the twelve points between them use
		// bitmap icons.
		assertEquals(120, markers.get(0).getIcon().getHue(), 0);
		assertEquals(0, markers.get(13).getIcon().getHue(), 0);
		for (Marker m : markers.subList(1, 13))
			assertNotNull(m.getIcon().getBitmap());
		assertNotNull(map.getCameraBounds());
		// The info window of the sixth point shows the vehicle, its speed, odometer and ignition
		// state.
		markers.get(5).showInfoWindow();
		View w = markers.get(5).getInfoWindow();
		assertEquals("pt1", ((TextView) w.findViewById(R.id.title)).getText().toString());
		assertEquals("SPD:48", ((TextView) w.findViewById(R.id.info_spd)).getText().toString());
		assertEquals("ODO:48353.8", ((TextView) w.findViewById(R.id.info_odo)).getText().toString());
		assertEquals("IGN:ON", ((TextView) w.findViewById(R.id.info_seat)).getText().toString());
	}

	@Test
	public void spotShowsThePlaceWithItsStatus() {
		GoogleMap map = map(spot("13.1067", "80.292", "idle"), R.id.map);
		assertEquals(1, map.getMarkers().size());
		assertEquals(80.292, map.getMarkers().get(0).getPosition().longitude, 0);
		assertHue("idle", map.getMarkers().get(0));
		assertEquals(13.1067, map.getCameraTarget().latitude, 0);
		assertEquals(14, map.getCameraZoom(), 0);
	}

	@Test
	public void mapsShowTheSamePlaceAfterARotation() throws Exception {
		Intent pt1 = tracking("pt1");
		// The live map rebuilt after recreation must keep the intent's position, title and
		// snippet.
		mapall live = recreated(mapall.class, pt1);
		live.myTimer1.cancel();
		Marker m = map(live, R.id.map).getMarkers().get(0);
		assertEquals(Double.parseDouble(pt1.getStringExtra("lat")), m.getPosition().latitude, 0);
		assertEquals(Double.parseDouble(pt1.getStringExtra("lon")), m.getPosition().longitude, 0);
		assertEquals(Arrays.asList("pt1", pt1.getStringExtra("sp_fk")), Arrays.asList(m.getTitle(), m.getSnippet())); // what the refresh asks for
		map_alert spot = recreated(map_alert.class, spotting("13.1067", "80.292", "idle"));
		spot.myTimer1.cancel();
		assertEquals(80.292, map(spot, R.id.map).getMarkers().get(0).getPosition().longitude, 0);
		maprouteplay route = recreated(maprouteplay.class, routePlaying("TN 01 AB 1234"));
		idle();
		assertEquals(7, map(route, R.id.map_rp).getMarkers().size()); // its points of the last 24 hours
		fleetPage().getrunning();
		// The running fleet map is built straight from the started intent instead of through
		// openNext.
		mapall_h running = recreated(mapall_h.class, nextStarted());
		assertEquals(1, map(running, R.id.map_h).getMarkers().size());
	}

	@Test
	public void liveAndSpotMapsStopRefreshingWhenClosed() throws Exception {
		// Each screen's timer must be cancelled by the time the screen is destroyed.
		assertCancelled(closed(mapall.class, tracking("pt1")).myTimer1);
		assertCancelled(closed(map_alert.class, spotting("13.1067", "80.292", "idle")).myTimer1);
	}

	@Test
	public void menuSwitchesHybridAndNormalOnEveryMap() throws Exception {
		fleetPage().getall();
		// One screen of each map kind; ids gives each one's map fragment in the same order.
		Activity[] screens = {openNext(), track("pt1"), routePlay("pt1"), spot("13.1067", "80.292", "idle")};
		int[] ids = {R.id.map_h, R.id.map, R.id.map_rp, R.id.map};
		for (int k = 0; k < screens.length; k++) {
			GoogleMap map = map(screens[k], ids[k]);
			// The same menu item toggles: the first click sets hybrid and the second sets normal
			// again.
			shadowOf(screens[k]).clickMenuItem(R.id.ac_n);
			assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
			shadowOf(screens[k]).clickMenuItem(R.id.ac_n);
			assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		}
	}
}
