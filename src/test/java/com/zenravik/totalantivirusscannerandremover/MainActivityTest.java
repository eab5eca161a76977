/*
 * Starts MainActivity under Robolectric and checks the first screen: the three scan buttons are
 * visible, the progress spinner is hidden and the tools grid has twelve tiles.
 */
package com.zenravik.totalantivirusscannerandremover;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheScanAndToolsScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int button : new int[] { R.id.btn_scan_sdcard, R.id.btn_scan_apk, R.id.btn_scan_root }) {
			assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
		// Twelve is the length of the tile name array in ToolsGridColumn.
		assertEquals(12, ((GridView) activity.findViewById(R.id.gridViewTools)).getAdapter().getCount());
	}
}
