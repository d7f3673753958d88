/*
 * Opens the deal screen from a Nearby row or directly by deal id, against deals seeded in the
 * ApiServer, and checks its text, day and star images, background, menu board, map pin, votes and
 * the intents it starts. The deal loads on a worker thread, so openDeal waits for the loaded view
 * before anything is read. The device id sent with requests is set through Host, which is how
 * votes are told apart per device.
 */
package com.alnolia.kidseatfor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DealTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** Opens the deal screen as the phone with that device id, and waits until the deal shows. */
	private DealActivity openDeal(Intent intent, String deviceId) throws InterruptedException {
		// Set first, so the deal is fetched and any vote is cast under this device id.
		Host.setDeviceId(deviceId);
		DealActivity deal = Robolectric.buildActivity(DealActivity.class, intent).setup().get();
		Host.idleUntil(() -> deal.findViewById(R.id.deal_loaded).getVisibility() == View.VISIBLE);
		return deal;
	}

	private DealActivity openDeal(int dealId, String deviceId) throws InterruptedException {
		// The deal screen reads its deal from the dealId extra.
		return openDeal(new Intent(RuntimeEnvironment.getApplication(), DealActivity.class).putExtra("dealId", dealId), deviceId);
	}

	private static String text(DealActivity deal, int id) {
		return ((TextView) deal.findViewById(id)).getText().toString();
	}

	private static int image(DealActivity deal, int id) {
		// Returns the resource id the drawable was made from, so checks compare against R.drawable
		// values.
		return shadowOf(((ImageView) deal.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void nearbyRowOpensTheDealWithItsDetailsPinAndTip() throws Exception {
		NearbyActivity nearby = Host.openTab(0, Host.LATITUDE, Host.LONGITUDE);
		// More than one row is needed for position 1 to exist.
		Host.idleUntil(() -> nearby.getListAdapter().getCount() > 1);
		shadowOf(nearby.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Starts the screen from the Intent the row tap produced, exactly as from the list.
		DealActivity deal = openDeal(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "device-1");

		// The tip shown during loading is still set, while the loading panel is hidden.
		assertTrue(text(deal, R.id.loading_message).length() > 0);
		assertEquals(View.GONE, deal.findViewById(R.id.deal_loading).getVisibility());
		// The name appears in both the title and the general panel; one rating gives the singular
		// wording.
		assertEquals(Arrays.asList("Taco Town", "Taco Town", "55 Main St", "Columbus, OH 43215", "614-555-0301", "Based on 1 rating",
				"Free kids taco plate with any adult combo."),
				Arrays.asList(text(deal, R.id.restaurantName), text(deal, R.id.general_restaurantName), text(deal, R.id.general_restaurantAddress),
						text(deal, R.id.general_restaurantCityStatePostal), text(deal, R.id.general_restaurantPhone),
						text(deal, R.id.general_ratingCount), text(deal, R.id.description_details)));
		for (int day : new int[] {R.id.general_imageSun, R.id.general_imageMon, R.id.general_imageTue, R.id.general_imageWed,
				R.id.general_imageThur, R.id.general_imageFri, R.id.general_imageSat})
			assertEquals(R.drawable.offered_tiny, image(deal, day));
		assertEquals(R.drawable.stars_4, image(deal, R.id.general_averageRating));
		// A free deal gets the free background; the discounted deal 101 below gets the on-sale
		// one.
		assertEquals(R.drawable.freestuff_background,
				shadowOf(deal.findViewById(R.id.description_screen).getBackground()).getCreatedFromResId());
		// No menu board for a deal without menu items.
		assertEquals(View.GONE, deal.findViewById(R.id.menu_board).getVisibility());

		MapView map = (MapView) deal.findViewById(R.id.nearby_map);
		assertTrue(map.getOverlays().get(0) instanceof MapDealOverlay);
		// The deal's point in microdegrees, 39.955 and -82.99, must sit at the map's centre to
		// within one pixel.
		Point pin = map.getProjection().toPixels(new GeoPoint(39955000, -82990000), null);
		assertEquals(map.getWidth() / 2.0, pin.x, 1);
		assertEquals(map.getHeight() / 2.0, pin.y, 1);
		Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(frame));
		// The pin bitmap is 20 pixels square here, so the overlay draws it from 10 pixels up and
		// left of the point.
		assertTrue(shadowOf(frame).getDescription().endsWith("drawable/green_pin at (" + (pin.x - 10) + "," + (pin.y - 10) + ")"));
	}

	@Test
	public void aServerThatCannotBeReachedShowsTheErrorInPlaceOfTheTip() throws Exception {
		// Cut off before the screen starts, so its very first request fails.
		Host.cutOffServer();
		DealActivity deal = Robolectric.buildActivity(DealActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DealActivity.class).putExtra("dealId", 101)).setup().get();
		Host.idleUntil(() -> text(deal, R.id.loading_message).equals("An error has occurred.  The deal could not be loaded."));
		// The error takes the tip's place and the spinner is hidden.
		assertEquals(View.GONE, deal.findViewById(R.id.loading_progress).getVisibility());
	}

	@Test
	public void ratingBlockAndMenuShowOnlyWhenTheDealHasThem() throws Exception {
		DealActivity burgers = openDeal(101, "device-1");
		assertEquals("Based on 12 ratings", text(burgers, R.id.general_ratingCount));
		assertEquals(R.drawable.stars_3_half, image(burgers, R.id.general_averageRating));
		assertEquals(R.drawable.onsale_background,
				shadowOf(burgers.findViewById(R.id.description_screen).getBackground()).getCreatedFromResId());
		// Line breaks in the description are kept.
		assertEquals("One free kids meal with each adult entree.\nDine in only.", text(burgers, R.id.description_details));
		ListView menu = (ListView) burgers.findViewById(R.id.menu_list);
		// The menu comes from a request of its own, so it is awaited separately from the deal.
		Host.idleUntil(() -> menu.getAdapter() != null);
		assertEquals(View.VISIBLE, burgers.findViewById(R.id.menu_board).getVisibility());
		// Builds the second row straight from the adapter; an item with no description hides that
		// cell.
		View item = menu.getAdapter().getView(1, null, menu);
		assertEquals("Chicken Strips", ((TextView) item.findViewById(R.id.ITEMNAME_CELL)).getText().toString());
		assertEquals(View.GONE, item.findViewById(R.id.ITEMDESCRIPTION_CELL).getVisibility());
		assertEquals(2, menu.getAdapter().getCount());

		DealActivity diner = openDeal(302, "device-1");
		// Deal 302 has no reviews block.
		assertEquals(View.GONE, diner.findViewById(R.id.general_yelp).getVisibility());
		assertEquals(R.drawable.not_offered_tiny, image(diner, R.id.general_imageMon));
		assertEquals(View.GONE, diner.findViewById(R.id.menu_board).getVisibility());
	}

	@Test
	public void thumbsVoteOnceForThisDeviceAndHideTheOtherButton() throws Exception {
		DealActivity deal = openDeal(101, "device-1");
		deal.findViewById(R.id.thumbs_up_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, deal.findViewById(R.id.thumbs_down_button).getVisibility());
		// A second tap of the same button adds no vote, which leaves the server's score at 5.
		deal.findViewById(R.id.thumbs_up_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, KidsEatForAPI.GetDeal(101, "device-1")._currentScore);

		// Reopening shows the stored vote: the chosen button visible and the other hidden.
		DealActivity again = openDeal(101, "device-1");
		assertEquals(View.INVISIBLE, again.findViewById(R.id.thumbs_down_button).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.thumbs_up_button).getVisibility());

		// Another device may still vote; its down vote takes the score from 5 to 4 and comes back
		// to that device as -1.
		DealActivity other = openDeal(101, "device-2");
		other.findViewById(R.id.thumbs_down_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, other.findViewById(R.id.thumbs_up_button).getVisibility());
		assertEquals(4, KidsEatForAPI.GetDeal(101, "device-2")._currentScore);
		assertEquals(-1, KidsEatForAPI.GetDeal(101, "device-2")._myVote);
	}

	@Test
	public void callButtonDialsThePhoneAndRatingButtonsOpenTheReviews() throws Exception {
		DealActivity deal = openDeal(101, "device-1");
		// Each tap is checked against the next started Intent, which is consumed as it is read, so
		// the order of the buttons matters.
		for (int button : new int[] {R.id.call_button, R.id.general_yelpButton, R.id.general_yelpInstructions}) {
			deal.findViewById(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (button == R.id.call_button) {
				assertEquals(Intent.ACTION_CALL, started.getAction());
				// The number is dialled as stored, dashes included.
				assertEquals("tel:614-555-0101", started.getDataString());
			} else {
				// Both rating buttons open the same reviews page.
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("http://m.yelp.com/biz/burger-barn-columbus", started.getDataString());
			}
		}
	}
}
