/*
 * Backs a combo of ReportSave items and finds the first one whose isDefault flag is 1, returning
 * its index, or -1 when none is, so callers can preselect it.
 */
package psv.apps.expmanager.activities.reports.saves;

import android.content.Context;

import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.classmodel.DataObjectComboAdapter;

public class ReportSaveComboAdapter extends DataObjectComboAdapter<ReportSave>
{
	public ReportSaveComboAdapter(final Context context)
	{
		super(context);
	}

	public int getIsDefaultPosition()
	{
		for (ReportSave item : adapterList)
		{
			if (item.getIsDefault() == 1)
			{
				return adapterList.indexOf(item);
			}
		}
		return -1;
	}
}
