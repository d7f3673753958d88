/*
 * Tests the Nearby tab and the Chain screen against the rule's server. It covers how rows are
 * grouped, ordered and worded, and how simulated GPS fixes update the position kept on
 * KidsEatForApp. It also covers the GPS-off dialog, failure handling, and the ViewAnimator that
 * stacks a chain's locations above the main list. Rows are compared as the strings Host.rows
 * builds from each list, and each wait polls visible state through Host.idleUntil until loading
 * has ended.
 */
package com.alnolia.kidseatfor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewAnimator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	@Rule
	public final Host.Server server = new Host.Server();

	private NearbyActivity launchNearby() throws InterruptedException {
		// Tab 0 is Nearby, and the wait needs both rows and the shown list so that no test reads
		// the loading view.
		NearbyActivity nearby = Host.openTab(0, Host.LATITUDE, Host.LONGITUDE);
		Host.idleUntil(() -> nearby.getListAdapter().getCount() > 0 && nearby.findViewById(R.id.views).getVisibility() == View.VISIBLE);
		return nearby;
	}

	private static void awaitList(NearbyActivity nearby) throws InterruptedException {
		// Idling first runs what a click queued before the wait checks that the list is shown
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		Host.idleUntil(() -> nearby.findViewById(R.id.views).getVisibility() == View.VISIBLE);
	}

	private static ChainActivity openChain() {
		KidsEatForApp app = (KidsEatForApp) RuntimeEnvironment.getApplication();
		// The position is set on the app before building, because the Chain screen's distances are
		// measured from it.
		app.setLatitude(Host.LATITUDE);
		app.setLongitude(Host.LONGITUDE);
		// Chain 2 is the one whose Pasta Place locations are listed below, and the extra's key
		// must match the one ChainActivity reads.
		Intent intent = new Intent(app, ChainActivity.class).putExtra("com.kokokopellisoftware.kidseatfor.ChainId", 2);
		return Robolectric.buildActivity(ChainActivity.class, intent).setup().get();
	}

	@Test
	public void nearbyListShowsDealsWithin40MilesGroupedByChainNearestFirst() throws Exception {
		NearbyActivity nearby = launchNearby();

		// Chains with several deals collapse to one row giving the count and the closest distance,
		// and rows run nearest first.
		assertEquals(Arrays.asList(
				"[today] Burger Barn | 3 locations match your search. | (closest location is 0.3 miles from here)",
				"[today] Taco Town | 55 Main St in Columbus | (0.6 miles from here)",
				"[not today] Main Street Diner | 210 Main St in Columbus | (1.2 miles from here)",
				"[today] Pasta Place | 2 locations match your search. | (closest location is 3.0 miles from here)"),
				Host.rows(nearby.getListView()));
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.legend).getVisibility());
		assertEquals(View.GONE, nearby.findViewById(R.id.nearby_loading).getVisibility());
	}

	@Test
	public void distancesRoundHalfUpOnTheirDecimalText() throws Exception {
		// The activity is built directly, and the reflective write below swaps in its own deals
		// list.
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ArrayList<Deal> deals = new ArrayList<Deal>();
		// 2.25 becomes 2.3, where half-even rounding would give 2.2; 2.35 becomes 2.4 and 0.04
		// becomes 0.0. Deals holding only a distance show the Unknown placeholders and count as
		// not today.
		for (double distance : new double[] {2.25, 2.35, 0.04})
			deals.add(Deal.fromJSON(new JSONObject().put("distance", distance)));
		Field field = NearbyActivity.class.getDeclaredField("_deals");
		field.setAccessible(true);
		field.set(nearby, deals);

		assertEquals(Arrays.asList(
				"[not today] Unknown Restaurant | Unknown Address in Unknown City | (2.3 miles from here)",
				"[not today] Unknown Restaurant | Unknown Address in Unknown City | (2.4 miles from here)",
				"[not today] Unknown Restaurant | Unknown Address in Unknown City | (0.0 miles from here)"),
				Host.rows(nearby.getListView()));
	}

	@Test
	public void newFixSavesThePositionAndTheBannersButtonReloadsForIt() throws Exception {
		NearbyActivity nearby = launchNearby();

		// A fix at 40.1, -83.1 is stored on the app at once and raises the location_updated
		// banner.
		shadowOf((LocationManager) nearby.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Host.fix(40.1000, -83.1000));
		shadowOf(Looper.getMainLooper()).idle();
		KidsEatForApp app = (KidsEatForApp) nearby.getApplication();
		assertEquals(40.1000, app.getLatitude(), 1e-9);
		assertEquals(-83.1000, app.getLongitude(), 1e-9);
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.location_updated).getVisibility());

		// The banner's button hides the banner and reloads for the saved fix, where a Pasta Place
		// location now lies 0.0 miles off.
		nearby.findViewById(R.id.reload_deals).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, nearby.findViewById(R.id.location_updated).getVisibility());
		Host.idleUntil(() -> Host.rows(nearby.getListView()).get(0).contains("Pasta Place"));
		assertEquals("[today] Pasta Place | 2 locations match your search. | (closest location is 0.0 miles from here)",
				Host.rows(nearby.getListView()).get(0));
	}

	@Test
	public void gpsOffAsksToEnableItYesOpensTheSettingsNoCloses() throws Exception {
		// GPS is disabled before any activity is built, so the Nearby tab shows its alert during
		// setup.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Each pass builds a fresh launcher, so getLatestAlertDialog returns that pass's alert.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			NearbyActivity nearby = (NearbyActivity) Robolectric.buildActivity(MainActivity.class).setup().get().getCurrentActivity();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(alert).getMessage().toString().contains("Your GPS is disabled"));

			alert.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (button == DialogInterface.BUTTON_POSITIVE) {
				assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
				// The loading view stays up while no fix has arrived, and the fix plus a reload
				// then fill the four rows.
				assertEquals(View.VISIBLE, nearby.findViewById(R.id.nearby_loading).getVisibility());
				shadowOf((LocationManager) nearby.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Host.fix(Host.LATITUDE, Host.LONGITUDE));
				shadowOf(Looper.getMainLooper()).idle();
				nearby.findViewById(R.id.reload_deals).performClick();
				awaitList(nearby);
				assertEquals(4, nearby.getListAdapter().getCount());
			} else {
				// Choosing no starts nothing and closes the alert.
				assertEquals(null, next);
				assertFalse(alert.isShowing());
			}
		}
	}

	@Test
	public void aServerThatCannotBeReachedEndsTheLoadingViewAndKeepsTheList() throws Exception {
		NearbyActivity nearby = launchNearby();
		List<String> rows = Host.rows(nearby.getListView());
		// With the server cut off, both the reload and the chain row's load fail, so the earlier
		// rows stay and no chain view is pushed.
		Host.cutOffServer();
		nearby.findViewById(R.id.reload_deals).performClick();
		awaitList(nearby);
		shadowOf(nearby.getListView()).performItemClick(0);
		awaitList(nearby);
		assertEquals(rows, Host.rows(nearby.getListView()));
		assertEquals(1, ((ViewAnimator) nearby.findViewById(R.id.views)).getChildCount());
	}

	@Test
	public void leavingBeforeTheFirstFixStopsTheGpsUpdates() {
		// A device position is set so the tab registers for GPS updates, and the activity itself
		// is the listener.
		Host.placeDevice(Host.LATITUDE, Host.LONGITUDE);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		NearbyActivity nearby = (NearbyActivity) main.get().getCurrentActivity();
		LocationManager gps = (LocationManager) nearby.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(gps).getLocationUpdateListeners().contains(nearby));
		// Tearing the launcher down before any fix must unregister that listener.
		main.pause().stop().destroy();
		assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(nearby));
	}

	@Test
	public void chainRowPushesItsLocationsBackPopsThemAndRowsOpenTheirDeals() throws Exception {
		NearbyActivity nearby = launchNearby();
		ViewAnimator views = (ViewAnimator) nearby.findViewById(R.id.views);

		// Row 1 is a single-location chain, so clicking it opens deal 301 directly.
		assertEquals(301, Host.openedDealId(nearby.getListView(), 1));

		shadowOf(nearby.getListView()).performItemClick(0);
		// A chain row pushes a second child, holding chainlist, onto views.
		Host.idleUntil(() -> views.getChildCount() == 2 && views.getVisibility() == View.VISIBLE);
		ListView chain = (ListView) nearby.findViewById(R.id.chainlist);
		assertEquals(Arrays.asList(
				"[today] Burger Barn | 12 High St in Columbus | (0.3 miles from here)",
				"[today] Burger Barn | 880 Morse Rd in Columbus | (4.2 miles from here)",
				"[today] Burger Barn | 45 Broad St in Reynoldsburg | (6.7 miles from here)"),
				Host.rows(chain));

		assertEquals(102, Host.openedDealId(chain, 1));

		// Back pops the chain list and returns true, and with only the main list left, a second
		// back leaves the stack at one child.
		assertTrue(nearby.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, views.getChildCount());
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.legend).getVisibility());
		nearby.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, views.getChildCount());
	}

	@Test
	public void chainScreenListsTheChainsLocationsNearThePosition() throws Exception {
		ChainActivity chain = openChain();
		// The Chain screen shows a progress dialog while its locations load.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Finding locations...", shadowOf(progress).getMessage());

		Host.idleUntil(() -> chain.getListAdapter().getCount() > 0);
		assertEquals(Arrays.asList(
				"[today] Pasta Place | 300 Lane Ave in Columbus | (3.0 miles from here)",
				"[today] Pasta Place | 7 Sawmill Pkwy in Dublin | (11.0 miles from here)"),
				Host.rows(chain.getListView()));
		assertEquals(View.VISIBLE, chain.findViewById(R.id.legend).getVisibility());
		// The dialog is dismissed once the rows are in.
		assertTrue(shadowOf(progress).hasBeenDismissed());
	}

	@Test
	public void chainScreenEndsItsSpinnerWhenTheServerCannotBeReached() throws Exception {
		Host.cutOffServer();
		ChainActivity chain = openChain();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// On failure the dialog is still dismissed, and the list stays empty.
		Host.idleUntil(() -> shadowOf(progress).hasBeenDismissed());
		assertEquals(0, chain.getListAdapter().getCount());
	}
}
