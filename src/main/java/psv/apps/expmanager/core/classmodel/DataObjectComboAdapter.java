/*
 * getView and getDropDownView both go through getRowView. It inflates a row only when no recycled
 * view is given and keeps the row's text view in a holder in the view's tag. rowViewResourceId,
 * mInflater and adapterList come from DataObjectListAdapter.
 */
package psv.apps.expmanager.core.classmodel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import psv.apps.expmanager.R;

/**
 * Spinner adapter showing each object's name, in spinner_item rows and spinner_dropdown_item
 * drop-down rows.
 */
public abstract class DataObjectComboAdapter<T extends DataObject> extends DataObjectListAdapter<T>
{
	public DataObjectComboAdapter(Context context)
	{
		super(context, R.layout.spinner_item, true);
	}
	
	public DataObjectComboAdapter(Context context, DataObjectList<T> objectList)
	{
		super(context, R.layout.spinner_item, objectList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getRowView(position, convertView, parent, rowViewResourceId);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getRowView(position, convertView, parent, R.layout.spinner_dropdown_item);
	}
	
	private View getRowView(int position, View convertView, ViewGroup parent, int resource)
	{
		RowViewHolder holder;
		// A recycled view must come from this method, because its tag is cast to RowViewHolder;
		// both layouts get the same tag, so either kind can be reused.
		if (convertView == null)
		{
			convertView = mInflater.inflate(resource, parent, false);
			holder = new RowViewHolder();
			holder.itemText = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		}
		else
		{
			holder = (RowViewHolder) convertView.getTag();
		}
		T item = adapterList.get(position);
		if (item != null)
			holder.itemText.setText(item.getName());
		return convertView;
	}
	
	public static class RowViewHolder
	{
		public TextView itemText;
	}
}
