/*
 * Feeds the scheduled operations from the app database's operation table to the general operation
 * list adapter.
 */
package psv.apps.expmanager.activities.scheduling.operation;

import android.content.Context;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.activities.operations.OperationListAdapter;
import psv.apps.expmanager.database.tables.OperationTable;

/**
 * Scheduled operations adapter. Refreshes its data set when notified of changes.
 */
public class ScheduledOperationsAdapter extends OperationListAdapter
{   
    protected ScheduledOperationsAdapter(Context context)
    {
        // The operations are fetched once, here in the constructor, through getScheduled(false).
        super(context, ExpManApp.self().getDb().getDataTable(OperationTable.class).getScheduled(false));
    }
    
    @Override
    public void notifyDataSetChanged()
    {
        // The fragment's refresh call in onLoadFinished lands here and runs the base class's
        // updateAdapter. The inherited notifyDataSetChanged is not called from this override.
        super.updateAdapter();
    }
}
