/*
 * Holds one menu entry's name, description and price as strings, built from a JSON object.
 */
package com.alnolia.kidseatfor;

import org.json.JSONObject;

public class MenuItem {
	String _name;
	String _description;
	String _price;
	
	static MenuItem fromJSON(JSONObject menuItemJSON)
	{
		MenuItem menuItem = new MenuItem();
		// Any missing key becomes an empty string.
		menuItem._name = menuItemJSON.optString("name", "");
		menuItem._description = menuItemJSON.optString("description", "");
		menuItem._price = menuItemJSON.optString("price", "");
		return menuItem;
	}
}
