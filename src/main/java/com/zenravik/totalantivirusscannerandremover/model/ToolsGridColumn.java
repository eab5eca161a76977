package com.zenravik.totalantivirusscannerandremover.model;

import com.zenravik.totalantivirusscannerandremover.R;

/**
 * The tiles of the tools grid: index i of each array describes the same tile.
 */
public class ToolsGridColumn {
	public static String[] columns = { "Bluetooth", "Wi-Fi", "Network", "Sync", "GPS", "Rotation",
			"Vibrate", "Airplane", "Brightness", "Sleep", "Volume", "Ring" };

	public static int[] gridicons = { R.drawable.bluetooth_norm, R.drawable.wifi_norm,
			R.drawable.network_norm_ac, R.drawable.sync_norm, R.drawable.gps_norm,
			R.drawable.rotate_normal, R.drawable.vibrate_norm, R.drawable.airmode_norm,
			R.drawable.brightness_active, R.drawable.sleep_active, R.drawable.volume_active,
			R.drawable.ring_norm };

	/**
	 * These are 1-based ids, not indexes: ToolsGridAdapter picks the settings screen by them
	 * (Airplane is 8). All three arrays must keep one length and order.
	 */
	public static int[] idmap = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
}
