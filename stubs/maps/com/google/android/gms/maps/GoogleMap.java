// Stand-in for the Google Maps Android API: it draws nothing, it keeps what it is given.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<List<LatLng>> polylines = new ArrayList<List<LatLng>>();
	private int mapType = MAP_TYPE_NORMAL;
	private LatLng cameraTarget;
	private float cameraZoom;
	private LatLngBounds cameraBounds;
	private InfoWindowAdapter infoWindowAdapter;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(new ArrayList<LatLng>(options.getPoints()));
	}

	/**
	 * A bounds update keeps the previous zoom here, whereas the real map works out a zoom that
	 * fits the bounds.
	 */
	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraBounds = update.bounds;
		if (update.bounds == null)
			cameraZoom = update.zoom;
	}

	/**
	 * Jumps at once like moveCamera; the real map animates the change.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Posts onMapLoaded to the main looper right away, instead of waiting for the map to finish
	 * rendering as the real map does.
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<List<LatLng>> getPolylines() {
		return polylines;
	}

	public int getMapType() {
		return mapType;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	public LatLngBounds getCameraBounds() {
		return cameraBounds;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}
}
