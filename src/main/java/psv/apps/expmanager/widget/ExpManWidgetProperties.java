/*
 * Shows every account as a checkable row and saves the ids of the ticked ones to the preference
 * the widget reads. onCreate fills ids and the adapter's names in the same order, so list position
 * i stands for ids.get(i). Saving walks the same positions, stores the result and then asks for a
 * widget refresh.
 */
package psv.apps.expmanager.widget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.preferences.SetPassword;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Lets the user tick the accounts the widget shows.
 */
public class ExpManWidgetProperties extends SherlockListActivity {

	private List<Integer> ids = new ArrayList<Integer>();
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds the window, or it would not apply.
		setTheme(Utils.getCurrentTheme(this));
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		settings = getSharedPreferences(SetPassword.PREFS_NAME, MODE_PRIVATE);
		String chosen = settings.getString(ExpManWidgetProvider.PREF_ACCOUNTS, null);
		List<String> names = new ArrayList<String>();
		for (Account a : ExpManApp.self().getDb().getObjectList(Account.class)) {
			ids.add(a.getId());
			names.add(a.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < ids.size(); i++) {
			// With no saved choice, every row starts ticked. Otherwise the id is searched with a
			// comma on each side: in ",12," id 12 matches but id 2 does not.
			lv.setItemChecked(i, chosen == null || chosen.contains("," + ids.get(i) + ","));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.savecancelmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.okmenuitem:
			// The leading comma puts every id, the first one included, between commas. Ticking
			// nothing saves ",", which counts as set, so the widget then lists no account rather
			// than all of them.
			StringBuilder chosen = new StringBuilder(",");
			for (int i = 0; i < ids.size(); i++) {
				if (getListView().isItemChecked(i))
					chosen.append(ids.get(i)).append(',');
			}
			// commit writes synchronously, so the new value is stored before the widget update is
			// requested.
			settings.edit().putString(ExpManWidgetProvider.PREF_ACCOUNTS, chosen.toString()).commit();
			Utils.updateWidget();
			finish();
			break;
		// Up and cancel both close the screen without writing the preference.
		case android.R.id.home:
		case R.id.cancelmenuitem:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
