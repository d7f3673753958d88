/*
 * Builds the tab launcher; each tab hosts one activity started by an Intent, and its tag and label
 * are the same text.
 */
package com.alnolia.kidseatfor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: one tab for each of the Nearby, Map, Search and Add activities.
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TabHost tabHost = getTabHost();
		// Tabs are indexed in the order added, so tests that open tab 0 or 3 get Nearby or Add;
		// reordering these lines changes those indexes.
		addTab(tabHost, "Nearby", R.drawable.nearby_tab, NearbyActivity.class);
		addTab(tabHost, "Map", R.drawable.map_tab, MapDealsActivity.class);
		addTab(tabHost, "Search", R.drawable.search_tab, SearchActivity.class);
		addTab(tabHost, "Add", R.drawable.add_tab, AddActivity.class);
	}

	private void addTab(TabHost tabHost, String label, int icon, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(label)
				.setIndicator(label, getResources().getDrawable(icon))
				.setContent(new Intent(this, activity)));
	}
}
