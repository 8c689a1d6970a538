/*
 * Loads a HomeReport from the operation table's getHomeReport on a background thread and keeps the
 * last result for redelivery. onStartLoading hands out the cached report, creates the
 * OperationsListChangedReceiver once, and starts a load when content changed or nothing is cached.
 * onReset cancels work, drops the cache and unregisters that receiver from the context.
 */
package psv.apps.expmanager.core.tasks.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.bisnessobjects.HomeReport;
import psv.apps.expmanager.core.tasks.contentchangedrecievers.OperationsListChangedReceiver;
import psv.apps.expmanager.database.tables.OperationTable;

public class HomeReportLoader extends AsyncTaskLoader<HomeReport> {
    private OperationsListChangedReceiver dataChangedObserver;
    private HomeReport homeReport;

    public HomeReportLoader(Context context) {
        super(context);
    }

    @Override
    public HomeReport loadInBackground() {
        return ExpManApp.self().getDb()
                .getDataTable(OperationTable.class).getHomeReport();
    }

    @Override
    public void deliverResult(HomeReport result) {
        // The result is cached even while stopped, so the next onStartLoading can deliver it
        // without querying again.
        homeReport = result;
        if (this.isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (homeReport != null) {
            deliverResult(homeReport);
        }
        // The guard keeps this to one receiver per loader, however often loading restarts.
        if (dataChangedObserver == null) {
            dataChangedObserver = new OperationsListChangedReceiver(this);
        }
        // takeContentChanged returns and clears the flag left by onContentChanged while the loader
        // was stopped.
        if (takeContentChanged() || homeReport == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (homeReport != null) {
            homeReport = null;
        }

        if (dataChangedObserver != null) {

            // This pairs with the creation in onStartLoading or updateDataChangedObserver; after a
            // reset, the next start creates a fresh receiver.
            getContext().unregisterReceiver(dataChangedObserver);
            dataChangedObserver = null;
        }
    }

    /**
     * Recreates the receiver if a reset dropped it, without starting a load.
     */
    public void updateDataChangedObserver(){
        if (dataChangedObserver == null) {
            dataChangedObserver = new OperationsListChangedReceiver(this);
        }
    }
}
