/*
 * Shows a map centred on a start point and zoomed so the span between that point and an end point
 * fits on screen. Both points and a restaurant name come from the extras of the launching intent
 * in onCreate. The map uses plain map tiles with the traffic layer and built-in zoom controls.
 */
package com.alnolia.kidseatfor;

import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

public class RouteActivity extends MapActivity {

	private MapView _mapView;
	private double _startLatitude;
	private double _startLongitude;
	private double _endLatitude;
	private double _endLongitude;
	private String _restaurantName;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.map_tab);
		_mapView = (MapView) findViewById(R.id.nearby_map);
		_mapView.setSatellite(false);
		_mapView.setStreetView(false);
		_mapView.setTraffic(true);
		_mapView.setBuiltInZoomControls(true);
		// getExtras() is null when the intent carries no extras, so this activity must be started
		// with them; a missing key reads as 0.0 from getDouble.
		_startLatitude = this.getIntent().getExtras().getDouble("start_latitude");
		_startLongitude = this.getIntent().getExtras().getDouble("start_longitude");
		_endLatitude = this.getIntent().getExtras().getDouble("end_latitude");
		_endLongitude = this.getIntent().getExtras().getDouble("end_longitude");
		_restaurantName = this.getIntent().getExtras().getString("restaurant_name");

		MapController mapController = _mapView.getController();
		// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated, e.g.
		// 51.5074 becomes 51507400.
		GeoPoint point = new GeoPoint((int) (_startLatitude * 1E6), 
									  (int) (_startLongitude * 1E6) );
		// The span is the gap between the coordinates. For a start of 40.0 and an end of 40.5 this
		// gives -0.5, which becomes 500000 after abs and scaling.
		double latd = _startLatitude - _endLatitude;
		double longd = _startLongitude - _endLongitude;
		mapController.animateTo(point);
		// Centring first and then zooming keeps the start point in the middle, so the end point
		// fits only if it lies within half the span on each side.
		mapController.zoomToSpan((int)(Math.abs(latd) * 1E6), (int)(Math.abs(longd) * 1E6));			
	}

	/**
	 * MapActivity requires this; false reports that no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		
		return false;
	}

}
