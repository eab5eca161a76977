/*
 * Binds a list of ToolsColumn tiles to grid cells. Each cell shows the tile's icon and name, and a
 * tap starts the system settings screen chosen from the tile's id. getView reads the tile's fields
 * on every call, so a changed icon appears the next time the grid binds that cell.
 */
package com.zenravik.totalantivirusscannerandremover.adapter;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenravik.totalantivirusscannerandremover.R;
import com.zenravik.totalantivirusscannerandremover.model.ToolsColumn;

import java.util.ArrayList;

/**
 * Tiles of the tools grid; a tap opens the system settings screen of the tile's setting.
 */
public class ToolsGridAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ToolsColumn> tools;
	private FragmentManager fragmentManager;

	/**
	 * Keeps the caller's list itself, so tiles the caller later changes are the ones drawn.
	 */
	public ToolsGridAdapter(Context context, ArrayList<ToolsColumn> tools, FragmentManager fragmentManager) {
		this.context = context;
		this.tools = tools;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public int getCount() {
		return tools.size();
	}

	@Override
	public Object getItem(int position) {
		return tools.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the tile's own id, the same number getSettingsAction switches on.
		return tools.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view passed in by the grid is reused and only refilled; attachToRoot is false
		// because the grid adds the view itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tools_grid_item, parent, false);
		}
		final ToolsColumn tool = tools.get(position);
		((ImageView) convertView.findViewById(R.id.tool_icon)).setImageResource(tool.getIcon());
		((TextView) convertView.findViewById(R.id.tool_name)).setText(tool.getName());
		// The listener is set on every bind, replacing the one from the view's previous tile, so a
		// recycled cell never opens the old tile's setting.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(getSettingsAction(tool.getId())));
			}
		});
		return convertView;
	}

	/**
	 * Maps a tile id to a settings action. For example, id 9 (Brightness) gives display settings,
	 * while ids 7, 11 and 12 and any unknown id fall through to sound settings.
	 */
	private static String getSettingsAction(int id) {
		switch (id) {
		case 1:
			return Settings.ACTION_BLUETOOTH_SETTINGS;
		case 2:
			return Settings.ACTION_WIFI_SETTINGS;
		case 3:
			return Settings.ACTION_DATA_ROAMING_SETTINGS;
		case 4:
			return Settings.ACTION_SYNC_SETTINGS;
		case 5:
			return Settings.ACTION_LOCATION_SOURCE_SETTINGS;
		case 8:
			return Settings.ACTION_AIRPLANE_MODE_SETTINGS;
		case 6:
		case 9:
		case 10:
			return Settings.ACTION_DISPLAY_SETTINGS;
		default:
			return Settings.ACTION_SOUND_SETTINGS;
		}
	}
}
