/*
 * Shows a map of tracked vehicles for the logged-in user. onCreate reads the user's id from the
 * session and the status filter "sts" from the intent or the saved state. It fetches a summary
 * over HTTP and passes each row to plot_map, which adds a coloured marker only when the row's
 * status matches the filter. All added markers are collected in "markers", and once the map has
 * loaded the camera is fitted around them. Tapping a marker builds its info window, which fetches
 * that vehicle's details and opens the dash_br screen with them as extras.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class mapall_h extends Activity implements
ActionBar.OnNavigationListener,OnMarkerClickListener {
	Button button;
	private ActionBar actionBar;
	private GoogleMap map;
	UserSessionManager session;
	/**
	 * Holds only the markers plot_map actually added; onCreate reads it to compute the camera
	 * bounds.
	 */
	List<Marker> markers = new ArrayList<Marker>();
	String pathl = "";
	String pkid = "0";
	/**
	 * Status filter such as "Running", "idle", "idle - ign", "Offline", "no gps" or "All";
	 * compared case-insensitively in plot_map.
	 */
	String sts = "";
	String lat1 = "";String lon1="";
	int i = 0;
	/**
	 * 0 means the map is currently normal and 1 means hybrid; onOptionsItemSelected flips it on
	 * each tap of the map-type item.
	 */
	int mapt = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the filter across recreation, because onCreate only reads the intent extras when
		// there is no saved state.
		outState.putString("sts", sts);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_all_h);
		session = new UserSessionManager(getApplicationContext());
		setTitle("Track");
	
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_h))
				.getMap();
		map.getUiSettings().setRotateGesturesEnabled(false);

		HashMap<String, String> user = session.getUserDetails();
		// pkid comes from the session and is parsed as an int for the request, so a null or
		// non-numeric value throws NumberFormatException, which the catch below absorbs.
		pkid = user.get(UserSessionManager.KEY_PKID);
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
			} else {
				sts = extras.getString("sts");
			}
		} else {
			sts = savedInstanceState.getString("sts");
		}
		// Permitting everything on the main thread lets the blocking webs.requestWebService calls
		// here and in getInfoWindow run on the UI thread without a StrictMode violation.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		try {
			List<String> today = new ArrayList<String>();

			String path2 = "http://tracking.example:8080/restapi/" + "summary_a.action";
			String path = path2 + "?" + "id=" + Integer.parseInt(pkid);
			Log.v("Main", "path for spinner2" + path);
			JSONObject jsonobject = webs.requestWebService(path);
			// Each "sumr" element must have v_stu, lat, lon and user_fk, otherwise getString
			// throws and the rest of the rows are skipped.
			JSONArray jarray = jsonobject.getJSONArray("sumr");
			int i;
			for (i = 0; i < jarray.length(); i++) {
				JSONObject jb = (JSONObject) jarray.get(i);
				final String status = jb.getString("v_stu");	
				final String  lat   = jb.getString("lat");
				final String  lon   = jb.getString("lon");
				final String  cog   = "";
				
				final String  sppks  = jb.getString("user_fk");
				plot_map(status,lat,lon,cog,sppks,sts);
			}

			// Only filtered-in markers are included, so the final view covers just the vehicles
			// that are shown.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker marker : markers) {
				builder.include(marker.getPosition());
			}
			// If no marker was added, for example when every row was filtered out, build() throws
			// IllegalStateException and the camera fit is skipped by the catch.
			LatLngBounds bounds = builder.build();

			final int padding = 100; // offset from edges of the map in pixels

			final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

			// Deferring the animation until the map has loaded matters because newLatLngBounds
			// with padding needs the map view to have its size.
			map.setOnMapLoadedCallback(new OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					map.animateCamera(cu);
				}
			});

		} catch (Exception e) {
			// Any parse or network failure above only logs, so the screen stays open showing
			// whatever markers were added before the failure.
			Log.v("Main", "Exception in spinner-" + e);
		}
	}

	/**
	 * Adds a marker only when status st equals filter sts, or sts is "All". For example, st "idle"
	 * with sts "Running" adds nothing. The snippet carries vehicleId, and getInfoWindow later uses
	 * it as the request id.
	 */
	public void plot_map(String st, String lat, String lon, String cog,String vehicleId,String sts) {
		Log.v("Main", "pp" + sts + st);
		MarkerOptions marker = new MarkerOptions()
				.position(
						new LatLng(Double.valueOf(lat), Double.valueOf(lon)))
				.title("Hello Maps").snippet(String.valueOf(vehicleId));

		// Changing marker icon
		// hue by status: 120 - running, 60 - idle, 240 - idle - ign, 0 - offline, 330 - no gps
		if (st.equalsIgnoreCase("Running")
				&& (sts.equalsIgnoreCase("Running") || sts
						.equalsIgnoreCase("All"))) {
			// Each branch differs only in hue: green for Running, yellow for idle, blue for idle -
			// ign, red for Offline and rose for no gps.
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			markers.add(map.addMarker(marker));
			// A new adapter is set for every added marker, and each one inflates its own view; the
			// last one set is the one in use.
			map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			// Centres at zoom 11 on each added marker, so before the bounds animation the camera
			// rests on the last one added.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					Double.parseDouble(lat), Double.parseDouble(lon)), 11));

		} else if (st.equalsIgnoreCase("idle")
				&& (sts.equalsIgnoreCase("idle") || sts
						.equalsIgnoreCase("All"))) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
			markers.add(map.addMarker(marker));
			map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					Double.parseDouble(lat), Double.parseDouble(lon)), 11));
		} else if (st.equalsIgnoreCase("idle - ign")
				&& (sts.equalsIgnoreCase("idle - ign") || sts
						.equalsIgnoreCase("All"))) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
			markers.add(map.addMarker(marker));
			map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					Double.parseDouble(lat), Double.parseDouble(lon)), 11));
		}
		else if (st.equalsIgnoreCase("Offline")
				&& (sts.equalsIgnoreCase("Offline") || sts
						.equalsIgnoreCase("All"))) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			markers.add(map.addMarker(marker));
			map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					Double.parseDouble(lat), Double.parseDouble(lon)), 11));
		}
		else if (st.equalsIgnoreCase("no gps")
				&& (sts.equalsIgnoreCase("no gps") || sts
						.equalsIgnoreCase("All"))) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
			markers.add(map.addMarker(marker));
			map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					Double.parseDouble(lat), Double.parseDouble(lon)), 11));
		}
		 
		System.err.println("++++++++++"+lon+"++++++++++++"+lat);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	/**
	 * Shows the session name, cut at the first "#" if one is present; for example "abc#12"
	 * displays as "abc".
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        HashMap<String, String> user = session.getUserDetails();
        MenuItem myItem = menu.findItem(R.id.show_menu_log);
        if(user.get("name").contains("#")){
            myItem.setTitle(user.get("name").split("#")[0]);
        }else{
            myItem.setTitle(user.get("name"));
        }

        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		boolean result = true;
		switch (id) {

        case R.id.ac_n:
            // Starts from normal, so the first tap switches to hybrid.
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
        }
		return result;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions 2 and 3 both select terrain, any other position leaves the type unchanged, and
		// returning false reports the event as not handled.
		if (itemPosition == 0) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (itemPosition == 1) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (itemPosition == 2) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		else if (itemPosition == 3) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		return false;
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		System.err.println("aaaaaaaaaaa123123aaaaaaaaaaaonMarkerClick");
		// Returning false lets the map's default marker handling run.
		return false;
	}
	private class CustomInfoWindowAdapter implements InfoWindowAdapter {
		private View view;

		public CustomInfoWindowAdapter() {
			// Inflated once per adapter instance and reused for every window this adapter returns.
			view = getLayoutInflater().inflate(R.layout.cus_dash, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			System.err.println("sdfsdfsdf43534666666666666");
			return null;
		}

		/**
		 * Runs a blocking request for the tapped marker's snippet id and starts one dash_br
		 * activity per "sumr1" row, copying its nine string fields as extras.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			String s = marker.getSnippet();
			Log.v("Main","snippet value s: "+ s+ "http://tracking.example:8080/restapi/" + "mob_dash_show.action" + "?" + "id="+ s);
			JSONObject jsonobject = webs.requestWebService("http://tracking.example:8080/restapi/"
					+ "mob_dash_show.action?id="+ s);
			try {
				JSONArray jarray = jsonobject.getJSONArray("sumr1");
				int i = 0;

				// open the dashboard screen with the details of the tapped vehicle
				for (i = 0; i < jarray.length(); i++) {
					JSONObject jb = (JSONObject) jarray.get(i);
					// The view is hidden before the dashboard opens, so the returned info window
					// takes up no space.
					view.setVisibility(View.GONE);
					Intent intent = new Intent(mapall_h.this, dash_br.class);
                        
                        final String v_name   = jb.getString("v_name");
                    	final String dt   = jb.getString("dt");
                    	final String odo   = jb.getString("odo");
                    	final String bvol   = jb.getString("bvol");
                    	final String vstat   = jb.getString("vstat");
                    	final String rt   = jb.getString("rt");
                    	final String it   = jb.getString("it");
                    	final String speed   = jb.getString("speed");
                    	final String spliter2_pk_id   = jb.getString("spliter2_pk_id");
                    	
                    	intent.putExtra("v_name", v_name);
                    	intent.putExtra("dt", dt);
                    	intent.putExtra("odo", odo);
                    	intent.putExtra("bvol", bvol);
                    	intent.putExtra("vstat", vstat);
                    	intent.putExtra("rt", rt);
                    	intent.putExtra("it", it);
                    	intent.putExtra("speed", speed);
                    	intent.putExtra("spliter2_pk_id", spliter2_pk_id);
                    	mapall_h.this.startActivity(intent);
				}
			} catch (Exception e) {
				// A missing key or array stops the loop, and any activities started for earlier
				// rows remain open.
				System.err.println(e.toString());
			}

			// The same hidden view is returned even on failure; a non-null result means
			// getInfoContents is not consulted.
			return view;
		}
	}
}
