/*
 * Turns the budget list into rows for a list view, optionally grouped under "active" and "not
 * active" header rows. reloadSeparatorItems sorts the inherited adapterList and copies it into
 * mData, adding header Budgets that carry negative ids. getItemViewType, isEnabled and getView all
 * tell header rows from budget rows by that negative id. notifyDataSetChanged rebuilds mData
 * before the base class notifies the view, so getCount and getItem always read the rebuilt list.
 */
package psv.apps.expmanager.activities.budgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataObjectListAdapter;
import psv.apps.expmanager.core.utils.Utils;

public class BudgetListAdapter extends DataObjectListAdapter<Budget> {

	/**
	 * True for the context-only constructor; false when a list is passed in, which drops the
	 * headers and hides the progress bar and clear sum in each row.
	 */
	private boolean withGrouping = true;

	/**
	 * The rows actually shown, header rows included; every position-based method indexes this
	 * list, not adapterList.
	 */
	private List<Budget> mData = new LinkedList<Budget>();

	/**
	 * Activity flags that already have a header row; it holds at most two values, so each group
	 * gets one header.
	 */
	private List<Boolean> mSeparatorsSet = new ArrayList<Boolean>();

	protected BudgetListAdapter(Context context,
			DataObjectList<Budget> objectList) {
		super(context, R.layout.budgetrow, objectList);
		withGrouping = false;
		reloadSeparatorItems();
	}

	public BudgetListAdapter(Context context) {
		super(context, R.layout.budgetrow, true);
		withGrouping = true;
		reloadSeparatorItems();
	}

	/**
	 * Rebuilds the displayed list; with grouping, a separator row is
	 * inserted before the active and the inactive budgets.
	 */
	public void reloadSeparatorItems() {
		// mData is cleared on both paths, so repeated reloads never duplicate rows.
		mData.clear();
		if (withGrouping) {
			mSeparatorsSet.clear();
			synchronized (adapterList) {
				// Sorting under the list's lock before grouping; a header row is only added the
				// first time a flag value appears while walking the list.
				Collections.sort(adapterList, Budget.DESC);
			}

			for (Budget item : adapterList) {
				boolean separator = item.isActive();
				if (!mSeparatorsSet.contains(separator)) {
					Budget separatorItem = new Budget();
					// Ids are -(size+2), so every header id is at most -2 and never collides with
					// a real id. Example: the first header gets -2; after it and three active
					// budgets, the inactive header gets -(4+2) = -6.
					separatorItem.setId((mData.size() + 2) * -1);
					separatorItem
							.setName(separator ? mContext
									.getString(R.string.active) : mContext
									.getString(R.string.notactive));
					mSeparatorsSet.add(separator);
					mData.add(separatorItem);
				}
				mData.add(item);
			}
		} else
			mData.addAll(adapterList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Budget item;
		int type = getItemViewType(position);
		RowViewHolder holder = null;
		if (convertView == null) {
			holder = new RowViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.budgetrow, null);
				holder.BudgetName = (TextView) convertView
						.findViewById(R.id.BudgetNameTextView);
				holder.BudgetClearSum = (TextView) convertView
						.findViewById(R.id.ClearSumTextView);
				holder.BudgetAllSum = (TextView) convertView
						.findViewById(R.id.AllSumTextView);
				holder.BudgetAllCurrency = (TextView) convertView
						.findViewById(R.id.AllSumCurrTextView);
				holder.BudgetProgress = (ProgressBar) convertView
						.findViewById(R.id.BudgetProgressBar);
				holder.BudgetProgress.setMax(100);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.accounttotalrow, null);
				holder.BudgetName = (TextView) convertView
						.findViewById(R.id.NameTextView);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (RowViewHolder) convertView.getTag();
		}
		// Binding works from mData, so header rows arrive here with type TYPE_SEPARATOR and only
		// set their name.
		item = mData.get(position);
		if (item != null) {
			switch (type) {
			case TYPE_ITEM:
				String[] currArr = mContext.getResources().getStringArray(
						R.array.currensyunitlistview);
				holder.BudgetName.setText(item.getName());
				// Shows the spent sum followed by the remainder in brackets. Example: budget 1000
				// with 250 spent shows 250 (750).
				holder.BudgetClearSum.setText(Utils.formatDoubleView(item
						.getClearSum())
						+ " ("
						+ Utils.formatDoubleView(getRestSum(
								item.getSumPerUnit(), item.getClearSum())) + ")");
				holder.BudgetAllSum.setText(Utils.formatDoubleView(item
						.getSumPerUnit()));
				holder.BudgetAllCurrency.setText(currArr[item.getCurrency()]);
				// Positive budgets fill the secondary bar, and negative ones the primary bar.
				// Example: 250 of 1000 gives 25, and -50 of -200 also gives 25. A zero budget sets
				// both bars to 0, so nothing is divided by zero.
				if (item.getSumPerUnit() > 0) {
					holder.BudgetProgress.setProgress(0);
					holder.BudgetProgress
							.setSecondaryProgress((int) (item.getClearSum()
									* 100.0 / item.getSumPerUnit()));
				} else if (item.getSumPerUnit() < 0) {
					holder.BudgetProgress
							.setProgress((int) (item.getClearSum() * 100.0 / item
									.getSumPerUnit()));
					holder.BudgetProgress.setSecondaryProgress(0);
				} else {
					holder.BudgetProgress.setProgress(0);
					holder.BudgetProgress.setSecondaryProgress(0);
				}
				if (!withGrouping) {
					holder.BudgetProgress.setVisibility(View.GONE);
					holder.BudgetClearSum.setVisibility(View.INVISIBLE);
				}
				break;
			case TYPE_SEPARATOR:
				holder.BudgetName.setText(item.getName());
				break;
			}
		}
		return convertView;
	}

	private double getRestSum(double allSum, double clearSum) {
		return allSum - clearSum;
	}

	@Override
	public int getItemViewType(int position) {
		// A negative id marks a header row built in reloadSeparatorItems.
		if (getItem(position).getId() < 0)
			return TYPE_SEPARATOR;
		else
			return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Budget getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the row position rather than the budget id, because header rows have only
		// made-up ids.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows can't be clicked or selected.
		return getItemViewType(position) != TYPE_SEPARATOR;
	}

	private static class RowViewHolder {
		public TextView BudgetName;
		public TextView BudgetClearSum;
		public TextView BudgetAllSum;
		public TextView BudgetAllCurrency;
		public ProgressBar BudgetProgress;
	}

	@Override
	public void notifyDataSetChanged() {
		// Must run before super so the view reads the new row count.
		reloadSeparatorItems();
		super.notifyDataSetChanged();
	}
}
