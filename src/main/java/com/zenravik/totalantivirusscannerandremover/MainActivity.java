/*
 * Inflates the main layout and, only on a first start, adds a ScanFragment and a ToolsFragment to
 * their two containers in one committed transaction.
 */
package com.zenravik.totalantivirusscannerandremover;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenravik.totalantivirusscannerandremover.fragment.ScanFragment;
import com.zenravik.totalantivirusscannerandremover.fragment.ToolsFragment;

/**
 * Launcher screen: the Scan screen above the Tools screen.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// After a recreation the fragment manager restores both fragments itself, so adding them
		// again would put a second copy in each container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(R.id.scan_container, new ScanFragment())
				.add(R.id.tools_container, new ToolsFragment())
				.commit();
		}
	}
}
