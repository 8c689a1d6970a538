/*
 * Shows a checkable list of report fields, read as a name-to-Boolean map from the "fields" extra
 * of the hosting activity's intent. The map is read in onCreate, before onActivityCreated builds a
 * FieldsAdapter on it, so the fragment and the adapter share one map instance. Tapping a row flips
 * that name's value in the map and redraws the list. Save returns the edited map as the "fields"
 * result with RESULT_OK, and cancel just finishes.
 */
package psv.apps.expmanager.activities.reports.fields;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.classmodel.ExtendedListFragment;

public class FieldListFragment extends ExtendedListFragment {

	private HashMap<String, Boolean> fields;
	private ListView lv;
	private FieldsAdapter adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the edited map across configuration changes instead of
		// reading the unedited extra again.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		fields = (HashMap<String, Boolean>) getActivity().getIntent()
				.getSerializableExtra("fields");
	};

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lv = getListView();

		adapter = new FieldsAdapter(getActivity(), fields);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listview, View view,
					int position, long id) {
				String name = adapter.getItem(position).toString();
				// Unboxing a missing key would throw, but the adapter's items are the map's own
				// keys, so each name is present.
				boolean checked = fields.get(name);
				fields.put(name, !checked);
				// Only a value changed and the item array stays the same, so a redraw is enough to
				// refresh the checkboxes.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.savecancelmenu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.okmenuitem:
			Intent data = new Intent();
			data.putExtra("fields", fields);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
			break;
		case R.id.cancelmenuitem:
			// The activity finishes without setResult, so the caller sees the default
			// RESULT_CANCELED.
			getActivity().finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
