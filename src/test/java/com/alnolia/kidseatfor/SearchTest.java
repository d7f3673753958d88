/*
 * Tests the Search tab, which is tab 2: text typed into searchinput is searched on a click of
 * searchButton, and rows are read once search_loading is gone. The bylocation and byrestaurant
 * radio buttons choose the search type, and checking one searches again with the text already
 * entered. By-location rows leave the distance out. A chain row pushes chainlist onto search_views
 * and hides the input until back pops it.
 */
package com.alnolia.kidseatfor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ViewAnimator;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public final Host.Server server = new Host.Server();

	private SearchActivity openSearchTab() {
		return Host.openTab(2, Host.LATITUDE, Host.LONGITUDE);
	}

	/** Types the text and taps the search button; the rows once the results are in. */
	private static List<String> search(SearchActivity search, String text) throws InterruptedException {
		((EditText) search.findViewById(R.id.searchinput)).setText(text);
		search.findViewById(R.id.searchButton).performClick();
		return awaitRows(search);
	}

	private static List<String> awaitRows(SearchActivity search) throws InterruptedException {
		// Idling first lets the click or check start its work before the wait tests
		// search_loading.
		shadowOf(Looper.getMainLooper()).idle();
		Host.idleUntil(() -> search.findViewById(R.id.search_loading).getVisibility() == View.GONE);
		return Host.rows(search.getListView());
	}

	@Test
	public void byRestaurantListsMatchingChainsWithDistancesFromThePosition() throws Exception {
		assertEquals(Arrays.asList("[today] Pasta Place | 3 locations match your search. | (closest location is 3.0 miles from here)"),
				search(openSearchTab(), "pasta"));
	}

	@Test
	public void byLocationListsTheDealsThereGroupedByChainWithoutDistances() throws Exception {
		SearchActivity search = openSearchTab();
		((RadioButton) search.findViewById(R.id.bylocation)).setChecked(true);
		// By location only the Columbus deals match, so Burger Barn counts two locations and every
		// row's distance text is empty.
		assertEquals(Arrays.asList(
				"[today] Burger Barn | 2 locations match your search. | ",
				"[today] Taco Town | 55 Main St in Columbus | ",
				"[not today] Main Street Diner | 210 Main St in Columbus | ",
				"[today] Pasta Place | 300 Lane Ave in Columbus | "),
				search(search, "columbus"));
		// The row is freshly inflated, and its distance cell is zero pixels wide.
		assertEquals(0, search.getListView().getAdapter().getView(0, null, search.getListView())
				.findViewById(R.id.DISTANCE_CELL).getLayoutParams().width);
	}

	@Test
	public void shortInputOnlyToastsAndChangingTheTypeSearchesAgain() throws Exception {
		SearchActivity search = openSearchTab();
		((EditText) search.findViewById(R.id.searchinput)).setText("ma");
		// Two characters are too short, giving only a toast with no loading view, while four, as
		// in "main", are enough.
		search.findViewById(R.id.searchButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Enter more text to search for", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, search.findViewById(R.id.search_loading).getVisibility());
		((RadioButton) search.findViewById(R.id.bylocation)).setChecked(true);
		// Searching the short text again by location gives no rows.
		assertEquals(0, awaitRows(search).size());

		// By location, "main" matches the Main St addresses; by restaurant it matches the diner's
		// name and shows its distance.
		assertEquals(Arrays.asList(
				"[today] Taco Town | 55 Main St in Columbus | ",
				"[not today] Main Street Diner | 210 Main St in Columbus | "),
				search(search, "main"));
		((RadioButton) search.findViewById(R.id.byrestaurant)).setChecked(true);
		assertEquals(Arrays.asList("[not today] Main Street Diner | 210 Main St in Columbus | (1.2 miles from here)"), awaitRows(search));
	}

	@Test
	public void chainRowsLoadTheChainsLocationsByTheSearchTypeAndBackRestoresTheControls() throws Exception {
		SearchActivity search = openSearchTab();
		ViewAnimator views = (ViewAnimator) search.findViewById(R.id.search_views);
		search(search, "burger");
		shadowOf(search.getListView()).performItemClick(0);
		// Waiting on search_loading also covers the chain's own load.
		awaitRows(search);
		ListView chain = (ListView) search.findViewById(R.id.chainlist);
		assertEquals(Arrays.asList(
				"[today] Burger Barn | 12 High St in Columbus | (0.3 miles from here)",
				"[today] Burger Barn | 880 Morse Rd in Columbus | (4.2 miles from here)",
				"[today] Burger Barn | 45 Broad St in Reynoldsburg | (6.7 miles from here)"),
				Host.rows(chain));
		assertEquals(View.GONE, search.findViewById(R.id.searchinput).getVisibility());
		assertEquals(103, Host.openedDealId(chain, 2));

		// Back returns true, pops the chain list and shows the input again.
		assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, views.getChildCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchinput).getVisibility());

		((RadioButton) search.findViewById(R.id.bylocation)).setChecked(true);
		// Searching "burger" by location finds nothing.
		assertEquals(0, awaitRows(search).size());
		search(search, "columbus");
		shadowOf(search.getListView()).performItemClick(0);
		awaitRows(search);
		// Searched by location, the chain's rows hold only its Columbus locations and show 0.0
		// miles.
		assertEquals(Arrays.asList(
				"[today] Burger Barn | 12 High St in Columbus | (0.0 miles from here)",
				"[today] Burger Barn | 880 Morse Rd in Columbus | (0.0 miles from here)"),
				Host.rows((ListView) search.findViewById(R.id.chainlist)));
	}

	@Test
	public void aServerThatCannotBeReachedEndsTheLoadingAndEnablesTheControls() throws Exception {
		SearchActivity search = openSearchTab();
		search(search, "burger");
		Host.cutOffServer();
		// With the server cut off, the chain load fails, the one search row stays and nothing is
		// pushed.
		shadowOf(search.getListView()).performItemClick(0);
		assertEquals(1, awaitRows(search).size());
		assertEquals(1, ((ViewAnimator) search.findViewById(R.id.search_views)).getChildCount());
		assertEquals(0, search(search, "pasta").size());
		// A failed search still hands the input and the type buttons back enabled.
		assertTrue(search.findViewById(R.id.searchinput).isEnabled() && search.findViewById(R.id.bylocation).isEnabled());
	}

	@Test
	public void aSingleLocationRowOpensItsDeal() throws Exception {
		SearchActivity search = openSearchTab();
		search(search, "taco");
		// A chain with one location opens its deal straight from the search row.
		assertEquals(301, Host.openedDealId(search.getListView(), 0));
	}
}
