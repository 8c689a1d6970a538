/*
 * Spinner adapter over the currency unit string array. Open drop-down rows show each raw entry.
 * The closed spinner shows the entry at the same position in a parallel display array, after a
 * coloured currency label. getView and getDropDownView both delegate to getCustomView, which picks
 * the layout and the rendering mode and reuses DataObjectComboAdapter's RowViewHolder through the
 * view tag.
 */
package psv.apps.expmanager.activities.reports.filter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.classmodel.DataObjectComboAdapter;

public class CurrencyAdapter extends ArrayAdapter<String> {
	private LayoutInflater mInflater;
	/**
	 * Parallel to the adapter's items: entry i here is the closed-spinner text for item i, so both
	 * arrays need the same length and order.
	 */
	private String[] currencyViewArr;

	public CurrencyAdapter(Context context) {
		super(context, R.layout.spinner_item, context.getResources().getStringArray(
				R.array.currensyunitlist));
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currencyViewArr = context.getResources().getStringArray(
				R.array.currensyunitlistview);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent,
				R.layout.spinner_dropdown_item, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent,
				R.layout.spinner_item, 1);
	}

	/**
	 * resource is the row layout to inflate; type 0 renders a drop-down row and type 1 the closed
	 * spinner.
	 */
	private View getCustomView(int position, View convertView,
			ViewGroup parent, int resource, int type) {

		DataObjectComboAdapter.RowViewHolder holder;
		if (convertView == null) {

			// Passing parent with attachToRoot false applies the parent's layout params without
			// adding the view to it.
			convertView = mInflater.inflate(resource, parent, false);
			holder = new DataObjectComboAdapter.RowViewHolder();
			holder.itemText = (TextView) convertView
					.findViewById(android.R.id.text1);

			convertView.setTag(holder);
		} else {
			holder = (DataObjectComboAdapter.RowViewHolder) convertView
					.getTag();
		}
		switch (type) {
		case 0:
			String item = getItem(position);
			holder.itemText.setText(item);
			break;
		case 1:
			// Indexed by position, so a display array shorter than the item array throws
			// ArrayIndexOutOfBoundsException.
			item = currencyViewArr[position];
			// The label inside the font tag is rendered in colour, then the display entry follows
			// in square brackets; after this case, control falls into default, which does nothing.
			holder.itemText.setText(Html.fromHtml("<font color=#33b5e5>"
					+ getContext().getString(R.string.currensy)
					+ ":</font>"
					+ " [" + item + "]"));

		default:
			break;
		}

		return convertView;
	}

	static class ViewHolder {
		public TextView itemText;
	}

}
