/*
 * Stand-in for the tracking server (REST API) that the app talks to. It answers from stubs/server/data.json
 * (companies, users, placemarks, vehicles with their track points and alerts); every answer is computed from
 * that data and the query. The app's HttpURLConnection reaches it as its HTTP proxy (http.proxyHost/proxyPort):
 * the request line holds the absolute URI, the host is ignored and the path's last segment picks the answer.
 * Track points and alerts carry "m", minutes before the server's start, which become absolute times "t".
 * Statuses: "Running" (moving), "idle - ign" (stopped, ignition on), "idle" (stopped, ignition off),
 * "no gps" (no fix), "Offline" (no point for more than 30 minutes).
 */
package trackingserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {
	static final SimpleDateFormat IN = new SimpleDateFormat("MM/dd/yyyy HH:mm"), OUT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static final long MINUTE = 60000, OFFLINE = 30 * MINUTE, DAY = 24 * 60 * MINUTE;
	static final int RASH = 80; // km/h above which a point counts as rash driving (rpt_dis "deviation")
	static HttpServer server;
	static JSONObject data;
	static long now; // the start, to the minute

	public static synchronized void ensureStarted() {
		if (server != null) return;
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8));
			now = System.currentTimeMillis() / MINUTE * MINUTE;
			for (JSONObject v : list(data.getJSONArray("vehicles"))) {
				for (JSONObject p : list(v.getJSONArray("track"))) p.put("t", now - p.getLong("m") * MINUTE);
				for (JSONObject a : list(v.getJSONArray("alerts"))) a.put("t", now - a.getLong("m") * MINUTE);
			}
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18080)), 0);
			s.createContext("/", TrackingServer::handle);
			Thread t = new Thread(s::start); // the server's threads take their daemon flag from the thread that starts it
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (Exception e) {
			throw new IllegalStateException("tracking server stand-in did not start", e);
		}
	}

	/** Puts the vehicle's latest point at (lat, lon), as if it had reported from there (for tests of the live map). */
	public static synchronized void moveTo(String vname, double lat, double lon) throws JSONException {
		at(vehicles("", vname, "").get(0), now).put("lat", lat).put("lon", lon);
	}

	static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
		try {
			if (name.equals("styles.css")) {
				send(x, 200, "text/css", Files.readAllBytes(Paths.get("src/main/assets/styles.css")));
				return;
			}
			JSONObject r = answer(name, new Query(x.getRequestURI().getRawQuery()));
			if (r == null) send(x, 404, "text/plain", ("No such endpoint: " + path).getBytes(UTF_8));
			else send(x, 200, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", e.toString().getBytes(UTF_8));
		}
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	static JSONObject answer(String name, Query q) throws Exception {
		return switch (name) {
			case "login.action" -> login(q);
			case "sum_veh.action" -> vehicleNames(q.get("ufk"), !q.get("per").equals("02"));
			case "sum_veh_al.action" -> alertTypes(q);
			case "sum_wp.action" -> waypoints(q);
			case "summary_a.action" -> summary(q);
			case "get_cur_ll.action" -> current(q);
			case "mob_dash_show.action" -> dashboard(vehicle(q.get("id")));
			case "summary_a_getdata.action" -> details(vehicle(q.get("id")));
			case "Routeplay.action" -> routePlay(q);
			case "sms_alert.action" -> alerts(q);
			case "rpt_overspeed.action" -> !q.has("vname_rpt") ? overspeed(q) : q.all("rptwaypoint_start").isEmpty() ? ignition(q) : trip(q);
			case "rpt_dis.action" -> distance(q);
			case "rpt_ideal.action" -> idle(q);
			case "rpt_route_sum.action" -> routeSummary(q);
			default -> null;
		};
	}

	// ---- endpoints

	static JSONObject login(Query q) throws JSONException {
		for (JSONObject u : list(data.getJSONArray("users")))
			if (u.getString("name").equals(q.get("uname")) && u.getString("pwd").equals(q.get("pwd")))
				return obj("sts", "ok", "pkid", u.getInt("id"), "cfk", u.getInt("cfk"));
		return obj("sts", "fail", "msg", "Invalid user name or password");
	}

	/** The user's company's vehicle names for the spinners, "All" first where the screen offers it. */
	static JSONObject vehicleNames(String uid, boolean withAll) throws JSONException {
		JSONArray a = new JSONArray();
		if (withAll) a.put("All");
		for (JSONObject v : vehicles(uid, "All", "")) a.put(v.getString("name"));
		return obj("rvehlst", a);
	}

	/** The alert types that the vehicle has alerts of. */
	static JSONObject alertTypes(Query q) throws JSONException {
		Set<String> types = new LinkedHashSet<>();
		for (JSONObject v : q.vehicles("ufk", "vname", "ind"))
			for (JSONObject a : list(v.getJSONArray("alerts"))) types.add(a.getString("type"));
		return obj("rvehlst", new JSONArray(types));
	}

	/** The user's company's placemarks, the trip waypoints. */
	static JSONObject waypoints(Query q) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject pm : list(data.getJSONArray("placemarks")))
			if (pm.getString("cfk").equals(companyOf(q.get("ufk")))) a.put(pm.getString("name"));
		return obj("rvehlst", a);
	}

	/** Every vehicle of the company at its latest position. */
	static JSONObject summary(Query q) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject v : vehicles(q.get("id"), "All", "")) {
			JSONObject p = at(v, now);
			a.put(obj("vname", v.get("name"), "v_stu", vehicleStatus(v), "lat", p.get("lat"), "lon", p.get("lon"), "user_fk", v.get("id")));
		}
		return obj("sumr", a);
	}

	/** The latest position of the company's vehicle so named ({} when there is none). */
	static JSONObject current(Query q) throws JSONException {
		List<JSONObject> vs = q.vehicles("id", "vname", "ind");
		if (vs.isEmpty()) return new JSONObject();
		JSONObject v = vs.get(0), p = at(v, now);
		return obj("lat", p.get("lat"), "lon", p.get("lon"), "sts", vehicleStatus(v), "sp_pk", v.get("id"));
	}

	/** The vehicle's latest reading with its running and idle minutes of the last 24 hours. */
	static JSONObject dashboard(JSONObject v) throws JSONException {
		JSONObject p = at(v, now);
		long[] m = minutes(track(v, now - DAY, now));
		return obj("sumr1", new JSONArray().put(obj("v_name", v.get("name"), "dt", time(p), "odo", p.get("odo"), "bvol", p.get("bat"),
				"vstat", vehicleStatus(v), "rt", m[0], "it", m[1] + m[2], "speed", p.get("spd"), "spliter2_pk_id", v.get("id"))));
	}

	/** The vehicle's latest reading and the address of its nearest placemark. */
	static JSONObject details(JSONObject v) throws JSONException {
		JSONObject p = at(v, now), pm = near(p);
		return obj("sumr1", new JSONArray().put(obj("v_name", v.get("name"), "v_stu", vehicleStatus(v), "lrd", time(p), "ign", onOff(p, "ign"),
				"speed", p.get("spd"), "odo", p.get("odo"), "main_btry_vol", p.get("bat"), "fuel", p.get("fuel"), "ac", onOff(p, "ac"),
				"lat", p.get("lat"), "lon", p.get("lon"), "road", pm.get("road"), "town", pm.get("town"), "state", pm.get("state"))));
	}

	/** The vehicle's points in the period with the course from the point before. */
	static JSONObject routePlay(Query q) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject v : q.vehicles("afk", "vname", "ind")) {
			JSONObject prev = null;
			for (JSONObject p : q.track(v)) {
				a.put(obj("stat", status(p), "lat", p.get("lat"), "lon", p.get("lon"), "cog", prev == null ? 0 : course(prev, p), "spk_id", v.get("id")));
				prev = p;
			}
		}
		return obj("rplst", a);
	}

	/** The vehicles' alerts: messages ("alm") and rows for the list and PDF ("vchlst1"). */
	static JSONObject alerts(Query q) throws JSONException {
		JSONArray alm = new JSONArray(), rows = new JSONArray();
		for (JSONObject v : q.vehicles("aufk", "vname", "ind")) {
			JSONObject c = company(v.getString("cfk"));
			for (JSONObject a : list(v.getJSONArray("alerts"))) {
				JSONObject p = at(v, a.getLong("t"));
				alm.put(obj("msg", a.get("msg")));
				rows.put(obj("vname", v.get("name"), "alert_type", a.get("type"), "dt", time(a), "msg", a.get("msg"),
						"mobile", c.get("mobile"), "email", c.get("email"), "lat", p.get("lat"), "lon", p.get("lon")));
			}
		}
		return obj("alm", alm, "vchlst1", rows);
	}

	/** Points of the period above rinterval km/h. */
	static JSONObject overspeed(Query q) throws Exception {
		JSONArray rows = new JSONArray();
		int limit = Integer.parseInt(q.get("rinterval"));
		for (JSONObject v : q.vehicles("afk", "vname", "ind"))
			for (JSONObject p : q.track(v))
				if (p.getInt("spd") > limit)
					rows.put(place(obj("vehicle_name", v.get("name"), "position_time", time(p), "speed", p.get("spd")), p)
							.put("lat", p.get("lat")).put("lon", p.get("lon")));
		return obj("vchlst1", rows);
	}

	/** Ignition report: each period from ignition on to ignition off. */
	static JSONObject ignition(Query q) throws Exception {
		JSONArray rows = new JSONArray();
		for (JSONObject v : q.vehicles("afk", "vname_rpt", "rptyp")) {
			List<JSONObject> pts = q.track(v);
			for (int[] r : runs(pts, p -> p.optInt("ign") == 1)) {
				JSONObject s = pts.get(r[0]), e = pts.get(r[1]);
				rows.put(obj("id", rows.length() + 1, "vname", v.get("name"), "stime", time(s), "sodo", s.get("odo"), "sloc", address(s),
						"etime", time(e), "eodo", e.get("odo"), "eloc", address(e), "ttime", span(s, e), "dist", dist(s, e),
						"slat", s.get("lat"), "slon", s.get("lon")));
			}
		}
		return obj("vchlst1", rows);
	}

	/** Trip report: each travel from the start waypoint (last point there) to the end waypoint (first point there). */
	static JSONObject trip(Query q) throws Exception {
		JSONArray rows = new JSONArray();
		String from = q.get("rptwaypoint_start"), to = q.get("rptwaypoint_end");
		for (JSONObject v : q.vehicles("afk", "vname_rpt", "rptyp")) {
			List<JSONObject> pts = q.track(v);
			int start = -1;
			for (int i = 0; i < pts.size(); i++) {
				String here = placemarkAt(pts.get(i));
				if (here.equals(from)) start = i;
				else if (here.equals(to) && start >= 0) {
					List<JSONObject> seg = pts.subList(start, i + 1);
					JSONObject s = pts.get(start), e = pts.get(i);
					long[] m = minutes(seg);
					rows.put(obj("id", rows.length() + 1, "vname", v.get("name"), "sttime", time(s), "entime", time(e), "traveltime", span(s, e),
							"dist", dist(s, e), "sloc", from, "eloc", to, "slat", s.get("lat"), "slon", s.get("lon"), "elat", e.get("lat"),
							"elon", e.get("lon"), "rti", m[0], "iti", m[1] + m[2], "hs", top(seg), "asp", Math.round(dist(s, e) * 60 / minutes(s, e))));
					start = -1;
				}
			}
		}
		return obj("vchlst1", rows);
	}

	/** Distance report: one row per vehicle over the period. */
	static JSONObject distance(Query q) throws Exception {
		JSONArray rows = new JSONArray();
		for (JSONObject v : q.vehicles("afk", "vname", "ind")) {
			List<JSONObject> pts = q.track(v);
			if (pts.isEmpty()) continue;
			JSONObject s = pts.get(0), e = pts.get(pts.size() - 1);
			long[] m = minutes(pts);
			int rash = 0;
			for (JSONObject p : pts) if (p.getInt("spd") > RASH) rash++;
			rows.put(obj("vehicle_Name", v.get("name"), "from", time(q.time("dfrom")), "to", time(q.time("dto")), "period", q.get("rptday"),
					"sodo", s.get("odo"), "eodo", e.get("odo"), "run_time", m[0], "idle_Time", m[1], "idle_i_Time", m[2], "tops", top(pts),
					"distance", dist(s, e), "deviation", rash));
		}
		return obj("vchlst1", rows);
	}

	/** Idle report: stops (with ignition on only, when Igin=1) lasting rinterval to rvalue minutes. */
	static JSONObject idle(Query q) throws Exception {
		JSONArray rows = new JSONArray();
		long min = Long.parseLong(q.get("rinterval")), max = Long.parseLong(q.get("rvalue"));
		boolean ign = q.get("Igin").equals("1");
		for (JSONObject v : q.vehicles("afk", "vname", "ind")) {
			List<JSONObject> pts = q.track(v);
			for (int[] r : runs(pts, p -> p.optInt("spd") == 0 && (!ign || p.optInt("ign") == 1))) {
				JSONObject s = pts.get(r[0]), e = pts.get(r[1]);
				long idle = minutes(s, e);
				if (idle >= min && idle <= max)
					rows.put(place(obj("vehicle_Name", v.get("name")), s).put("idle_Started", time(s)).put("idle_End", time(e)).put("idle_Time", idle)
							.put("latitude", s.get("lat")).put("longitude", s.get("lon")).put("nupm", near(s).get("name")));
			}
		}
		return obj("vchlst1", rows);
	}

	/** Route summary: totals of the period and one row per ignition on->off period. */
	static JSONObject routeSummary(Query q) throws Exception {
		JSONArray rows = new JSONArray();
		long[] total = new long[5];
		double sodo = 0, eodo = 0;
		for (JSONObject v : q.vehicles("aufk", "vname", "ind")) {
			List<JSONObject> pts = q.track(v);
			if (pts.isEmpty()) continue;
			long[] m = minutes(pts);
			for (int k = 0; k < total.length; k++) total[k] += m[k];
			sodo += pts.get(0).getDouble("odo");
			eodo += pts.get(pts.size() - 1).getDouble("odo");
			for (int[] r : runs(pts, p -> p.optInt("ign") == 1)) {
				JSONObject s = pts.get(r[0]), e = pts.get(r[1]);
				long[] sm = minutes(pts.subList(r[0], r[1] + 1));
				rows.put(obj("vehicle_Name", v.get("name"), "start_Time", time(s), "start_Address", address(s), "end_Time", time(e),
						"end_Address", address(e), "ignition", sm[0], "idle", sm[1] + sm[2], "ac", sm[3] + sm[4]));
			}
		}
		return obj("dist", round1(eodo - sodo), "idl", total[1], "run", total[0], "idli", total[2], "acr", total[3], "aci", total[4],
				"sodo", round1(sodo), "eodo", round1(eodo), "vchlst1", rows);
	}

	// ---- data helpers

	/** The query's parameters, URL-decoded; a name may come more than once. */
	static class Query {
		final Map<String, List<String>> params = new HashMap<>();

		Query(String raw) {
			if (raw != null)
				for (String kv : raw.split("&")) {
					String[] p = kv.split("=", 2);
					params.computeIfAbsent(URLDecoder.decode(p[0], UTF_8), k -> new ArrayList<>()).add(p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
				}
		}

		boolean has(String k) { return params.containsKey(k); }
		List<String> all(String k) { return params.getOrDefault(k, List.of()); }
		String get(String k) { return has(k) ? all(k).get(0) : ""; }
		long time(String k) throws ParseException { return IN.parse(get(k)).getTime(); }

		/** The vehicles named by the parameters holding the user's id, the vehicle name and the "every vehicle" flag. */
		List<JSONObject> vehicles(String uid, String vname, String ind) throws JSONException { return TrackingServer.vehicles(get(uid), get(vname), get(ind)); }

		/** The vehicle's points in the period [dfrom, dto]. */
		List<JSONObject> track(JSONObject v) throws Exception { return TrackingServer.track(v, time("dfrom"), time("dto")); }
	}

	/** The vehicles of user uid's company (of every company when uid is "") named vname; every one for vname All or ind 0. */
	static List<JSONObject> vehicles(String uid, String vname, String ind) throws JSONException {
		List<JSONObject> r = new ArrayList<>();
		String cfk = companyOf(uid);
		for (JSONObject v : list(data.getJSONArray("vehicles")))
			if ((cfk.isEmpty() || cfk.equals(v.getString("cfk"))) && (vname.equals("All") || ind.equals("0") || vname.equals(v.getString("name")))) r.add(v);
		return r;
	}

	static JSONObject vehicle(String id) throws JSONException {
		for (JSONObject v : list(data.getJSONArray("vehicles"))) if (v.getString("id").equals(id)) return v;
		return null;
	}

	/** The company of the user whose id the app sends (its session's id); "" for "", and none for an unknown user. */
	static String companyOf(String uid) throws JSONException {
		for (JSONObject u : list(data.getJSONArray("users"))) if (u.getString("id").equals(uid)) return u.getString("cfk");
		return uid.isEmpty() ? "" : "none";
	}

	static JSONObject company(String id) throws JSONException {
		for (JSONObject c : list(data.getJSONArray("companies"))) if (c.getString("id").equals(id)) return c;
		return null;
	}

	/** The vehicle's track points with times in [from, to], oldest first. */
	static List<JSONObject> track(JSONObject v, long from, long to) throws JSONException {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject p : list(v.getJSONArray("track"))) if (p.getLong("t") >= from && p.getLong("t") <= to) r.add(p);
		return r;
	}

	/** The vehicle's last point at time t. */
	static JSONObject at(JSONObject v, long t) throws JSONException {
		List<JSONObject> pts = track(v, Long.MIN_VALUE, t);
		return pts.get(pts.size() - 1);
	}

	static String status(JSONObject p) {
		return p.optInt("gps", 1) == 0 ? "no gps" : p.optInt("spd") > 0 ? "Running" : p.optInt("ign") == 1 ? "idle - ign" : "idle";
	}

	/** A vehicle's status: that of its latest point, unless that point is too old. */
	static String vehicleStatus(JSONObject v) throws JSONException {
		JSONObject p = at(v, now);
		return now - p.getLong("t") > OFFLINE ? "Offline" : status(p);
	}

	/** Index pairs [first, end] of the runs of points that match: end is the point that ends the run, or the last one. */
	static List<int[]> runs(List<JSONObject> pts, Predicate<JSONObject> in) {
		List<int[]> r = new ArrayList<>();
		for (int i = 0; i < pts.size(); i++) {
			if (!in.test(pts.get(i))) continue;
			int j = i;
			while (j + 1 < pts.size() && in.test(pts.get(j))) j++;
			r.add(new int[] {i, j});
			i = j;
		}
		return r;
	}

	/** Minutes between consecutive points by the state of the first: running, idle, idle with ignition, A/C running, A/C stopped. */
	static long[] minutes(List<JSONObject> pts) throws JSONException {
		long[] m = new long[5];
		for (int i = 0; i + 1 < pts.size(); i++) {
			JSONObject p = pts.get(i);
			long d = minutes(p, pts.get(i + 1));
			boolean running = p.getInt("spd") > 0;
			m[running ? 0 : p.getInt("ign") == 1 ? 2 : 1] += d;
			if (p.getInt("ac") == 1) m[running ? 3 : 4] += d;
		}
		return m;
	}

	static int top(List<JSONObject> pts) throws JSONException {
		int top = 0;
		for (JSONObject p : pts) top = Math.max(top, p.getInt("spd"));
		return top;
	}

	static double dist(JSONObject s, JSONObject e) throws JSONException {
		return round1(e.getDouble("odo") - s.getDouble("odo"));
	}

	static JSONObject near(JSONObject p) throws JSONException {
		JSONObject best = null;
		for (JSONObject pm : list(data.getJSONArray("placemarks"))) if (best == null || km(p, pm) < km(p, best)) best = pm;
		return best;
	}

	/** The name of the placemark that the point is at (within 1 km), or "". */
	static String placemarkAt(JSONObject p) throws JSONException {
		JSONObject pm = near(p);
		return km(p, pm) <= 1 ? pm.getString("name") : "";
	}

	static String address(JSONObject p) throws JSONException {
		JSONObject pm = near(p);
		return pm.getString("road") + ", " + pm.getString("locality") + ", " + pm.getString("town");
	}

	/** Puts the address parts of the point's nearest placemark into the row. */
	static JSONObject place(JSONObject row, JSONObject p) throws JSONException {
		JSONObject pm = near(p);
		for (String k : new String[] {"road", "locality", "town", "district", "state", "highway"}) row.put(k, pm.get(k));
		return row;
	}

	static double km(JSONObject a, JSONObject b) throws JSONException {
		double la1 = Math.toRadians(a.getDouble("lat")), la2 = Math.toRadians(b.getDouble("lat")), dl = Math.toRadians(b.getDouble("lon") - a.getDouble("lon"));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	/** Course from a to b in degrees from north. */
	static long course(JSONObject a, JSONObject b) throws JSONException {
		double la1 = Math.toRadians(a.getDouble("lat")), la2 = Math.toRadians(b.getDouble("lat")), dl = Math.toRadians(b.getDouble("lon") - a.getDouble("lon"));
		double y = Math.sin(dl) * Math.cos(la2), x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl);
		return Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	static String onOff(JSONObject p, String k) throws JSONException { return p.getInt(k) == 1 ? "ON" : "OFF"; }
	static String time(long t) { return OUT.format(new Date(t)); }
	static String time(JSONObject p) throws JSONException { return time(p.getLong("t")); }
	static double round1(double d) { return Math.round(d * 10) / 10.0; }

	static long minutes(JSONObject s, JSONObject e) throws JSONException {
		return (e.getLong("t") - s.getLong("t")) / MINUTE;
	}

	static String span(JSONObject s, JSONObject e) throws JSONException {
		long m = minutes(s, e);
		return String.format("%02d:%02d:00", m / 60, m % 60);
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> r = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) r.add(a.getJSONObject(i));
		return r;
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}
}
