/*
 * Hosts a FilterFragment in the frame container and forwards the FILTER_TYPE int and the "filter"
 * Serializable from the launch intent as fragment arguments. Save asks the fragment to buildFilter
 * and returns the result as "filter" with RESULT_OK. Cancel and the up button finish without a
 * result. On recreation only the existing fragment's "filter" argument is replaced.
 */
package psv.apps.expmanager.activities.reports.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

public class FilterDialogActivity extends SherlockFragmentActivity {

	public final static int FILTER = 369;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView, so the layout is inflated with it.
		setTheme(Utils.getCurrentTheme(this));
		
		setContentView(R.layout.frame);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();

		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the fragment, so a new one is
		// added only when none is present; otherwise two would stack in the frame.
		Fragment fragment = fm.findFragmentById(R.id.frame);

		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();

			FilterFragment filterFrg = new FilterFragment();

			Bundle arguments = new Bundle();
			arguments.putInt(Filter.FILTER_TYPE,
					extras.getInt(Filter.FILTER_TYPE));
			arguments.putSerializable("filter",
					extras.getSerializable("filter"));

			filterFrg.setArguments(arguments);
			ft.add(R.id.frame, filterFrg);
			ft.commit();
		} else {
			fragment.getArguments().putSerializable("filter",
					extras.getSerializable("filter"));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource ids double as item ids, and onOptionsItemSelected matches on them;
		// order values 0 and 2 place save before cancel.
		menu.add(0, R.string.save, 0, R.string.save)
				.setIcon(R.drawable.ic_action_ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.string.cancel, 2, R.string.cancel)
				.setIcon(R.drawable.ic_action_cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up and cancel finish without setResult, so the caller receives RESULT_CANCELED.
		case android.R.id.home:
		case R.string.cancel:
			finish();
			break;
		case R.string.save:
			Intent data = new Intent();
			// The cast expects the frame to hold the FilterFragment added in onCreate.
			data.putExtra("filter", ((FilterFragment) getSupportFragmentManager()
					.findFragmentById(R.id.frame)).buildFilter());
			setResult(Activity.RESULT_OK, data);
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
