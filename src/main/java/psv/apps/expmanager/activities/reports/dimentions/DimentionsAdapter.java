/*
 * Binds each report group to a row that shows its name and a checkbox mirroring its checked flag.
 * The list passed in is the adapter's backing list, so changes made to it elsewhere appear after
 * notifyDataSetChanged. Child views are cached in a holder stored in each row's tag, so recycled
 * rows skip the lookups. The checkbox only displays state, and toggling happens in the owning
 * list's click handler.
 */
package psv.apps.expmanager.activities.reports.dimentions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.ReportGroup;

public class DimentionsAdapter extends ArrayAdapter<ReportGroup> {
	
	private LayoutInflater mInflater;
	
	public DimentionsAdapter(Context context, List<ReportGroup> objects) {
		super(context, R.layout.grouprow, objects);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class ViewHolder {
		TextView groupName;
		CheckBox checked;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grouprow, null);
			holder = new ViewHolder();
			holder.groupName = (TextView)convertView.findViewById(R.id.GroupNameField);
			holder.checked = (CheckBox)convertView.findViewById(R.id.IsCkeckedGroup);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ReportGroup item = getItem(position);
		holder.groupName.setText(item.getName());
		// The checkbox state is set from the model on every bind, so a recycled row never keeps
		// another group's state.
		holder.checked.setChecked(item.isChecked());
		return convertView;
	}
}
