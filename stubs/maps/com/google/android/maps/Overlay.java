// Stand-in for Google's Maps API v1 (not served by any registry): a layer drawn over the map.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the overlay used the event, so the map does not pan with it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
