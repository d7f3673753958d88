// Stand-in for Google's Maps API v1 (not served by any registry). It draws no tiles, only a plain
// background and its overlays over it; it keeps a real centre and zoom level, hands touch events to
// its overlays, and a drag that no overlay takes pans the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub is a plain View, while Maps API v1's MapView is a ViewGroup.
 */
public class MapView extends View {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> _overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController _controller = new MapController(this);
	private GeoPoint _center = new GeoPoint(0, 0);
	private int _zoomLevel = MIN_ZOOM;
	private int[] _pendingSpan;
	private float _lastX;
	private float _lastY;

	/**
	 * This stub needs neither an apiKey attribute nor a MapActivity host, while Maps API v1 throws
	 * without them.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return _controller;
	}

	public List<Overlay> getOverlays() {
		return _overlays;
	}

	public Projection getProjection() {
		return new Projection(_center, _zoomLevel, getWidth(), getHeight());
	}

	// The renderer's modes and zoom buttons: this stand-in draws none of them.
	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	public void setTraffic(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	void setCenter(GeoPoint center) {
		_center = center;
		invalidate();
	}

	void setZoom(int zoomLevel) {
		_zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
	}

	/** Before the view has a size the span is kept and applied once it has one. */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			_pendingSpan = new int[] {latSpanE6, lonSpanE6};
			return;
		}
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && !fits(zoom, latSpanE6, lonSpanE6))
			zoom--;
		setZoom(zoom);
	}

	private boolean fits(int zoom, int latSpanE6, int lonSpanE6) {
		Projection projection = new Projection(_center, zoom, getWidth(), getHeight());
		GeoPoint topLeft = projection.fromPixels(0, 0);
		GeoPoint bottomRight = projection.fromPixels(getWidth(), getHeight());
		return topLeft.getLatitudeE6() - bottomRight.getLatitudeE6() >= latSpanE6
				&& bottomRight.getLongitudeE6() - topLeft.getLongitudeE6() >= lonSpanE6;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (_pendingSpan != null && w > 0 && h > 0) {
			zoomToSpan(_pendingSpan[0], _pendingSpan[1]);
			_pendingSpan = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : _overlays)
			overlay.draw(canvas, this, false);
	}

	/** The topmost overlay that takes the event ends it; otherwise a drag pans the map. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = _overlays.size() - 1; i >= 0; i--) {
			if (_overlays.get(i).onTouchEvent(event, this))
				return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			_center = getProjection().fromPixels(Math.round(getWidth() / 2f - (event.getX() - _lastX)),
					Math.round(getHeight() / 2f - (event.getY() - _lastY)));
			invalidate();
		}
		_lastX = event.getX();
		_lastY = event.getY();
		return true;
	}
}
