/*
 * Stand-in for the com.kaloer.filepicker library's FilePickerActivity (not served by any registry):
 * written from its callers. Lists the folders and files under the "file_path" extra, showing only
 * files ending in one of the "accepted_file_extensions"; a folder opens, back goes up, and a file
 * is returned as the "file_path" extra of the result.
 */
package com.kaloer.filepicker;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.engine.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends ListActivity {
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";

	private File directory;
	private File root;
	private ArrayList<String> extensions;
	private final ArrayList<File> files = new ArrayList<File>();
	private FileListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_file);
		View empty = getLayoutInflater().inflate(R.layout.file_picker_empty_view, null);
		((ViewGroup) getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);

		String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
		root = new File(path != null ? path : Environment.getExternalStorageDirectory().getAbsolutePath());
		directory = root;
		extensions = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
		adapter = new FileListAdapter(this, files);
		setListAdapter(adapter);
		refreshFilesList();
	}

	/** Folders first, then the accepted files, each by name. */
	protected void refreshFilesList() {
		files.clear();
		File[] list = directory.listFiles();
		if (list != null) {
			Arrays.sort(list, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
					: a.getName().compareToIgnoreCase(b.getName()));
			for (File f : list) {
				if (f.isHidden()) {
					continue;
				}
				if (f.isDirectory() || isAccepted(f.getName())) {
					files.add(f);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private boolean isAccepted(String name) {
		if (extensions == null || extensions.isEmpty()) {
			return true;
		}
		for (String ext : extensions) {
			if (name.toLowerCase().endsWith(ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files.get(position);
		if (file.isDirectory()) {
			directory = file;
			refreshFilesList();
			return;
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (!directory.equals(root) && directory.getParentFile() != null) {
			directory = directory.getParentFile();
			refreshFilesList();
			return;
		}
		super.onBackPressed();
	}

	private static class FileListAdapter extends ArrayAdapter<File> {
		FileListAdapter(Context context, List<File> objects) {
			super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.file_picker_list_item, parent, false);
			File file = getItem(position);
			((TextView) row.findViewById(R.id.file_picker_text)).setText(file.getName());
			((ImageView) row.findViewById(R.id.file_picker_image))
					.setImageResource(file.isDirectory() ? R.drawable.folder : R.drawable.file);
			return row;
		}
	}
}
