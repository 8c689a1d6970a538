/*
 * Binds each ReportSave to a row showing its name and a radio button that marks the default save,
 * and turns a tap on a radio button into a new default. getView reuses rows through RowViewHolder
 * and raises isDrawing while it sets the button state, so the listener it installs ignores the
 * programmatic setChecked. Only user taps reach setDefaultType, which stores the choice and
 * rewrites the flags of the loaded list.
 */
package psv.apps.expmanager.activities.reports.saves;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.classmodel.DataObjectListAdapter;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.tables.ReportSaveTable;

public class ReportSaveListAdapter extends DataObjectListAdapter<ReportSave>
{
	boolean isDrawing;

	public ReportSaveListAdapter(Context context)
	{
		super(context, R.layout.reportsaverow, true);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		isDrawing = true;
		RowViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(rowViewResourceId, null);
			holder = new RowViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.ReportSaveNameField);
			holder.isDefault = (RadioButton) convertView.findViewById(R.id.IsRepSaveDefCheckBox);
			convertView.setTag(holder);
		}
		else
		{
			holder = (RowViewHolder) convertView.getTag();
		}
		final ReportSave item = adapterList.get(position);
		if (item != null)
		{
			// The listener is installed before setChecked and replaced on every bind, so a
			// recycled row's button acts on the item it now shows.
			holder.isDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (!isDrawing)
					{
						setDefaultType(item, isChecked);
					}
				}
			});
			holder.name.setText(item.getName());
			holder.isDefault.setChecked(Utils.IntToBool(item.getIsDefault()));
			isDrawing = false;
		}
		return convertView;
	}

	protected void setDefaultType(ReportSave item, boolean isChecked)
	{
		if (isChecked)
		{
			// After the stored default changes, items with this id get flag 1 and all others 0;
			// for example, choosing id 7 clears an earlier default held by id 3.
			ExpManApp.self().getDb().getDataTable(ReportSaveTable.class).setDefault(item.getId());
			for (int i = 0; i < adapterList.size(); i++)
			{
				ReportSave t = adapterList.get(i);
				if (t.getId() != item.getId())
				{
					t.setIsDefault(0);
				}
				else
				{
					t.setIsDefault(1);
				}
			}
		}
		// This also runs on an uncheck, redrawing the rows so the other radio buttons show the
		// updated flags.
		notifyDataSetChanged();
	}

	private static class RowViewHolder
	{
		public TextView name;
		public RadioButton isDefault;
	}
}
