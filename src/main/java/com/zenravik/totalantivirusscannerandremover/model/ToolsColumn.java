/*
 * Holds one tile's display name, icon resource and id. The icon and the active flag can change
 * after construction, but the name and id are fixed.
 */
package com.zenravik.totalantivirusscannerandremover.model;

/**
 * One tile of the tools grid.
 */
public class ToolsColumn {
	private String name;
	private int icon;
	private int id;
	private boolean active;

	public ToolsColumn(String name, int icon, int id) {
		this.name = name;
		this.icon = icon;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
