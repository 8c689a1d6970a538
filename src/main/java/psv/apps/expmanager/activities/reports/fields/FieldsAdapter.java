/*
 * Adapts a name-to-Boolean map for a list. The row items are the map's keys, copied into an array
 * once at construction. Each checkbox is read from the live map on every getView call, so changing
 * a value and calling notifyDataSetChanged updates the rows.
 */
package psv.apps.expmanager.activities.reports.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Map;

import psv.apps.expmanager.R;

public class FieldsAdapter extends ArrayAdapter<Object> {

	private LayoutInflater mInflater;

	private Map<String, Boolean> fields;

	public FieldsAdapter(Context context, Map<String, Boolean> fields) {
		// Row order follows the map's key iteration order, and keys added to the map after
		// construction never appear as rows.
		super(context, R.layout.fieldrow, fields.keySet().toArray());
		this.fields = fields;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A fresh row caches its child views in a holder stored as the view's tag, so recycled
		// rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fieldrow, null);

			holder = new ViewHolder();
			holder.fieldName = (TextView) convertView
					.findViewById(R.id.FieldNameField);

			holder.checked = (CheckBox) convertView
					.findViewById(R.id.IsFieldCheckedField);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String name = getItem(position).toString();

		// Every key other than "sum" is shown with the quantity label.
		if (name.equals("sum")) {
			holder.fieldName.setText(getContext().getString(R.string.sum));
		} else {
			holder.fieldName.setText(getContext().getString(R.string.quantity));
		}

		// The value is unboxed here, so a null value in the map would throw.
		holder.checked.setChecked(fields.get(name));

		return convertView;
	}

	private static class ViewHolder {
		TextView fieldName;
		CheckBox checked;
	}

}
