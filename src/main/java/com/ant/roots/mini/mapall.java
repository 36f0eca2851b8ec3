/*
 * Tracks one vehicle on a Google map. onCreate places a status-coloured marker at the position
 * passed in by the intent or saved state, then a Timer polls a web service every 30 seconds for
 * the vehicle's current position and status. Each reply is posted to the main thread into
 * plot_map, which adds a rotated arrow marker when the position has changed and extends a black
 * line through all points seen. lat1 and lon1 carry the last plotted point from onCreate through
 * each poll. Tapping a marker fetches a summary for the id in its snippet and opens dash_br with
 * its fields.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
public class mapall extends Activity implements ActionBar.OnNavigationListener,
		GoogleMap.OnMarkerClickListener {

	String pathl = "";
	private ActionBar actionBar;
	private GoogleMap map;
	Button button;
	/**
	 * Arrow markers added by plot_map; its size before each add sets the new marker's title.
	 */
	List<Marker> list;
	private Marker marker;
	/**
	 * lat1 and lon1 hold the previous position, used to detect movement and as the start point of
	 * each heading.
	 */
	String lat, lat1, lon1;
	String sts;
	String spfk;
	String pkid = "0";
	String adfk = "0";
	/**
	 * The task runs on the Timer's own thread; onCreate schedules it and onBackPressed and
	 * onDestroy cancel it.
	 */
	MyTimerTask1 myTask1 = new MyTimerTask1();
	Timer myTimer1 = new Timer();
	UserSessionManager session;
	Matrix matrix = null;
	/**
	 * One PolylineOptions gathers every point, so each addPolyline call draws a new line through
	 * all points so far over the earlier ones.
	 */
	PolylineOptions rectOptions = new PolylineOptions().color(Color.BLACK)
			.width(5);
	/**
	 * Counts plot_map calls; the first call only records the position.
	 */
	int i = 0;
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
	String sp_fk="";
	/**
	 * 0 means the normal map type and 1 means hybrid, toggled by the ac_n menu item.
	 */
	int mapt = 0;

	@Override
	public void onBackPressed() {
		myTimer1.cancel();
		myTask1.cancel();
		System.err.println("sdddddddddddddddddddddd");
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only these five values survive recreation; the other intent fields are not restored.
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
		// First poll after 30 seconds, then every 30 seconds.
		myTimer1.schedule(myTask1, 30000, 30000);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// permitAll lifts the main-thread network restriction, which getInfoWindow needs
			// because it makes its web request from a UI-thread map callback.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				// lat, lon, st and vname must be present, since they are parsed and compared below
				// with no null checks.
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
			// The values were written with putString, and reading them back with getSerializable
			// and a String cast returns the same strings.
			lat = (String) savedInstanceState.getSerializable("lat");
			lon = (String) savedInstanceState.getSerializable("lon");
			st = savedInstanceState.getString("st");
			vname = savedInstanceState.getString("vname");
			sp_fk = savedInstanceState.getString("sp_fk");
			System.err.println("+++++++++++++++" + lat);
		}
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();

		// The snippet carries sp_fk, which the info window adapter sends as the id of its summary
		// request.
		MarkerOptions marker = new MarkerOptions().position(
				new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)))
				.snippet(String.valueOf(sp_fk)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher))
				.title(vname.toString());

		// Case-insensitive status to hue: Running green, idle yellow, idle - ign blue, Offline
		// red, no gps rose; any other status keeps the launcher icon.
		if (st.equalsIgnoreCase("Running")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
		} else if (st.equalsIgnoreCase("idle")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
		} else if (st.equalsIgnoreCase("idle - ign")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
		} else if (st.equalsIgnoreCase("Offline")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		} else if (st.equalsIgnoreCase("no gps")) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
		}
		map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		map.addMarker(marker);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double
				.parseDouble(lat), Double.parseDouble(lon)), 14));
		rectOptions.add(new LatLng(Double.parseDouble(lat), Double
				.parseDouble(lon)));
		map.addPolyline(rectOptions);
		// Seeds the previous position so the first poll has a point to compare with.
		lat1 = lat;
		lon1 = lon;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		if (user.get("name").contains("#")) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else
			myItem.setTitle(user.get("name"));
		return true;
	}

	class RetrieveFeedTask extends AsyncTask<String, Void, R> {
		private Exception exception;

		@Override
		protected R doInBackground(String... strings) {
			return null;
		}
	}

	private class CustomInfoWindowAdapter implements
			GoogleMap.InfoWindowAdapter {

		/**
		 * One view is inflated per adapter and returned from every getInfoWindow call.
		 */
		private View view = getLayoutInflater().inflate(R.layout.cus_dash, null);

		public CustomInfoWindowAdapter() {
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Called on the UI thread when a marker's info window is requested, so the web request
			// below blocks that thread until it returns.
			String s = marker.getSnippet();
			Log.v("Main", "snippet value s: " + s
					+ "http://tracking.example:8080/restapi/"
					+ "mob_dash_show.action?id=" + s);
			JSONObject jsonobject = webs
					.requestWebService("http://tracking.example:8080/restapi/mob_dash_show.action?id=" + s);
			try {

				// Expects a "sumr1" array; a null reply or a missing key throws into the catch,
				// and the view is returned in every case.
				JSONArray jarray = jsonobject.getJSONArray("sumr1");

				for (int i = 0; i < jarray.length(); i++) {

					JSONObject jb = (JSONObject) jarray.get(i);
					// The returned view is hidden, so the map shows no visible window while
					// dash_br opens.
					view.setVisibility(View.GONE);
					Intent intent = new Intent(mapall.this, dash_br.class);

					String v_name = jb.getString("v_name");
					String dt1 = jb.getString("dt");
					String odo1 = jb.getString("odo");
					String bvol1 = jb.getString("bvol");
					String vstat1 = jb.getString("vstat");
					String rt1 = jb.getString("rt");
					String it1 = jb.getString("it");
					String speed1 = jb.getString("speed");
					String spliter2_pk_id1 = jb.getString("spliter2_pk_id");

					intent.putExtra("v_name", v_name);
					intent.putExtra("dt", dt1);
					intent.putExtra("odo", odo1);
					intent.putExtra("bvol", bvol1);
					intent.putExtra("vstat", vstat1);
					intent.putExtra("rt", rt1);
					intent.putExtra("it", it1);
					intent.putExtra("speed", speed1);
					intent.putExtra("spliter2_pk_id", spliter2_pk_id1);
					startActivity(intent);

				}

			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return view;
		}

		@Override
		public View getInfoContents(Marker marker) {
			marker.hideInfoWindow();
			System.err.println("sdfsdfsdf43534666666666666");
			return null;
		}

	}

	class MyTimerTask1 extends TimerTask {
		String lat2;
		String lon2, sts2,spfk2;

		webs w1 = new webs();

		public void run() {
			Log.v("Main", "Map interval");
			try {
				if (isConnectingToInternet()) {
					// Only spaces in the vehicle name are encoded, e.g. "KA 01" becomes "KA%2001".
					JSONObject jsonobject = webs
							.requestWebService("http://tracking.example:8080/restapi/get_cur_ll.action?vname="
									+ vname.trim().replaceAll(" ", "%20")
									+ "&id=" + pkid);
					if (jsonobject != null) {
						lat2 = jsonobject.getString("lat");
						lon2 = jsonobject.getString("lon");
						sts2 = jsonobject.getString("sts");
						spfk2=jsonobject.getString("sp_pk");
						// plot_map changes the GoogleMap, which must be used on the main thread,
						// so the call is posted through a main-looper Handler.
						Handler handler = new Handler(Looper.getMainLooper());
						// Plot the new position on the UI thread
						handler.post(new Runnable() {
							public void run() {

								plot_map(sts2, lat2, lon2, "",spfk2);
							}
						});

					} else {
						// A null reply closes the screen and shows the toast through
						// runOnUiThread, because this code runs on the timer thread.
						finish();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Server Error!", Toast.LENGTH_LONG).show();
							}
						});
						Log.v("Main", "Null in json object");
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									getApplicationContext(),
									"Internet Connection Error!",
									Toast.LENGTH_SHORT).show();
						}
					});
					finish();
				}
			} catch (Exception e) {
				// Catching everything here keeps a missing JSON key from ending the Timer thread,
				// which would stop all later polls.
				System.out.println(e.toString() + "++++++++++++");
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.ac_n:
			// Each tap flips between hybrid and normal and records the choice in mapt.
			if (mapt == 0) {
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				mapt = 1;
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mapt = 0;
			}

			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void plot_map(String st, String lat, String lon, String cog, String vehicleId) {
		Log.v("Main", "+++"+lat+"--"+lon+"+++"+vehicleId);
		// Compares coordinates as strings, so "12.50" and "12.5" count as a move.
		if (!lat.equalsIgnoreCase(lat1)
				|| !lon.equalsIgnoreCase(lon1)) {
			System.err.println("+____________++" + lat1 + "+++" + lon1);
			// On the first call nothing is drawn, because onCreate already drew the start point.
			if(i!=0)
			{
						// Green is the default; Offline and no gps keep it because their branches
						// are empty.
						Bitmap bmpOriginal = BitmapFactory.decodeResource(
								getResources(), R.drawable.dir_green);
						if (st.equalsIgnoreCase("Running")) {
							bmpOriginal = BitmapFactory.decodeResource(
									getResources(), R.drawable.dir_green);
						} else if (st.equalsIgnoreCase("idle")) {
							bmpOriginal = BitmapFactory.decodeResource(
									getResources(), R.drawable.dir_yellow);
						} else if (st.equalsIgnoreCase("idle - ign")) {
							bmpOriginal = BitmapFactory.decodeResource(
									getResources(), R.drawable.dir_blue);
						} else if (st.equalsIgnoreCase("Offline")) {
						} else if (st.equalsIgnoreCase("no gps")) {
						}
	
						// Heading from the previous position, turned into a rotation for the arrow
						Float degrees = (float) Math.atan2(
								Double.valueOf(lat) - Double.valueOf(lat1),
								Double.valueOf(lon) - Double.valueOf(lon1));
						// Converts the atan2 result from radians to degrees; it measures
						// counter-clockwise from east, with the latitude change as y and the
						// longitude change as x.
						degrees = (float) (degrees * 180.0f / Math.PI);
	
						// Moves negative angles into the 0 to 360 range.
						if (degrees < 0) {
							degrees += 360;
						}
	
						// Turns the counter-clockwise-from-east angle into a clockwise-from-north
						// rotation: a move due north gives 90 and then 360 (no turn), and a move
						// due east gives 0 and then 450, which is a 90 degree clockwise turn.
						degrees = 450 - degrees;
						System.err.println(lat + "++" + lon + "+++degreee++++++++++"
								+ vehicleId + "+++" + degrees);
	
						matrix = new Matrix();
	
						// createBitmap sizes its output to the rotated bounds, so rotating about
						// the corner does not clip the arrow.
						matrix.setRotate(degrees, 0f, 0f);
						Bitmap arrowheadBitmap = Bitmap.createBitmap(bmpOriginal,
								0, 0, bmpOriginal.getWidth(),
								bmpOriginal.getHeight(), matrix, false);
						
						// The title is the count before the add, so the first arrow is titled
						// "-1", the next "0", and so on.
						int lstlen=list.size()-1;
						MarkerOptions marker = new MarkerOptions()
								.position(
										new LatLng(Double.valueOf(lat), Double
												.valueOf(lon))).title(String.valueOf(lstlen)).snippet(
										String.valueOf(vehicleId));
						marker.icon(BitmapDescriptorFactory
								.fromBitmap(arrowheadBitmap));
						// Centres the arrow on the point so rotation does not shift where it
						// appears.
						marker.anchor(0.5f, 0.5f);
						Marker m1 = map.addMarker(marker);
						list.add(m1);
						map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
						// Follows the newest point at zoom 10, wider than the zoom of 14 used at
						// start.
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
								Double.parseDouble(lat), Double.parseDouble(lon)),
								10));
	
						rectOptions.add(new LatLng(Double.parseDouble(lat),
								Double.parseDouble(lon)));
					
						map.addPolyline(rectOptions);
						
						System.err.println("++++++++++" + lon + "++++++++++++" + lat);
				
			}
		}
		Log.v("Main", "List Length--===" + list.size());
		// The counter and previous position update on every call, even when nothing was drawn.
		i++;
		lat1 = lat;
		lon1 = lon;

	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions 2 and 3 both select terrain, and returning false reports the selection as not
		// handled.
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

	/**
	 * Returns true if any network the ConnectivityManager reports is CONNECTED, and false if there
	 * is no service or no network info.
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

	@Override
	public boolean onMarkerClick(Marker arg0) {
		System.err.println("aaaaaaaaaaa123123aaaaaaaaaaaonMarkerClick");
		// Returning false leaves the map's default marker-click handling in place.
		return false;
	}
}
