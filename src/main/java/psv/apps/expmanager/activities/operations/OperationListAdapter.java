/*
 * Adapts operations to a list in which each year-month group is headed by a separator row, and
 * filters them by the criteria of a report filter. adapterList holds the operations that passed
 * the filter, and reloadSeparatorItems turns it into mData, the rows actually shown, with fake
 * Operation objects that have negative ids standing in for separators. filter() runs
 * InternalFilter, which reads every operation from the database off the UI thread. publishResults
 * then refills adapterList, rebuilds the rows and redraws. notifyDataSetChanged is routed through
 * this filter, so any refresh reloads from the database instead of only repainting.
 */
package psv.apps.expmanager.activities.operations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataObjectListAdapter;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.AccountTable;
import psv.apps.expmanager.database.tables.CategoryGroupTable;
import psv.apps.expmanager.database.tables.CategoryTable;

public class OperationListAdapter extends DataObjectListAdapter<Operation> {

	private String[] months;
	private String[] currArr;
	private Filter internalFilter;
	/**
	 * Filter criteria; when null, filtering returns every operation.
	 */
	private psv.apps.expmanager.activities.reports.filter.Filter filter;
	private OnFilterListener onFilterListener;
	private final Object mLock = new Object();
	/**
	 * Rows as displayed, with separators interleaved; positions in getView index into this list,
	 * not adapterList.
	 */
	private List<Operation> mData;
	/**
	 * Year-month keys that already have a separator during the current rebuild.
	 */
	private List<String> mSeparatorsList = new ArrayList<String>();
	private DataBase db;

	public OperationListAdapter(Context context, psv.apps.expmanager.activities.reports.filter.Filter filter, OnFilterListener onFilterListener) {
		super(context, R.layout.operationrow, new DataObjectList<Operation>( ExpManApp.self().getDb().getObjectList(Operation.class)));
		this.filter = filter;
		this.onFilterListener = onFilterListener;
		initInternalFields(context);
		// Loads the name lookups that the filter reads, as the other constructor does.
		reloadSeparatorItems();
		// Any non-empty value makes performFiltering apply the criteria; an empty or null value
		// would return all operations.
		this.filter("filter");
	}

	/**
	 * Shows the given list without filtering it and has no listener; a later notifyDataSetChanged
	 * still replaces the list with every operation from the database.
	 */
	protected OperationListAdapter(Context context,	DataObjectList<Operation> adapterList) {
		super(context, R.layout.operationrow, adapterList);
		filter = null;
		initInternalFields(context);
		reloadSeparatorItems();
	}

	private void initInternalFields(Context context) {
		db = ExpManApp.self().getDb();
		mData = new LinkedList<Operation>();
		months = context.getResources().getStringArray(R.array.monthnames);
		currArr = ExpManApp.self().getResources().getStringArray(R.array.currensyunitlistview);
	}

	@SuppressWarnings("unchecked")
	private void reloadSeparatorItems() {
		mData.clear();
		mSeparatorsList.clear();
		// The name lookups are loaded only when there are rows to draw, because getView and the
		// filter read them.
		if (!adapterList.isEmpty()) {
			if (db.getDataTable(AccountTable.class).getNameRepository().size() == 0)
				db.getDataTable(AccountTable.class).loadDataList();
			if (db.getDataTable(CategoryTable.class).getNameRepository().size() == 0)
				db.getDataTable(CategoryTable.class).loadDataList();
			if (db.getDataTable(CategoryGroupTable.class).getNameRepository().size() == 0)
				db.getDataTable(CategoryGroupTable.class).loadDataList();
		}
		// A separator is added before the first operation of each year-month key; a later
		// operation with a key already seen gets no new separator, even if it is not next to the
		// others.
		for (Operation operation : adapterList) {
			String yearMonth = operation.getYearMonth();
			if (!mSeparatorsList.contains(yearMonth)) {
				// Month separator rows get negative ids so getItemViewType can tell them apart
				Operation sep = new Operation();
				// Ids are -(index + 2), so the first separator at index 0 gets -2, and one at
				// index 3 after two operations gets -5; they are always negative, which is what
				// getItemViewType tests.
				sep.setId((mData.size() + 2) * -1);
				sep.setName(yearMonth);
				mSeparatorsList.add(yearMonth);
				mData.add(sep);
			}
			mData.add(operation);
		}
	}

	private static class RowViewHolder {
		TextView Day;
		TextView Month;
		TextView Year;
		LinearLayout TypeIndicator;
		TextView Source;
		TextView Destination;
		TextView Total;
		TextView Comment;
		TextView Name;
	}

	/**
	 * Recycled views arrive with a layout that matches their type because getViewTypeCount reports
	 * both types, so the holder's fields fit the row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		RowViewHolder holder;
		if (convertView == null) {
			holder = new RowViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.operationrow, null);
				holder.Day = (TextView) convertView.findViewById(R.id.OperationDay);
				holder.Month = (TextView) convertView.findViewById(R.id.OperationMonth);
				holder.Year = (TextView) convertView.findViewById(R.id.OperationYear);
				holder.TypeIndicator = (LinearLayout) convertView.findViewById(R.id.TypeIndicator);
				holder.Source = (TextView) convertView.findViewById(R.id.OperationSourceField);
				holder.Destination = (TextView) convertView.findViewById(R.id.OperationDestinationField);
				holder.Total = (TextView) convertView.findViewById(R.id.OpTotalField);
				holder.Comment = (TextView) convertView.findViewById(R.id.OperationCommentTextView);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.accounttotalrow, null);
				holder.Name = (TextView) convertView.findViewById(R.id.NameTextView);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (RowViewHolder) convertView.getTag();
		}
		Operation item = mData.get(position);
		if (item != null) {
			String[] values = null;
			switch (type) {
			case TYPE_ITEM:
				Calendar cal = Utils.getCurrCalendar();
				cal.setTime(item.getDate());
				holder.Day.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				holder.Month.setText(months[cal.get(Calendar.MONTH)]);
				holder.Year.setText(String.valueOf(cal.get(Calendar.YEAR)));

				// Account lookups give the name at [0] and the currency index into currArr at [1];
				// category lookups give the name at [0]. For an expense with quantity 2 and sum
				// per unit 3.5, the total shows "-" followed by the formatted 7 and the source
				// account's currency.
				switch (item.getType_Id()) {
				case Operation.EXPENSE:
					values = db.getDataTable(AccountTable.class).getNameRepository().get(item.getSource_Id());
					holder.Source.setText(values[0].toString());
					holder.Total.setText("-" + Utils.formatDoubleView(item.getQuantity() * item.getSumPerUnit()) + " " + currArr[Integer.valueOf(values[1]).intValue()]);

					values = db.getDataTable(CategoryTable.class).getNameRepository().get(item.getDestination_Id());
					holder.Destination.setText(values[0]);
					holder.TypeIndicator.setBackgroundResource(R.color.red);
					break;

				case Operation.INCOME:
					values = db.getDataTable(AccountTable.class).getNameRepository().get(item.getDestination_Id());
					holder.Destination.setText(values[0].toString());
					holder.Total.setText(Utils.formatDoubleView(item.getQuantity() * item.getSumPerUnit()) + " " + currArr[Integer.valueOf(values[1]).intValue()]);

					values = db.getDataTable(CategoryTable.class).getNameRepository().get(item.getSource_Id());
					holder.Source.setText(values[0]);
					holder.TypeIndicator.setBackgroundResource(R.color.green);
					break;

				case Operation.TRANSFER:
					values = db.getDataTable(AccountTable.class).getNameRepository().get(item.getSource_Id());
					holder.Source.setText(values[0]);

					values = db.getDataTable(AccountTable.class).getNameRepository().get(item.getDestination_Id());
					holder.Destination.setText(values[0]);

					if (item.getCurrensy_sum() != -1) {
						// values now holds the destination account, so a transfer's total carries
						// the destination currency; a currency sum of -1 means none is set and the
						// sum per unit is shown instead.
						holder.Total.setText(Utils.formatDoubleView(item.getCurrensy_sum()) + " " + currArr[Integer.valueOf(values[1]).intValue()]);
					} else {
						holder.Total.setText(Utils.formatDoubleView(item.getSumPerUnit()) + " " + currArr[Integer.valueOf(values[1]).intValue()]);
					}
					holder.TypeIndicator.setBackgroundResource(R.color.lightblue);
					break;
				}				
				// The comment view must be reset both ways because recycled rows keep the
				// visibility of their last use.
				if (item.getComment().length()>0){
					holder.Comment.setText(item.getComment());
					holder.Comment.setVisibility(View.VISIBLE);
				}else{
					holder.Comment.setVisibility(View.GONE);
				}
				break;

			case TYPE_SEPARATOR:
				String[] yearMonthArr = item.getName().split("_");
				holder.Name.setText(months[Integer.valueOf(yearMonthArr[0])]
						+ " " + yearMonthArr[1]);
				break;
			}
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Separators are recognised only by their negative id.
		return getItem(position).getId() < 0 ? TYPE_SEPARATOR : TYPE_ITEM;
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
	public Operation getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Separator rows cannot be clicked.
		return getItemViewType(position) != TYPE_SEPARATOR;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void notifyDataSetChanged() {
		// Starts a new filter pass; the real redraw happens in updateAdapter once the results are
		// published.
		filter("filter");
	}

	protected void updateAdapter() {
		reloadSeparatorItems();
		super.notifyDataSetChanged();
	}

	/**
	 * The listener is marked as started before the request is queued, so isStarted is true while
	 * the work runs.
	 */
	public void filter(CharSequence value) {
		if (internalFilter == null)	internalFilter = new InternalFilter();
		if (onFilterListener != null) {
			onFilterListener.started = true;
			onFilterListener.onStartFiltered();
		}
		internalFilter.filter(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Filter getFilter() {
		// All filtering must go through filter(value) so that the listener is notified.
		throw new IllegalArgumentException("You must call adapter.filter(filterValue)");
	}

	@SuppressWarnings("unchecked")
	private class InternalFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// An empty value, a null filter or a clean filter yields the full list; otherwise an
			// operation is kept only if it passes every criterion that is set, and an empty
			// criterion list imposes nothing.
			if (prefix == null || prefix.length() == 0	|| filter == null || filter.isClean()) {
				synchronized (mLock) {
					DataObjectList<Operation> list = db.getObjectList(Operation.class);
					results.values = list;
					results.count = list.size();
				}
			} else {
				DataObjectList<Operation> values = db.getObjectList(Operation.class);
				DataObjectList<Operation> newValues = new DataObjectList<Operation>();
				SparseArray<String[]> accounts = db.getDataTable(AccountTable.class).getNameRepository();
				SparseArray<String[]> categories = db.getDataTable(CategoryTable.class).getNameRepository();
				SparseArray<String> cgroupList = db.getDataTable(CategoryGroupTable.class).getNameRepository();
				skip:for (Operation op : values) {

					if (filter.getComment().length() > 0	&& !op.getComment().toLowerCase().contains(filter.getComment().toLowerCase())) continue skip;
					// Substring match on the printed sum per unit, so "12" matches 112.5 as well
					// as 12.
					if (filter.getSum().length() > 0 && !String.valueOf(op.getSumPerUnit()).contains(filter.getSum())) continue skip;

					// A date range applies when selection by dates is on or the period is not the
					// first entry of the period list; both ends are inclusive.
					if (filter.isIsSelectByDates() || !filter.get("Periods").get(0).equals(mContext.getResources().getStringArray(R.array.piriodlist)[0].toString())) {
						Date date0 = Utils.sqlStringToDate(filter.get("Dates").get(0));
						Date date1 = Utils.sqlStringToDate(filter.get("Dates").get(1));
						Date opDate = op.getDate();
						if (opDate.before(date0) || opDate.after(date1)) {
							continue skip;
						}
					}

					// An operation whose account has no name entry is not excluded. A transfer
					// passes if either its source or its destination account is selected.
					if (!filter.get("Account").isEmpty()) {
						String[] arr = null;
						switch (op.getType_Id()) {
						case Operation.EXPENSE:
							arr = accounts.get(op.getSource_Id());
							if (arr != null	&& !filter.get("Account").contains(arr[0]))
								continue skip;
							break;
						case Operation.INCOME:
							arr = accounts.get(op.getDestination_Id());
							if (arr != null	&& !filter.get("Account").contains(arr[0])) continue skip;
							break;
						case Operation.TRANSFER:
							arr = accounts.get(op.getSource_Id());
							if (arr != null	&& !filter.get("Account").contains(arr[0])) {
								arr = accounts.get(op.getDestination_Id());
								if (arr != null	&& !filter.get("Account").contains(arr[0])) {
									continue skip;
								}
							}
							break;
						}
					}

					if (!filter.get("OpType").isEmpty()) {
						// Types are compared as the decimal string of the type id.
						if (!filter.get("OpType")	.contains(String.valueOf(op.getType_Id()))) {
							continue skip;
						}
					}

					// Compares the account's currency index at [1] with the selected currencies;
					// for a transfer, either account may match.
					if (!filter.get("Currensies").isEmpty()) {
						String[] arr = null;
						switch (op.getType_Id()) {
						case Operation.EXPENSE:
							arr = accounts.get(op.getSource_Id());
							if (arr != null && !filter.get("Currensies").contains(arr[1]))
								continue skip;
							break;
						case Operation.INCOME:
							arr = accounts.get(op.getDestination_Id());
							if (arr != null	&& !filter.get("Currensies").contains(arr[1]))
								continue skip;
							break;
						case Operation.TRANSFER:
							arr = accounts.get(op.getSource_Id());
							if (arr != null	&& !filter.get("Currensies").contains(arr[1])) {
								arr = accounts.get(op.getDestination_Id());
								if (arr != null	&& !filter.get("Currensies").contains(arr[1])) {
									continue skip;
								}
							}
							break;
						}
					}

					if (!filter.get("CGroups").isEmpty()) {
						switch (op.getType_Id()) {
						case Operation.EXPENSE:
							// The category's [1] is its group id, which is mapped to the group
							// name that the filter lists.
							if (!filter.get("CGroups").contains(cgroupList.get(Integer.valueOf(categories.get(op.getDestination_Id())[1])))) {
								continue skip;
							}
							break;
						case Operation.INCOME:
							if (!filter.get("CGroups").contains(cgroupList.get(Integer.valueOf(categories.get(op.getSource_Id())[1])))) {
								continue skip;
							}
							break;
						case Operation.TRANSFER:
							// Transfers have no category, so any group filter excludes them; the
							// category filter below does the same.
							continue skip;
						}
					}

					if (!filter.get("Categories").isEmpty()) {
						switch (op.getType_Id()) {
						case Operation.EXPENSE:
							if (!filter.get("Categories").contains(categories.get(op.getDestination_Id())[0])) {
								continue skip;
							}
							break;
						case Operation.INCOME:
							if (!filter.get("Categories").contains(categories.get(op.getSource_Id())[0])) {
								continue skip;
							}
							break;
						case Operation.TRANSFER:
							continue skip;
						}
					}
					newValues.add(op);
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, replaces the shown operations, rebuilds the rows with their
			// separators and redraws before telling the listener it is done.
			adapterList.clear();
			if (results.values != null) {
				synchronized (adapterList) {
					adapterList.addAll((DataObjectList<Operation>) results.values);
				}
			}
			updateAdapter();
			if (onFilterListener != null) {
				onFilterListener.started = false;
				onFilterListener.onFinishFiltered();
			}
		}
	}

	/**
	 * Tracks whether a filter pass is in progress; only the adapter sets the flag, and callers
	 * read it through isStarted.
	 */
	public static abstract class OnFilterListener {
		private boolean started;

		public synchronized boolean isStarted() {
			return started;
		}

		abstract void onStartFiltered();

		abstract void onFinishFiltered();
	}
}
