/*
 * Shows a directory listing in a list dialog and lets the user walk the file tree until a file is
 * chosen and handed to FileSelectedListener; in directory mode the current directory can be chosen
 * instead. loadDirectory fills currentDir and the sorted entries array, using a filter set by the
 * mode, the exact name in selectionPrompt or the extension list. createDialog builds a fresh
 * AlertDialog over that array each time it runs. Each navigation step reloads the entries and
 * calls show again, which replaces the open dialog with a new one. Filters and mode take effect on
 * the next load, and listeners are read when a row or button is clicked.
 */
package app.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser {
	/**
	 * Static, so one folder icon is shared by every chooser.
	 */
	private static Drawable folderIcon;
	private final Activity activity;
	private ListAdapter adapter;
	private File currentDir;
	private FileEntry[] entries;
	private FileSelectedListener fileSelectedListener;
	private CancelListener cancelListener;
	private File startDirectory;
	private Dialog currentDialog;
	private Drawable fileIcon;
	private boolean initialLoad = true;
	private boolean directoriesOnly;
	private boolean modeToggleEnabled;
    /**
     * e.g., 'config.json'
     */
	private String selectionPrompt;
	private String[] extensionFilters;
	private Drawable titleIcon;

	/**
	 * @param startDirectory - defaults to the external files directory; the parent directory is used if a file is given.
	 */
	public FileChooser(Activity context, File startDirectory, Drawable titleIcon) {
		this.activity = context;
		this.titleIcon = titleIcon;

		// A directory is used as is and a file by its parent. Null, or a result that does not
		// exist, falls back to the app's external files directory.
		File dir = (startDirectory == null) ? null : startDirectory.isDirectory() ?
				startDirectory : startDirectory.getParentFile();
		if (dir == null || !dir.exists())
			dir = context.getExternalFilesDir(null);
		this.startDirectory = dir;
	}

	private File resolveFile(String name) {
		// ".." is the synthetic up entry; any other name is taken relative to the directory being
		// shown.
		return (name.equals("..")) ? currentDir.getParentFile() : new File(currentDir, name);
	}

	public static void setFolderIcon(Drawable icon) {
		folderIcon = icon;
	}

	private void loadDirectory(File dir) {
		this.currentDir = dir;
		List<FileEntry> dirs = new ArrayList<FileEntry>();
		if (dir.exists()) {
			// The up entry is offered only below the root. A missing directory yields an empty
			// list, with no way up except the storage button.
			if (dir.getParentFile() != null) {
				dirs.add(new FileEntry("..", true));
			}
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					// Checks run in priority order. Unreadable entries are dropped; directory-only
					// mode then keeps directories; a prompt keeps directories plus that exact
					// name; extensions keep directories plus files whose lowercased name ends with
					// one of them, e.g. "Photo.PNG" for "png". With none of these set, every
					// readable entry stays.
					if (!file.canRead())
						return false;
					else {
                        if (directoriesOnly)
                            return file.isDirectory();
						else if (selectionPrompt != null)
							return file.isDirectory() || filename.equals(selectionPrompt);
                        else if (extensionFilters != null) {
							boolean matchFound = false;
							for (int i = 0; i < extensionFilters.length; i++)
								if (filename.toLowerCase().endsWith(extensionFilters[i])) {
									matchFound = true;
									break;
								}
							if (!matchFound && !file.isDirectory())
								return false;
                        }
                        return true;
                    }
				}
			};

			String[] children = dir.list(filter);
			// dir.list returns null when the directory cannot be listed, which leaves only the up
			// entry.
			if (children != null)
				for (String child : children) {
					File file = new File(currentDir, child);
					dirs.add(new FileEntry(child, file.isDirectory()));
				}
			Collections.sort(dirs);
		}
		this.entries = dirs.toArray(new FileEntry[0]);
	}

	private Dialog createDialog() {
		// The adapter is bound to the entries array as it is now; navigation builds a new adapter
		// with a new dialog rather than updating this one.
		adapter = new ArrayAdapter<FileEntry>(activity,
				android.R.layout.select_dialog_item, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = view.findViewById(android.R.id.text1);
				FileEntry file = entries[position];
				textView.setText(file.name);
				// Rows are recycled, so both branches set the typeface and compound drawable
				// explicitly rather than relying on defaults.
				if (file.isDirectory) {
					textView.setText(textView.getText() + "/");
					textView.setTypeface(null, Typeface.ITALIC);
					if (folderIcon != null)
						textView.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
					else {
						textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						textView.setTextColor(Color.BLUE);
					}
					// Converts 10 dp to pixels and rounds. At density 2.0, 10*2.0+0.5 = 20.5,
					// which truncates to 20.
					textView.setCompoundDrawablePadding(
							(int) (10 * activity.getResources().getDisplayMetrics().density + 0.5f));
				} else {
					textView.setTextColor(Color.BLACK);
					textView.setTypeface(null, Typeface.NORMAL);
					if (fileIcon != null)
						textView.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
					else
						textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					textView.setCompoundDrawablePadding(
							(int) (10 * activity.getResources().getDisplayMetrics().density + 0.5f));
				}
				return view;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes entries because the adapter was built from that same array.
				FileEntry entry = entries[which];
				File selectedFile = resolveFile(entry.name);
				if (selectedFile.isDirectory()) {
					loadDirectory(selectedFile);
					// Opening a directory reloads the listing and builds a replacement dialog;
					// picking a file only calls the listener.
					show();
				} else
					fileSelectedListener.onFileSelected(selectedFile);
			}
		});
        if (selectionPrompt != null)
            builder.setTitle("Please select file: " + selectionPrompt);
        else
            builder.setTitle(currentDir.getPath());
		if (titleIcon != null)
			builder.setIcon(titleIcon);
		// Only directory mode offers the directory being shown as the result.
		if (directoriesOnly)
			builder.setPositiveButton("Choose Current",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fileSelectedListener.onFileSelected(currentDir);
						}

					});
		if (modeToggleEnabled)
			builder.setNeutralButton(directoriesOnly ? "Select Files" : "Select Directories",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Flipping the mode refilters the same directory and rebuilds the
							// dialog, whose button text then names the other mode.
							directoriesOnly = !directoriesOnly;
							loadDirectory(currentDir);
							show();
						}

					});
		builder.setNegativeButton("Stor./", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Jumps to the external storage root regardless of where the listing started.
				loadDirectory(Environment.getExternalStorageDirectory());
				show();
			}

		});

		// The new dialog is shown before the previous one is dismissed. Dismissing is not
		// cancelling, so navigation never calls cancelListener.
		Dialog oldDialog = currentDialog;
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(true);
		if (cancelListener != null)
			currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelListener.onCancelled();
					// currentDialog is read when the cancel happens, so this closes the newest
					// dialog.
					currentDialog.dismiss();
				}
			});
		currentDialog.show();
		if (oldDialog != null)
			oldDialog.dismiss();
		return currentDialog;
	}

	public void enableDirectoriesOnly() {
		directoriesOnly = true;
	}

	public void setCancelListener(CancelListener listener) {
		cancelListener = listener;
	}

	public void setFileSelectedListener(FileSelectedListener listener) {
		fileSelectedListener = listener;
	}

	/**
	 * @param extensions - an array of case insensitive extensions like png, jpg.
	 */
	public void setExtensionFilters(String[] extensions) {
		extensionFilters = extensions;
		// The caller's own array is lowercased in place, to match the lowercased file names the
		// filter compares against.
		if (extensionFilters != null)
			for (int i = 0; i < extensions.length; i++)
				extensionFilters[i] = extensionFilters[i].toLowerCase();
	}

	/**
	 * Show file dialog.
	 */
	public void show() {
		// Only the first call loads startDirectory; later calls rebuild the dialog for the
		// directory that was last shown.
		if (initialLoad) {
			initialLoad = false;
			loadDirectory(startDirectory);
		}
		createDialog();
	}

	public interface FileSelectedListener {
		void onFileSelected(File file);
	}

	public interface CancelListener {
		void onCancelled();
	}

	private class FileEntry implements Comparable {
		String name;
		boolean isDirectory;

		FileEntry(String name, boolean isDirectory) {
			this.name = name;
			this.isDirectory = isDirectory;
		}

		/**
		 * Sort order puts the ".." directory first, then directories, then files. Each group
		 * follows case-sensitive String order, so "Zeta" comes before "apple". A non-FileEntry
		 * compares as equal.
		 */
		public int compareTo(Object o) {
			if (o instanceof FileEntry) {
				FileEntry other = (FileEntry) o;
				// Anything compared against ".." sorts after it, and ".." before anything, which
				// keeps ".." first.
				if (other.name.equals("..") && other.isDirectory)
					return 1;
				else if (this.name.equals("..") && this.isDirectory)
					return -1;
				else if (this.isDirectory)
					return other.isDirectory ? this.name.compareTo(other.name) : -1;
				else if (!other.isDirectory)
					return this.name.compareTo(other.name);
				else
					return 1;
			}
			return 0;
		}
	}
}
