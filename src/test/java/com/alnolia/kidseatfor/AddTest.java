/*
 * Drives the Add tab through its dialogs and Save button against a server started for each test,
 * then checks the labels, the toasts and what the server stored by searching for it. Each text
 * field is edited in a dialog that writes back to a label on save, and each day button shows the
 * offered drawable while it is on. The device position comes from Host and the Geocoder's answer
 * from HostShadows.
 */
package com.alnolia.kidseatfor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/**
	 * Ordered Sunday first, so Calendar.DAY_OF_WEEK minus Calendar.SUNDAY indexes it directly.
	 */
	private static final int[] DAY_BUTTONS = {R.id.buttonSun, R.id.buttonMon, R.id.buttonTue, R.id.buttonWed,
			R.id.buttonThur, R.id.buttonFri, R.id.buttonSat};
	/**
	 * The order matches the values passed to enter and the expected geocoder fields below.
	 */
	private static final int[] ADDRESS_CELLS = {R.id.STREETADDRESS_CELL, R.id.CITY_CELL, R.id.STATE_CELL, R.id.POSTAL_CELL};

	private AddActivity openAddTab() {
		return Host.openTab(3, Host.LATITUDE, Host.LONGITUDE);
	}

	/** Taps the label, types the values into the dialog's cells and taps the given button. */
	private static Dialog enter(AddActivity add, int label, int[] cells, int button, String... values) {
		// The dialog is taken as the latest one shown, so the values only reach the right cells
		// when this click opened a new dialog.
		add.findViewById(label).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < values.length; i++)
			((EditText) dialog.findViewById(cells[i])).setText(values[i]);
		dialog.findViewById(button).performClick();
		return dialog;
	}

	private static void fill(AddActivity add) {
		enter(add, R.id.restaurantName, new int[] {R.id.RESTAURANTNAME_CELL}, R.id.save, "Pizza Pals");
		// The four values fill the street, city, state and postal cells in ADDRESS_CELLS order;
		// the label then reads street, city, comma, state and postal.
		enter(add, R.id.restaurantAddress, ADDRESS_CELLS, R.id.save, "1 Elm St", "Columbus", "OH", "43215");
		enter(add, R.id.dealDescription, new int[] {R.id.DEALDESCRIPTION_CELL}, R.id.save, "Free slice for kids");
	}

	private static String text(AddActivity add, int id) {
		return ((TextView) add.findViewById(id)).getText().toString();
	}

	private static boolean offered(AddActivity add, int button) {
		return shadowOf(((ImageButton) add.findViewById(button)).getDrawable()).getCreatedFromResId() == R.drawable.offered;
	}

	@Test
	public void dialogsSaveToTheLabelsCancelLeavesThemAndOnlyOneOpensAtATime() {
		AddActivity add = openAddTab();
		fill(add);
		// Cancel must discard the typed number, so the phone label stays empty in the check below.
		enter(add, R.id.restaurantPhone, new int[] {R.id.RESTAURANTPHONE_CELL}, R.id.cancel, "614-555-0999");
		assertEquals(Arrays.asList("Pizza Pals", "1 Elm St Columbus, OH 43215", "", "Free slice for kids"),
				Arrays.asList(text(add, R.id.restaurantName), text(add, R.id.restaurantAddress),
						text(add, R.id.restaurantPhone), text(add, R.id.dealDescription)));

		add.findViewById(R.id.restaurantName).performClick();
		Dialog open = ShadowDialog.getLatestDialog();
		assertEquals("Pizza Pals", ((EditText) open.findViewById(R.id.RESTAURANTNAME_CELL)).getText().toString());
		add.findViewById(R.id.restaurantPhone).performClick();
		// While one dialog is open, tapping another label does not open a second one.
		assertSame(open, ShadowDialog.getLatestDialog());
		open.onBackPressed();
		// Idling lets the dismissal finish before the next tap, so that tap can open its own
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.restaurantPhone).performClick();
		assertNotSame(open, ShadowDialog.getLatestDialog());
	}

	@Test
	public void onlyTodayIsSetAtTheStartAndDayButtonsToggle() {
		AddActivity add = openAddTab();
		// Sunday gives 0 and Saturday 6, matching DAY_BUTTONS.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		for (int day = 0; day < 7; day++)
			assertEquals(day == today, offered(add, DAY_BUTTONS[day]));
		// Saturday (6) wraps to Sunday (0).
		int other = (today + 1) % 7;
		add.findViewById(DAY_BUTTONS[other]).performClick();
		add.findViewById(DAY_BUTTONS[today]).performClick();
		// The buttons toggle independently: the other day turns on and today turns off.
		assertTrue(offered(add, DAY_BUTTONS[other]) && !offered(add, DAY_BUTTONS[today]));
	}

	@Test
	public void saveListsEveryErrorInOneToastAndSendsNothing() throws Exception {
		AddActivity add = openAddTab();
		// Turning today off leaves no day selected, so that error is listed too.
		add.findViewById(DAY_BUTTONS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]).performClick();
		// The two-letter name is rejected alongside the fields that were never entered.
		enter(add, R.id.restaurantName, new int[] {R.id.RESTAURANTNAME_CELL}, R.id.save, "Bo");
		add.findViewById(R.id.save).performClick();
		assertEquals("Please correct the following errors and try again: \n\n - invalid restaurant name\n - invalid city\n"
				+ " - invalid state\n - invalid description\n - no days selected\n", ShadowToast.getTextOfLatestToast());
		// A search for the name at 0, 0 finds nothing, showing the rejected form sent nothing.
		assertEquals(0, KidsEatForAPI.SearchRestaurants("Bo", 0, 0).size());
	}

	@Test
	public void saveSendsTheDealClearsTheFormAndThanks() throws Exception {
		AddActivity add = openAddTab();
		fill(add);
		((RadioButton) add.findViewById(R.id.discount)).setChecked(true);
		add.findViewById(R.id.save).performClick();
		assertEquals("Thanks!  This offer has been saved.  Keep up the good work.", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(add, R.id.restaurantName));
		// After a save the form resets, which puts the free option back on.
		assertTrue(((RadioButton) add.findViewById(R.id.free)).isChecked());

		// The query is lower case, so the test expects the server's name match to ignore case.
		Deal sent = KidsEatForAPI.SearchRestaurants("pizza pals", 0, 0).get(0);
		assertEquals("1 Elm St Columbus, OH 43215 Free slice for kids", sent.getFullAddress() + " " + sent._description);
		// Today was on by default and never toggled, so the saved deal is offered today.
		assertTrue(!sent._isFree && sent.isOfferedToday());
	}

	@Test
	public void aServerThatCannotBeReachedShowsTheErrorAndKeepsTheEntries() {
		AddActivity add = openAddTab();
		fill(add);
		// With the client pointed at a closed port, the POST fails with an IOException.
		Host.cutOffServer();
		add.findViewById(R.id.save).performClick();
		assertEquals("An error has occurred.  The deal you entered was not saved.", ShadowToast.getTextOfLatestToast());
		// The entries survive the failed save, so the user can try again.
		assertEquals("Pizza Pals", text(add, R.id.restaurantName));
	}

	@Test
	public void locateFillsTheAddressFromTheCurrentPositionWithTheStatesCode() throws Exception {
		AddActivity add = openAddTab();
		add.findViewById(R.id.restaurantAddress).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The shadow's fields are static and outlive each test, so they are reset before use.
		HostShadows.DeviceGeocoderShadow.asked = null;
		// An empty answer first, to check that locating ends and hides its progress even when
		// nothing is found.
		HostShadows.DeviceGeocoderShadow.answer = Arrays.asList();
		dialog.findViewById(R.id.locate_button).performClick();
		Host.idleUntil(() -> dialog.findViewById(R.id.locating_progress).getVisibility() == View.GONE);

		HostShadows.DeviceGeocoderShadow.answer = Arrays.asList(address("Pennsylvania"));
		dialog.findViewById(R.id.locate_button).performClick();
		Host.idleUntil(() -> dialog.findViewById(R.id.locating_progress).getVisibility() == View.GONE);
		// The geocoder must be asked for exactly the position openTab placed.
		assertArrayEquals(new double[] {Host.LATITUDE, Host.LONGITUDE}, HostShadows.DeviceGeocoderShadow.asked, 0);
		// The lookup must run off the main thread.
		assertFalse(HostShadows.DeviceGeocoderShadow.askedOnMainThread);
		String[] expected = {"100 Market St", "Springfield", "PA", "17101"};
		for (int i = 0; i < ADDRESS_CELLS.length; i++)
			assertEquals(expected[i], ((EditText) dialog.findViewById(ADDRESS_CELLS[i])).getText().toString());

		// Full state names map to two-letter codes whatever their case; a name with no code, such
		// as a province, is kept as given.
		for (String[] state : new String[][] {{"alabama", "AL"}, {"Louisiana", "LA"}, {"Ontario", "Ontario"}}) {
			HostShadows.DeviceGeocoderShadow.answer = Arrays.asList(address(state[0]));
			// The image beside the locate button starts the same lookup.
			dialog.findViewById(R.id.locate_image).performClick();
			// Waits for the expected state instead of the progress, which is already hidden from
			// the previous round.
			Host.idleUntil(() -> ((EditText) dialog.findViewById(R.id.STATE_CELL)).getText().toString().equals(state[1]));
		}
	}

	private static Address address(String state) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "100 Market St");
		address.setLocality("Springfield");
		address.setAdminArea(state);
		address.setPostalCode("17101");
		return address;
	}
}
