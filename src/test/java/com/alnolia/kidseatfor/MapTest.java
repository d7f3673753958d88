/*
 * Drives the launcher's Map tab against the rule's server and checks centring, zoom, pins, panels,
 * reload rules and the deal popup, plus the route screen's framing. Tests wait on log lines under
 * the KidsEatFor tag, where "building overlays" marks a finished reload; the lines pile up through
 * a test, so waits pass running totals. A frame is drawn into a bitmap whose shadow description
 * lists the drawn resources, and pins are counted by their drawable names. Touches enter through
 * the activity's dispatchTouchEvent, so both overlays and map panning see them.
 */
package com.alnolia.kidseatfor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** The launcher's Map tab, after its first reload has run. */
	private MapDealsActivity openMapTab(double latitude, double longitude) throws InterruptedException {
		// Tab 1 is the Map tab in the launcher's order.
		MapDealsActivity mapTab = Host.openTab(1, latitude, longitude);
		awaitLog("building overlays", 1);
		return mapTab;
	}

	private static void awaitLog(String message, int times) throws InterruptedException {
		// This is true once at least times matching lines have been logged, so a second reload
		// needs times 2 because the first reload's line is still there.
		Host.idleUntil(() -> ShadowLog.getLogsForTag("KidsEatFor").stream().filter(log -> log.msg.contains(message)).count() >= times);
	}

	private static MapView map(MapDealsActivity mapTab) {
		return (MapView) mapTab.findViewById(R.id.nearby_map);
	}

	/** What one frame of the map shows, as the canvas recorded it: pins and the popup's lines. */
	private static String frame(MapView map) {
		// The map must already be laid out, since a bitmap cannot have a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		map.draw(canvas);
		StringBuilder frame = new StringBuilder(shadowOf(bitmap).getDescription());
		// Every drawText call follows in order, and this is where the popup's name and address
		// lines show up.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			frame.append("\n").append(shadowOf(canvas).getDrawnTextEvent(i).text);
		return frame.toString();
	}

	/** The map tab's own field of that name. */
	@SuppressWarnings("unchecked")
	private static <T> T field(MapDealsActivity mapTab, String name) throws ReflectiveOperationException {
		// A renamed field makes this throw, and the unchecked cast means a wrong T fails only
		// where the caller uses the value.
		Field field = MapDealsActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(mapTab);
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
		// "a_pin b_pin" splits into "a", " b" and "", giving 2. The part is a regular expression.
		return text.split(part, -1).length - 1;
	}

	/** A finger put down at one point of the map and lifted at another, through the activity. */
	private static void drag(MapDealsActivity mapTab, Point from, Point to) {
		int[] origin = new int[2];
		int[] decor = new int[2];
		map(mapTab).getLocationInWindow(origin);
		mapTab.getWindow().getDecorView().getLocationInWindow(decor);
		// The map's offset from the decor view turns a point in map pixels into the activity
		// coordinates that dispatchTouchEvent expects.
		origin[0] -= decor[0];
		origin[1] -= decor[1];
		long now = SystemClock.uptimeMillis();
		mapTab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.x + origin[0], from.y + origin[1], 0));
		// Equal points make a tap, down then up with no move, so the MapView does not pan; it pans
		// only on a move.
		if (!from.equals(to))
			mapTab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to.x + origin[0], to.y + origin[1], 0));
		mapTab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to.x + origin[0], to.y + origin[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapTabCentresOnThePositionAtZoom12AndPinsTheSpansDeals() throws Exception {
		MapDealsActivity mapTab = openMapTab(Host.LATITUDE, Host.LONGITUDE);
		MapView map = map(mapTab);
		GeoPoint center = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(Host.LATITUDE, center.getLatitudeE6() / 1e6, 5e-4);
		assertEquals(Host.LONGITUDE, center.getLongitudeE6() / 1e6, 5e-4);
		Point east = map.getProjection().toPixels(new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6() + 10000), null);
		// At zoom 12 the world is 256 × 4096 pixels wide for 360 degrees, so 10000 microdegrees
		// east lies about 29.1 pixels right of centre, which pins the zoom level.
		assertEquals(256 * 4096 / 36000.0, east.x - map.getWidth() / 2, 1);

		String frame = frame(map);
		assertEquals(4, count(frame, "drawable/green_pin"));
		assertEquals(1, count(frame, "drawable/red_pin"));
		assertEquals(View.GONE, mapTab.findViewById(R.id.nonefound_panel).getVisibility());
		assertEquals(View.GONE, mapTab.findViewById(R.id.zoomin_panel).getVisibility());
	}

	@Test
	public void noDealsInTheSpanShowsNoneFound() throws Exception {
		MapDealsActivity mapTab = openMapTab(35.0, -100.0);
		assertEquals(View.VISIBLE, mapTab.findViewById(R.id.nonefound_panel).getVisibility());
		assertEquals(0, count(frame(map(mapTab)), "_pin"));
	}

	@Test
	public void zoomedOutPast07DegreesShowsTheZoomInPanelAndDropsThePins() throws Exception {
		MapDealsActivity mapTab = openMapTab(Host.LATITUDE, Host.LONGITUDE);
		// The tap at (5, 5) follows so that the activity gets a touch after the zoom change.
		map(mapTab).getController().setZoom(9);
		drag(mapTab, new Point(5, 5), new Point(5, 5));
		Host.idleUntil(() -> mapTab.findViewById(R.id.zoomin_panel).getVisibility() == View.VISIBLE);
		assertEquals(0, count(frame(map(mapTab)), "_pin"));
	}

	@Test
	public void touchReloadsOnlyAfterTheMapMovedAThirdOfItsSpan() throws Exception {
		MapDealsActivity mapTab = openMapTab(Host.LATITUDE, Host.LONGITUDE);
		drag(mapTab, new Point(50, 50), new Point(60, 60));
		awaitLog("moved too little, skipping reload", 1);
		assertEquals(5, count(frame(map(mapTab)), "_pin"));

		// North-west, towards Dublin: the span's deals there join the ones already shown.
		drag(mapTab, new Point(20, 20), new Point(170, 320));
		awaitLog("building overlays", 2);
		assertEquals(6, count(frame(map(mapTab)), "_pin"));
	}

	@Test
	public void aFailedReloadReleasesTheMapAndTheNextTouchReloads() throws Exception {
		MapDealsActivity mapTab = openMapTab(Host.LATITUDE, Host.LONGITUDE);
		// The lock is read through reflection so the test can wait for the failed reload to give
		// up its write lock.
		ReentrantReadWriteLock lock = field(mapTab, "_readerWriterLock");
		// The returned value is put back as the API URL below, which lets loading succeed again.
		String server = Host.cutOffServer();
		drag(mapTab, new Point(20, 20), new Point(170, 320));
		awaitLog("proceeding with reload", 2);
		Host.idleUntil(() -> !lock.isWriteLocked());

		System.setProperty(KidsEatForAPI.API_URL_PROPERTY, server);
		// A tap that moves nothing still reloads after the failed attempt, and the six pins match
		// the successful drag in the test above.
		drag(mapTab, new Point(5, 5), new Point(5, 5));
		awaitLog("building overlays", 2);
		assertEquals(6, count(frame(map(mapTab)), "_pin"));
	}

	@Test
	public void pastAHundredKeptDealsTheMapKeepsOnlyTheNewlyLoadedOnes() throws Exception {
		MapDealsActivity mapTab = openMapTab(Host.LATITUDE, Host.LONGITUDE);
		// This is the activity's own list, so deals added to it draw on the next frame without a
		// reload.
		List<Deal> kept = field(mapTab, "_deals");
		for (int i = 0; i < 100; i++)
			kept.add(Deal.fromJSON(new JSONObject().put("id", 1000 + i).put("latitude", Host.LATITUDE).put("longitude", Host.LONGITUDE)));
		// One red pin comes from the first load and the other hundred are the deals added at the
		// same position.
		assertEquals(101, count(frame(map(mapTab)), "drawable/red_pin"));

		drag(mapTab, new Point(20, 20), new Point(170, 320));
		awaitLog("building overlays", 2);
		// With over a hundred kept, the reload keeps only its own four deals, and the added red
		// ones are gone.
		assertEquals(4, count(frame(map(mapTab)), "drawable/green_pin"));
		assertEquals(0, count(frame(map(mapTab)), "drawable/red_pin"));
	}

	@Test
	public void tappingAPinShowsItsPopupAndTappingThePopupOpensTheDeal() throws Exception {
		MapDealsActivity mapTab = openMapTab(Host.LATITUDE, Host.LONGITUDE);
		MapView map = map(mapTab);
		// These are the microdegrees of the point whose pin opens Taco Town's popup, as the frame
		// check below shows.
		Point taco = map.getProjection().toPixels(new GeoPoint(39955000, -82990000), null);
		drag(mapTab, taco, taco);
		String frame = frame(map);
		assertTrue(frame, frame.contains("Taco Town") && frame.contains("55 Main St"));

		// This point lies 45 pixels above the pin, inside the popup.
		Point popup = new Point(taco.x, taco.y - 20 - 25);
		drag(mapTab, popup, popup);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DealActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(301, opened.getIntExtra("dealId", 0));

		drag(mapTab, new Point(5, map.getHeight() - 5), new Point(5, map.getHeight() - 5));
		assertFalse(frame(map).contains("Taco Town"));
	}

	@Test
	public void routeScreenCentresOnTheStartZoomedToTheSpan() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class)
				.putExtra("start_latitude", Host.LATITUDE).putExtra("start_longitude", Host.LONGITUDE)
				.putExtra("end_latitude", 40.1).putExtra("end_longitude", -83.1).putExtra("restaurant_name", "Pasta Place");
		RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
		MapView map = (MapView) route.findViewById(R.id.nearby_map);
		GeoPoint center = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(Host.LATITUDE, center.getLatitudeE6() / 1e6, 5e-4);
		assertEquals(Host.LONGITUDE, center.getLongitudeE6() / 1e6, 5e-4);

		GeoPoint topLeft = map.getProjection().fromPixels(0, 0);
		GeoPoint bottomRight = map.getProjection().fromPixels(map.getWidth(), map.getHeight());
		double latSpan = (topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1e6;
		double lonSpan = (bottomRight.getLongitudeE6() - topLeft.getLongitudeE6()) / 1e6;
		assertTrue(latSpan >= 40.1 - Host.LATITUDE && lonSpan >= 83.1 + Host.LONGITUDE);
		// Each zoom step halves the span, so a span under twice the distance on one axis shows
		// that this is the closest zoom that fits.
		assertTrue(latSpan < 2 * (40.1 - Host.LATITUDE) || lonSpan < 2 * (83.1 + Host.LONGITUDE));
	}
}
