/*
 * Lets the user browse external storage in a list dialog and pick a file or a folder. State is
 * shared across calls: path is the current directory, folders is the stack of names descended from
 * the storage root, and firstLvl tells whether an Up entry is shown. LoadPath, optionally after
 * SetStartPath, builds fileList and the adapter through loadFileList and then shows the dialog.
 * CreateDialog wires the dialog's clicks to descend, go up or finish through Go, after which
 * GetFileName, GetDirectoryPath and GetAddNewFileParameter carry the result.
 */
package lantedor.ba.explore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import lantedor.ba.R;
import lantedor.ba.common.Labels;

public class FileExplore extends CustomEventGenerator {
	private static final String TAG = "F_PATH";
	
	/**
	 * Entries shown in the dialog; index 0 is the Up entry whenever firstLvl is false, so
	 * positions match the adapter built on this array.
	 */
	private Item[] fileList;
	/**
	 * Current directory; it starts at the external storage root and changes only by descending
	 * into a child or by cutting off the last folder name.
	 */
	private File path = new File(Environment.getExternalStorageDirectory() + "");
	private String chosenFile;

	/**
	 * Names descended into, in order from the root; the last one is popped on Up, and SetStartPath
	 * clears the whole stack.
	 */
	ArrayList<String> folders = new ArrayList<String>();

	private ListAdapter adapter;
	private Activity activity;

	/**
	 * True while at the root, which stops loadFileList from adding the Up entry.
	 */
	private Boolean firstLvl = true;
	/**
	 * An empty filter matches every file, since every name contains the empty string.
	 */
	private String fileFilter = "";
	
	public static final int DIALOG_LOAD_FILE = 1000;
	public boolean IsActive = false;

	/**
	 * Set by the New File button before Go and reset by LoadPath; the listener reads it to decide
	 * whether to ask for a new file name.
	 */
	private boolean addNewFile = false;
	
	private boolean enableButtonNewFile = false;
	private boolean enableButtonOK = false;
	
	public boolean GetAddNewFileParameter() { return addNewFile; }
	
	/*************************
	 * Sets the filter matched against file names (case-insensitive)
	 * @param fileFilter
	 */
	public void SetFileFilter(String fileFilter) {
		this.fileFilter = fileFilter;
	}
		
	/**
	 * Resets to the storage root, then descends through each folder named after mnt/sdcard/ in
	 * startPath, skipping any segment that is not an existing directory. Text before that marker
	 * is ignored, and a path without the marker leaves the explorer at the root. Exceptions go to
	 * iStatus instead of being thrown.
	 */
	public void SetStartPath(String startPath, IStatus iStatus)
	{
		try
		{
			path = new File(Environment.getExternalStorageDirectory() + "");
			folders.clear();
			firstLvl = true;
			
			String subPath = "";
			// Single slashes are doubled so that both spellings are split on the same
			// two-character separator.
			if (startPath.contains("mnt/sdcard/"))
				startPath = startPath.replaceAll("/", "//");
			if (startPath.contains("mnt//sdcard//"))
			{
				// The doubled marker is 13 characters long; for /mnt/sdcard/a/b the doubled form
				// leaves subPath as a//b.
				subPath = startPath.substring(startPath.indexOf("mnt//sdcard//") + 13);
				
				int index = 0;
				// Trace for a//b: index 1 takes a and leaves b, then index -1 takes b as the last
				// segment and ends the loop, descending into each segment that exists as a
				// directory.
				while(index >= 0)
				{
					index = subPath.indexOf("//");
					if (index >= 0)
					{
						chosenFile = subPath.substring(0, index);
						File sPath = new File(path + "/" + chosenFile);
						if (chosenFile.length() > 0 && sPath.isDirectory()) {
							firstLvl = false;
							folders.add(chosenFile);
							fileList = null;
							path = new File(sPath + "");
						}
						// Skip the two-character separator; a trailing separator leaves an empty
						// last segment, which the length check ignores.
						subPath = subPath.substring(index + 2);
					}
					else
					{
						// last subpath
						chosenFile = subPath;
						File sPath = new File(path + "/" + chosenFile);
						if (chosenFile.length() > 0 && sPath.isDirectory()) {
							firstLvl = false;
							folders.add(chosenFile);
							fileList = null;
							path = new File(sPath + "");
						}								
					}
				}
				// Clear the segment holder so GetFileName does not report a folder as the picked
				// file.
				chosenFile = "";
			}
		}
		catch(Exception ex)
		{
			iStatus.SetErrorMessage(ex.getMessage());
		}
	}
	
	/**
	 * True until loadFileList builds an array, which includes the state right after SetStartPath
	 * descends into a subfolder.
	 */
	public boolean IsEmptyList()
	{
		return fileList == null;
	}
	
	/*************************************************
	 * Method loadPath: loads current path
	 * 
	 * @param activity
	 */
	public void LoadPath(Activity activity) {
		
		// The activity is kept because the adapter and the click handlers use it to build rows and
		// to reshow the dialog.
		this.activity = activity;
		// Each new browse starts in pick mode; only the New File button switches it on.
		this.addNewFile = false;
		
		if (this.folders.isEmpty()) {
			this.firstLvl = true;
		}
		// The list and adapter must exist before showDialog, since CreateDialog hands this adapter
		// to the builder.
		loadFileList();
		this.activity.showDialog(DIALOG_LOAD_FILE);
	}

	/*************************************************
	 * Method loadFileList: loads contents of current directory
	 */
	private void loadFileList() {
		// Creates the current directory if needed so it can be listed; a SecurityException is only
		// logged.
		try {
			path.mkdirs();
		} catch (SecurityException e) {
			Log.e(TAG, Labels.UnableToWriteOnTheSDCard);
		}
		
		if (path.exists()) {
			// hides hidden entries; shows directories and files matching the filter
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String s) {
					File sel = new File(dir, s);
					if (sel.isHidden())
						return false;
					
					// Files must contain the filter text, ignoring case; directories always pass
					// so the user can navigate, and entries that are neither are dropped.
					if (sel.isFile())
						return sel.getName().toUpperCase().contains(fileFilter.toUpperCase());
					else 
						return sel.isDirectory();
				}
			};

			String[] fList = path.list(filter);
			// list returns null when the directory cannot be read, and that case becomes an empty
			// listing.
			if(fList == null) fList = new String[0];
			this.fileList = new Item[fList.length];
			for (int i = 0; i < fList.length; i++) {
				// Every entry starts with the file icon and is switched to the directory icon
				// below when it is a folder.
				this.fileList[i] = new Item(fList[i], R.drawable.ifile);

				// Convert into file path
				File sel = new File(path, fList[i]);
				
				if (sel.isDirectory()) {
					fileList[i].icon = R.drawable.idirectory;
					Log.d("DIRECTORY", fileList[i].file);
				} else {
					Log.d("FILE", fileList[i].file);
				}
			}

			if (!firstLvl) {
				// Shifts every entry one slot right so the Up entry sits at index 0; three entries
				// become an array of four.
				Item temp[] = new Item[fileList.length + 1];
				for (int i = 0; i < fileList.length; i++) {
					temp[i + 1] = fileList[i];
				}
				temp[0] = new Item(Labels.Up, R.drawable.idirectory_up);
				fileList = temp;
			}
		} else {
			// When the directory is missing, the previous fileList is kept.
			Log.e(TAG, Labels.PathDoesNotExist);
		}

		// The adapter shows each Item's text through toString, and getView adds the icon from the
		// same position in fileList.
		adapter = new ArrayAdapter<Item>(activity,
				R.layout.exp_list, R.id.label, fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(R.id.label);
				// put the image on the text view
				textView.setTextColor(Color.BLACK);
				textView.setCompoundDrawablesWithIntrinsicBounds(
						fileList[position].icon, 0, 0, 0);
				// Converts 5 dp to pixels with rounding; at density 1.5 this gives (int)(7.5 +
				// 0.5) = 8.
				textView.setCompoundDrawablePadding((int) (5 * activity
						.getResources().getDisplayMetrics().density + 0.5f));
				return view;
			}
		};
	}

	/**
	 * Fills the builder with the current adapter and its click handling; the OK and New File
	 * buttons are added only if they were enabled beforehand.
	 */
	public void CreateDialog(AlertDialog.Builder builder)
	{
		builder.setTitle(Labels.ChooseYourFile);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				chosenFile = fileList[which].file;

				File sel = new File(path + "/" + chosenFile);

				// A directory click pushes its name, rebuilds the list and recreates the dialog,
				// because removeDialog discards the cached dialog that still holds the old
				// adapter.
				if (sel.isDirectory()) {
					firstLvl = false;
					// Adds chosen directory to list
					folders.add(chosenFile);
					fileList = null;
					path = new File(sel + "");
					loadFileList();
					activity.removeDialog(DIALOG_LOAD_FILE);
					activity.showDialog(DIALOG_LOAD_FILE);
					Log.d(TAG, path.getAbsolutePath());
					chosenFile = "";
				}

				else if (chosenFile.equalsIgnoreCase(Labels.Up) && !sel.exists()) {

					// Present directory removed from list
					String t = folders.remove(folders.size()-1);

					// path modified to exclude present directory
					path = new File(
							path.toString().substring(0, path.toString().lastIndexOf(t)));
					// The Up entry is matched by its label together with no such file existing, so
					// a real folder with that name still descends; cutting at the last occurrence
					// of the popped name turns /storage/x/photos into /storage/x/.
					fileList = null;

					// if there are no more directories in the list, then
					// its the first level
					if (folders.isEmpty())
					{
						// Back at the root, so the next load leaves out the Up entry.
						firstLvl = true;
					}
					loadFileList();
					activity.removeDialog(DIALOG_LOAD_FILE);
					activity.showDialog(DIALOG_LOAD_FILE);
					chosenFile = "";

				}
				// File picked
				else 
				{
					// Any other entry is a file: chosenFile keeps its name and Go hands off the
					// selection.
					Go();
				}
			}
		});
		
		if (enableButtonOK)
		builder.setPositiveButton(Labels.Ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finishes with whatever chosenFile holds, which is empty right after
						// moving into or out of a folder.
						Go();
					}
				});
		
		if (enableButtonNewFile)
		builder.setNegativeButton(Labels.NewFile, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The flag must be set before Go so the listener sees new-file mode;
					// afterwards the button is turned off for later dialogs.
					addNewFile = true;
					Go();
					enableButtonNewFile = false;
				} catch (Exception ex) {
				}
			}
		});
	}

	public void Cancel()
	{
		
	}
	
	public void SetFileName(String fileName)
	{
		// The listener calls this after creating a new file, so that GetFileName returns the new
		// name.
		this.chosenFile = fileName;
	}
	
	public String GetFileName()
	{
		return this.chosenFile;
	}

	public String GetDirectoryPath()
	{
		return path.getAbsolutePath();
	}
	
	public void EnableButtonNewFile(boolean enableButtonNewFile) {
		this.enableButtonNewFile = enableButtonNewFile;
	}

	public void EnableButtonOK(boolean enableButtonOK) {
		this.enableButtonOK = enableButtonOK;
	}
	
	/**
	 * List entry that pairs a name with a drawable resource id; toString supplies the text that
	 * ArrayAdapter shows.
	 */
	private class Item {
		public String file;
		public int icon;

		public Item(String file, Integer icon) {
			this.file = file;
			this.icon = icon;
		}

		public String toString() {
			return file;
		}
	}
}
