/*
 * Checks the tools grid that ToolsFragment builds inside MainActivity: tile names and icons, icons
 * that follow system state after a broadcast or after a pause and resume, the settings screen a
 * tap opens, and whether the ad banner loads depending on connectivity. State is changed through
 * Robolectric shadows and system settings, then read back from the adapter items' icons.
 */
package com.zenravik.totalantivirusscannerandremover.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenravik.totalantivirusscannerandremover.MainActivity;
import com.zenravik.totalantivirusscannerandremover.R;
import com.zenravik.totalantivirusscannerandremover.model.ToolsColumn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {
	/**
	 * Field initialisers build a fresh activity for every test, because JUnit creates a new
	 * instance of the class for each test method.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();

	/**
	 * Reads the icon from the model, not from the drawn cell, so it shows what the fragment stored
	 * even before the grid rebinds.
	 */
	private int icon(int index) {
		GridView grid = (GridView) activity.findViewById(R.id.gridViewTools);
		return ((ToolsColumn) grid.getAdapter().getItem(index)).getIcon();
	}

	private void broadcast(String action) {
		activity.sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper, so idling it runs the receivers before the
		// assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gridShowsTwelveNamedTiles() {
		GridView grid = (GridView) activity.findViewById(R.id.gridViewTools);
		String[] names = { "Bluetooth", "Wi-Fi", "Network", "Sync", "GPS", "Rotation", "Vibrate", "Airplane", "Brightness", "Sleep", "Volume", "Ring" };
		assertEquals(names.length, grid.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(names[i], ((TextView) tile.findViewById(R.id.tool_name)).getText().toString());
			// Each cell must draw the same drawable resource that its model names.
			assertEquals(icon(i), shadowOf(((ImageView) tile.findViewById(R.id.tool_icon)).getDrawable()).getCreatedFromResId());
		}
		int[] fixed = { R.drawable.brightness_active, R.drawable.sleep_active, R.drawable.volume_active, R.drawable.ring_norm };
		// Tiles 8 to 11 keep their starting icons: brightness, sleep and volume active, and ring
		// normal.
		for (int i = 0; i < fixed.length; i++) assertEquals(fixed[i], icon(8 + i));
	}

	@Test
	public void iconsFollowTheSystemState() {
		ContentResolver resolver = activity.getContentResolver();
		// The test expects the vibrate tile to start active before any setting is changed.
		assertEquals(R.drawable.vibrate_active, icon(6));
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Makes lookups for the default data subscription return this same shadowed manager, so
		// the data setting below is seen there.
		shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
		// Runs once with everything on and once with everything off, so each icon is checked in
		// both directions.
		for (boolean on : new boolean[] { true, false }) {
			if (on) BluetoothAdapter.getDefaultAdapter().enable(); else BluetoothAdapter.getDefaultAdapter().disable();
			// Bluetooth and Wi-Fi icons refresh on their broadcasts; the tiles set below refresh
			// only when the screen resumes.
			broadcast(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			assertEquals(on ? R.drawable.bluetooth_active : R.drawable.bluetooth_norm, icon(0));
			((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
			broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			assertEquals(on ? R.drawable.wifi_active : R.drawable.wifi_norm, icon(1));

			shadowOf(telephony).setDataEnabled(on);
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
			Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
			Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, on ? 1 : 0);
			Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
			// Pausing and resuming makes the fragment read the network, GPS, rotation, vibrate and
			// airplane state again.
			controller.pause().resume();
			// The network icon is inverted: data on gives network_norm, and data off gives
			// network_norm_ac.
			assertEquals(on ? R.drawable.network_norm : R.drawable.network_norm_ac, icon(2));
			assertEquals(on ? R.drawable.gps_active : R.drawable.gps_norm, icon(4));
			assertEquals(on ? R.drawable.rotate_active : R.drawable.rotate_normal, icon(5));
			assertEquals(on ? R.drawable.vibrate_active : R.drawable.vibrate_norm, icon(6));
			assertEquals(on ? R.drawable.airmode_active : R.drawable.airmode_norm, icon(7));
		}
	}

	@Test
	public void syncFollowsTheGoogleAccount() {
		// With no account added, the sync tile starts active.
		assertEquals(R.drawable.sync_active, icon(3));
		Account account = new Account("user@gmail.com", "com.google");
		shadowOf(AccountManager.get(activity)).addAccount(account);
		// Turning off contacts sync for a com.google account makes the tile normal after a resume.
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
		controller.pause().resume();
		assertEquals(R.drawable.sync_norm, icon(3));
	}

	@Test
	public void tapOpensTheSettingAndReturnShowsTheNewState() {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		controller.pause().resume();
		// Runs pending layout and callbacks so the grid has child views before one of them is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((GridView) activity.findViewById(R.id.gridViewTools)).getChildAt(1).performClick();
		// The second cell is the Wi-Fi tile, id 2, which maps to Wi-Fi settings.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		wifi.setWifiEnabled(true);
		controller.pause().resume();
		// Wi-Fi is enabled while away, and the resume alone, with no broadcast, shows the active
		// icon.
		assertEquals(R.drawable.wifi_active, icon(1));
	}

	@Test
	public void bannerLoadsOnlyWithAConnectedNetwork() {
		TextView banner = (TextView) activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Ad", banner.getText().toString());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A second activity is built after the active network is removed, so its connectivity
		// check finds nothing and the banner stays hidden and empty.
		banner = (TextView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adView);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("", banner.getText().toString());
	}
}
