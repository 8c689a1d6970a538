/*
 * Shows the operations list in a single shared list fragment. Tapping a row opens the add/edit
 * screen, and a long-press menu offers edit, copy and delete. Loader id 2 is started in
 * onActivityCreated and feeds onLoadFinished, which builds the adapter on the first delivery with
 * the shared Filter and a filter listener, and afterwards only notifies it. The Filter lives as
 * long as the fragment: the filter dialog's result is copied into it, and the clear action reloads
 * it. Either change asks the adapter to refilter, while the listener hides the list until
 * filtering ends. The clear-filter action is visible only while the filter is not clean.
 */
package psv.apps.expmanager.activities.operations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.activities.reports.filter.FilterDialogActivity;
import psv.apps.expmanager.activities.scheduling.operation.ScheduledOperationActivity;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.ExtendedListFragment;
import psv.apps.expmanager.core.tasks.loaders.ListLoadersManager;
import psv.apps.expmanager.core.utils.Utils;

public class OperationListTab extends ExtendedListFragment implements LoaderManager.LoaderCallbacks<DataObjectList<Operation>>{

	private OperationListAdapter adapter;
	private ListView lv;
	
	/**
	 * Static, so it is shared by every instance; it holds the menu info of the last context item
	 * chosen, and its position picks the operation acted on.
	 */
	static AdapterView.AdapterContextMenuInfo info;
	
	/**
	 * Kept so the clear-filter action can be shown or hidden when the filter changes; it is null
	 * until the options menu is built, which cleanFilterMenuItemShown checks.
	 */
	private MenuItem cleanFilterMenuItem;
	/**
	 * One Filter for the fragment's whole life; dialog results are copied into it rather than
	 * replacing it, so an adapter built with it sees each change.
	 */
	private final Filter filter = new Filter();
	
	public Filter getFilter() {
		return filter;
	}

	private static OperationListTab instance;
	
	/**
	 * Returns the same fragment on every call until destroy sets the field back to null, and then
	 * makes a new one.
	 */
	public static OperationListTab getInstance(){
		if (instance == null){
			instance = new OperationListTab();
		}
		
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// A retained fragment keeps its filter and fields across activity re-creation, but
		// onDestroyView still drops the adapter so the new list view gets its own.
		setRetainInstance(true);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
                      
        lv = getListView();
        lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// rows with a negative id are not operations, so move the selection past them
				if (adapter.getItem(position).getId()<0){
					lv.setSelection(position+1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> list, View arg1,
					int selectedItem, long arg3) {
				
					Intent intent = new Intent(getActivity(), AddEditOperationActivity.class);
					// The row's operation id goes in the extra so the add/edit screen opens that
					// operation; unlike the menu paths, no copy or AF extra is added.
					intent.putExtra("psv.apps.expmanager.id", adapter.getItem(selectedItem).getId());
					startActivity(intent);
				
			}
        	
        });
        
        // The list stays hidden behind the progress view until the first load arrives in
        // onLoadFinished.
        setListShown(false);
        
        // initLoader reuses an existing loader with id 2 on the activity's manager, so a retained
        // fragment reconnects to it instead of starting a new load.
        getActivity().getSupportLoaderManager().initLoader(
	    			2, null, this);
        
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        
    }
	
	@Override
	public Loader<DataObjectList<Operation>> onCreateLoader(int id, Bundle args) {
		// Each new loader is an OperationListLoader tied to the current activity.
		return new ListLoadersManager.OperationListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<DataObjectList<Operation>> loader,
			DataObjectList<Operation> data) {
		
		// The adapter is built on the first delivery after a new view. Later deliveries only
		// notify it. data itself is not handed to the adapter here.
		if (getActivity() != null){
			if (adapter == null){
				adapter = new OperationListAdapter(getActivity(), filter, onFilterListener);
				lv.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
        // While the adapter is filtering the list stays hidden; onFinishFiltered in the listener
        // shows it instead.
        if (onFilterListener.isStarted() == false){
	        // The list is shown with animation only when the fragment is on screen; otherwise it
	        // is shown without it.
	        if (isResumed()) {
	        	setListShown(true);
	        } else {
	        	setListShownNoAnimation(true);
	        }
		}
    }

    @Override
	public void onLoaderReset(Loader<DataObjectList<Operation>> loader) {}
    
    @Override
    public void onDestroyView(){
    	// The adapter belongs to the list view being destroyed; clearing it makes the next
    	// onLoadFinished build and attach a fresh one.
    	adapter = null;
    	super.onDestroyView();
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Each item's id is its own string resource id, which is what onOptionsItemSelected
		// switches on.
		menu.add(0, R.string.addoperation, 0, R.string.addoperation)
    		.setIcon(R.drawable.ic_action_add)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, R.string.scheduledoperations, 1, R.string.scheduledoperations)
		.setIcon(R.drawable.ic_action_calendar)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, R.string.filters, 2, R.string.filters)
    		.setIcon(R.drawable.ic_action_filter)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    
		cleanFilterMenuItem = menu.add(0, R.string.clearfilter, 3, R.string.clearfilter)
    		.setIcon(R.drawable.ic_action_filter_clear);
    		cleanFilterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// The clear action appears only when the filter holds choices, for example after the
		// dialog returns a non-clean filter.
		cleanFilterMenuItemShown(! filter.isClean());
		
		super.onCreateOptionsMenu(menu, inflater);
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
        case R.string.addoperation:{
            Intent intent = new Intent(getActivity(), AddEditOperationActivity.class);
            // MainActivity.af is passed to the add/edit screen as it stands.
            intent.putExtra("psv.apps.expmanager.AF", MainActivity.af);
            startActivity(intent);
            break;
            }
        case R.string.scheduledoperations:{
        	// Scheduled operations open only when MainActivity.af is true; otherwise a short toast
        	// shows the reqadsfree text.
        	if(MainActivity.af){
        		startActivity(new Intent(getActivity(), ScheduledOperationActivity.class));
        	}else{
        		Toast.makeText(getActivity(), getString(R.string.reqadsfree), Toast.LENGTH_SHORT).show();
        	}
        	break;
        	}
        case R.string.filters:{
                Intent filterIntent = new Intent(getActivity(), FilterDialogActivity.class);
                // The current filter goes to the dialog as an extra and comes back under the same
                // key in onActivityResult.
                filterIntent.putExtra("filter", filter);
                startActivityForResult(filterIntent, FilterDialogActivity.FILTER);
                break;
        }
        case R.string.clearfilter:
        	// reload resets the shared filter in place, and filter(null) refilters with it. The
        	// case then falls through into the empty default.
        	filter.reload();
        	if (adapter != null){
        		adapter.filter(null);
        	}
        	cleanFilterMenuItemShown(false);
        default:
			break;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      getActivity().getMenuInflater().inflate(R.menu.operation_listcontextmenu, menu);
      menu.setHeaderTitle(R.string.chooseaction);
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	// The menu info is stored before the switch, because every branch reads info.position to
    	// pick the pressed row's operation.
    	info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
    	switch (item.getItemId())
      	{
      	  case R.id.OperationEditMenuItem:{
      		Intent intent = new Intent(getActivity(), AddEditOperationActivity.class);
    		intent.putExtra("psv.apps.expmanager.id", adapter.getItem(info.position).getId());
    		intent.putExtra("psv.apps.expmanager.AF", MainActivity.af);
    		startActivity(intent);
    		break;
    	  }
      	  case R.id.OperationCopyMenuItem:{
      		Intent intentCopy = new Intent(getActivity(), AddEditOperationActivity.class);
      		intentCopy.putExtra("psv.apps.expmanager.id", adapter.getItem(info.position).getId());
      		intentCopy.putExtra("psv.apps.expmanager.AF", MainActivity.af);
      		// Same as edit, plus the copy flag set to true.
      		intentCopy.putExtra("psv.apps.expmanager.copy", true);
    		startActivity(intentCopy);
            break;
      	  }
      	  case R.id.OperationDeleteMenuItem:
      	    // The delete dialog is handed the pressed row's operation object itself, not its id.
      	    Utils.showDeleteDialog(getActivity(), adapter.getItem(info.position));
      	  	break;
      	  default:
      	    break;
      	}
      
      return super.onContextItemSelected(item);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the filter dialog changes anything; a cancelled result
        // leaves the filter as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == FilterDialogActivity.FILTER) {
            Filter newFilter = (Filter) data.getSerializableExtra("filter");
            // Copied into the final field, so the adapter, which holds that object, filters by the
            // new values.
            newFilter.copyTo(filter);
            cleanFilterMenuItemShown(! filter.isClean());
            if (adapter != null){
            	// The adapter is asked to refilter only if it exists; otherwise the next adapter
            	// is built with the updated filter.
            	adapter.filter("filter");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public OperationListAdapter getAdapter() {
		return adapter;
	}

    private void cleanFilterMenuItemShown(boolean value) {
    	if (cleanFilterMenuItem != null){
    		cleanFilterMenuItem.setVisible(value);
    	}
    }
	
	/**
	 * Handed to the adapter when it is built. It hides the list while filtering runs and shows it
	 * when filtering ends, animating only if the fragment is resumed.
	 */
	private OperationListAdapter.OnFilterListener onFilterListener = new OperationListAdapter.OnFilterListener(){

		@Override
		void onStartFiltered() {
			 setListShown(false);
		}

		@Override
		void onFinishFiltered() {
			if (isResumed()) {
	        	setListShown(true);
	        } else {
	        	setListShownNoAnimation(true);
	        }
		}
		
	};
	
	/**
	 * Clears the shared instance so the next getInstance call creates a new fragment.
	 */
	public static void destroy() {
		instance = null;
	}
}
