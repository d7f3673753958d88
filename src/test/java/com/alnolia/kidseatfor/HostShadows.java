/*
 * Each shadow takes effect only when the test configuration registers it. The device shadows find
 * the application's instance through Shadow.extract and forward to it, and answer from their own
 * state only when they are that instance.
 */
package com.alnolia.kidseatfor;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own TabActivity, ActivityGroup and TabHost shadows only record
 * the tabs and never start their activities. These empty shadows let Android's real code run.
 * Robolectric gives each context a LocationManager of its own; a device has one GPS, so every
 * LocationManager reads its fix and its GPS switch from the application's, every TelephonyManager
 * its device id, and every Geocoder gives the device's one answer.
 */
public class HostShadows {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/**
	 * No superclass shadow, so every TabSpec method runs as it would on a device.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Robolectric's ActivityThread has no system context for the real check. */
	@Implements(SdkSandboxActivityAuthority.class)
	public static class SdkSandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// False makes every intent an ordinary activity start.
			return false;
		}
	}

	@Implements(LocationManager.class)
	public static class DeviceLocationShadow extends ShadowLocationManager {
		@Implementation
		@Override
		protected Location getLastKnownLocation(String provider) {
			DeviceLocationShadow device = device();
			// Comparing with this ends the forwarding: the application's own shadow answers from
			// its stored fixes, and any other forwards once to it.
			return device == this ? super.getLastKnownLocation(provider) : device.getLastKnownLocation(provider);
		}

		@Implementation
		@Override
		protected boolean isProviderEnabled(String provider) {
			DeviceLocationShadow device = device();
			// Same forwarding for the GPS switch, so enabling a provider on the application's
			// manager affects every context.
			return device == this ? super.isProviderEnabled(provider) : device.isProviderEnabled(provider);
		}

		private static DeviceLocationShadow device() {
			// Looked up on every call, so a fix set later in a test is seen at once.
			return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		}
	}

	@Implements(TelephonyManager.class)
	public static class DeviceTelephonyShadow extends ShadowTelephonyManager {
		@Implementation
		@Override
		protected String getDeviceId() {
			DeviceTelephonyShadow device = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
			// Forwards like the location shadow, so Host.setDeviceId on the application changes
			// the id for every context.
			return device == this ? super.getDeviceId() : device.getDeviceId();
		}
	}

	@Implements(Geocoder.class)
	public static class DeviceGeocoderShadow {
		/** What the device's geocoding service answers; set by each test that uses it. */
		public static List<Address> answer = new ArrayList<Address>();
		public static double[] asked;
		public static boolean askedOnMainThread;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Overwritten on each call, so only the latest lookup is kept.
			asked = new double[] {latitude, longitude};
			// True when called on the main thread; AddTest expects false.
			askedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
			// The same list comes back for every position, whatever maxResults is.
			return answer;
		}
	}
}
