// Stand-in for the Google Maps Android API: it draws nothing, it keeps what it is given.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private String snippet;
	private BitmapDescriptor icon;
	private View infoWindow;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/**
	 * Ignores the anchor, unlike the real Marker, which moves the icon's anchor point.
	 */
	public void setAnchor(float u, float v) {
	}

	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null && (infoWindow = adapter.getInfoWindow(this)) == null)
			infoWindow = adapter.getInfoContents(this);
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	/** The window that showInfoWindow() showed (stand-in only). */
	public View getInfoWindow() {
		return infoWindow;
	}
}
