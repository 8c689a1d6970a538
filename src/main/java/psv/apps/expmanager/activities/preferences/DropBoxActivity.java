/*
 * Links or unlinks a Dropbox session and runs a DropBoxTask that saves the backup to Dropbox or
 * restores it. The link button toggles the session, and showLinkState enables save and restore
 * only while the session is linked. onResume refreshes that state each time the screen comes back
 * to the front. A running task is detached and handed over in onRetainNonConfigurationInstance,
 * attached again in onCreate, and cancelled in onDestroy only when the activity is not being
 * recreated. Results arrive in OnLoadComplete as a toast.
 */
package psv.apps.expmanager.activities.preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.async.ExpManAsyncTask;
import psv.apps.expmanager.core.tasks.DropBoxTask;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Links the Dropbox session and saves the backup to it or restores the backup from it.
 */
public class DropBoxActivity extends SherlockActivity implements ExpManAsyncTask.OnLoadTaskCompleteListener {

	/**
	 * A new session is built on each onCreate, and mApi wraps it.
	 */
	private AndroidAuthSession session;
	private DropboxAPI<AndroidAuthSession> mApi;
	private DropBoxTask task;
	private Button linkButton;
	private Button saveButton;
	private Button restoreButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the layout is inflated
		// with it.
		setTheme(Utils.getCurrentTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		session = new AndroidAuthSession(this);
		mApi = new DropboxAPI<AndroidAuthSession>(session);

		linkButton = (Button) findViewById(R.id.DropboxLinkButton);
		saveButton = (Button) findViewById(R.id.DropboxSaveButton);
		restoreButton = (Button) findViewById(R.id.DropboxRestoreButton);
		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (session.isLinked()) {
					session.unlink();
				} else {
					session.startAuthentication(DropBoxActivity.this);
				}
				// After startAuthentication, onResume shows the link state again once this screen
				// returns.
				showLinkState();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTask(DropBoxTask.SAVE);
			}
		});
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTask(DropBoxTask.RESTORE);
			}
		});

		// A task kept over a configuration change is bound to this instance.
		task = (DropBoxTask) getLastNonConfigurationInstance();
		// Only a task that is still running is attached again; a finished one just stays in task.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.attach(this, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showLinkState();
	}

	private void showLinkState() {
		boolean linked = session.isLinked();
		linkButton.setText(linked ? R.string.dropbox_unlink : R.string.dropbox_link);
		saveButton.setEnabled(linked);
		restoreButton.setEnabled(linked);
	}

	private void runTask(int taskType) {
		// Each press creates a new task and stores it in task, so retain and destroy act on the
		// latest one.
		task = new DropBoxTask(this, mApi, taskType, this);
		task.execute();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			// The task is detached before the hand-over so it does not report to the old instance;
			// the new instance calls attach in onCreate.
			task.detach();
		}
		return task;
	}

	@Override
	protected void onDestroy() {
		// isChangingConfigurations is false on a real exit, so the task is cancelled; on rotation
		// it keeps running for the next instance.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING && !isChangingConfigurations()) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void OnLoadComplete(ExpManAsyncTask t, boolean result) {
		// On failure the toast shows the error text followed by the task's own error message.
		String text = result ? getString(R.string.success) : getString(R.string.error) + " " + t.getErrorMessage();
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/** The dialog id is the task type. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id gets null, so no dialog is created for it.
		if (id != DropBoxTask.SAVE && id != DropBoxTask.RESTORE)
			return null;
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.dropbox);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(true);
		// The user cannot dismiss the dialog while the task runs.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (task != null && task.getMessage() != null) {
			// While saving, the message is the upload progress in percent.
			String message = task.getMessage();
			// A message made only of digits, such as "42", is shown as "42%"; an empty or any
			// other message is shown unchanged.
			if (message.length() > 0 && TextUtils.isDigitsOnly(message))
				message += "%";
			((ProgressDialog) dialog).setMessage(message);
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
