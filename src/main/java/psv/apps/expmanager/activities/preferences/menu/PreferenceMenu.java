/*
 * A list fragment that shows PreferenceAdapter's rows and acts on taps. onItemClick switches on
 * the item id, which the adapter sets to each item's preference id. Depending on the id, it opens
 * a settings activity, opens a web page, toggles and stores a boolean setting, or shows the
 * database-cleaning dialog. The cleaning dialog lets the user pick any of three tables and clears
 * each selected one through the app's DataBase. When the theme picker returns RESULT_OK, the
 * hosting activity is finished.
 */
package psv.apps.expmanager.activities.preferences.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.categories.CategoryListActivity;
import psv.apps.expmanager.activities.preferences.DropBoxActivity;
import psv.apps.expmanager.activities.preferences.ExportCSVActivity;
import psv.apps.expmanager.activities.preferences.ExportImport;
import psv.apps.expmanager.activities.preferences.SelectThemeActivity;
import psv.apps.expmanager.activities.preferences.SetPassword;
import psv.apps.expmanager.activities.reports.saves.ReportSaveList;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.OperationTable;
import psv.apps.expmanager.database.tables.ReportSaveTable;
import psv.apps.expmanager.widget.ExpManWidgetProperties;

public class PreferenceMenu extends ListFragment implements AdapterView.OnItemClickListener {
	
	private PreferenceAdapter preferenceAdapter;	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is rebuilt each time the activity is created, so the check items re-read
		// their stored values.
		preferenceAdapter = new PreferenceAdapter(getActivity());
		setListAdapter(preferenceAdapter);
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container, no view is inflated.
		if (container == null) {            
            return null;
        }
		
		return inflater.inflate(R.layout.prefslist, container, false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {	
	
		// Separator ids 0, 3 and 8 never arrive here because isEnabled disables those rows; any id
		// without a case falls through and does nothing.
		int identifier = (int)id;
		
		SharedPreferences.Editor editor;			
		// An editor is opened on every click, but only the two check-box cases commit it.
		editor = getActivity().getSharedPreferences("ExpenseManagerProt", Context.MODE_PRIVATE).edit();
		
		// ids are the preference ids assigned in PreferenceAdapter
		switch (identifier) {
		case 1:
			startActivity(new Intent(getActivity(), CategoryListActivity.class));
			break;
			
		case 5:		    
		    startActivity(new Intent(getActivity(), SetPassword.class));	    
		    break;
		    
		case 6:
			startActivity(new Intent(getActivity(), ExpManWidgetProperties.class));
			break;	
			
		case 10:
			startActivity(new Intent(getActivity(), ExportImport.class));	
			break;
			
		case 9:
			startActivity(new Intent(getActivity(), ExportCSVActivity.class));	
			break;			
			
		case 13: 
			// Opens the info page in whichever app handles ACTION_VIEW for this URI.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://app-info.example/home"));
			startActivity(i);
			break;
			
		case 12: 
			OpenCleanDBDialog();
			break;
			
		case 4: 
			Intent j = new Intent(Intent.ACTION_VIEW);
			j.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_ADSFREE_APP_ID"));
			startActivity(j);
			break;
			
		case 2:
			startActivity(new Intent(getActivity(), ReportSaveList.class));
			break;
		
		case 14:
			startActivity(new Intent(getActivity(), DropBoxActivity.class));
			break;
						
		case 7:
			// The adapter returns the toggled state, which is stored so the next adapter build
			// reads it back; for example, an unchecked exitconfirm becomes true and is committed.
			boolean exitconfirm = preferenceAdapter.toggleCheckBoxItem(position);
			editor.putBoolean("exitconfirm", exitconfirm);
			editor.commit();
			break;
			
		case 11:
			boolean autobackup = preferenceAdapter.toggleCheckBoxItem(position);
			editor.putBoolean("autobackup", autobackup);
			editor.commit();
			break;
			
		case 15:							
			// SELECT_THEME must match the request code checked in onActivityResult.
			startActivityForResult(new Intent(getActivity(), SelectThemeActivity.class), SelectThemeActivity.SELECT_THEME);
			break;
		}	
	}
	
	private void OpenCleanDBDialog(){
		// The order of these labels fixes the indexes used in the positive handler: 0 operations,
		// 1 report saves, 2 budgets.
		final CharSequence[] items={getActivity().getString(R.string.operations),
				getActivity().getString(R.string.reportsavelist), 
				getActivity().getString(R.string.budgets)};
		// Every choice starts unchecked, and the listener keeps this array in step with the
		// dialog.
		final boolean[] selections = new boolean[items.length];
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cleandatabase);
		builder.setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selections[which] = isChecked;
			}
		});
		
		builder.setPositiveButton(getResources().getString(R.string.clean), new DialogInterface.OnClickListener()
        {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				   DataBase db = ExpManApp.self().getDb();
				   try
				   {  
					   // Tables are cleared in index order; if one clear throws, the remaining
					   // selected tables are skipped and the error toast is shown instead.
					   for (int i=0; i<items.length; i++) {
						   if (selections[i]){
							   switch (i) {
							case 0:
								db.getDataTable(OperationTable.class).clear();
								break;
							case 1:
								db.getDataTable(ReportSaveTable.class).clear();
								break;
							case 2:
								db.getDataTable(BudgetTable.class).clear();
								break;
							}
						   }
					   }
					   // The success toast also appears when no table was selected.
					   Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_LONG).show();
				   } catch (Exception ex){
					   Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
				   }
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});		
		builder.create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {        
		// A successful theme choice finishes the hosting activity, which closes the settings
		// screen.
		if (resultCode == Activity.RESULT_OK && requestCode  == SelectThemeActivity.SELECT_THEME) getActivity().finish();		
    }	
		
	

}
