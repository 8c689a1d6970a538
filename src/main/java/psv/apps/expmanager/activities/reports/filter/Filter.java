/*
 * Serializable set of selection criteria for operations, budgets and reports that produces an SQL
 * WHERE clause. Each criterion is a list of strings, held both in a field and in internalContainer
 * under a key, so get(key) returns the same live list the field uses; reload rebuilds both and
 * keeps them paired. getFilterString(String) appends one parenthesised clause per non-empty
 * criterion, ORing values within a list and ANDing the lists, then adds a date range. Building a
 * period range also writes its start and finish back into the Dates list.
 */
package psv.apps.expmanager.activities.reports.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

public class Filter implements Serializable {

	private static final long serialVersionUID = 3838613696868107347L;

	/**
	 * Kinds of filter, passed to the dialog under FILTER_TYPE.
	 */
	public static final int OPERATION_FILTER = 0, BUDGET_FILTER = 1,
			REPORT_FILTER = 2;

	public static final String FILTER_TYPE = "psv.apps.expmanager.FILTER_TYPE";

	/**
	 * Selectors for getFilterString(int); each picks one criterion list and its column name.
	 */
	public static final int OPTYPES = 0;
	public static final int CURRENSIES = 1;
	public static final int CGROUPS = 2;
	public static final int CATEGORIES = 3;
	public static final int ACCOUNTS = 4;

	/**
	 * Maps "Periods", "Account", "Dates", "OpType", "Currensies", "CGroups" and "Categories" to
	 * the live criterion lists.
	 */
	private HashMap<String, List<String>> internalContainer = new HashMap<String, List<String>>();

	private List<String> _periodFilter;
	private List<String> _accountFilter;
	private List<String> _dateFilter;
	private List<String> _categoryFilter;
	private List<String> _optypeFilter;
	private List<String> _currensyFilter;
	private List<String> _cgroupFilter;

	private String comment = "";
	private String sum = "";

	/**
	 * When true, the explicit Dates pair is used and the selected period is ignored.
	 */
	private boolean IsSelectByDates;

	public Filter() {
		reload();
	}

	public List<String> get(String Field) {
		return internalContainer.get(Field);
	}

	public Set<String> keySet() {
		return internalContainer.keySet();
	}

	public void setIsSelectByDates(boolean isSbD) {
		IsSelectByDates = isSbD;
	}

	public boolean isIsSelectByDates() {
		return IsSelectByDates;
	}

	/**
	 * Resets to the default state: only the first period entry is selected and both dates are
	 * today. The lists are new objects, so any list obtained earlier through get no longer belongs
	 * to this filter.
	 */
	public void reload() {
		IsSelectByDates = false;
		comment="";
		sum="";
		
		_periodFilter = new ArrayList<String>();
		_accountFilter = new ArrayList<String>();
		_dateFilter = new ArrayList<String>();
		_optypeFilter = new ArrayList<String>();
		_currensyFilter = new ArrayList<String>();
		_cgroupFilter = new ArrayList<String>();
		_categoryFilter = new ArrayList<String>();

		internalContainer.put("Periods", _periodFilter);
		internalContainer.put("Account", _accountFilter);
		internalContainer.put("Dates", _dateFilter);

		internalContainer.put("OpType", _optypeFilter);
		internalContainer.put("Currensies", _currensyFilter);
		internalContainer.put("CGroups", _cgroupFilter);

		internalContainer.put("Categories", _categoryFilter);

		// Entry 0 of the period resource is the value that getDatesFilterString and isClean treat
		// as no date restriction.
		internalContainer
				.get("Periods")
				.add(ExpManApp
						.self()
						.getResources()
						.getStringArray(R.array.piriodlist)[0 /*-ALL-*/].toString());

		String date = Utils
				.toSQLDateString(new Date(System.currentTimeMillis()));
		// Dates always holds two entries, start at index 0 and finish at index 1; SetStartDate and
		// SetFinishDate overwrite them with set, which needs both entries present.
		internalContainer.get("Dates").add(date);
		internalContainer.get("Dates").add(date);
	}

	public Filter copy() {
		Filter f = new Filter();
		copyTo(f);
		return f;
	}

	/**
	 * Fills dest's existing lists instead of replacing them, so dest's fields and map stay paired
	 * and lists already taken from dest see the new values.
	 */
	public void copyTo(Filter dest) {
		dest.setIsSelectByDates(IsSelectByDates);
		
		dest.setComment(comment);
		dest.setSum(sum);
		
		dest.get("Periods").clear();
		for (String item : _periodFilter) {
			dest.get("Periods").add(item);
		}

		dest.get("Account").clear();
		for (String item : _accountFilter) {
			dest.get("Account").add(item);
		}

		dest.get("Dates").clear();
		for (String item : _dateFilter) {
			dest.get("Dates").add(item);
		}

		dest.get("OpType").clear();
		for (String item : _optypeFilter) {
			dest.get("OpType").add(item);
		}

		dest.get("Currensies").clear();
		for (String item : _currensyFilter) {
			dest.get("Currensies").add(item);
		}

		dest.get("CGroups").clear();
		for (String item : _cgroupFilter) {
			dest.get("CGroups").add(item);
		}

		dest.get("Categories").clear();
		for (String item : _categoryFilter) {
			dest.get("Categories").add(item);
		}
	}

	/**
	 * An empty selectString gets " WHERE " before the first clause, and every other clause gets "
	 * AND ". Example: Account holding "a" and "b", with everything else empty and period all,
	 * turns "" into " WHERE (ACCOUNT = 'a' OR ACCOUNT = 'b')". Each clause is built twice, once
	 * for the test and once to append.
	 */
	public String getFilterString(String selectString) {
		// 4 - Account Filter
		if (getFilterString(ACCOUNTS).length() != 0) {
			selectString = appendFilter(selectString,
					getFilterString(ACCOUNTS));
		}
		// 0 - Optype Filter
		if (getFilterString(OPTYPES).length() != 0) {
			selectString = appendFilter(selectString, getFilterString(OPTYPES));
		}

		// 1 - Currensies Filter
		if (getFilterString(CURRENSIES).length() != 0) {
			selectString = appendFilter(selectString,
					getFilterString(CURRENSIES));
		}

		// 2 - Cgroup Filter
		if (getFilterString(CGROUPS).length() != 0) {
			selectString = appendFilter(selectString, getFilterString(CGROUPS));
		}

		// 3 - Category Filter
		if (getFilterString(CATEGORIES).length() != 0) {
			selectString = appendFilter(selectString,
					getFilterString(CATEGORIES));
		}

		// Dates Filter
		if (getDatesFilterString().length() != 0) {
			selectString = appendFilter(selectString, getDatesFilterString());
		}

		return selectString;
	}

	private String appendFilter(String selectString, String fstr) {
		selectString = selectString.length() == 0 ? selectString + " WHERE "
				: selectString + " AND ";
		// and append this clause
		selectString += "(" + fstr + ")";
		return selectString;
	}

	/**
	 * An unknown selector uses an empty list and returns "". Single quotes in values become
	 * "&#039", so a value cannot close the quoted literal early.
	 */
	public String getFilterString(int Field) {
		String Fld = "";
		List<String> currentFilter;
		switch (Field) {
		case OPTYPES:
			currentFilter = _optypeFilter;
			Fld = "TYPE";
			break;
		case CURRENSIES:
			currentFilter = _currensyFilter;
			Fld = "CURRENSY";
			break;
		case CGROUPS:
			currentFilter = _cgroupFilter;
			Fld = "CGROUP";
			break;
		case CATEGORIES:
			currentFilter = _categoryFilter;
			Fld = "CATEGORY";
			break;
		case ACCOUNTS:
			currentFilter = _accountFilter;
			Fld = "ACCOUNT";
			break;
		default:
			currentFilter = new ArrayList<String>();
			break;
		}
		String filterstr = "";
		for (String f : currentFilter) {
			// The separator goes only between terms, so one value gives a single "FLD = 'v'" with
			// no OR.
			filterstr += filterstr.length() == 0 ? "" : " OR ";
			// replace the ' symbol with a special code
			filterstr += Fld + " = '" + f.replace("'", "&#039") + "'";
		}
		return filterstr;
	}

	/**
	 * Explicit dates take priority. Otherwise an "all" period gives "", and the remaining period
	 * entries 1 to 6 are tested in order, with the first match winning. No match also gives "".
	 * The calendar starts from now with the hour, minute and second fields zeroed.
	 */
	public String getDatesFilterString() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(new Date());
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		String filterstr = "";
		if (IsSelectByDates) {
			filterstr += "DATE >= '"
					+ _dateFilter.get(0/* startdate */)
					+ "' AND DATE <= '"
					+ _dateFilter.get(1/* finishdate */)
					+ "'";
		} else if (!_periodFilter.contains(ExpManApp.self().getResources()
				.getStringArray(R.array.piriodlist)[0 /* -ALL- */])) {
			if (_periodFilter.contains(ExpManApp.self().getResources()
					.getStringArray(R.array.piriodlist)[1 /* This week */])) {
				filterstr = SetWeekPeriod(cal, filterstr);

			} else if (_periodFilter.contains(ExpManApp.self().getResources()
					.getStringArray(R.array.piriodlist)[2 /* Last week */])) {
				// Going back a week from week 1 relies on the lenient calendar rolling into the
				// previous year. setTime(getTime()) recomputes all fields before the day of week
				// is set.
				cal.set(Calendar.WEEK_OF_YEAR,
						cal.get(Calendar.WEEK_OF_YEAR) - 1);
				cal.setTime(cal.getTime());
				filterstr = SetWeekPeriod(cal, filterstr);
			} else if (_periodFilter.contains(ExpManApp.self().getResources()
					.getStringArray(R.array.piriodlist)[3 /* This month */])) {
				filterstr = SetMonthPeriod(cal, filterstr);

			} else if (_periodFilter.contains(ExpManApp.self().getResources()
					.getStringArray(R.array.piriodlist)[4 /* Last month */])) {
				// The day is set to 1 before stepping the month back, so 31 March becomes 1
				// February instead of an invalid 31 February that would roll forward into March.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
				cal.setTime(cal.getTime());

				filterstr = SetMonthPeriod(cal, filterstr);

			} else if (_periodFilter.contains(ExpManApp.self().getResources()
					.getStringArray(R.array.piriodlist)[5 /* This year */])) {
				filterstr = SetYearPeriod(cal, filterstr);

			} else if (_periodFilter.contains(ExpManApp.self().getResources()
					.getStringArray(R.array.piriodlist)[6 /* Last year */])) {

				// Day 1 keeps 29 February from rolling into March when the previous year is not a
				// leap year.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
				cal.setTime(cal.getTime());

				filterstr = SetYearPeriod(cal, filterstr);
			}
		}

		return filterstr;
	}

	/**
	 * Sets the range to 1 January through 31 December of the calendar's current year.
	 */
	private String SetYearPeriod(Calendar cal, String filterstr) {
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		filterstr = SetStartDate(cal, filterstr);
		cal.set(Calendar.DAY_OF_MONTH, 31);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);

		filterstr = SetFinishDate(cal, filterstr);
		return filterstr;
	}

	private String SetMonthPeriod(Calendar cal, String filterstr) {
		cal.set(Calendar.DAY_OF_MONTH, 1);
		filterstr = SetStartDate(cal, filterstr);
		// getActualMaximum gives the month's length, for example 29 for February in a leap year.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		filterstr = SetFinishDate(cal, filterstr);
		return filterstr;
	}

	/**
	 * Starts on the locale's first day of the week and ends 6 days later; with a Monday start, a
	 * Wednesday gives Monday to Sunday.
	 */
	private String SetWeekPeriod(Calendar cal, String filterstr) {
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		filterstr = SetStartDate(cal, filterstr);

		cal.add(Calendar.DATE, 6);
		filterstr = SetFinishDate(cal, filterstr);
		return filterstr;
	}

	/**
	 * Prefixes " AND ", so it must run after SetStartDate. It also stores the finish date in
	 * Dates[1].
	 */
	private String SetFinishDate(Calendar cal, String filterstr) {
		filterstr += " AND " + "DATE <= '" + Utils.toSQLDateString(cal.getTime())
				+ "'";
		get("Dates").set(1, Utils.toSQLDateString(cal.getTime()));
		return filterstr;
	}

	/**
	 * Begins the clause with no separator and stores the start date in Dates[0].
	 */
	private String SetStartDate(Calendar cal, String filterstr) {
		filterstr += "DATE >= '" + Utils.toSQLDateString(cal.getTime()) + "'";
		get("Dates").set(0, Utils.toSQLDateString(cal.getTime()));
		return filterstr;
	}

	/**
	 * Returns true only when nothing narrows the selection: dates are off, the period is the "all"
	 * entry, every list other than Periods and Dates is empty, and comment and sum are empty.
	 * Comment and sum are not part of the SQL string.
	 */
	public boolean isClean() {
		if (IsSelectByDates) {
			return false;
		} else {
			for (String set : internalContainer.keySet()) {
				if (set.equals("Periods")) {
					// get(0) needs Periods to be non-empty; reload always puts one entry there.
					if (!get(set)
							.get(0)
							.equals(ExpManApp
									.self()
									.getResources()
									.getStringArray(
											R.array.piriodlist)[0 /* -ALL- */]
									.toString())) {
						return false;
					}

				} else {
					if (!set.equals("Periods") && !set.equals("Dates")) {
						if (!get(set).isEmpty()) {
							return false;
						}
					}
				}
			}

			if (comment.length()>0) return false;
			if (sum.length()>0) return false;

			return true;
		}
	}
	
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}
}
