/*
 * Shows one vehicle on a Google Map and refreshes its position every 30 seconds. onCreate takes
 * position, status and name from the intent extras or saved state, places a status-coloured
 * marker, centres the camera and starts a polyline. MyTimerTask1 runs on the Timer's own thread,
 * polls a server for the vehicle's current position and posts the result to the main thread, where
 * plot_map either restyles the latest marker or adds a rotated arrow marker and extends the track.
 * The shared state is the marker list, the last plotted position in lat1/lon1, the call counter i
 * and the last rotation matrix. The timer is cancelled in onBackPressed and onDestroy.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class map_alert extends Activity implements
		ActionBar.OnNavigationListener {
	/**
	 * Markers in the order they were plotted; plot_map treats the last entry as the vehicle's
	 * current marker, and onCreate adds the first one.
	 */
	List<Marker> list;
	private ActionBar actionBar;
	UserSessionManager session;
	String pathl = "";
	String pkid = "0";
	String adfk = "0";

	MyTimerTask1 myTask1 = new MyTimerTask1();
	Timer myTimer1 = new Timer();
	/**
	 * Holds the rotation of the latest arrow; it is built when the position changes and reused
	 * when the same position is reported again. While it is null, createBitmap makes an unrotated
	 * copy.
	 */
	Matrix matrix = null;

	/**
	 * Collects every plotted point; each addPolyline call draws a new line through the whole list
	 * so far.
	 */
	PolylineOptions rectOptions = new PolylineOptions().color(Color.BLACK)
			.width(5);

	Button button;
	/**
	 * Counts plot_map calls; on the first call (i == 0) a changed position is only recorded, not
	 * drawn.
	 */
	int i = 0;

	@Override
	public void onBackPressed() {
		// A cancelled Timer cannot be scheduled again, so no further polls run after this.
		myTimer1.cancel();

		myTask1.cancel();

		System.err.println("sdddddddddddddddddddddd");

		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only these five values are restored by onCreate; the other detail fields are read from
		// the extras only.
		outState.putString("lat", lat);
		outState.putString("lon", lon);
		outState.putString("st", st);
		outState.putString("vname", vname);
		outState.putString("sp_fk", sp_fk);
	}

	@Override
	protected void onDestroy() {
		myTimer1.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new UserSessionManager(getApplicationContext());
		setTitle("Track");
		HashMap<String, String> user = session.getUserDetails();
		pkid = user.get(UserSessionManager.KEY_PKID);
		adfk = user.get(UserSessionManager.KEY_PKID);

		setContentView(R.layout.map_all);
		list = new ArrayList<Marker>();

		// First poll 30 s after creation, then every 30 s, always on the Timer's thread.
		myTimer1.schedule(this.myTask1, 30000L, 30000L);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// permitAll lifts the main-thread checks, such as network access, for the UI thread,
			// where getInfoWindow calls webs.requestWebService.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// lat, lon and st must be present, and lat and lon numeric, for the parsing and status
		// checks below.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				lat = null;
			} else {
				lat = extras.getString("lat");
				lon = extras.getString("lon");
				st = extras.getString("st");
				vname = extras.getString("vname");
				dt = extras.getString("d&t");
				lgn = extras.getString("ign");
				sp = extras.getString("sp");
				odo = extras.getString("odo");
				bty = extras.getString("bty");
				fuel = extras.getString("fuel");
				ac = extras.getString("ac");
				add = extras.getString("add");
				sp_fk = extras.getString("sp_fk");
			}
			System.err.println("+++++++++++++++" + lat + vname);
		} else {
			// The values were stored with putString; getSerializable returns the same String
			// object, so the cast holds.
			lat = (String) savedInstanceState.getSerializable("lat");
			lon = (String) savedInstanceState.getSerializable("lon");
			st = savedInstanceState.getString("st");
			vname = savedInstanceState.getString("vname");
			sp_fk = savedInstanceState.getString("sp_fk");
			System.err.println("+++++++++++++++" + lat);
		}

		map = ((MapFragment) getFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		// Statuses are matched without regard to case, and each of the five known ones gets a
		// coloured pin; any other status keeps the launcher icon.
		MarkerOptions marker = new MarkerOptions().position(
				new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_launcher));
		if (st.equalsIgnoreCase("Running")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
		} else if (st.equalsIgnoreCase("idle")) {

			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
		}

		else if (st.equalsIgnoreCase("idle - ign")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));

		}

		else if (st.equalsIgnoreCase("Offline")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		} else if (st.equalsIgnoreCase("no gps")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
		}

		// add marker to a list to remove them later if needed.
		Marker m1;
		// This first marker has no title or snippet; plot_map sets its snippet when the same
		// position is reported.
		m1 = map.addMarker(marker);

		list.add(m1);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double
				.parseDouble(lat), Double.parseDouble(lon)), 14));
		rectOptions.add(new LatLng(Double.parseDouble(lat), Double
				.parseDouble(lon)));
		map.addPolyline(rectOptions);
		// Seeds the last plotted position so the first plot_map call compares against the start
		// point.
		lat1 = lat;
		lon1 = lon;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		if (user.get("name").contains("#")) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else {
			myItem.setTitle(user.get("name"));
		}
		return true;
	}

	int mapt = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.ac_n:
			// mapt records the current type, so each tap toggles between hybrid and normal.
			if (mapt == 0) {
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				mapt = 1;
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mapt = 0;
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions 2 and 3 both select terrain.
		if (itemPosition == 0) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (itemPosition == 1) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (itemPosition == 2) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else if (itemPosition == 3) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		return false;
	}

	private GoogleMap map;
	private Marker marker;

	class RetrieveFeedTask extends AsyncTask<String, Void, R> {
		private Exception exception;

		protected R doInBackground(String... urls) {
			return null;
		}

	}
	

	/**
	 * True as soon as any network reports CONNECTED; false when the service is missing or none is
	 * connected.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}

		}
		return false;
	}

	/**
	 * One inflated view is reused for every marker; Maps uses getInfoContents only when
	 * getInfoWindow returns null.
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private View view;

		public CustomInfoWindowAdapter() {
			view = getLayoutInflater().inflate(R.layout.custom_info_window,
					null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			System.err.println("sdfsdfsdf43534666666666666");
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// The snippet holds the vehicleId that plot_map set, and it becomes the id query
			// parameter; a marker without a snippet sends "id=null".
			String snippet = marker.getSnippet();
			Log.v("Main", "snippet value s: " + snippet);

			JSONObject jsonobject = webs
					.requestWebService("http://tracker.example:8080/restapi/summary_a_getdata.action?id="
							+ snippet);
			try {

				// Each element of "sumr1" overwrites the same text views, so the last element's
				// values are shown. A null response or a missing key is caught, and the view is
				// returned with whatever it held before.
				JSONArray jarray = jsonobject.getJSONArray("sumr1");

				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jb = (JSONObject) jarray.get(i);
					String v_name = jb.getString("v_name");
					String v_stu = jb.getString("v_stu");
					String datetime = jb.getString("lrd");
					String ignition = jb.getString("ign");
					String speed = jb.getString("speed");
					String odo = jb.getString("odo");
					String btry = jb.getString("main_btry_vol");
					String fuel = jb.getString("fuel");
					String ac = jb.getString("ac");
					String lat = jb.getString("lat");
					String lon = jb.getString("lon");
					System.err.println("lat" + lat + "lon1" + lon);
					String address = jb.getString("road") + " "
							+ jb.getString("town") + ", " + jb.getString("state");
					String title = marker.getTitle();
					TextView titleUi = ((TextView) view.findViewById(R.id.title));
					// Only markers added by plot_map carry a title, so the first marker from
					// onCreate shows no name.
					if (title != null) {

						titleUi.setText(v_name);
					} else {
						titleUi.setText("");
					}
					TextView snippetUi = ((TextView) view
							.findViewById(R.id.info_dt));
					TextView fuelUi = ((TextView) view
							.findViewById(R.id.info_fuel));
					TextView spdUi = ((TextView) view
							.findViewById(R.id.info_spd));
					TextView odoUi = ((TextView) view
							.findViewById(R.id.info_odo));
					TextView btyUi = ((TextView) view
							.findViewById(R.id.info_door));
					TextView acUi = ((TextView) view
							.findViewById(R.id.info_ac));
					TextView ignUi = ((TextView) view
							.findViewById(R.id.info_seat));

					snippetUi.setText(datetime.toString().replace('.', '#')
							.split("#")[0].toString());
					snippetUi.setText(datetime);
					fuelUi.setText("FUL:" + fuel);
					spdUi.setText("SPD:" + speed);
					odoUi.setText("ODO:" + odo);
					btyUi.setText("BTY:" + btry);
					acUi.setText("A/C:" + ac);
					ignUi.setText("IGN:" + ignition);

					System.err.println("aaaaaaaaaaaaaaaaaaaaaa" + datetime);

				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return view;
		}
	}

	public void plot_map(String st, String lat, String lon, String cog,
			String vehicleId)
	{
		Log.v("Main", "+++" + lat + "--" + lon + "+++" + vehicleId);
		// Positions are compared as strings without regard to case, so "12.50" and "12.5" count as
		// a move.
		if (lat.equalsIgnoreCase(lat1) && lon.equalsIgnoreCase(lon1)) {

			// list always holds at least the onCreate marker here, so the index is never negative.
			int lstln = list.size() - 1;

			Marker m2 = list.get(lstln);

			m2.setSnippet(String.valueOf(vehicleId));

			Log.v("Main", "deg--===" + vehicleId);
			// An index above 0 means an arrow marker is current: it is redrawn with the last
			// rotation and the new status colour. Index 0 is the starting pin, which gets a
			// coloured default marker.
			if (lstln > 0) {
				Log.v("Main", "lstln--===" + lstln);

				// Green is the default arrow, so the Offline and no gps statuses also draw a green
				// arrow.
				Bitmap bmpOriginal = BitmapFactory.decodeResource(
						getResources(), R.drawable.dir_green);

				if (st.equalsIgnoreCase("Running")) {

					bmpOriginal = BitmapFactory.decodeResource(getResources(),
							R.drawable.dir_green);

				}

				else if (st.equalsIgnoreCase("idle")) {
					bmpOriginal = BitmapFactory.decodeResource(getResources(),
							R.drawable.dir_yellow);

				}

				else if (st.equalsIgnoreCase("idle - ign")) {
					bmpOriginal = BitmapFactory.decodeResource(getResources(),
							R.drawable.dir_blue);

				}

				else if (st.equalsIgnoreCase("Offline")) {

				} else if (st.equalsIgnoreCase("no gps")) {

				}

				Bitmap arrowheadBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0,
						bmpOriginal.getWidth(), bmpOriginal.getHeight(),
						matrix, false);

				m2.setIcon(BitmapDescriptorFactory.fromBitmap(arrowheadBitmap));

				// Centres the arrow image on the point so its rotation does not shift it.
				m2.setAnchor(0.5f, 0.5f);

			} else {
				if (st.equalsIgnoreCase("Running")) {
					m2.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				} else if (st.equalsIgnoreCase("idle")) {

					m2.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
				}

				else if (st.equalsIgnoreCase("idle - ign")) {
					m2.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));

				}

				else if (st.equalsIgnoreCase("Offline")) {
					m2.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				} else if (st.equalsIgnoreCase("no gps")) {
					m2.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
				}
			}

		} else {
			System.err.println("+____________++" + lat1 + "+++" + lon1);

			// Skipped on the very first call, so a first reported move only updates lat1/lon1.
			if (i != 0) {

				Bitmap bmpOriginal = BitmapFactory.decodeResource(
						getResources(), R.drawable.dir_green);

				if (st.equalsIgnoreCase("Running")) {

					bmpOriginal = BitmapFactory.decodeResource(getResources(),
							R.drawable.dir_green);

				}

				else if (st.equalsIgnoreCase("idle")) {
					bmpOriginal = BitmapFactory.decodeResource(getResources(),
							R.drawable.dir_yellow);

				}

				else if (st.equalsIgnoreCase("idle - ign")) {
					bmpOriginal = BitmapFactory.decodeResource(getResources(),
							R.drawable.dir_blue);

				}

				else if (st.equalsIgnoreCase("Offline")) {

				} else if (st.equalsIgnoreCase("no gps")) {

				}

				// atan2(dLat, dLon) gives the angle counter-clockwise from east; it is converted
				// to degrees and wrapped into 0..360. 450 minus that angle makes it clockwise from
				// north, e.g. a move due north gives 90, so 450-90 = 360, which equals 0; a move
				// due east gives 0, so 450, which equals 90.
				Float degre = (float) Math.atan2(Double.valueOf(lat)
						- Double.valueOf(lat1),
						Double.valueOf(lon) - Double.valueOf(lon1));

				degre = (float) (degre * 180 / Math.PI);
				if (degre < 0) {
					degre += 360;
				}
				degre = 450 - degre;

				System.err.println(lat + "++" + lon + "+++degreee++++++++++"
						+ vehicleId + "+++" + degre);

				matrix = new Matrix();
				matrix.setRotate(degre, 0, 0);

				Bitmap arrowheadBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0,
						bmpOriginal.getWidth(), bmpOriginal.getHeight(),
						matrix, false);
				int lstlen = list.size() - 1;
				// The title is list.size()-1 taken before the add, e.g. with one marker listed the
				// title is "0" and the new marker lands at index 1.
				final MarkerOptions marker1 = new MarkerOptions()
						.position(
								new LatLng(Double.valueOf(lat), Double
										.valueOf(lon))).title(String.valueOf(lstlen))
						.snippet(String.valueOf(vehicleId));

				marker1.icon(BitmapDescriptorFactory
						.fromBitmap(arrowheadBitmap));

				marker1.anchor(0.5f, 0.5f);
				// add marker to a list to remove them later if needed.
				Marker m1;
				m1 = map.addMarker(marker1);
				list.add(m1);
				// The adapter is installed only after the first arrow marker, so info windows
				// before that use the Maps default.
				map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						Double.parseDouble(lat), Double.parseDouble(lon)), 14));
				rectOptions.add(new LatLng(Double.parseDouble(lat), Double
						.parseDouble(lon)));
				map.addPolyline(rectOptions);
				System.err.println("++++++++++" + lon + "++++++++++++" + lat);

			}
		}
		Log.v("Main", "List Length--===" + (list.size()));
		// Runs on every call, including the first one that draws nothing, so the next comparison
		// uses this position.
		i++;
		lat1 = lat;
		lon1 = lon;

	}

	/**
	 * Last plotted position, compared by plot_map against each new report.
	 */
	String lat1;
	String lon1;
	String lat;
	String lon = "";
	String st = "";
	String vname = "";
	String dt = "";
	String lgn = "";
	String sp = "";
	String odo = "";
	String bty = "";
	String fuel = "";
	String add = "";
	String ac = "";
	String sp_fk = "";
	String spfk;
	String sts;

	/**
	 * The response fields are kept so the Runnable posted to the main thread can read them when it
	 * runs.
	 */
	class MyTimerTask1 extends TimerTask {
		String lat2;
		String lon2;
		String spfk2;
		String sts2;
		webs w1 = new webs();

		public void run() {
			Log.v("Main", "Map interval");
			try {
				if (isConnectingToInternet()) {
					// Spaces in the name are sent as %20, e.g. "KA 01" becomes "KA%2001"; a
					// non-numeric pkid throws and is caught below.
					JSONObject jsonobject = webs
							.requestWebService("http://tracker.example:8080/restapi/get_cur_ll.action?vname="
									+ vname.trim().replaceAll(" ", "%20")
									+ "&id=" + Integer.parseInt(pkid));

					if (jsonobject != null) {
						lat2 = jsonobject.getString("lat");
						lon2 = jsonobject.getString("lon");
						sts2 = jsonobject.getString("sts");
						spfk2 = jsonobject.getString("sp_pk");

						// Map calls must run on the main thread, so plot_map is posted there
						// instead of being called from the Timer thread.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {

								plot_map(sts2, lat2, lon2, "", spfk2);

							}

						});

					} else {
						// A null response ends the activity; onDestroy then cancels the timer.
						finish();
						// toasts must be shown on the main thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Server Error!", Toast.LENGTH_LONG).show();
							}
						});
						Log.v("Main", "Null in json object");
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"Internet Connection Error!", 8)
									.show();
						}
					});
					finish();
				}
			} catch (Exception e) {
				// Catching everything keeps the Timer alive, since an uncaught exception in a
				// TimerTask stops its Timer thread and all later polls.
				System.out.println(e.toString() + "++++++++++++");
			}
		}
	}
}
