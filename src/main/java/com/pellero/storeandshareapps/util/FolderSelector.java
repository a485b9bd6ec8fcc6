/*
 * Shows a dialog that browses folders, starting at the path given to init, which must run before
 * show because folder starts out null. A tap retitles and relists the same dialog in place. The
 * choose button passes the folder reached to the hosting activity, which must implement
 * FolderSelectCallback or the cast throws.
 */
package com.pellero.storeandshareapps.util;

import android.app.Activity;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellero.storeandshareapps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderSelector {
	private File folder;

	public interface FolderSelectCallback {
		void onFolderSelection(File folder);
	}

	public void init(String path) {
		folder = new File(path);
	}

	/**
	 * Lists the sub-folders of the current folder below an entry that goes up to its parent. A tap
	 * on an entry moves there; the choose button hands the current folder to the activity.
	 */
	public void show(final Activity activity) {
		new MaterialDialog.Builder(activity)
				.title(folder.getAbsolutePath())
				.items(entries())
				.autoDismiss(false)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						// Row 0 is always the parent entry; at a filesystem root getParentFile
						// returns null, so the folder stays where it is.
						File next = which == 0 ? folder.getParentFile() : new File(folder, text.toString());
						if (next != null) {
							folder = next;
						}
						dialog.setTitle(folder.getAbsolutePath());
						dialog.setItems(entries());
					}
				})
				.positiveText(R.string.choose)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.dismiss();
						((FolderSelectCallback) activity).onFolderSelection(folder);
					}
				})
				.show();
	}

	private String[] entries() {
		List<String> names = new ArrayList<>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names);
		// Added after sorting so it stays at index 0 whatever the names are; a folder that
		// listFiles cannot read (null) shows only this entry.
		names.add(0, "..");
		return names.toArray(new String[0]);
	}
}
