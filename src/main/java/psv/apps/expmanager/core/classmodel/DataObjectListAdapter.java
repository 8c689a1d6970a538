/*
 * ArrayAdapter base that serves rows from a DataObjectList instead of from ArrayAdapter's own
 * storage, so count, item and item id all read adapterList. The list comes from the caller, or
 * from the database for the entity class bound to T in the subclass. Each instance creates an
 * AdapterMustUpdateReceiver on itself, and unregisterAdapterObserver releases it.
 * reloadAdapterList asks the database to load that class's table again.
 */
package psv.apps.expmanager.core.classmodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.tasks.contentchangedrecievers.AdapterMustUpdateReceiver;
import psv.apps.expmanager.core.utils.ReflectionUtils;

public abstract class DataObjectListAdapter<T extends DataObject> extends ArrayAdapter<T>
{
	protected int rowViewResourceId;
	protected LayoutInflater mInflater;
	protected Context mContext;
	protected DataObjectList<T> adapterList;
	private AdapterMustUpdateReceiver<T> adapterMustUpdateReceiver;
	
	/**
	 * Row view types for subclasses that mix items and separators, so TYPE_MAX_COUNT is 2.
	 */
	protected static final int TYPE_ITEM = 0;
	protected static final int TYPE_SEPARATOR = 1;
	protected static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	
	public DataObjectListAdapter(Context context, int rowViewResourceId, boolean autoLoad)
	{
		super(context, rowViewResourceId);
		adapterList = ExpManApp.self().getDb().getObjectList(getEntityClass(), autoLoad);
		initAdapter(context, rowViewResourceId);
	}
	
	public DataObjectListAdapter(Context context, int rowViewResourceId, DataObjectList<T> objectList)
	{
		super(context, rowViewResourceId);
		adapterList = objectList;
		initAdapter(context, rowViewResourceId);
	}
	
	private void initAdapter(Context context, int rowViewResourceId)
	{
		adapterMustUpdateReceiver = new AdapterMustUpdateReceiver<T>(this);
		this.rowViewResourceId = rowViewResourceId;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With notification off, ArrayAdapter's own add, remove and clear do not trigger
		// notifyDataSetChanged by themselves.
		this.setNotifyOnChange(false);
	}
	
	@Override
	public int getCount()
	{
		return adapterList.size();
	}
	
	@Override
	public long getItemId(int position)
	{
		// Row ids are object ids, which matches getPositionById; a position outside the list has none.
		return position < 0 || position >= adapterList.size() ? AdapterView.INVALID_ROW_ID : adapterList.get(position).getId();
	}
	
	@Override
	public T getItem(int position)
	{
		return adapterList.get(position);
	}
	
	public int getPositionById(int id)
	{
		return adapterList.getPositionById(id);
	}
	
	public Class getEntityClass()
	{
		// This reads the class bound to T, index 0 of DataObjectListAdapter, from the concrete
		// subclass. The autoLoad constructor uses it to choose the table list.
		return ReflectionUtils.getGenericParameterClass(getClass(), DataObjectListAdapter.class, 0);
	}
	
	public void reloadAdapterList()
	{
		// The returned list is discarded, and adapterList keeps the same reference.
		ExpManApp.self().getDb().loadDataList(getEntityClass());
	}
	
	public void unregisterAdapterObserver()
	{
		// The null check lets repeated calls do no harm: the receiver is unregistered once and
		// then dropped.
		if (adapterMustUpdateReceiver != null)
		{
			getContext().unregisterReceiver(adapterMustUpdateReceiver);
			adapterMustUpdateReceiver = null;
		}
	}
}
