package com.seldatec.ringtone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldatec.FileArrayAdapter;
import com.seldatec.FileDetails;
import com.seldatec.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog that browses the storage's folders and picks a file, with the rows of
 * FileSelectPreference: tapping a folder opens it, tapping a file picks it and presses the
 * positive button; getValue() then gives the file's full path.
 */
public class FilePicker extends AlertDialog {

	private final TextView mCurrentDirView;
	private final List<FileDetails> mItems = new ArrayList<>();
	private final FileArrayAdapter mAdapter;
	/**
	 * Stays "" until a file is tapped.
	 */
	private String mValue = "";

	public FilePicker(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mCurrentDirView = new TextView(context);
		mCurrentDirView.setBackgroundColor(Color.DKGRAY);
		mCurrentDirView.setTextColor(Color.WHITE);
		layout.addView(mCurrentDirView);
		ListView listView = new ListView(context);
		mAdapter = new FileArrayAdapter(context, R.layout.file_details, mItems);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			FileDetails f = mItems.get(position);
			// Rows are told apart by their data text, ignoring case. A file's data is its size in
			// bytes, which never matches these labels.
			if (f.data.equalsIgnoreCase("parent directory") || f.data.equalsIgnoreCase("folder")) {
				showDirectory(f.path);
			} else {
				mValue = f.path;
				// Picking a file closes the dialog through the positive button's own listener, as
				// if it were pressed.
				getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		});
		layout.addView(listView);
		setView(layout);
	}

	/** Opens the folder of startPath, or the nearest existing one above it; "" opens the storage's root. */
	public void setFilePath(String startPath) {
		File dir = new File(startPath.isEmpty() ? Environment.getExternalStorageDirectory().getAbsolutePath() : startPath);
		while (dir.getParentFile() != null && !dir.isDirectory()) dir = dir.getParentFile();
		showDirectory(dir.getAbsolutePath());
	}

	/** The picked file's full path, "" before a file is picked. */
	public String getValue() {
		return mValue;
	}

	private void showDirectory(String path) {
		mCurrentDirView.setText(path);
		File dir = new File(path);
		List<FileDetails> files = new ArrayList<>();
		mItems.clear();
		// listFiles() is null for an unreadable folder, which then shows only its parent row.
		File[] contents = dir.listFiles();
		for (File f : (contents == null ? new File[0] : contents)) {
			if (f.isHidden()) continue;
			if (f.isDirectory()) mItems.add(new FileDetails(f.getName(), "Folder", f.getAbsolutePath()));
			else files.add(new FileDetails(f.getName(), Long.toString(f.length()), f.getAbsolutePath()));
		}
		// Folders and files are sorted apart, so folders come first and the parent row goes above
		// them.
		Collections.sort(mItems);
		Collections.sort(files);
		if (dir.getParent() != null) mItems.add(0, new FileDetails("..", "Parent Directory", dir.getParent()));
		mItems.addAll(files);
		mAdapter.notifyDataSetChanged();
	}
}
