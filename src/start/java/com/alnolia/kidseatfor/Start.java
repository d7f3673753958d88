/*
 * Launches MainActivity against a local ApiServer with the device placed at Host's position, waits
 * for the Nearby list to fill, and prints the tab labels and each visible row. It makes no
 * assertions; the printed text is its only result.
 */
package com.alnolia.kidseatfor;

import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alnolia.kidseatfor.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher under Robolectric, with the stand-in API server running and a device
 * that knows its position, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ApiServer server = Host.startServer();
		Host.placeDevice(Host.LATITUDE, Host.LONGITUDE);

		// setup runs the full lifecycle, so the first tab's activity exists before the loop below
		// reads the tab labels.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++)
			screen.append("  ").append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());

		NearbyActivity nearby = (NearbyActivity) main.getCurrentActivity();
		ListView list = nearby.getListView();
		// Rows arrive from a worker thread, so the main looper is pumped until the list has laid
		// out children.
		Host.idleUntil(() -> list.getChildCount() > 0);
		screen.append("\n").append(main.getTabHost().getCurrentTabTag()).append(":");
		// Reads the list's child views rather than the adapter, so only rows laid out on screen
		// are printed, unlike Host.rows.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			screen.append("\n  ").append(row.findViewById(R.id.OFFERED_CELL).getVisibility() == View.VISIBLE ? "[today] " : "[not today] ");
			for (int id : new int[] {R.id.TITLE_CELL, R.id.ADDRESS_CELL, R.id.DISTANCE_CELL})
				screen.append(((TextView) row.findViewById(id)).getText()).append("  ");
		}
		System.out.println(screen);
		server.stop();
	}
}
