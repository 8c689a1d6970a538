/*
 * Preference screen that gathers report choices and writes a CSV report into an export folder on
 * external storage through an ExportImportTask. The choices live in two objects handed to the
 * task. One is a Filter with the sets "Account", "OpType" and "Periods"; the other is the
 * reportType map, whose "IsExpIncReport" entry selects the kind of report. The list preferences
 * route every change through OnSelectPreferenceItem, which sets summaries, fills the filter and
 * enables or disables dependent preferences; accounts are picked in a multi-choice dialog. A
 * running task is detached and handed on across a configuration change, reattached in onStart, and
 * cancelled on any other destroy. It reports success or failure through OnLoadComplete as a toast.
 */
package psv.apps.expmanager.activities.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.async.ExpManAsyncTask;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.tasks.ExportImportTask;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;

public class ExportCSVActivity extends SherlockPreferenceActivity implements ExpManAsyncTask.OnLoadTaskCompleteListener{
	
	private DataBase db; 
    private Context mContext;
	/**
	 * Folder path built in onCreate; every generated report is written here.
	 */
	private String exStorageDirectory;
	/**
	 * Starts as a fixed name used only for the summary; each export replaces it with a name that
	 * includes the current date and time.
	 */
	private String FILENAME;
	
	private Filter filter;
	/**
	 * Holds the single key "IsExpIncReport", true while the report type value is "0".
	 */
	private HashMap<String, Boolean> reportType;
	private ListPreference optypepref;
	private ListPreference reporttypepref;
	private Preference accounts_multi_pref;
	private ListPreference periodspref;
	
    /**
     * Lists every account in the database, pre-checking those whose names are already in the
     * filter's "Account" set. Checks change the filter as soon as they are toggled; Save only
     * refreshes the summary, showing the chosen names or "all" when the set is empty.
     */
    Preference.OnPreferenceClickListener accountsMultiClickListener = new Preference.OnPreferenceClickListener() {
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
    		DataObjectList<Account> accounList = db.getObjectList(Account.class);
    		final CharSequence[] accountArr = new CharSequence[accounList.size()];
    		
    		int c = 0;
    		boolean[] selections = new boolean[accountArr.length];
    		for(Account a : accounList){
    			accountArr[c] = a.getName();
    			if(filter.get("Account").contains(accountArr[c])){
    				selections[c] = true;
    			}else{
    				selections[c] = false;
    			}
    			c++;
    		}
    		
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.accounts);
            builder.setMultiChoiceItems(accountArr, selections, new DialogInterface.OnMultiChoiceClickListener() {
            	
            	public void onClick(DialogInterface dialog, int item, boolean isChecked) {
            		if(isChecked){
            			filter.get("Account").add(accountArr[item].toString());
            		}else {
            			filter.get("Account").remove(accountArr[item].toString());
            		}
            	}
            });
            
	        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (!filter.get("Account").isEmpty()){
                    	accounts_multi_pref.setSummary(filter.get("Account").toString());
    				}else{
    					accounts_multi_pref.setSummary(R.string.all);
    				}
                }
	        });
            AlertDialog alert = builder.create();
            alert.show();
	        return true;
	    }
	};
		
	Preference.OnPreferenceClickListener genRepListener = new Preference.OnPreferenceClickListener() {
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
	    	// A report is generated only when at least one account exists; otherwise a long toast
	    	// shows the failure message.
	    	if(!db.getObjectList(Account.class).isEmpty()){
	    		// Each run builds its file name from the current date and time, so separate runs
	    		// write separate files.
	    		FILENAME = "/ExpManagerReport-"+ Utils.toDateTimeString(new Date()) + ".csv";
	    		// The activity serves as both context and completion listener, and the task
	    		// receives the same filter and reportType objects that the preferences edit.
	    		task = new ExportImportTask(ExportCSVActivity.this, ExportImportTask.EXPORTCSV, exStorageDirectory+FILENAME, filter, reportType, ExportCSVActivity.this);
                task.execute();		    	
	    	}else{
	    		Toast.makeText(mContext, R.string.exporttoexcelfail, Toast.LENGTH_LONG).show();
	    	}
	        return true;
	    }
	};
	
	private ExportImportTask task;
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only a running task is detached from this activity. The task is returned either way, so
		// the next instance receives it even after it has finished.
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING){
			task.detach();
		}
		return task;
	}
	
	@Override
	protected void onStart(){
		// A task retained over a configuration change comes to a new instance, whose task is null; a
		// restart keeps the task this instance holds.
		if(task == null){
			task = (ExportImportTask) getLastNonConfigurationInstance();
		}
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING){
			// Reattaching lets a still-running task report to this instance through
			// OnLoadComplete.
			task.attach(this, this);
		}
		super.onStart();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views that are created.
		setTheme(Utils.getCurrentTheme(this));

		super.onCreate(savedInstanceState);
		
        addPreferencesFromResource(R.xml.exportcsvprefs);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        ListView lv = getListView();
		((View) lv.getParent()).setBackgroundResource(R.color.pref_bg_color);
		lv.setBackgroundResource(R.drawable.prefslist_bg);
		lv.setDivider(getResources().getDrawable(R.drawable.old_list_divide));
		lv.setDividerHeight(2);
        
		mContext = this;
		db = ExpManApp.self().getDb();
		
        exStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/ExpManager/export";
        FILENAME = "/ExpManagerReport.csv";
        
        reportType = new HashMap<String, Boolean>();
        reportType.put("IsExpIncReport", true);
        
        filter = new Filter();
        // The filter starts with the first period entry, the same value onResume selects.
        filter.get("Periods").add(getResources().getStringArray(R.array.piriodlist)[0].toString());
        
        reporttypepref = (ListPreference) findPreference("reporttype");
        reporttypepref.setOnPreferenceChangeListener(OnSelectPreferenceItem);
        optypepref = (ListPreference) findPreference("operationtype");
        optypepref.setOnPreferenceChangeListener(OnSelectPreferenceItem);
        accounts_multi_pref = findPreference("accounts_multi");
        accounts_multi_pref.setOnPreferenceClickListener(accountsMultiClickListener);
        periodspref = (ListPreference) findPreference("periods");
        periodspref.setOnPreferenceChangeListener(OnSelectPreferenceItem);
        Preference generate = findPreference("generatereport");
        // The summary shows the fixed default path, not the timestamped name used at export time.
        generate.setSummary(exStorageDirectory + FILENAME);
        generate.setOnPreferenceClickListener(genRepListener);
        
        // mkdirs also creates any missing parent folders of the export path.
        File myDir = new File(exStorageDirectory);
        if(!myDir.exists()){
            myDir.mkdirs();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Every resume resets the shown values and summaries to the first entries of their arrays, and
		// the listener resets the export's choices with them.
		reporttypepref.setValue("0");
		reporttypepref.setSummary(getResources().getStringArray(R.array.reportcsvtype)[0]);
		optypepref.setValue("-1");
		optypepref.setSummary(getResources().getStringArray(R.array.csvtypelist)[0]);
		String t = getResources().getStringArray(R.array.piriodlist)[0];
		periodspref.setValue(t);
		periodspref.setSummary(t);
		// setValue does not fire the change listener, so the listener is called directly. This
		// puts "IsExpIncReport" back to true, re-enables its dependents, empties OpType and sets
		// Periods to the first period.
		OnSelectPreferenceItem.onPreferenceChange(reporttypepref, "0");
		OnSelectPreferenceItem.onPreferenceChange(optypepref, "-1");
		OnSelectPreferenceItem.onPreferenceChange(periodspref, t);
	}
	
	@Override
	protected void onDestroy() {
		// A task still running when the activity is destroyed is cancelled, unless it is kept for the
		// instance that a configuration change creates.
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING && !isChangingConfigurations()){
			task.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Finds the summary by the new value's index among the entry values. For example, a report
	 * type other than "0" sets "IsExpIncReport" to false, disables the operation type and
	 * accounts, and empties the chosen accounts. Periods always ends up holding exactly the one
	 * chosen value.
	 */
	private Preference.OnPreferenceChangeListener OnSelectPreferenceItem = new Preference.OnPreferenceChangeListener(){
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference lp = (ListPreference)preference;
			preference.setSummary(lp.getEntries()[Utils.indexOf(lp.getEntryValues(), newValue)]);
			if(lp.getKey().equals("reporttype")){
				if(newValue.equals("0")){
					reportType.put("IsExpIncReport", true);
					optypepref.setEnabled(true);
					accounts_multi_pref.setEnabled(true);
				}else{
					reportType.put("IsExpIncReport", false);
					optypepref.setEnabled(false);
					filter.get("Account").clear();
					accounts_multi_pref.setSummary(R.string.all);
					accounts_multi_pref.setEnabled(false);
				}
			}else if(lp.getKey().equals("operationtype")){
				filter.get("OpType").clear();
				// "-1" stands for all operation types
				if(!newValue.equals("-1")){
					filter.get("OpType").add((String)newValue);
				}
			}else if(lp.getKey().equals("periods")){
				filter.get("Periods").clear();
				filter.get("Periods").add((String)newValue);
			}
			return true;
		}
    };

	@Override
	public void OnLoadComplete(ExpManAsyncTask t, boolean result) {
		// Called when the task completes; the result picks a success or an error toast.
		if(result){
			Toast.makeText(mContext, R.string.success, Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Only the loading id gets a dialog, an indeterminate progress dialog the user cannot
			// cancel; any other id returns null.
			case ExpManAsyncTask.LOADING_DIALOG_ID:
				dialog = new ProgressDialog(this);

				((ProgressDialog) dialog).setTitle(R.string.loading);
				((ProgressDialog) dialog).setMessage(getString(R.string.loading));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(false);

				break;

			default:
				dialog = null;
		}

		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id)
		{
			case ExpManAsyncTask.LOADING_DIALOG_ID:

				ProgressDialog dial = (ProgressDialog) dialog;
				// Uses the task's current message when a task is held, and the plain loading text
				// otherwise.
				String mes = (task != null) ? task.getMessage() : getString(R.string.loading);
				dial.setMessage(mes);

				break;

			default:
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up button in the action bar finishes the activity.
        case android.R.id.home:
        	finish();
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
}
