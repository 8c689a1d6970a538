/*
 * Describes one dimension a report can group by: a display name, the name of the report field it
 * maps to, whether it is selected, and its place in the grouping order.
 */
package psv.apps.expmanager.core.bisnessobjects;

import java.io.Serializable;

public class ReportGroup implements Comparable<ReportGroup>, Serializable {
	public static final int OPTYPE = 0;
	public static final int ACCOUNT = 1;
	public static final int CURRENCY = 2;
	public static final int CGROUP = 3;
	public static final int CATEGORY = 4;
	public static final int MONTH = 5;
	private static final long serialVersionUID = -3577880115645172371L;
	private String name;
	private String reportFieldName;
	private boolean isChecked;
	private int position;

	public ReportGroup(boolean isChecked, String name, String reportFieldName, int position) {
		this.isChecked = isChecked;
		this.name = name;
		this.reportFieldName = reportFieldName;
		this.position = position;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public int compareTo(ReportGroup another) {
		// Sorts ascending by position, so groups at positions 2 and 0 come out as 0 then 2. Equal
		// positions tie at 0 whatever the name or checked state.
		return this.getPosition() > another.getPosition() ? 1 : this.getPosition() < another.getPosition() ? -1 : 0;
	}

	public String getReportFieldName() {
		return reportFieldName;
	}

}
