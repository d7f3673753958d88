/*
 * Shared helpers that make Robolectric behave like one device talking to the deals server. They
 * start the server and point the client at it through the system property, place a GPS fix, grant
 * permissions and set a device id, open tabs through the real launcher, and pump the main looper
 * while worker threads finish. openTab places the device first and only then builds the launcher.
 */
package com.alnolia.kidseatfor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.kidseatfor.standin.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part and the stand-in server, set up the way a device and the deals API would be.
 */
public class Host {

	/** Downtown, near the seed deals. */
	public static final double LATITUDE = 39.9612;
	public static final double LONGITUDE = -82.9988;

	/** Starts the stand-in server and points KidsEatForAPI at it. */
	public static ApiServer startServer() throws Exception {
		ApiServer server = new ApiServer();
		// start gives the server's base address, which becomes the client's base for every later
		// request.
		System.setProperty(KidsEatForAPI.API_URL_PROPERTY, server.start());
		return server;
	}

	/** Points KidsEatForAPI where no server answers, as with no network; gives the address it had. */
	public static String cutOffServer() {
		// Nothing normally listens on port 1 of the loopback address, so connections are refused
		// at once instead of timing out; setProperty gives back the previous value.
		return (String) System.setProperty(KidsEatForAPI.API_URL_PROPERTY, "http://127.0.0.1:1/");
	}

	/** Runs the stand-in server around each test. */
	public static class Server extends ExternalResource {
		private ApiServer _server;

		@Override
		protected void before() throws Throwable {
			_server = startServer();
		}

		@Override
		protected void after() {
			// ExternalResource calls this even when the test fails, so the server is always
			// stopped.
			_server.stop();
		}
	}

	/** Starts the app's launcher on a device at that position and opens one of its tabs. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openTab(int tab, double latitude, double longitude) {
		placeDevice(latitude, longitude);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(tab);
		// Runs what the tab switch posted to the main looper before the activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		// The cast is unchecked: the caller's expected type must match the tab, or a
		// ClassCastException is thrown at the assignment.
		return (T) main.getCurrentActivity();
	}

	/** The device's last known GPS fix, the permissions the manifest asks for, and its id. */
	public static void placeDevice(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		// Set on the application's LocationManager, which HostShadows makes every context read.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, longitude));
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
		// Every placement resets the id to device-1, so setDeviceId for another device must come
		// after it.
		setDeviceId("device-1");
	}

	public static void setDeviceId(String deviceId) {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
	}

	public static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Runs the main looper until the worker threads' results have arrived; 10 s at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms make the 10 s limit; the condition is checked after each idle, so
		// results already posted return at once.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		// An AssertionError fails the test just as a failed assert does.
		throw new AssertionError("timed out");
	}

	/** Each row of a deals list as "[today] title | address | distance", read from its views. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row from the adapter rather than from laid-out children, so rows below
			// the screen are included.
			View row = list.getAdapter().getView(i, null, list);
			rows.add((row.findViewById(R.id.OFFERED_CELL).getVisibility() == View.VISIBLE ? "[today] " : "[not today] ")
					+ ((TextView) row.findViewById(R.id.TITLE_CELL)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.ADDRESS_CELL)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.DISTANCE_CELL)).getText());
		}
		return rows;
	}

	/** Taps the row and gives the dealId of the deal screen that the tap started. */
	public static int openedDealId(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Consumes the started Intent; a missing dealId gives 0, and if the tap started nothing
		// this throws a NullPointerException.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("dealId", 0);
	}
}
