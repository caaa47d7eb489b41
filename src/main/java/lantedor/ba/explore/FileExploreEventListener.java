/*
 * Reacts to the explorer's event by delivering the picked path or, in new-file mode, by asking for
 * a name and creating that file first. The result goes to one target, either an IFileExploreReturn
 * callback or an EditText, since each setter clears the other. The explorer's mode flag, current
 * directory and file name are read at event time, so they must be set before the event is raised.
 */
package lantedor.ba.explore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.Labels;

public class FileExploreEventListener implements CustomListener {

	/**
	 * Target text field; null when a callback is set instead.
	 */
	private EditText editText;
	private AssManager aManager;
	private FileExplore fileExplore;
	/**
	 * When true, the field receives only the directory path and ignores any picked file name.
	 */
	private boolean isDirectory;
	private IFileExploreReturn _iFileExploreReturn;

	public FileExploreEventListener(AssManager aManager,
			FileExplore fileExplore) {
		this.fileExplore = fileExplore;
		this.aManager = aManager;
		this.editText = null;
		this._iFileExploreReturn = null;
		this.isDirectory = false;
	}

	@Override
	public void CustomEventOccurred(CustomEvent evt) {
		// New-file mode: prompt for a name, prefilled with DataBase_back.zip, before reporting
		// anything.
		if (this.fileExplore.GetAddNewFileParameter()) {
			try {
				LayoutInflater factory = LayoutInflater.from(aManager
						.GetStartActivity());
				final View textEntryView = factory.inflate(
						R.layout.input_dialog, null);
				// This local field shadows the member, so the member is reached below through
				// FileExploreEventListener.this.
				final EditText editText = (EditText) textEntryView
						.findViewById(R.id.editText1);

				editText.setText("DataBase_back.zip");

				new AlertDialog.Builder(aManager
						.GetStartActivity())
						.setView(textEntryView)
						.setMessage(Labels.FileName)
						.setPositiveButton(Labels.Ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											String newFileName = editText
													.getText().toString();

											// Names shorter than three characters are ignored, and
											// then nothing is created or reported.
											if (newFileName.length() > 2) {
												// creates an empty file in the current directory
												File newFile = new File(
														fileExplore
																.GetDirectoryPath()
																+ "/"
																+ newFileName);
												FileOutputStream os = null;
												// Opening and closing the stream creates an empty
												// file, or truncates an existing one to zero length.
												os = new FileOutputStream(
														newFile);
												os.close();
												
												fileExplore.SetFileName(newFileName);
	
												// The callback takes priority over the text field.
												if (_iFileExploreReturn != null)
													_iFileExploreReturn.Path(fileExplore.GetDirectoryPath() + "/" + fileExplore.GetFileName());
												else if (FileExploreEventListener.this.editText != null)
													FileExploreEventListener.this.editText.setText(fileExplore.GetDirectoryPath() + "/" + fileExplore.GetFileName());
											}
										} catch (Exception ex) {

										}
									}
								})
						.setNegativeButton(Labels.Cancel, null).show();

			} catch (Exception ex) {
			}
		} else {
			// With a callback set, the path is always directory plus file name, even when the file
			// name is empty, and the keyboard is not hidden.
			if (this._iFileExploreReturn != null) {
				_iFileExploreReturn.Path(fileExplore.GetDirectoryPath()
						+ "/"
						+ fileExplore.GetFileName());
				return;
			}

			if (editText != null) {
				if (isDirectory)
					editText.setText(fileExplore.GetDirectoryPath());
				else {
					// An empty file name, as after navigating and pressing OK, yields the
					// directory alone.
					if (!"".equals(fileExplore.GetFileName()))
						editText.setText(fileExplore.GetDirectoryPath() + "/"
								+ fileExplore.GetFileName());
					else
						editText.setText(fileExplore.GetDirectoryPath());
				}
			}

			aManager.HideKeyboard(editText);
		}
	}

	/**
	 * Sends results to a text field and drops any callback.
	 */
	public void SetEditText(EditText editText, boolean isDirectory) {
		this._iFileExploreReturn = null;
		this.editText = editText;
		this.isDirectory = isDirectory;
	}

	/**
	 * Sends results to a callback and drops any text field.
	 */
	public void SetIFileExploreReturn(IFileExploreReturn iFileExploreReturn) {
		this.editText = null;
		this._iFileExploreReturn = iFileExploreReturn;
	}

}
