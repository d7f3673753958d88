// Stand-in for Google's Maps API v1 (not served by any registry): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView _mapView;

	MapController(MapView mapView) {
		_mapView = mapView;
	}

	/**
	 * This stub centres at once, where Maps API v1 animates the move.
	 */
	public void animateTo(GeoPoint point) {
		_mapView.setCenter(point);
	}

	public void setZoom(int zoomLevel) {
		_mapView.setZoom(zoomLevel);
	}

	/** Takes the closest zoom level at which both spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		_mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
