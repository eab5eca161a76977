package com.zenravik.totalantivirusscannerandremover.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File picker: lists a folder in an AlertDialog titled with its path. ".." goes up, a folder
 * opens, and a file is handed to every listener.
 */
public class FileDialog {
	private static final String PARENT_DIR = "..";
	private final Activity activity;
	private final ArrayList<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();
	private File currentPath;
	private String[] fileList;

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	public FileDialog(Activity activity, File path) {
		this.activity = activity;
		loadFileList(path);
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListeners.add(listener);
	}

	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(currentPath.getPath());
		builder.setItems(fileList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getParentFile is not null here, because loadFileList lists ".." only when the
				// folder has a parent.
				File chosenFile = fileList[which].equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, fileList[which]);
				if (chosenFile.isDirectory()) {
					loadFileList(chosenFile);
					// Each level opens a new dialog; tapping an item already dismissed the
					// previous one.
					showDialog();
				} else {
					// Listeners run in the order they were added; with none, a chosen file is
					// dropped.
					for (FileSelectedListener listener : fileListeners) {
						listener.fileSelected(chosenFile);
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * A folder that does not exist or cannot be read lists nothing but "..".
	 */
	private void loadFileList(File path) {
		currentPath = path;
		ArrayList<String> names = new ArrayList<String>();
		if (path.getParentFile() != null) names.add(PARENT_DIR);
		String[] entries = path.list();
		if (entries != null) {
			// list() gives no order; sorting is plain String order, so uppercase names come first.
			Arrays.sort(entries);
			names.addAll(Arrays.asList(entries));
		}
		fileList = names.toArray(new String[names.size()]);
	}
}
