/*
 * Runs the screen for adding, editing or copying an operation as a tabbed pager with an info page
 * and, where needed, a scheduling page. onCreate reads the id, copy and scheduled extras and
 * passes them on in one bundle to every tab it adds. On save, the operation is built from page 0
 * and a task from page 1, the date is checked, the scheduled and date-changed flags are set, and
 * the operation is inserted or updated in the database. Receivers registered through this activity
 * are tracked so onDestroy can unregister the ones still active.
 */
package psv.apps.expmanager.activities.operations;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.scheduling.SchedulingFragment;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.TabsAdapter;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;

public class AddEditOperationActivity extends SherlockFragmentActivity { 
	
	private int opId = -1;
	private boolean isCopy;
	private boolean isScheduled;
	private List<BroadcastReceiver> recieverList = new ArrayList<BroadcastReceiver>();
	private DataBase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.tab_pager);

		db = ExpManApp.self().getDb();

		Bundle bundle = getIntent().getExtras();
		// An id of -1 marks a new operation; any other value is an existing operation being edited
		// or copied.
		opId = bundle.getInt("psv.apps.expmanager.id", -1);
		isCopy = bundle.getBoolean("psv.apps.expmanager.copy", false);
		isScheduled = bundle.getBoolean("psv.apps.expmanager.scheduled", false);

		Bundle nbundle = new Bundle();
		nbundle.putInt("psv.apps.expmanager.id", opId);
		nbundle.putBoolean("psv.apps.expmanager.copy", isCopy);
		nbundle.putBoolean("psv.apps.expmanager.scheduled", isScheduled);
		// Tells the SchedulingFragment that it is scheduling an operation.
		nbundle.putInt("psv.apps.expmanager.object_type", Task.OPERATION);
		// Copied through unchanged, false when the extra is absent.
		nbundle.putBoolean("psv.apps.expmanager.AF", bundle.getBoolean("psv.apps.expmanager.AF"));

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		Utils.enableEmbeddedTabs(ab, true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this, ab, mViewPager);
		mTabsAdapter.addTab(R.string.info, R.drawable.ic_action_about,OperationInfoFragment.class, nbundle);

		// Tab layout: a new operation gets info plus properties, a scheduled or copied one gets
		// info plus scheduling, and a plain edit gets the info tab only.
		if (opId != -1) {
			if (isScheduled || isCopy) {
				mTabsAdapter.addTab(R.string.schedulrepoperation,
						R.drawable.ic_action_rotate, SchedulingFragment.class,
						nbundle);
			}
			if (!isCopy)
				setTitle(R.string.editoperation);
			else
				setTitle(R.string.copyoperation);
		} else {
			setTitle(R.string.addoperation);
			mTabsAdapter.addTab(R.string.operationproperties,
					R.drawable.ic_action_rotate, SchedulingFragment.class,
					nbundle);
		}
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(mTabsAdapter);
		mIndicator.setOnClickListener(null);
	}

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private TitlePageIndicator mIndicator;

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.savecancelmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancelmenuitem:
		case android.R.id.home:
			finish();
			break;

		case R.id.okmenuitem:
			// A null result means the info page rejected its input, so the user is sent back to
			// that tab.
			Operation op = getOperationInfoFragment().buildOperation();
			if (op == null) {
				getSupportActionBar().setSelectedNavigationItem(0);
				break;
			}
			Task task = null;
			// These are exactly the cases that add a second page, so page 1 is never looked up
			// when it was not added.
			if (opId == -1 || isScheduled || isCopy) {
				task = getOperationShedulingFragment().buidTask();
			}
			// A valid task turns the operation into a scheduled one, even when it was opened as
			// new.
			if (task != null) {
				if (!isDateValid(op, task)) {
					Toast.makeText(this, R.string.datemustmore,	Toast.LENGTH_LONG).show();
					getSupportActionBar().setSelectedNavigationItem(0);
					break;
				} else {
					isScheduled = true;
				}
			}

			// The date-changed flag records whether the user moved the date away from the one the
			// operation was loaded with.
			if (isScheduled && op.getId() != -1) {
				if (op.getDate().equals(
						getOperationInfoFragment().getOriginalDate())) {
					op.setDateChanged(false);
				} else {
					op.setDateChanged(true);
				}
			}
			op.setScheduled(isScheduled);
			if (isScheduled){
				op.setTask(task);
			}

			// Id -1 means insert; anything else updates the stored row.
			if (op.getId() == -1) {
				db.addObject(op);
			} else {
				db.updateObject(op);
			}
			Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rejects only a date that is new or edited and earlier than now, so an existing operation
	 * that keeps its original past date still passes. The check applies only when a task is given.
	 */
	private boolean isDateValid(Operation op, Task task) {
		if (task != null) {
			Date currDate = Utils.getCurrCalendar().getTime();
			Date setDate = op.getDate();
			if (op.getId() == -1
					|| !setDate.equals(getOperationInfoFragment()
							.getOriginalDate())) {
				int check = setDate.compareTo(currDate);
				if (check < 0) {
					return false;
				}
			}
		}
		return true;
	}

	public OperationInfoFragment getOperationInfoFragment() {
		return (OperationInfoFragment) getFragment(0);
	}

	public SchedulingFragment getOperationShedulingFragment() {
		return (SchedulingFragment) getFragment(1);
	}

	/**
	 * Finds the page fragment by the tag that ViewPager fragment adapters give each page; the
	 * result is null when that page has no fragment.
	 */
	private Fragment getFragment(int pageId) {
		return this.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mViewPager.getId() + ":" + pageId);
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// Recorded so the receiver can be unregistered in onDestroy.
		recieverList.add(receiver);
		return super.registerReceiver(receiver, filter);
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		// A receiver that is not tracked, or was already removed, is ignored instead of being
		// passed to the system.
		if (recieverList.contains(receiver)) {
			recieverList.remove(receiver);
			super.unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onDestroy() {
		for (BroadcastReceiver receiver : recieverList) {
			super.unregisterReceiver(receiver);
		}
		recieverList.clear();
		super.onDestroy();
	}
}
