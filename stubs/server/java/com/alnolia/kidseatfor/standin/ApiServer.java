// Stand-in for the deals web API that KidsEatForAPI calls; the real server can't be had here.
// It serves the deals of seed_deals.json on 127.0.0.1 and does the work itself: distances in miles
// from the given position, grouping by chain, text matches, one vote per device, new deals kept
// while it runs.
package com.alnolia.kidseatfor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each request into a form map, from the POST body or else the raw query, and dispatches on
 * the path without its leading slash inside a synchronized method, so votes and added deals are
 * changed one request at a time. Unknown paths and missing deals give 404, and any exception, such
 * as a non-numeric field, gives 400 with the quoted exception text. Lists are sorted by distance,
 * grouped, and then skip the first start groups. Each row is a copy of the deal without its menu
 * but with has_menu, distance and count. A missing numeric field reads as 0, so a position of 0,0
 * counts as none.
 */
public class ApiServer {

	private static final double EARTH_RADIUS_MILES = 3958.8;

	private final HttpServer _server;
	private final List<JSONObject> _deals = new ArrayList<JSONObject>();
	private final Map<String, Integer> _votes = new HashMap<String, Integer>();

	public ApiServer() throws IOException, JSONException {
		JSONArray seed = new JSONArray(read(ApiServer.class.getResourceAsStream("/seed_deals.json")));
		for (int i = 0; i < seed.length(); i++)
			_deals.add(seed.getJSONObject(i));
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", this::handle);
	}

	/** Starts serving and gives the address to hand to KidsEatForAPI. */
	public String start() {
		_server.start();
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			String form = "POST".equals(exchange.getRequestMethod())
					? read(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery();
			reply = answer(exchange.getRequestURI().getPath().substring(1), parse(form));
			if (reply == null) {
				status = 404;
				reply = "{\"error\":\"not found\"}";
			}
		} catch (Exception e) {
			status = 400;
			reply = JSONObject.quote(String.valueOf(e));
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String path, Map<String, String> p) throws JSONException {
		double lat = number(p, "lat");
		double lon = number(p, "lon");
		List<JSONObject> found = new ArrayList<JSONObject>();
		switch (path) {
		case "deals/nearby":
			for (JSONObject deal : _deals)
				if (miles(deal, lat, lon) <= number(p, "distance"))
					found.add(deal);
			return list(found, lat, lon, number(p, "grouped") == 1, (int) number(p, "start"));
		case "deals/chain":
			for (JSONObject deal : _deals)
				if (deal.optInt("chain_id") == (int) number(p, "chain_id")
						&& matches(p.get("keywords"), locationText(deal))
						&& (number(p, "distance") <= 0 || (lat == 0 && lon == 0) || miles(deal, lat, lon) <= number(p, "distance")))
					found.add(deal);
			return list(found, lat, lon, false, (int) number(p, "start"));
		case "deals/restaurants":
			for (JSONObject deal : _deals)
				if (matches(p.get("query"), deal.optString("restaurant_name")))
					found.add(deal);
			return list(found, lat, lon, true, 0);
		case "deals/locations":
			for (JSONObject deal : _deals)
				if (matches(p.get("query"), locationText(deal)))
					found.add(deal);
			return list(found, lat, lon, true, (int) number(p, "start"));
		case "deal":
			JSONObject deal = find((int) number(p, "id"));
			if (deal == null)
				return null;
			Integer vote = _votes.get(deal.getInt("id") + "/" + p.get("udid"));
			return row(deal, 0, 1).put("my_vote", vote == null ? 0 : vote).toString();
		case "menu":
			deal = find((int) number(p, "deal_id"));
			return deal == null ? null : deal.optJSONArray("menu") == null ? "[]" : deal.getJSONArray("menu").toString();
		case "vote":
			deal = find((int) number(p, "deal_id"));
			String key = (int) number(p, "deal_id") + "/" + p.get("udid");
			if (deal == null || _votes.containsKey(key))
				return "{\"success\":false}";
			int value = number(p, "up") == 1 ? 1 : -1;
			_votes.put(key, value);
			deal.put("current_score", deal.optInt("current_score") + value);
			return "{\"success\":true}";
		case "deals":
			String name = p.get("restaurant_name");
			if (name == null || name.trim().isEmpty())
				return "{\"success\":false}";
			JSONObject created = new JSONObject();
			for (Map.Entry<String, String> field : p.entrySet())
				created.put(field.getKey(), field.getValue());
			int id = 1;
			for (JSONObject each : _deals)
				id = Math.max(id, each.getInt("id") + 1);
			created.put("id", id);
			created.put("chain_id", 0);
			_deals.add(created);
			return "{\"success\":true,\"id\":" + id + "}";
		default:
			return null;
		}
	}

	/**
	 * Nearest first, each with its distance when a position is given. Grouped, each chain gives one
	 * row: its closest location with the count of the chain's matching locations.
	 */
	private String list(List<JSONObject> deals, double lat, double lon, boolean grouped, int start) throws JSONException {
		List<JSONObject> sorted = new ArrayList<JSONObject>(deals);
		sorted.sort(Comparator.comparingDouble(deal -> miles(deal, lat, lon)));
		Map<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject deal : sorted) {
			String key = grouped && deal.optInt("chain_id") != 0 ? "chain" + deal.optInt("chain_id") : "deal" + deal.optInt("id");
			groups.computeIfAbsent(key, k -> new ArrayList<JSONObject>()).add(deal);
		}
		JSONArray rows = new JSONArray();
		int index = 0;
		for (List<JSONObject> group : groups.values())
			if (index++ >= start)
				rows.put(row(group.get(0), miles(group.get(0), lat, lon), group.size()));
		return rows.toString();
	}

	private static JSONObject row(JSONObject deal, double distance, int count) throws JSONException {
		JSONObject row = new JSONObject(deal.toString());
		row.remove("menu");
		row.put("has_menu", deal.optJSONArray("menu") != null && deal.optJSONArray("menu").length() > 0);
		row.put("distance", distance);
		row.put("count", count);
		return row;
	}

	private JSONObject find(int id) {
		for (JSONObject deal : _deals)
			if (deal.optInt("id") == id)
				return deal;
		return null;
	}

	/** Great-circle distance in miles; 0 when no position is given. */
	private static double miles(JSONObject deal, double lat, double lon) {
		if (lat == 0 && lon == 0)
			return 0;
		double dLat = Math.toRadians(deal.optDouble("latitude", 0) - lat);
		double dLon = Math.toRadians(deal.optDouble("longitude", 0) - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(deal.optDouble("latitude", 0))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}

	private static String locationText(JSONObject deal) {
		return deal.optString("address") + " " + deal.optString("city") + " " + deal.optString("state") + " " + deal.optString("postal");
	}

	/** Every word of the query must appear in the text, ignoring case; no query matches all. */
	private static boolean matches(String query, String text) {
		if (query == null)
			return true;
		for (String word : query.toLowerCase().split("\\s+"))
			if (!text.toLowerCase().contains(word))
				return false;
		return true;
	}

	private static double number(Map<String, String> p, String name) {
		return p.containsKey(name) ? Double.parseDouble(p.get(name)) : 0;
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return p;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
