/*
 * Exports the app data to a fixed backup file on external storage, or imports it back, by running
 * an ExportImportTask for either button. onCreate creates the backup directory and shows the file
 * path. runTask builds the task with the set of groups to import. A running task is detached and
 * handed over on a configuration change, attached again in onCreate, and cancelled only on a real
 * exit. OnLoadComplete reports the result as a toast.
 */
package psv.apps.expmanager.activities.preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.HashMap;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.async.ExpManAsyncTask;
import psv.apps.expmanager.core.tasks.ExportImportTask;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Writes all data to the XML backup file or replaces all data with the file's content.
 */
public class ExportImport extends SherlockActivity implements ExpManAsyncTask.OnLoadTaskCompleteListener {

	private String filePath;
	private ExportImportTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Utils.getCurrentTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_import);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The file is <external storage>/ExpManager/backup/ExpManager.backup. The result of mkdirs
		// is not checked; it also returns false when the directory already exists.
		String dir = Environment.getExternalStorageDirectory().toString() + "/ExpManager/backup";
		new File(dir).mkdirs();
		filePath = dir + "/ExpManager.backup";
		((TextView) findViewById(R.id.BackupPathTextView)).setText(filePath);

		findViewById(R.id.ExportButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTask(ExportImportTask.EXPORT);
			}
		});
		findViewById(R.id.ImportButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTask(ExportImportTask.IMPORT);
			}
		});

		// A task kept over a configuration change is bound to this instance.
		task = (ExportImportTask) getLastNonConfigurationInstance();
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.attach(this, this);
		}
	}

	private void runTask(int taskType) {
		// The import replaces all data with every group in the file.
		HashMap<String, Boolean> importObjList = new HashMap<String, Boolean>();
		// Each of the three groups is set to true, and the same map is built for export as well.
		importObjList.put("Operations", true);
		importObjList.put("Budgets", true);
		importObjList.put("ReportSaves", true);
		task = new ExportImportTask(this, taskType, filePath, null, importObjList, this);
		task.execute();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.detach();
		}
		return task;
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled only when the activity ends for good; on a configuration change it
		// keeps running for the next instance.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING && !isChangingConfigurations()) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void OnLoadComplete(ExpManAsyncTask t, boolean result) {
		// Only a generic success or error text is shown; the task's error message is not.
		Toast.makeText(this, result ? R.string.success : R.string.error, Toast.LENGTH_LONG).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the task's loading dialog id gets a dialog; any other id returns null.
		if (id != ExpManAsyncTask.LOADING_DIALOG_ID)
			return null;
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.loading);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each time the dialog is shown it takes the task's current message, or the loading text
		// when there is no task.
		if (id == ExpManAsyncTask.LOADING_DIALOG_ID) {
			((ProgressDialog) dialog).setMessage(task != null ? task.getMessage() : getString(R.string.loading));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
