// Stand-in for Google's Maps API v1 (not served by any registry): converts between points and the
// view's pixels with the Web Mercator projection, from the map's centre and zoom level.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the Maps API, where Projection is an interface got from MapView.getProjection(), here it
 * is a class built from a fixed centre, zoom and view size.
 */
public class Projection {

	private final double _worldSize;
	private final double _centerX;
	private final double _centerY;
	private final int _width;
	private final int _height;

	Projection(GeoPoint center, int zoomLevel, int width, int height) {
		_worldSize = 256.0 * (1 << zoomLevel);
		_centerX = worldX(center.getLongitudeE6() / 1e6);
		_centerY = worldY(center.getLatitudeE6() / 1e6);
		_width = width;
		_height = height;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(worldX(point.getLongitudeE6() / 1e6) - _centerX + _width / 2.0);
		out.y = (int) Math.round(worldY(point.getLatitudeE6() / 1e6) - _centerY + _height / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double worldX = _centerX + x - _width / 2.0;
		double worldY = _centerY + y - _height / 2.0;
		double longitude = worldX / _worldSize * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / _worldSize))));
		return new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * _worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * _worldSize;
	}
}
