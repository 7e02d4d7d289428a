/* Stand-in for the map renderer (outside code not served by Maven Central): moves the MapView's centre and zoom. */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	/**
	 * Stores any level unclamped, unlike the Maps library, which clamps it.
	 */
	public void setZoom(int zoomLevel) {
		mMapView.mZoom = zoomLevel;
		mMapView.invalidate();
	}
}
