package psv.apps.expmanager.core.tasks.contentchangedrecievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.Loader;

/**
 * Tells the loader its content changed when the operations list changes. Registers itself on
 * creation; the owner has to unregister it.
 */
public class OperationsListChangedReceiver extends BroadcastReceiver {
    public static final String ACTION = "psv.app.expmanager.OPERATIONSLIST_CHANGED";
    private final Loader<?> loader;

    public OperationsListChangedReceiver(Loader<?> loader){
        this.loader = loader;
        loader.getContext().registerReceiver(this, new IntentFilter(ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        loader.onContentChanged();
    }
}
