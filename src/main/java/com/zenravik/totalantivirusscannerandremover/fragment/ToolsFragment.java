/*
 * Shows a grid of device-setting tiles whose icons and active flags reflect the current state of
 * Bluetooth, Wi-Fi, mobile data, contact sync, GPS, auto-rotation, touch vibration and airplane
 * mode. GetToolsList rebuilds the whole tile list from the ToolsGridColumn arrays and gives the
 * grid a fresh ToolsGridAdapter. That rebuild runs on every resume and whenever either broadcast
 * receiver fires. The receivers are registered in onResume and unregistered in onPause, so state
 * changes refresh the grid only while the fragment is resumed.
 */
package com.zenravik.totalantivirusscannerandremover.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenravik.totalantivirusscannerandremover.R;
import com.zenravik.totalantivirusscannerandremover.adapter.ToolsGridAdapter;
import com.zenravik.totalantivirusscannerandremover.model.ToolsColumn;
import com.zenravik.totalantivirusscannerandremover.model.ToolsGridColumn;
import com.zenravik.totalantivirusscannerandremover.utility.NetworkManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ToolsFragment extends Fragment {
	private AdView adView = null;
	private AdRequest bannerRequest;
	private GridView gridViewTools;
	private ArrayList<ToolsColumn> tools;
	private ToolsGridAdapter adapter;
	/**
	 * BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth, which the
	 * Bluetooth case checks before use.
	 */
	private BluetoothAdapter bAdapter;
	private WifiManager wifiManager;
	private LocationManager locationManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tools_fragment_layout, container, false);
		
		gridViewTools = (GridView) root.findViewById(R.id.gridViewTools);
		adView = (AdView) root.findViewById(R.id.adView);
		
		bAdapter = BluetoothAdapter.getDefaultAdapter();
		// The system services are fetched once per view creation and reused by every later
		// rebuild.
		wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
    	// The banner is made visible and loaded only if internet is available when the view is
    	// created; there is no later retry.
    	if(NetworkManager.isInternetAvailable(getActivity())){
    		adView.setVisibility(View.VISIBLE);
    		this.bannerRequest = new AdRequest.Builder().build();
    		adView.loadAd(this.bannerRequest);
    	}
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GetToolsList();
		// Each registration here is matched by an unregistration in onPause, since registering
		// twice or unregistering an unregistered receiver would break that pairing.
		getActivity().registerReceiver(this.bReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
		getActivity().registerReceiver(this.wifiListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}
	
	@Override
	public void onPause() {
		// Receivers are unregistered before super.onPause, while getActivity still returns the
		// activity that registered them.
		getActivity().unregisterReceiver(this.bReceiver);
		getActivity().unregisterReceiver(this.wifiListener);
		super.onPause();
	}

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Rechecks the action even though the filter admits only Bluetooth scan-mode changes.
            if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
            	GetToolsList();	
            }
        }
    };

	/**
	 * Rebuilds for any intent it receives; its filter admits only Wi-Fi network state changes.
	 */
	private BroadcastReceiver wifiListener = new BroadcastReceiver() {
	    @Override
		public void onReceive(Context ctx, Intent data) {
	    	GetToolsList();
	    }
	};

	/**
	 * The same index i reads all three ToolsGridColumn arrays, so gridicons and idmap must each be
	 * at least as long as columns.
	 */
	private void GetToolsList() {
		tools = new ArrayList<ToolsColumn>();
		for (int i = 0; i < ToolsGridColumn.columns.length; i++) {
			tools.add(new ToolsColumn(ToolsGridColumn.columns[i], ToolsGridColumn.gridicons[i], ToolsGridColumn.idmap[i]));
		}
		for(int i=0;i<tools.size();i++){
			// Tiles are matched by their idmap id, not their grid position, so reordering the
			// arrays keeps each tile's state logic.
			switch (tools.get(i).getId()) {
				//Bluetooth =================================================
			case 1:
				// With no Bluetooth adapter the tile keeps the icon it got from gridicons.
				if(bAdapter != null) {
					if (bAdapter.isEnabled()) {
						tools.get(i).setIcon(R.drawable.bluetooth_active);
					} else {
						tools.get(i).setIcon(R.drawable.bluetooth_norm);
					}
				}
				break;
				//WIFI =================================================
			case 2:
				if(wifiManager.isWifiEnabled()){
					tools.get(i).setIcon(R.drawable.wifi_active);
				} else {
					tools.get(i).setIcon(R.drawable.wifi_norm);
				}			
				break;
				//Network =================================================
			case 3:
				boolean MobileDataEnabled = false;
				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);  
				try {
					// The mobile-data flag is read through reflection on the connectivity
					// service's class; any failure leaves MobileDataEnabled false.
					Class<?> cmClazz = Class.forName(cm.getClass().getName());
					Method method = cmClazz.getDeclaredMethod("getMobileDataEnabled");
					method.setAccessible(true); // Make the method callable
					// get the setting for "mobile data"
					MobileDataEnabled = (Boolean)method.invoke(cm);
				}  catch (Exception e)  {
				    e.printStackTrace();
				} 
				if(MobileDataEnabled){
					tools.get(i).setIcon(R.drawable.network_norm);
					tools.get(i).setActive(true);
				} else {
					tools.get(i).setIcon(R.drawable.network_norm_ac);
					tools.get(i).setActive(false);
				}				
				break;
				//Sync =================================================
			case 4:
				try{
					Account account = null;
					// Uses the first Google account; with none the array is empty and indexing it
					// throws, which the catch below handles.
					account = AccountManager.get(getActivity()).getAccountsByType("com.google")[0];
					boolean isGoogleSync = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
					if(isGoogleSync){
						tools.get(i).setActive(true);
						tools.get(i).setIcon(R.drawable.sync_active);
					} else {
						tools.get(i).setActive(false);
						tools.get(i).setIcon(R.drawable.sync_norm);
					}
				} catch (Exception e) {
					// Any failure here, including having no Google account, shows the sync tile as
					// active.
					e.printStackTrace();
					tools.get(i).setActive(true);
					tools.get(i).setIcon(R.drawable.sync_active);
				}
				break;
				//GPS =================================================
			case 5:
				boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(statusOfGPS){
					tools.get(i).setActive(true);
					tools.get(i).setIcon(R.drawable.gps_active);
				} else {
					tools.get(i).setActive(false);
					tools.get(i).setIcon(R.drawable.gps_norm);
				}
				break;
				//Rotation =================================================
			case 6:
				// A missing rotation setting defaults to 0, so only a stored value of 1 counts as
				// on.
				int rotationSetting = Settings.System.getInt(getActivity().getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0);
				if(rotationSetting == 1){
					tools.get(i).setActive(true);
					tools.get(i).setIcon(R.drawable.rotate_active);
				} else {
					tools.get(i).setActive(false);
					tools.get(i).setIcon(R.drawable.rotate_normal);
				}
				break;			
				//Vibrate on Touch =================================================
			case 7:
				boolean isVibrateOnTouchEnabled = false;
				// A missing haptic setting defaults to 1, so it counts as enabled.
				int hapticFeedbackEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
				if(hapticFeedbackEnabled != 0){
					isVibrateOnTouchEnabled = true;
				}				
				if(isVibrateOnTouchEnabled){
					tools.get(i).setActive(true);
					tools.get(i).setIcon(R.drawable.vibrate_active);
				} else {
					tools.get(i).setActive(true);
					tools.get(i).setIcon(R.drawable.vibrate_norm);
				}				
				break;
				//Airplane Mode =================================================
			case 8:
				boolean isAirplaneMode = false;
				// A missing airplane setting defaults to 0, and any non-zero value counts as on.
				int airplaneModeEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
				if(airplaneModeEnabled != 0){
					isAirplaneMode = true;
				}
				if(isAirplaneMode){
					tools.get(i).setActive(true);
					tools.get(i).setIcon(R.drawable.airmode_active);
				} else {
					tools.get(i).setActive(false);
					tools.get(i).setIcon(R.drawable.airmode_norm);
				}
				break;				
				//Brightness =================================================
			case 9:
				// The brightness, sleep, volume and ring tiles (ids 9 to 12) read no device state
				// and always get a fixed active icon.
				tools.get(i).setActive(true);
				tools.get(i).setIcon(R.drawable.brightness_active);	
				break;
				//Sleep =================================================
			case 10:
				tools.get(i).setActive(true);
				tools.get(i).setIcon(R.drawable.sleep_active);
				break;
			case 11:
				tools.get(i).setActive(true);
				tools.get(i).setIcon(R.drawable.volume_active);
				break;
			case 12:
				tools.get(i).setActive(true);
				tools.get(i).setIcon(R.drawable.ring_norm);	
				break;
			// Ids outside 1 to 12 keep the icon and state they got from the arrays.
			default:
				break;
			}
		}
		// A new adapter is built on each rebuild, so the grid shows the new tile list without any
		// notify call.
		adapter = new ToolsGridAdapter(getActivity(), tools, getFragmentManager());
		gridViewTools.setAdapter(adapter);
	}
}
