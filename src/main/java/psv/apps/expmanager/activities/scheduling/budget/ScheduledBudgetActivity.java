/*
 * Shows the scheduled budgets as a list inside a single-frame activity and opens the budget editor
 * for one of them. The activity installs a ScheduledBudgetFragment once. That fragment starts a
 * list loader, and each time loading finishes it either builds a ScheduledBudgetAdapter or asks
 * the existing one to refresh. Taps and the context menu's edit entry both lead to
 * editScheduledBudget, while delete hands the budget to a shared dialog. The activity also records
 * each receiver registered through it and unregisters any that remain when it is destroyed.
 */
package psv.apps.expmanager.activities.scheduling.budget;

import android.content.BroadcastReceiver;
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
import psv.apps.expmanager.activities.budgets.AddEditBudgetActivity;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.ExtendedListFragment;
import psv.apps.expmanager.core.tasks.loaders.ListLoadersManager;
import psv.apps.expmanager.core.utils.Utils;

public class ScheduledBudgetActivity extends SherlockFragmentActivity
{
    /**
     * Tracks registered receivers so that any still registered are unregistered in onDestroy
     */
    private List<BroadcastReceiver> recieverList = new ArrayList<BroadcastReceiver>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // already uses it; setting it after inflation would leave the views on the previous theme.
        this.setTheme(Utils.getCurrentTheme(this));
        this.setContentView(R.layout.frame);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);      
        
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frame);
        // After a configuration change the fragment manager restores the fragment into the frame
        // by itself, so adding one only when none is found keeps a second list from being stacked
        // on top.
        if (fragment == null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.frame, new ScheduledBudgetActivity.ScheduledBudgetFragment());
            ft.commit();
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up button closes this screen; every item, home included, is still
        // passed on to the superclass afterwards.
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
        // Only receivers recorded by registerReceiver reach the platform call. Unregistering an
        // unknown receiver, or the same one twice, therefore does nothing instead of raising the
        // platform's IllegalArgumentException.
        if (recieverList.contains(receiver))
        {
            recieverList.remove(receiver);
            super.unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDestroy()
    {
        // This calls the superclass directly because this class's own unregisterReceiver would
        // remove entries from recieverList while it is being iterated, which throws
        // ConcurrentModificationException.
        for(BroadcastReceiver receiver : recieverList)
        {
            super.unregisterReceiver(receiver);
        }
        recieverList.clear();
        
        super.onDestroy();
    }
    
    /**
     * Scheduled budget fragment. Lists scheduled budgets.
     */
    public static class ScheduledBudgetFragment extends ExtendedListFragment implements LoaderManager.LoaderCallbacks<DataObjectList<Budget>>
    {
        ListView lv;
        ScheduledBudgetAdapter adapter;
        private ListLoadersManager.ScheduledBudgetListLoader loader;
        /**
         * Holds the menu info of the most recent context menu choice; because it is static, it is
         * shared by every instance of this fragment.
         */
        static AdapterView.AdapterContextMenuInfo info;
        
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The fragment instance, its loader and its fields survive configuration changes and
            // only the view is rebuilt, which is why onDestroyView drops the adapter.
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
                    // If the item at position 2 has a negative id, the selection moves on to
                    // position 3.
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
                    editScheduledBudget(adapter.getItem(position));
                }
            });
            // A progress indicator is shown until onLoadFinished reveals the list.
            setListShown(false);
            // The loader uses id 0 on the activity's loader manager. An existing loader with that
            // id is reused and its result delivered again; otherwise onCreateLoader is called.
            getActivity().getSupportLoaderManager().initLoader(0,null,this);
            registerForContextMenu(lv);
        }
   
        @Override
        public Loader<DataObjectList<Budget>> onCreateLoader(int id, Bundle args)
        {
            // The new loader is stored in the field as well as returned to the loader manager.
            loader = new ListLoadersManager.ScheduledBudgetListLoader(getActivity());
            return loader;
        }

        @Override
        public void onLoadFinished(
                Loader<DataObjectList<Budget>> loader,
                DataObjectList<Budget> data)
        {
            // The first result after a view is created builds the adapter and binds it to the
            // current ListView, and later results only refresh it. The adapter queries the
            // scheduled budgets itself in its constructor.
            if (adapter == null)
            {
                adapter = new ScheduledBudgetAdapter(getActivity());
                lv.setAdapter(adapter);
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
            // The list is animated in only while the fragment is resumed; otherwise it is shown at
            // once.
            if (isResumed())
                setListShown(true);
            else
                setListShownNoAnimation(true);
        }

        @Override
        public void onLoaderReset(Loader<DataObjectList<Budget>> loader)
        {
        }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
        {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.budget_listcontextmenu,menu);
            menu.setHeaderTitle(R.string.chooseaction);
            // The shared budget menu also has a copy entry, which is hidden for scheduled budgets.
            menu.findItem(R.id.BudgetCopyMenuItem).setVisible(false);
        }
        
        @Override
        public boolean onContextItemSelected(android.view.MenuItem item)
        {
            // The menu info carries the adapter position of the long-pressed row, which the cases
            // below use to fetch the budget from the list view.
            info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            switch (item.getItemId())
            {
                case R.id.BudgetEditMenuItem:    
                {
                    editScheduledBudget((Budget) lv.getItemAtPosition(info.position));
                    break;
                }
                case R.id.BudgetDeleteMenuItem:
                {
                    Utils.showDeleteDialog(getActivity(), (Budget) lv.getItemAtPosition(info.position));
                    break;
                }
            default:
                break;
            }
            // Handled or not, every choice falls through to the superclass, whose result is
            // returned.
            return super.onContextItemSelected(item);
        }
        
        final void editScheduledBudget(Budget budget)
        {
            // The editor receives the budget's id, MainActivity.af, and a scheduled flag set to
            // true.
            Intent intent=new Intent(getActivity(), AddEditBudgetActivity.class);
            intent.putExtra("psv.apps.expmanager.id", budget.getId());
            intent.putExtra("psv.apps.expmanager.AF", MainActivity.af);
            intent.putExtra("psv.apps.expmanager.scheduled", true);
            startActivity(intent);
        }
        
        @Override
        public void onDestroyView()
        {
            // Clearing the adapter makes the next onLoadFinished build a new one for the recreated
            // ListView, instead of refreshing an adapter bound to the destroyed view.
            adapter = null;
            super.onDestroyView();
        }
    }
}
