/*
 * Map overlay that draws a single pin bitmap for one deal, choosing its colour once, at
 * construction.
 */
package com.alnolia.kidseatfor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws the pin of the one deal on the deal screen's map: green when it is offered today, red
 * when not, centred on the deal's point as MapDealsOverlay does for many.
 */
public class MapDealOverlay extends Overlay {

	private Deal _deal;
	private Bitmap _pin;

	public MapDealOverlay(Deal deal, MapView mapView, DealActivity dealActivity) {
		_deal = deal;
		// The colour is fixed here, so a deal shown across midnight keeps the earlier day's pin
		// until a new overlay is built.
		_pin = BitmapFactory.decodeResource(mapView.getResources(),
				deal.isOfferedToday() ? R.drawable.green_pin : R.drawable.red_pin);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point screenPoint = new Point();
		mapView.getProjection().toPixels(_deal.getPoint(), screenPoint);
		// Subtracting half the bitmap's width and height centres the pin on the point: a 20-pixel
		// pin at (100, 80) is drawn from (90, 70).
		canvas.drawBitmap(_pin, screenPoint.x - _pin.getWidth()/2, screenPoint.y - _pin.getHeight()/2, null);
	}
}
