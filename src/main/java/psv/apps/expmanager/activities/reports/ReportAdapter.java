/*
 * Draws a report as a list in which each row shows an indented name, a formatted sum with its plan
 * sum, an optional quantity, and horizontal bars sized against the largest value in the row's
 * group. Rows at level 0 open a group, are drawn in bold and key a per-currency maximum that
 * findMaxSum computes from every row up to the next level-0 row. getView reads that maximum to set
 * bar weights, so the maxima must be recomputed, through notifyDataSetChanged, whenever
 * reportRowList changes. The fieldList flags decide whether the sum block and quantity are shown
 * at all.
 */
package psv.apps.expmanager.activities.reports;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.ReportRow;
import psv.apps.expmanager.core.utils.Utils;

public class ReportAdapter extends ArrayAdapter<ReportRow> {
	
	/**
	 * View type ids for getItemViewType; TYPE_MAX_COUNT is one past the last id, as
	 * getViewTypeCount requires.
	 */
	private static final int TYPE_ROW = 0;
    private static final int TYPE_CURRENCY = TYPE_ROW + 1;
    private static final int TYPE_MAX_COUNT = TYPE_CURRENCY + 1;
	
	/**
	 * Largest toSign value of sum or plansum per currency, filled by findMaxSum and used as the
	 * divisor for every bar width.
	 */
	private SparseArray<Double> maxCurrensyValues;
	private LayoutInflater mInflater;
	/**
	 * Visibility flags read by getView; it must hold "sum" and "quantity" entries, because their
	 * Boolean values are unboxed directly.
	 */
	private HashMap<String, Boolean> fieldList;
	private List<ReportRow> reportRowList;
	private int dimPadding;

	public ReportAdapter(Context context,
						HashMap<String, Boolean> fieldList,
						List<ReportRow> reportRowList) {
		// No list is handed to ArrayAdapter here; getCount and getItem read reportRowList instead.
		super(context, R.layout.report_row);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.reportRowList = reportRowList;
		this.fieldList = fieldList;
		this.maxCurrensyValues = new SparseArray<Double>();
		dimPadding = Utils.convertDipToPx(8);
		// Maxima must exist before the first getView, or the bar width lookup would find nothing.
		findMaxSum();
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputes the maxima before the redraw so bars scale to the current rows.
		findMaxSum();
		super.notifyDataSetChanged();
	}

	/**
	 * For each level-0 row, scans it and the rows after it until the next level-0 row, keeping the
	 * largest toSign of sum and plansum. For example, a group with sums 50 and 200 and a plansum
	 * of 120 stores 200 under that row's currency. A later group with the same currency overwrites
	 * the earlier value.
	 */
	private void findMaxSum() {
		this.maxCurrensyValues.clear();
		int reportSize = reportRowList.size();
		for (int i = 0; i < reportSize; i++) {
			ReportRow row = reportRowList.get(i);
			if (row.level == 0) {
				double maxForCurrensy = 0;
				for (int f = i; f < reportSize; f++) {
					ReportRow seekRow = reportRowList.get(f);
					// The first pass of the inner loop is the group row itself, so only a later
					// level-0 row ends the scan.
					if ((f > i) && (seekRow.level == 0)) {
						break;
					}
					// "plansum" is considered for rows without "sum" too, as getView draws its bar.
					if (seekRow.fields.containsKey("sum")) {
						if (Utils.toSign(seekRow.fields.get("sum")) > maxForCurrensy) {
							maxForCurrensy = Utils.toSign(seekRow.fields
									.get("sum"));
						}
					}
					if (Utils.toSign(seekRow.fields.get("plansum")) > maxForCurrensy) {
						maxForCurrensy = Utils.toSign(seekRow.fields
								.get("plansum"));
					}
				}
				maxCurrensyValues.put(row.currensy, maxForCurrensy);
			}
		}
	}

	private static class RowViewHolder {
		TextView dimention;
		TextView sum;
		TextView quantity;
		View unsignedChart;
		View unsignedPlanChart;
		View signedChart;
		View signedPlanChart;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are built once per recycled row and their children cached in the tag, so later
		// calls only rebind data.
		RowViewHolder holder;
		int type = getItemViewType(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.report_row, null);
			holder = new RowViewHolder();
			holder.dimention = (TextView) convertView
					.findViewById(R.id.repDimentiontField);
			holder.sum = (TextView) convertView
					.findViewById(R.id.repSumField);
			holder.quantity = (TextView) convertView
					.findViewById(R.id.repQuantityField);
			holder.unsignedChart = convertView
					.findViewById(R.id.repUnsignedView);
			holder.unsignedPlanChart = convertView
					.findViewById(R.id.repUnsignedPlanView);
			holder.signedChart = convertView
					.findViewById(R.id.repSignedView);
			holder.signedPlanChart = convertView
					.findViewById(R.id.repSignedPlanView);
			convertView.setTag(holder);
		} else {
			holder = (RowViewHolder) convertView.getTag();
		}
		ReportRow item = reportRowList.get(position);
		if (item != null) {
			// Indents by level: with dimPadding of 16 px, a level-2 row gets 2*16+5 = 37 px of
			// left padding.
			holder.dimention.setPadding(dimPadding * item.level + 5, 0, 0, 0);
			holder.dimention.setText(item.dimention);
			switch (type) {
				case TYPE_CURRENCY:
					holder.dimention.setTypeface(null, Typeface.BOLD);
					break;
				case TYPE_ROW:
					holder.dimention.setTypeface(null, Typeface.NORMAL);
					break;
				default:
					break;
			}
			
			// The bars are shown or hidden through their parent containers, and only the bar
			// itself is resized.
			View unsignedChartParent=(View)holder.unsignedChart.getParent();
			View signedChartParent=(View)holder.signedChart.getParent();
			
			if(fieldList.get("sum")){
				((View)holder.sum.getParent())
							.setVisibility(View.VISIBLE);
				double sum = item.fields.containsKey("sum") ? item.fields.get("sum")
						: 0;
				double planSum = item.fields.containsKey("plansum") ? item.fields
						.get("plansum") : 0;
						
				// Negative sums use the unsigned bar and positive sums the signed bar; zero hides
				// both.
				if (sum == 0) {
					unsignedChartParent.setVisibility(View.GONE);
					signedChartParent.setVisibility(View.GONE);
				} else if (sum < 0) {
					unsignedChartParent.setVisibility(View.VISIBLE);
					signedChartParent.setVisibility(View.GONE);
					// Width is zero with a layout weight of toSign(sum)/max*100, so with a maximum
					// of 200 a sum of 50 gets weight 25 and the group's largest value gets 100.
					holder.unsignedChart.setLayoutParams(new LinearLayout.LayoutParams
								(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) ((Utils.toSign(sum) / maxCurrensyValues
										.get(item.currensy)) * 100)));
				} else{
					unsignedChartParent.setVisibility(View.GONE);
					signedChartParent.setVisibility(View.VISIBLE);
					holder.signedChart.setLayoutParams(new LinearLayout.LayoutParams
								(0, ViewGroup.LayoutParams.MATCH_PARENT,(float) ((Utils.toSign(sum) / maxCurrensyValues
										.get(item.currensy)) * 100)));
				}
				
				View unsignedPlanChartParent=(View)holder.unsignedPlanChart.getParent();
				View signedPlanChartParent=(View)holder.signedPlanChart.getParent();
				
				// The plan bars follow the same sign rule and scaling as the sum bars.
				if (planSum == 0) {
					unsignedPlanChartParent.setVisibility(View.GONE);
					signedPlanChartParent.setVisibility(View.GONE);
				}
				else if (planSum < 0){
					unsignedPlanChartParent.setVisibility(View.VISIBLE);
					signedPlanChartParent.setVisibility(View.GONE);
					holder.unsignedPlanChart.setLayoutParams(new LinearLayout.LayoutParams
								(0, ViewGroup.LayoutParams.MATCH_PARENT,(float) ((Utils.toSign(planSum) / maxCurrensyValues
										.get(item.currensy)) * 100)));
				}else {
					unsignedPlanChartParent.setVisibility(View.GONE);
					signedPlanChartParent.setVisibility(View.VISIBLE);
					holder.signedPlanChart.setLayoutParams(new LinearLayout.LayoutParams
								(0, ViewGroup.LayoutParams.MATCH_PARENT,(float) ((Utils.toSign(planSum) / maxCurrensyValues
										.get(item.currensy)) * 100)));
				}
				// With no plan only the sum is shown in bold; with no sum only the plan is shown
				// in grey; otherwise both are shown on two lines. When both are zero, a bold zero
				// is shown.
				if (planSum == 0) {
					holder.sum.setText(Html.fromHtml("<b>"
							+ Utils.formatDoubleView(sum) + "</b>"));
				} else if (sum == 0) {
					holder.sum.setText(Html.fromHtml("<font color=#dedede>" 
							+ Utils.formatDoubleView(planSum) + "</font>"));
				} else {
					holder.sum.setText(Html.fromHtml("<b>"
							+ Utils.formatDoubleView(sum) + "</b>" 
							+ "<br/><font color=#dedede>" 
							+ Utils.formatDoubleView(planSum) + "</font>"));
				}
			}else{
				// Hiding the sum block also hides both sum bars, while the plan bars keep whatever
				// visibility the recycled view last had.
				unsignedChartParent.setVisibility(View.GONE);
				signedChartParent.setVisibility(View.GONE);
				((View)holder.sum.getParent())
							.setVisibility(View.GONE);
			}
			// The quantity is shown only when the flag is set and the row actually carries a
			// quantity.
			if(fieldList.get("quantity")){
				if(item.fields.containsKey("quantity")){
					holder.quantity.setVisibility(View.VISIBLE);
					double quantity = item.fields.get("quantity");
					holder.quantity.setText(Utils.formatDoubleView(quantity));
				}else{
					holder.quantity.setVisibility(View.GONE);
				}
			}else{
				holder.quantity.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	/**
	 * Level-0 rows form the bold currency type; every deeper level shares the plain row type.
	 */
	@Override
	public int getItemViewType(int position) {
		ReportRow item = getItem(position);
        int typeMark;
        switch (item.level){
        case 0:
        	typeMark = TYPE_CURRENCY;
        	break;
        default:
        	typeMark = TYPE_ROW;
        }
        return typeMark;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return reportRowList.size();
	}

	@Override
	public ReportRow getItem(int position) {
		return reportRowList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).level;
	}
}
