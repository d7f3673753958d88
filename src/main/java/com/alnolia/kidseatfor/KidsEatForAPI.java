/*
 * Wraps each server endpoint in a static method that builds name and value pairs, hands them to
 * request, and turns the UTF-8 reply into Deal or MenuItem objects through their fromJSON methods,
 * or into a success flag. The base address is read from a system property on every call, so a new
 * value takes effect on the next request without a restart. Apart from the tip list and its
 * Random, no state is kept between calls.
 */
package com.alnolia.kidseatfor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the deals web API. Every call is a blocking HTTP request, so the activities make them
 * from worker threads. Lists come back as JSON arrays of deals or menu items.
 */
public class KidsEatForAPI {

	/** The system property that holds the API's address; without it this machine is asked. */
	public static final String API_URL_PROPERTY = "kidseatfor.api.url";
	/**
	 * Used when the property is unset; paths such as deals/nearby are appended directly, so any
	 * replacement value must end with a slash.
	 */
	static final String DEFAULT_API_URL = "http://localhost:8080/";

	private static final String[] TIPS = {
		"Swipe left to see the offer, the map and the menu.",
		"Green means the deal is offered today.",
		"Tell other parents if a deal still holds: vote on the offer.",
		"Search by restaurant, or by city, state or zip code.",
		"Know a deal that is missing? Add it on the Add tab."
	};
	/**
	 * Shared by all callers; java.util.Random is thread-safe, so tips can be picked from any
	 * thread.
	 */
	private static final Random RANDOM = new Random();

	public static ArrayList<Deal> GetNearbyDeals(double latitude, double longitude, int start, int distance, boolean grouped) throws IOException, JSONException {
		// The flag goes out as 1 or 0 because request turns every value into text with
		// String.valueOf, which would give true or false.
		return parseDeals(request("deals/nearby", false, "lat", latitude, "lon", longitude, "start", start, "distance", distance, "grouped", grouped ? 1 : 0));
	}

	public static ArrayList<Deal> GetDealsInChain(int chainId, double latitude, double longitude, int start, int distance, String keywords) throws IOException, JSONException {
		// A null keywords is dropped from the query by request, not sent as the text null.
		return parseDeals(request("deals/chain", false, "chain_id", chainId, "lat", latitude, "lon", longitude, "start", start, "distance", distance, "keywords", keywords));
	}

	public static ArrayList<Deal> SearchRestaurants(String query, double latitude, double longitude) throws IOException, JSONException {
		return parseDeals(request("deals/restaurants", false, "query", query, "lat", latitude, "lon", longitude));
	}

	public static ArrayList<Deal> SearchLocations(String query, int start, int distance, double latitude, double longitude) throws IOException, JSONException {
		return parseDeals(request("deals/locations", false, "query", query, "start", start, "distance", distance, "lat", latitude, "lon", longitude));
	}

	public static Deal GetDeal(int dealId, String udid) throws IOException, JSONException {
		// The device id lets the reply carry this device's own vote; the reply is a single JSON
		// object, not an array.
		return Deal.fromJSON(new JSONObject(request("deal", false, "id", dealId, "udid", udid)));
	}

	public static ArrayList<MenuItem> GetMenu(int dealId) throws IOException, JSONException {
		// An empty JSON array gives an empty list; a reply that is not an array throws
		// JSONException.
		JSONArray items = new JSONArray(request("menu", false, "deal_id", dealId));
		ArrayList<MenuItem> menu = new ArrayList<MenuItem>();
		for (int i = 0; i < items.length(); i++)
			menu.add(MenuItem.fromJSON(items.getJSONObject(i)));
		return menu;
	}

	/**
	 * Records this device's vote. False when the server did not take it or could not be reached.
	 */
	public static boolean Vote(int dealId, boolean up, String udid) {
		try {
			// A missing success field counts as false, and any IOException or JSONException also
			// becomes false, so a caller cannot tell a refusal from a network failure.
			return new JSONObject(request("vote", true, "deal_id", dealId, "up", up ? 1 : 0, "udid", udid)).optBoolean("success", false);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean CreateDeal(Deal deal) throws IOException, JSONException {
		// Unlike Vote, failures propagate as exceptions; a null text field is left out of the form
		// entirely rather than sent empty.
		String reply = request("deals", true,
				"restaurant_name", deal._restaurantName, "address", deal._address, "city", deal._city,
				"state", deal._state, "postal", deal._postal, "phone", deal._phone, "description", deal._description,
				"is_free", deal._isFree ? 1 : 0,
				"offered_sunday", deal._offeredSunday ? 1 : 0, "offered_monday", deal._offeredMonday ? 1 : 0,
				"offered_tuesday", deal._offeredTuesday ? 1 : 0, "offered_wednesday", deal._offeredWednesday ? 1 : 0,
				"offered_thursday", deal._offeredThursday ? 1 : 0, "offered_friday", deal._offeredFriday ? 1 : 0,
				"offered_saturday", deal._offeredSaturday ? 1 : 0);
		return new JSONObject(reply).optBoolean("success", false);
	}

	public static String getRandomTip(Context context) {
		return TIPS[RANDOM.nextInt(TIPS.length)];
	}

	/**
	 * Shared by the four list endpoints; every element must be a JSON object or getJSONObject
	 * throws.
	 */
	private static ArrayList<Deal> parseDeals(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		ArrayList<Deal> deals = new ArrayList<Deal>();
		for (int i = 0; i < array.length(); i++)
			deals.add(Deal.fromJSON(array.getJSONObject(i)));
		return deals;
	}

	/**
	 * Sends the name and value pairs as a query string (GET) or a form (POST); null values are
	 * left out. Any status but 200 is an IOException.
	 */
	private static String request(String path, boolean post, Object... params) throws IOException {
		// Pairs are read two at a time, so params must hold an even count; an odd count throws
		// ArrayIndexOutOfBoundsException on params[i + 1]. For example, (lat, 39.5) and (keywords,
		// null) give just lat=39.5.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] == null)
				continue;
			if (form.length() > 0)
				form.append('&');
			// Only values are encoded; names are appended as they are, so they must already be
			// URL-safe.
			form.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		String base = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
		// For GET the pairs ride in the query string; an empty form still leaves a trailing
		// question mark.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path + (post ? "" : "?" + form)).openConnection();
		try {
			// Connecting and reading are each limited to ten seconds, so an unreachable host fails
			// the call instead of blocking the worker thread indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body must be written before getResponseCode, which sends the request; the
				// output stream cannot be opened after that.
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any other 2xx code, such as 201, also becomes an IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + path);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole body is collected before decoding, so a multi-byte UTF-8 character split
			// across two reads is decoded intact.
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs even when the status check throws, so the connection is released on every path.
			connection.disconnect();
		}
	}
}
