/*
 * Checks under Robolectric that the launcher's tab host holds four tabs whose labels and hosted
 * activities come in the expected order. It also checks that every public field of R's nested
 * classes that resolves to a packaged resource resolves to the name R gives it.
 */
package com.alnolia.kidseatfor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsFourTabsEachOpeningItsActivity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		String[] labels = {"Nearby", "Map", "Search", "Add"};
		Class<?>[] activities = {NearbyActivity.class, MapDealsActivity.class, SearchActivity.class, AddActivity.class};

		assertEquals(4, tabHost.getTabWidget().getTabCount());
		for (int i = 0; i < labels.length; i++) {
			tabHost.setCurrentTab(i);
			// Idling the main looper lets the tab switch finish before the current activity is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(labels[i], ((TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
			assertTrue(activities[i].isInstance(main.getCurrentActivity()));
		}
	}

	@Test
	public void everyPackagedResourceHasTheIdThatRGivesItsName() throws Exception {
		int found = 0;
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields()) {
				String name;
				try {
					// A field whose value is no packaged resource throws NotFoundException here,
					// so it is skipped and not counted.
					name = RuntimeEnvironment.getApplication().getResources().getResourceName(field.getInt(null));
				} catch (android.content.res.Resources.NotFoundException absent) {
					continue;
				}
				assertEquals("com.alnolia.kidseatfor:" + type.getSimpleName() + "/" + field.getName(), name);
				found++;
			}
		// This is the count of fields that resolve, so adding or removing a resource changes it.
		assertEquals(141, found);
	}
}
