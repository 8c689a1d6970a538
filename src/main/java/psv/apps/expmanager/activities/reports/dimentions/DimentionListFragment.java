/*
 * Lets the user choose and reorder report grouping dimensions. The list arrives in the activity's
 * intent as "grList". The group whose field name is "Currensy" is taken out before display, so it
 * can be neither toggled nor moved. Taps toggle a group's checked flag, and drags from the handle
 * reorder grList and renumber positions. OK puts the currency group back at the front and returns
 * the list as the activity result, while Cancel finishes without setting one.
 */
package psv.apps.expmanager.activities.reports.dimentions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.ReportGroup;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class DimentionListFragment extends SherlockListFragment {
	
	private ArrayList <ReportGroup> grList;
    private ReportGroup currencyGroup;
    private DimentionsAdapter adapter;
    private DragSortListView lv;
    private DragSortController mController;
    
	/**
	 * The adapter wraps grList, so moving the item within grList reorders the rows. Positions are
	 * then renumbered from 2, for example 2, 3, 4 for three groups.
	 */
	private DragSortListView.DropListener onDrop= 
			new DragSortListView.DropListener(){
				@Override
				public void drop(int from, int to) {
                    ReportGroup item = adapter.getItem(from);
                    grList.remove(item);
                    grList.add(to, item);
                    for(int i=0;i<grList.size();i++){
                    	adapter.getItem(i).setPosition(i+2);
                    }
                    adapter.notifyDataSetChanged();
				}
			};
			
    /**
     * Removes through the adapter, which drops the item from the shared grList.
     */
    private DragSortListView.RemoveListener onRemove = 
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    adapter.remove(adapter.getItem(which));
                }
            };
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps grList and the separated currency group across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		grList = (ArrayList<ReportGroup>)getActivity().getIntent()
				.getSerializableExtra("grList");
		// Removing inside the for-each is followed at once by break, so the iterator is never
		// advanced after the change.
		for(ReportGroup item: grList){
			if(item.getReportFieldName().equals("Currensy")){
				currencyGroup = item;
				grList.remove(item);
				break;
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast needs list_reorder_form to supply a DragSortListView as the list.
		lv = (DragSortListView)getListView();
		adapter = new DimentionsAdapter(getActivity(), grList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listview,
					View view, int position, long id) {
				ReportGroup group = adapter.getItem(position);
				group.setChecked(!group.isChecked());
				adapter.notifyDataSetChanged();
			}
		});
		 
		// Dragging
		mController = new DragSortController(lv);
		mController.setDragHandleId(R.id.dragicon);
		// Drag-to-remove is off, so only reordering is enabled, and a drag starts on touch-down at
		// the handle.
		mController.setRemoveEnabled(false);
		mController.setSortEnabled(true);
		mController.setDragInitMode(DragSortController.ON_DOWN);
	 
		lv.setFloatViewManager(mController);
		lv.setOnTouchListener(mController);
		lv.setDragEnabled(true);
		
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container the fragment has no view.
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.list_reorder_form,
				container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.savecancelmenu, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.okmenuitem:
			Intent data = new Intent();
			// Restores the currency group as the first element before returning the list, so the
			// caller receives the full set of groups.
			grList.add(0, currencyGroup);
			data.putExtra("grList", grList);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();			
			break;
		case R.id.cancelmenuitem:
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
