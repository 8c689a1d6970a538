/*
 * Shows a DimentionListFragment in the frame layout and closes on the home button. The fragment is
 * added only when the frame is empty, so a recreated activity keeps the restored one.
 */
package psv.apps.expmanager.activities.reports.dimentions;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Hosts DimentionListFragment, which reads "grList" from this intent and returns it.
 */
public class EditDimentionsDialogActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView, so the inflated layout uses it.
		setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		// On recreation the fragment manager restores the old fragment into R.id.frame, so adding
		// again would stack a second copy.
		if (fm.findFragmentById(R.id.frame) == null)
			fm.beginTransaction().add(R.id.frame, new DimentionListFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
