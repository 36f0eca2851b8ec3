/*
 * Shows a vehicle's route history on a Google Map. onCreate takes the vehicle name and date range
 * from the intent extras or the saved state, then load_rp fetches the route's points as JSON and
 * passes each one to plot_map, collecting them into camera bounds. plot_map shares state across
 * calls: the previous point (lat1/lon1), the counter i and one growing polyline. It uses these to
 * turn each marker arrow along the direction of travel and to mark the start and end points.
 * Tapping a marker makes a second request, keyed by the marker's snippet id, to fill a custom info
 * window.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class maprouteplay extends Activity implements
		ActionBar.OnNavigationListener {
	/**
	 * Request parameters for load_rp; onSaveInstanceState keeps them when the activity is
	 * recreated.
	 */
	String vname;
	String dfrom;
	String dto;
	/**
	 * Created in onCreate, so anything startTimeConsumingTask posts to it runs on the UI thread.
	 */
	Handler handler;
	private ActionBar actionBar;
	UserSessionManager session;
	Button button;
	String pathl = "";
	/**
	 * Comes from the session's KEY_PKID; load_rp parses it with Integer.parseInt, so a non-numeric
	 * value throws before any request is sent.
	 */
	String pkid = "0";
	/**
	 * load_rp must assign this before calling plot_map, which compares its length with j + 1 to
	 * find the last point.
	 */
	JSONArray jarray;
	CameraUpdate cu;
	LatLngBounds.Builder builder;
	/**
	 * One options object for the whole activity; each plot_map call appends a point and adds the
	 * accumulated path to the map as a new polyline.
	 */
	PolylineOptions rectOptions = new PolylineOptions()
			.color(Color.BLACK).width(5);
	/**
	 * The previous point's coordinates as strings. They start at "0", so the first point's heading
	 * is measured from 0,0.
	 */
	String lat1 = "0", lon1 = "0";
	private GoogleMap map;
	/**
	 * Point counter starting at 1. Both the load_rp loop and plot_map increment it, so it rises by
	 * two per point and only the first point ever sees i == 1. It is not reset between loads.
	 */
	int i = 1;
	List<Marker> markers = new ArrayList<Marker>();
	/**
	 * 0 means the normal map type and 1 means hybrid; menu item ac_n toggles between them.
	 */
	int mapt = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getSerializable in onCreate reads these Strings back under the same keys.
		outState.putString("dfrom", dfrom);
		outState.putString("dto", dto);
		outState.putString("vname", vname);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_routeplay);
		// get session data
		session = new UserSessionManager(getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		setTitle("RouteHistory");

		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_rp))
				.getMap();
		map.getUiSettings().setRotateGesturesEnabled(false);
		pkid = user.get(UserSessionManager.KEY_PKID);
		handler = new Handler();
		try {
			// A null bundle means a fresh launch, so the values come from the intent. With no
			// extras, all three are null, and dfrom and dto appear as the text "null" in the
			// request URL.
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getExtras();
				if (extras == null) {
					dfrom = null;
					dto = null;
					vname = null;
				} else {
					dfrom = extras.getString("dfrom");
					dto = extras.getString("dto");
					vname = extras.getString("vname");
				}
				System.err.println("+++++++++++++++" + dfrom);
			} else {
				dfrom = (String) savedInstanceState.getSerializable("dfrom");
				dto = (String) savedInstanceState.getSerializable("dto");
				vname = (String) savedInstanceState.getSerializable("vname");

			}
			// Runs inside the try, so a parse failure, a missing JSON key or a null response only
			// logs, leaving an empty map.
			load_rp();
		} catch (Exception ex) {
			Log.v("Main", "Exception in spinner-" + ex);
		}

	}

	public void load_rp() throws JSONException {
		String status, lat, lon, cog, sppks;
		List<JSONObject> jsonlist = new ArrayList<JSONObject>();
		// dfrom and dto go into the URL as they are. Uri.encode escapes vname but leaves any '%'
		// unchanged.
		String path = "http://tracking.example:8080/restapi/Routeplay.action?afk="
				+ Integer.parseInt(pkid)
				+ "&dfrom="
				+ dfrom
				+ "&dto="
				+ dto + "&vname=" + Uri.encode(vname, "%");
		Log.v("Main", "path for spinner2" + path);

		// Synchronous request; webs.requestWebService returns null on any caught failure, and
		// getJSONArray on null then throws a NullPointerException.
		JSONObject jsonobject = webs.requestWebService(path);
		builder = new LatLngBounds.Builder();
		jarray = jsonobject.getJSONArray("rplst");
		if (jarray.length() > 0) {

			// iterate the jsonarray

			for (int j = 0; j < jarray.length(); j++) {
				// Every entry must have stat, lat, lon, cog and spk_id, or getString throws a
				// JSONException and ends the loop.
				JSONObject jb = (JSONObject) jarray.get(j);
				status = jb.getString("stat");
				lat = jb.getString("lat");
				lon = jb.getString("lon");
				cog = jb.getString("cog");
				sppks = jb.getString("spk_id");
				plot_map(status, lat, lon, cog, sppks, j);
				// Every point goes into the bounds, including statuses that plot_map draws no
				// marker for.
				builder.include(new LatLng(Double.valueOf(lat), Double
						.valueOf(lon)));
				i++;

			}

			// build() needs at least one point, which the length check above ensures.
			LatLngBounds bounds = builder.build();

			int padding = 100; // offset from edges of the map in pixels
			cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

			// newLatLngBounds with padding needs the map's laid-out size, so the zoom to the whole
			// route waits until the map has loaded. It follows the per-point moveCamera calls made
			// in plot_map.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					map.animateCamera(cu);

				}
			});

		} else {
			// An empty route ends the activity after the toast.
			Toast.makeText(this, "No Data", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Draws one route point. The marker style depends on the status, and the heading comes from
	 * the previous point. Afterwards lat1, lon1 and i are updated so the next call measures from
	 * here.
	 */
	public void plot_map(String st, String lat, String lon, String cog,
			String vehicleId, int j) {

		// i starts at 1 and only grows by increments, so in practice this branch runs for every
		// point.
		if (i != 0) {
			if (st.equalsIgnoreCase("Running")) {
			
				// atan2(dLat, dLon) gives the math angle from east, counter-clockwise. After
				// converting to degrees and mapping into 0-360, 450 minus it gives a compass
				// bearing. Example: due north, atan2(1,0) gives 90 and then 360 (same as 0); due
				// east, atan2(0,1) gives 0 and then 450 (same as 90).
				Float rotation = (float) Math.atan2(
						Double.valueOf(lat) - Double.valueOf(lat1),
						Double.valueOf(lon) - Double.valueOf(lon1));

				rotation = (float) (rotation * 180 / Math.PI);
				if (rotation < 0) {
					rotation += 360;
				}
				rotation = 450 - rotation;
				Bitmap bmpOriginal;

				bmpOriginal = BitmapFactory.decodeResource(getResources(),
						R.drawable.dir_green);

				Matrix matrix = new Matrix();
				// createBitmap with a rotating matrix returns a bitmap sized to the rotated
				// bounds, so the pivot at 0,0 does not crop the arrow.
				matrix.setRotate(rotation, 0, 0);

				Bitmap arrowheadBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0,
						bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix,
						false);
				// The snippet carries spk_id, which CustomInfoWindowAdapter sends as the id of its
				// summary request.
				MarkerOptions marker = new MarkerOptions().position(
						new LatLng(Double.valueOf(lat), Double.valueOf(lon)))
						.title("Hello Maps").snippet(String.valueOf(vehicleId));

				// The start check comes first, so a single-point route gets the green marker even
				// though it is also the last point. Only the arrow icons are anchored at their
				// centre; the default pins keep their own anchor.
				if (i == 1) {
					// start
					marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				} else if (jarray.length() == j + 1) {
					// end

					marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				} else {
					// intermediate point
					marker.icon(BitmapDescriptorFactory
							.fromBitmap(arrowheadBitmap));
					marker.anchor(0.5f, 0.5f);
				}

				markers.add(map.addMarker(marker));

			} else if (st.equalsIgnoreCase("idle")) {
				// Same bearing and start/end rules as the Running branch, with the dir_yellow
				// arrow.
				Float rotation = (float) Math.atan2(
						Double.valueOf(lat) - Double.valueOf(lat1),
						Double.valueOf(lon) - Double.valueOf(lon1));

				rotation = (float) (rotation * 180 / Math.PI);
				if (rotation < 0) {
					rotation += 360;
				}
				rotation = 450 - rotation;
				Bitmap bmpOriginal;

				bmpOriginal = BitmapFactory.decodeResource(getResources(),
						R.drawable.dir_yellow);

				Matrix matrix = new Matrix();
				matrix.setRotate(rotation, 0, 0);

				Bitmap arrowheadBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0,
						bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix,
						false);
				MarkerOptions marker = new MarkerOptions().position(
						new LatLng(Double.valueOf(lat), Double.valueOf(lon)))
						.title("Hello Maps").snippet(String.valueOf(vehicleId));

				if (i == 1) {
					// start
					marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				} else if (jarray.length() == j + 1) {
					// end

					marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				} else {
					// intermediate point
					marker.icon(BitmapDescriptorFactory
							.fromBitmap(arrowheadBitmap));
					marker.anchor(0.5f, 0.5f);
				}

				markers.add(map.addMarker(marker));
			} else if (st.equalsIgnoreCase("idle - ign")) {
				// Same rules again, with the dir_blue arrow.
				Float rotation = (float) Math.atan2(
						Double.valueOf(lat) - Double.valueOf(lat1),
						Double.valueOf(lon) - Double.valueOf(lon1));

				rotation = (float) (rotation * 180 / Math.PI);
				if (rotation < 0) {
					rotation += 360;
				}
				rotation = 450 - rotation;
				Bitmap bmpOriginal;

				bmpOriginal = BitmapFactory.decodeResource(getResources(),
						R.drawable.dir_blue);

				Matrix matrix = new Matrix();
				matrix.setRotate(rotation, 0, 0);

				Bitmap arrowheadBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0,
						bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix,
						false);
				MarkerOptions marker = new MarkerOptions().position(
						new LatLng(Double.valueOf(lat), Double.valueOf(lon)))
						.title("Hello Maps").snippet(String.valueOf(vehicleId));

				if (i == 1) {
					// start
					marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				} else if (jarray.length() == j + 1) {
					// end

					marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				} else {
					// intermediate point
					marker.icon(BitmapDescriptorFactory
							.fromBitmap(arrowheadBitmap));
					marker.anchor(0.5f, 0.5f);
				}
				System.err.println(jarray.length() + "++" + i + "+++" + j);
				markers.add(map.addMarker(marker));
			} else if (st.equalsIgnoreCase("Offline")) {

			} else if (st.equalsIgnoreCase("no gps")) {

			}

			// Setting a custom info window adapter for the google map
			map.setInfoWindowAdapter(new CustomInfoWindowAdapter());

			// Move the camera to last position with a zoom level

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double
					.parseDouble(lat), Double.parseDouble(lon)), 12));
			// Every point joins the path, including Offline, no gps and unrecognised statuses,
			// which get no marker. Each call also installs a new info window adapter and recentres
			// the camera on this point at zoom 12.
			this.rectOptions.add(new LatLng(Double.parseDouble(lat), Double
					.parseDouble(lon)));
			map.addPolyline(this.rectOptions);

		}
		i++;
		lat1 = lat;
		lon1 = lon;

	}

	/**
	 * Builds the window for a tapped marker from a synchronous summary request using the marker's
	 * snippet id.
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private View view;

		public CustomInfoWindowAdapter() {
			// Inflated once per adapter and reused for every marker this adapter serves, so its
			// text views keep the last values written.
			view = getLayoutInflater().inflate(R.layout.custom_info_window,
					null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			System.err.println("sdfsdfsdf43534666666666666");

			// Because getInfoWindow returns a view, the map uses that whole window and does not
			// use this result.
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
            String v_name = null, v_stu = null, ign = null;
            String snippet2 = marker.getSnippet();// id.
            Log.v("Main", "snippet value s: " + snippet2);
            String path2 = "http://tracking.example:8080/restapi/summary_a_getdata.action?"
                    + "id="
                    + snippet2;
            // If this returns null, getJSONArray throws inside the try, and the view is returned
            // with whatever it last showed.
            JSONObject jsonobject2 = webs.requestWebService(path2);

            String datetime = "---", fuel = "---", speed = "---", odo = "---", accu = "---", ac = "---", address = "---";
            // These locals shadow the activity's lat1/lon1, so a tap does not change the previous
            // point plot_map measures from.
            String lon1 = "0", lat1 = "0";
// iterate the jsonarray
            try {
                JSONArray jarray2 = jsonobject2.getJSONArray("sumr1");
                // The views are written inside the loop, so with several entries the last one is
                // shown, and with none the view is not updated.
                for (int i = 0; i < jarray2.length(); i++) {
                    JSONObject jb = (JSONObject) jarray2.get(i);
                    v_name = jb.getString("v_name");
                    v_stu = jb.getString("v_stu");
                    datetime = jb.getString("lrd");
                    ign = jb.getString("ign");
                    speed = jb.getString("speed");
                    odo = jb.getString("odo");
                    accu = jb.getString("main_btry_vol");
                    fuel = jb.getString("fuel");
                    ac = jb.getString("ac");
                    lat1 = jb.getString("lat");
                    lon1 = jb.getString("lon");
                    System.err.println("lat" + lat1 + "lon1" + lon1);
                    address = jb.getString("road") + " " + jb.getString("town") + ", " + jb.getString("state");

                    String title = marker.getTitle();
//Check if title is null or not
                    TextView titleUi = ((TextView) view.findViewById(R.id.title));
                    // plot_map always sets a title, so markers from it show v_name.
                    if (title != null) {
                        titleUi.setText(v_name);
                    } else {

                        titleUi.setText("");
                    }

                    TextView snippetUi = ((TextView) view.findViewById(R.id.info_dt));
                    TextView fueldUi = ((TextView) view.findViewById(R.id.info_fuel));
                    TextView spdUi = ((TextView) view.findViewById(R.id.info_spd));
                    TextView odoUi = ((TextView) view.findViewById(R.id.info_odo));
                    // The view ids info_door and info_seat hold the battery (BTY) and ignition
                    // (IGN) lines.
                    TextView btyUi = ((TextView) view.findViewById(R.id.info_door));
                    TextView acUi = ((TextView) view.findViewById(R.id.info_ac));
                    TextView ignUi = ((TextView) view.findViewById(R.id.info_seat));
                    snippetUi.setText(datetime);
                    fueldUi.setText("FUL:" + fuel);
                    spdUi.setText("SPD:" + speed);
                    odoUi.setText("ODO:" + odo);
                    btyUi.setText("BTY:" + accu);
                    acUi.setText("A/C:" + ac);
                    ignUi.setText("IGN:" + ign);
                    System.err.println("aaaaaaaaaaaaaaaaaaaaaa" + datetime);

                }

            } catch (Exception e) {
                System.err.println(e.toString());

            }

            return view;
        }
    }
			

	


	/**
	 * Waits one second on a new thread, then runs load_rp on the handler's thread. The existing
	 * markers, polyline, i and lat1/lon1 are kept, so a reload adds to what is already drawn.
	 */
	private void startTimeConsumingTask() {
		try {
			Thread t = new Thread() {

				@Override
				public void run() {
					try {
						sleep(1000);
					} catch (Exception ec) {
						Log.v("Main", "Idle Grid json request error---" + ec);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								load_rp();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
				}
			};
			t.start();
		} catch (Exception e) {
			Log.v("Main", "Grid funee error---" + e);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// get session data
		HashMap<String, String> user = session.getUserDetails();
		// Shows the session name up to its first '#': "abc#12" becomes "abc". A missing name
		// throws at contains.
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		if (user.get("name").contains("#")) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else {
			myItem.setTitle(user.get("name"));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.ac_n:
			// mapt records the current type, so each tap switches between normal and hybrid.
			if (mapt == 0) {
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				mapt = 1;
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mapt = 0;
			}

			return true;

		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions 1 and 2 both select hybrid, and position 3 selects terrain. Returning false
		// reports the event as not handled.
		if (itemPosition == 0) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		} else if (itemPosition == 1) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (itemPosition == 2) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (itemPosition == 3) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		return false;
	}

}
