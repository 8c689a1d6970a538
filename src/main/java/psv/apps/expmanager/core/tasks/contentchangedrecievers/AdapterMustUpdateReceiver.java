package psv.apps.expmanager.core.tasks.contentchangedrecievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.BaseExpandableListAdapter;

import psv.apps.expmanager.activities.categories.CategoryListAdapter;
import psv.apps.expmanager.core.classmodel.CategoryBase;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.classmodel.DataObjectListAdapter;

/**
 * Обновляет список при изменении содержимого
 */
public class AdapterMustUpdateReceiver<T extends DataObject> extends BroadcastReceiver {
    private final DataObjectListAdapter<T> adapter;
    private final BaseExpandableListAdapter expandableAdapter;

    /**
     * Registers itself with the adapter's context on creation; the action is the entity class name,
     * or CategoryBase's for groups and categories as the category tables send it, plus ".UPDATED". The owner has to unregister it.
     */
    public AdapterMustUpdateReceiver(DataObjectListAdapter<T> adapter){
        this.adapter = adapter;
        expandableAdapter = null;
        Class<?> entityClass = CategoryBase.class.isAssignableFrom(adapter.getEntityClass()) ? CategoryBase.class : adapter.getEntityClass();
        IntentFilter updateIntentFilter = new IntentFilter(entityClass.getName() + ".UPDATED");
        adapter.getContext().registerReceiver(this, updateIntentFilter);
    }

    /**
     * Category lists always listen on the CategoryBase action, whatever category subclass the
     * adapter shows.
     */
    public AdapterMustUpdateReceiver(CategoryListAdapter expandableAdapter){
        this.adapter = null;
        this.expandableAdapter = expandableAdapter;
        IntentFilter updateIntentFilter = new IntentFilter(CategoryBase.class.getName() + ".UPDATED");
        expandableAdapter.getContext().registerReceiver(this, updateIntentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (adapter != null){
            if(intent.getBooleanExtra("withReload", false)) {
                adapter.reloadAdapterList();
            }
            adapter.notifyDataSetChanged();
        }
        if (expandableAdapter != null){
            expandableAdapter.notifyDataSetChanged();
        }
    }
}
