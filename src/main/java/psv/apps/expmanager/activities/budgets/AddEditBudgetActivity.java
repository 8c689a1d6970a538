/*
 * A tabbed budget editor. It builds one argument bundle from the intent extras and passes it to
 * the info, filter and, in some cases, scheduling fragments shown in a ViewPager. Saving reads the
 * budget from the info tab, the filter from the filter tab and, where that tab exists, a task from
 * the scheduling tab, then adds or updates the budget. Receivers registered through this activity
 * are recorded so that onDestroy can unregister any that remain.
 */
package psv.apps.expmanager.activities.budgets;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.activities.reports.filter.FilterFragment;
import psv.apps.expmanager.activities.scheduling.SchedulingFragment;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.TabsAdapter;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;

public class AddEditBudgetActivity extends SherlockFragmentActivity {

    private int budgetId = -1;
    private boolean isCopy;
    private DataBase db;
    private List<BroadcastReceiver> recieverList = new ArrayList<BroadcastReceiver>();
    private boolean isScheduled;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private TitlePageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Utils.getCurrentTheme(this));
        setContentView(R.layout.tab_pager);
        db = ExpManApp.self().getDb();
        Bundle extras = getIntent().getExtras();
        // -1 means a new budget; the id, copy flag and scheduled flag are forwarded unchanged to
        // every fragment.
        budgetId = extras.getInt("psv.apps.expmanager.id", -1);
        isCopy = extras.getBoolean("psv.apps.expmanager.copy", false);
        isScheduled = extras.getBoolean("psv.apps.expmanager.scheduled", false);

        Bundle arguments = new Bundle();
        arguments.putInt("psv.apps.expmanager.id", budgetId);
        arguments.putBoolean("psv.apps.expmanager.copy", isCopy);
        arguments.putBoolean("psv.apps.expmanager.scheduled", isScheduled);
        arguments.putInt("psv.apps.expmanager.object_type", Task.BUDGET);
        arguments.putInt("psv.apps.expmanager.FILTER_TYPE", Filter.BUDGET_FILTER);
        arguments.putBoolean(ExpManApp.AF, extras.getBoolean(ExpManApp.AF));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Utils.enableEmbeddedTabs(actionBar, true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(this, actionBar, mViewPager);
        // There are at most three tabs, so keeping two pages offscreen keeps every page alive
        // whichever tab is shown. The save handler reads all of them.
        mViewPager.setOffscreenPageLimit(2);

        // Scheduled budgets are looked up in the list from getScheduled(false), and others in the
        // object list. The filter is passed as a copy, so editing it in FilterFragment does not
        // change the stored budget before saving.
        if (budgetId != -1 || isCopy) {
            if (!isScheduled) {
                Budget budget = db.<Budget> getObjectList(
                        Budget.class).getItemById(budgetId);
                arguments.putSerializable("filter", budget.getFilter()
                        .copy());
            } else {
                Budget budget = db
                        .getDataTable(BudgetTable.class)
                        .getScheduled(false).getItemById(budgetId);
                arguments.putSerializable("filter", budget.getFilter()
                        .copy());
            }
        }

        mTabsAdapter.addTab(R.string.info, R.drawable.ic_action_about,
                BudgetInfoFragment.class, arguments);
        mTabsAdapter.addTab(R.string.preferences, R.drawable.ic_action_filter,
                FilterFragment.class, arguments);
        // Tab layout: editing a scheduled budget or a copy adds a scheduling tab; a plain edit has
        // two tabs; a new budget gets the scheduling tab under the operation-properties title.
        // getShedulingFragment depends on that tab being at index 2.
        if (budgetId != -1) {
            if (isScheduled || isCopy) {
                mTabsAdapter.addTab(R.string.schedulrepoperation,
                        R.drawable.ic_action_rotate,
                        SchedulingFragment.class, arguments);
            }
            if (!isCopy) {
                setTitle(R.string.editbudget);
            } else {
                setTitle(R.string.copybudget);
            }
        } else {
            setTitle(R.string.addbudget);
            mTabsAdapter.addTab(R.string.operationproperties,
                    R.drawable.ic_action_rotate,
                    SchedulingFragment.class, arguments);
        }

        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(mTabsAdapter);
        mIndicator.setOnClickListener(null);

        // Opens the editor directly on the filter tab (index 1).
        if (getIntent().getBooleanExtra(
                "showFilter", false)) {
            getSupportActionBar().setSelectedNavigationItem(1);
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
            Budget budget = getBudgetInfoFragment().buildBudget();
            if (budget != null) {
                Filter budgetFilter = getFilterFragment().buildFilter();
                budget.setFilter(budgetFilter);
                // The budget currency is the first value under "Currensies", parsed as an int; for
                // example, ["3","5"] gives 3.
                budget.setCurrency(Integer.valueOf(budgetFilter.get("Currensies").get(0)));

                Task task = null;
                // This is the same condition under which the third tab was added, so the
                // scheduling fragment is only requested when it exists.
                if ((budgetId == -1 || isScheduled || isCopy)) {
                    task = getShedulingFragment().buidTask();
                }
                // A null task leaves the scheduled flag and task on the budget unchanged.
                if (task != null) {
                    budget.setScheduled(true);
                    budget.setTask(task);
                }
                // The info fragment keeps id -1 for new budgets, so this decides between add and
                // update.
                if (budget.getId() == -1) {
                    db.addObject(budget);
                } else {
                    db.updateObject(budget);
                }
                Toast.makeText(AddEditBudgetActivity.this, R.string.success,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // A null budget means validation failed (the fragment has already shown a
                // message), so the info tab is brought back into view.
                getSupportActionBar().setSelectedNavigationItem(0);
            }
            break;
        case R.id.cancelmenuitem:
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public BudgetInfoFragment getBudgetInfoFragment() {
        return (BudgetInfoFragment) getFragment(0);
    }

    public FilterFragment getFilterFragment() {
        return (FilterFragment) getFragment(1);
    }

    public SchedulingFragment getShedulingFragment() {
        return (SchedulingFragment) getFragment(2);
    }

    /**
     * Uses the tag format FragmentPagerAdapter gives its pages,
     * "android:switcher:<pagerId>:<position>"; it returns null if that page has not been created.
     */
    private Fragment getFragment(int position) {
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":" + position);
    }

    /**
     * Every receiver registered through this activity is recorded so that onDestroy can release
     * it.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver,
            IntentFilter filter) {
        recieverList.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Only receivers this activity recorded are unregistered; any other receiver is ignored
        // here.
        if (recieverList.contains(receiver)) {
            recieverList.remove(receiver);
            super.unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDestroy() {
        // This calls super directly, because the override above removes entries from recieverList,
        // which would change the list during this loop.
        for (BroadcastReceiver receiver : recieverList) {
            super.unregisterReceiver(receiver);
        }
        recieverList.clear();
        super.onDestroy();
    }

}
