package psv.apps.expmanager.core.tasks;

import android.app.Activity;
import android.os.Environment;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.async.ExpManAsyncTask;

/**
 * Runs one Dropbox backup action off the UI thread: SAVE exports to a local XML file and uploads
 * it, RESTORE downloads that file and imports it. The task type also serves as the dialog id.
 */
public class DropBoxTask extends ExpManAsyncTask {

	private DropboxAPI<?> mApi;

	/**
	 * Save and restore both use this folder and the file name ExpManager.backup, locally and as
	 * the remote path.
	 */
	private String exStorageDirectory =

	Environment.getExternalStorageDirectory().toString() + "/ExpManager/backup";

	private int mTaskType;

	public static final int SAVE = 0;

	public static final int RESTORE = 1;

	public DropBoxTask(Activity askActivity, DropboxAPI<?> api, int taskType,
			OnLoadTaskCompleteListener onCompleteListener) {
		super(askActivity, onCompleteListener);
		mApi = api;
		mTaskType = taskType;
	}

	@Override
	protected void setMessage() {
		if (getActivity() != null) {
			message = getActivity().getString(R.string.waitloadreport);
		}
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		// An unknown task type does nothing and reports false.
		Boolean result = false;
		switch (mTaskType) {
		case SAVE:
			result = save();
			break;
		case RESTORE:
			// Restore has no progress callback, so the wait message is published once before it
			// starts.
			publishProgress(getMessage());
			result = restore();
			break;
		}
		return result;
	}

	public void cancel() {
	}

	@Override
	protected void onPreExecute() {
		setMessage();
		errorMessage="";
		getActivity().showDialog(mTaskType);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		// During save the progress text is a percent string. It replaces the message, and the same
		// dialog id is shown again.
		message = progress[0];
		getActivity().showDialog(mTaskType);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The dialog is dismissed before the listener runs, and message is cleared only after the
		// listener returns.
		getActivity().dismissDialog(mTaskType);
		getCompleteListener().OnLoadComplete(this, result);
		message = null;
	}

	/**
	 * Saves the data to local storage and uploads it to Dropbox.
	 */
	private boolean save() {
		// Narrow catches must come before broad ones: the Dropbox ones before DropboxException,
		// and FileNotFoundException before IOException. Otherwise the narrower catch is
		// unreachable and the code does not compile.
		// Stays null until the backup is opened, so finally closes only a stream that was opened.
		FileInputStream inputStream = null;
		try {
			File file = new File(exStorageDirectory);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The export is written to disk first, because the upload needs the file's length up
			// front.
			ExportImportTask.CreateExportXML(getActivity(), exStorageDirectory
					+ "/ExpManager.backup", null);

			final File inputFile = new File(exStorageDirectory
					+ "/ExpManager.backup");
			inputStream = new FileInputStream(inputFile);
			mUploadRequest = mApi.putFileOverwriteRequest("/ExpManager.backup",
					inputStream, inputFile.length(), new ProgressListener() {
						@Override
						public long progressInterval() {
							// Progress is reported at most every 500 ms.
							return 500;
						}

						@Override
						public void onProgress(long progress, long total) {
							// Report the upload progress in percent
							double progressInPercent = (100 * (double) progress)
									/ (double) inputFile.length();
							DropBoxTask.this
									.publishProgress(String.valueOf((int) (progressInPercent + 0.5)));
						}
					});

			if (mUploadRequest != null) {
				mUploadRequest.upload();
				publishProgress(String.valueOf(100));
				return true;
			}

		} catch (DropboxUnlinkedException e) {
			// This session wasn't authenticated properly or user unlinked
			errorMessage = "This app wasn't authenticated properly.";
			return false;
		} catch (DropboxFileSizeException e) {
			// File size too big to upload via the API
			errorMessage = "This file is too big to upload";
			return false;
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			errorMessage = "Upload canceled";
			return false;
		} catch (DropboxServerException e) {
			// Server-side exception. These are examples of what could happen,
			// but we don't do anything special with them here.
			if (e.error == 401) {
				// Unauthorized
			} else if (e.error == 403) {
				// Not allowed to access this
			} else if (e.error == 404) {
				// path not found
			} else {
				// user error
			}
			// The server's user-facing text is used when present, otherwise its raw error.
			if (e.body.userError == null) {
				errorMessage = e.body.error;
			} else {
				errorMessage = e.body.userError;
			}
			return false;
		} catch (DropboxIOException e) {
			// Network failure
			errorMessage = "Network error.  Try again.";
			return false;
		} catch (DropboxParseException e) {
			// Server response could not be parsed
			errorMessage = "Dropbox error.  Try again.";
			return false;
		} catch (DropboxException e) {
			// Unknown error
			errorMessage = "Unknown error.  Try again.";
			return false;
		} catch (FileNotFoundException e) {
			errorMessage = e.getMessage();
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		publishProgress(String.valueOf(100));
		return true;
	}

	/**
	 * Restores data from Dropbox.
	 */
	private boolean restore() {
		setMessage();

		File file = new File(exStorageDirectory);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Stays null if the file cannot be opened, so finally closes only a stream that was
		// opened.
		FileOutputStream outputStream = null;
		try {
			File savedFile = new File(exStorageDirectory + "/ExpManager.backup");
			outputStream = new FileOutputStream(savedFile);
			mApi.getFile("/ExpManager.backup", null, outputStream, null);
		} catch (DropboxException e) {
			errorMessage = e.getMessage();
			return false;
		} catch (FileNotFoundException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					errorMessage = e.getMessage();
					// A close failure makes restore fail even if the download succeeded.
					return false;
				}
			}
		}

		// Restore dropbox data in local storage
		HashMap<String, Boolean> importObjList = new HashMap<String, Boolean>();
		// These keys must be present because XMLHandler unboxes them. Here every optional group is
		// imported.
		importObjList.put("Operations", true);
		importObjList.put("Budgets", true);
		importObjList.put("ReportSaves", true);

		// A cancel during the download skips the import, but the downloaded file is kept.
		if (!isCancelled()) {
			try {
				if (!ExportImportTask.ImportXML(ExpManApp.self(), exStorageDirectory
						+ "/ExpManager.backup", importObjList, null))
					return false;
			} catch (Exception e) {
				errorMessage = e.getMessage();
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	@Override
	protected void onCancelled() {
		errorMessage = "Canceled";
		// Only save creates a request, so a cancelled restore has nothing to abort.
		if (mUploadRequest != null) {
			mUploadRequest.abort();
		}
		super.onCancelled();
	}

	private DropboxAPI.UploadRequest mUploadRequest;

}
