/*
 * Feeds the scheduled budgets from the app database's budget table to the general budget list
 * adapter.
 */
package psv.apps.expmanager.activities.scheduling.budget;

import android.content.Context;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.activities.budgets.BudgetListAdapter;
import psv.apps.expmanager.database.tables.BudgetTable;

/**
 * Scheduled budgets adapter.
 */
public class ScheduledBudgetAdapter extends BudgetListAdapter
{   
    /**
     * The budgets are fetched once, here in the constructor, through getScheduled(false).
     */
    protected ScheduledBudgetAdapter(Context context)
    {
        super(context, ExpManApp.self().getDb().getDataTable(BudgetTable.class).getScheduled(false));
    }
}
