/*
 * Lists the scheduled operations in a single-frame activity and opens the operation editor for one
 * of them after a confirmation warning. The activity installs a ScheduledOperationFragment once.
 * That fragment starts a list loader, and each time loading finishes it either builds a
 * ScheduledOperationsAdapter or has the existing one update itself. Taps and the context menu's
 * edit entry both go through editScheduledOperation, which shows a warning dialog first, while
 * delete hands the operation to a shared dialog. The activity records each receiver registered
 * through it and unregisters any that remain in onDestroy.
 */
package psv.apps.expmanager.activities.scheduling.operation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.AddEditOperationActivity;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.ExtendedListFragment;
import psv.apps.expmanager.core.tasks.loaders.ListLoadersManager;
import psv.apps.expmanager.core.utils.Utils;

public class ScheduledOperationActivity extends SherlockFragmentActivity
{
 
    
    /**
     * Tracks registered receivers so that any still registered are unregistered in onDestroy
     */
    private List<BroadcastReceiver> recieverList = new ArrayList<BroadcastReceiver>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the views inflated from the frame layout pick
        // it up.
        this.setTheme(Utils.getCurrentTheme(this));
        this.setContentView(R.layout.frame);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);      
        
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frame);
        // When the activity is recreated, the fragment manager restores the existing fragment into
        // the frame, so adding one only when none is found avoids a duplicate list.
        if (fragment == null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.frame, new ScheduledOperationFragment());
            ft.commit();
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes this activity; every item, home included, then still goes to the
        // superclass.
        switch(item.getItemId())
        {
            case android.R.id.home:
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver,
            IntentFilter filter)
    {
        recieverList.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        // Only receivers recorded by registerReceiver are passed to the platform. A repeated or
        // unknown unregister call therefore does nothing instead of raising the platform's
        // IllegalArgumentException.
        if (recieverList.contains(receiver))
        {
            recieverList.remove(receiver);
            super.unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The superclass is called directly because this class's unregisterReceiver removes
        // entries from recieverList, and doing that during the loop would throw
        // ConcurrentModificationException.
        for(BroadcastReceiver receiver : recieverList)
        {
            super.unregisterReceiver(receiver);
        }
        recieverList.clear();
        
        super.onDestroy();
    }
    
    public static class ScheduledOperationFragment extends ExtendedListFragment implements LoaderManager.LoaderCallbacks<DataObjectList<Operation>>
    {
        ListView lv;
        ScheduledOperationsAdapter adapter;
        private ListLoadersManager.ScheduledOperationListLoader loader;
        /**
         * Holds the menu info of the most recent context menu choice; as a static field it is
         * shared across every instance of the fragment.
         */
        static AdapterView.AdapterContextMenuInfo info;
        
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the loader and fields across configuration changes;
            // only the view is rebuilt, so onDestroyView clears the adapter.
            setRetainInstance(true);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            lv = getListView();
            
            lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                //skip items with a negative id
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // If the item at position 4 has a negative id, the selection is pushed on to
                    // position 5.
                    if(adapter.getItem(position).getId()<0)
                        lv.setSelection(position+1);                
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,long id)
                {
                    editScheduledOperation(adapter.getItem(position));
                }
            });
            // Shows the progress indicator until the first result arrives in onLoadFinished.
            setListShown(false);
            // The loader uses id 0 on the activity's loader manager, so a loader already created
            // under that id is reused and its data redelivered; otherwise onCreateLoader builds
            // one.
            getActivity().getSupportLoaderManager().initLoader(0,null,this);
            registerForContextMenu(lv);
        }
   
        @Override
        public Loader<DataObjectList<Operation>> onCreateLoader(int id, Bundle args)
        {
            // The loader is kept in the field as well as handed back to the loader manager.
            loader = new ListLoadersManager.ScheduledOperationListLoader(getActivity());
            return loader;
        }

        @Override
        public void onLoadFinished(
                Loader<DataObjectList<Operation>> loader,
                DataObjectList<Operation> data)
        {
            // A freshly created view gets a new adapter bound to the current ListView. Otherwise
            // notifyDataSetChanged runs, which ScheduledOperationsAdapter redirects to
            // updateAdapter. The adapter fetches the scheduled operations itself.
            if (adapter == null)
            {
                adapter = new ScheduledOperationsAdapter(getActivity());
                lv.setAdapter(adapter);
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
            // The list is animated in only while the fragment is resumed; otherwise it appears
            // without animation.
            if (isResumed())
                setListShown(true);
            else
                setListShownNoAnimation(true);
        }

        @Override
        public void onLoaderReset(Loader<DataObjectList<Operation>> loader)
        {
        }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
        {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.operation_listcontextmenu,menu);
            menu.setHeaderTitle(R.string.chooseaction);
            // The shared operation menu also has a copy entry, which is hidden for scheduled
            // operations.
            menu.findItem(R.id.OperationCopyMenuItem).setVisible(false);
        }
        
        @Override
        public boolean onContextItemSelected(android.view.MenuItem item)
        {
            // The menu info gives the adapter position of the long-pressed row, which the cases
            // below use to fetch the operation from the list view.
            info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            switch (item.getItemId())
            {
                case R.id.OperationEditMenuItem:    
                {
                    editScheduledOperation((Operation) lv.getItemAtPosition(info.position));
                    break;
                }
                case R.id.OperationDeleteMenuItem:
                {
                    Utils.showDeleteDialog(getActivity(), (Operation) lv.getItemAtPosition(info.position));
                    break;
                }
            default:
                break;
            }
            // Whatever was chosen, the call still reaches the superclass, whose result is
            // returned.
            return super.onContextItemSelected(item);
        }
        
        /**
         * The editor is not opened directly: a warning dialog appears first, and only its OK
         * button starts the edit screen. The operation is final so the button listener can read
         * it.
         */
        final void editScheduledOperation(final Operation operation)
        {
            AlertDialog.Builder editWarnBuilder = new AlertDialog.Builder(getActivity());
            // With setCancelable(false), back or an outside tap does not dismiss the warning, so
            // the user has to press OK or cancel.
            editWarnBuilder.setMessage(R.string.editschedulwarn)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) 
                {
                    // The editor receives the operation's id, MainActivity.af, and a scheduled
                    // flag set to true.
                    Intent intent=new Intent(getActivity(), AddEditOperationActivity.class);
                    intent.putExtra("psv.apps.expmanager.id", operation.getId());
                    intent.putExtra("psv.apps.expmanager.AF", MainActivity.af);
                    intent.putExtra("psv.apps.expmanager.scheduled", true);
                    startActivity(intent);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel only closes the dialog, and no editor is started.
                    dialog.cancel();
                }
            });
            editWarnBuilder.setTitle(R.string.warning);
            editWarnBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog editWarnalert = editWarnBuilder.create();
            editWarnalert.show();
        }
        
        @Override
        public void onDestroyView()
        {
            // Dropping the adapter makes the next onLoadFinished create one for the recreated
            // ListView, rather than updating an adapter tied to the destroyed view.
            adapter = null;
            super.onDestroyView();
        }
    }
}
