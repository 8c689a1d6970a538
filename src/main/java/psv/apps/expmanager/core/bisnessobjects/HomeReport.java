/*
 * Keeps display data for today, week and month: expense, income and net text, plus pie chart data,
 * each grouped by currency index. Callers fill the Builder's six SparseArrays through its getters,
 * keyed by currency index with summed amounts. build then turns each expense and income pair into
 * the strings and chart lists. The report has no setters, so its values are fixed once built.
 */
package psv.apps.expmanager.core.bisnessobjects;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import psv.apps.expmanager.core.charts.PieDetailsItem;
import psv.apps.expmanager.core.utils.Utils;

public class HomeReport
{
    private String todayExpenseString;
    private String todayIncomeString;
    private String todayTotalString;
    private String weekExpenseString;
    private String weekIncomeString;
    private String weekTotalString;
    private String monthExpenseString;
    private String monthIncomeString;
    private String monthTotalString;
    private SparseArray<List<PieDetailsItem>> todayChartData;
    private SparseArray<List<PieDetailsItem>> weekChartData;
    private SparseArray<List<PieDetailsItem>> monthChartData;

    /**
     * Private, so reports come only from Builder.build.
     */
    private HomeReport(){
    }

    public String getTodayExpenseString() {
        return todayExpenseString;
    }

    public String getTodayIncomeString() {
        return todayIncomeString;
    }

    public String getTodayTotalString() {
        return todayTotalString;
    }

    public String getWeekExpenseString() {
        return weekExpenseString;
    }

    public String getWeekIncomeString() {
        return weekIncomeString;
    }

    public String getWeekTotalString() {
        return weekTotalString;
    }

    public String getMonthExpenseString() {
        return monthExpenseString;
    }

    public String getMonthIncomeString() {
        return monthIncomeString;
    }

    public String getMonthTotalString() {
        return monthTotalString;
    }

    public SparseArray<List<PieDetailsItem>> getTodayChartData() {
        return todayChartData;
    }

    public SparseArray<List<PieDetailsItem>> getWeekChartData() {
        return weekChartData;
    }

    public SparseArray<List<PieDetailsItem>> getMonthChartData() {
        return monthChartData;
    }

    public static class Builder{
        private SparseArray<Double> todayExpense = new SparseArray<>();
        private SparseArray<Double> todayIncome = new SparseArray<>();
        private SparseArray<Double> weekExpense = new SparseArray<>();
        private SparseArray<Double> weekIncome = new SparseArray<>();
        private SparseArray<Double> monthExpense = new SparseArray<>();
        private SparseArray<Double> monthIncome = new SparseArray<>();

        /**
         * Each call reads the maps as they are at that moment, so calling it again after adding
         * sums gives a new report reflecting them.
         */
        public HomeReport build()
        {
            HomeReport report = new HomeReport();

            report.todayExpenseString = getStringFromMap(todayExpense);
            report.todayIncomeString = getStringFromMap(todayIncome);
            report.todayTotalString = getTotalString(todayExpense, todayIncome);

            report.weekExpenseString = getStringFromMap(weekExpense);
            report.weekIncomeString = getStringFromMap(weekIncome);
            report.weekTotalString = getTotalString(weekExpense, weekIncome);

            report.monthExpenseString = getStringFromMap(monthExpense);
            report.monthIncomeString = getStringFromMap(monthIncome);
            report.monthTotalString = getTotalString(monthExpense, monthIncome);

            report.todayChartData = getChartData(todayExpense, todayIncome);
            report.weekChartData = getChartData(weekExpense, weekIncome);
            report.monthChartData = getChartData(monthExpense, monthIncome);

            return report;
        }

        /**
         * The live array is returned, so callers add sums directly, for example
         * getTodayExpense().put(0, 12.5).
         */
        public SparseArray<Double> getTodayExpense() {
            return todayExpense;
        }

        public SparseArray<Double> getTodayIncome() {
            return todayIncome;
        }

        public SparseArray<Double> getWeekExpense() {
            return weekExpense;
        }

        public SparseArray<Double> getWeekIncome() {
            return weekIncome;
        }

        public SparseArray<Double> getMonthExpense() {
            return monthExpense;
        }

        public SparseArray<Double> getMonthIncome() {
            return monthIncome;
        }

        /**
         * Writes one line per currency in ascending key order, as the formatted amount followed by
         * the short currency name. An empty map gives "".
         */
        private String getStringFromMap(SparseArray<Double> map){
            String val = "";
            int size = map.size();
            for (int i = 0; i < size; i++) {
                if(val.length() != 0){
                    val +="\n";
                }
                val += Utils.formatDoubleView(map.valueAt(i)) + " " + Currensy.getView(map.keyAt(i));
            }
            return val;
        }

        /**
         * Uses the union of currency keys, and a side with no entry for a currency counts as 0.
         * The net is income minus expense: income 100 and expense 40 give 60, and an expense of 15
         * with no income gives -15. Line order follows HashSet iteration, not key order.
         */
        private String getTotalString(SparseArray<Double> expenseMap, SparseArray<Double> incomeMap){
            String retVal = "";
            Set<Integer> curList = new HashSet<>();
            for (int i = 0; i < expenseMap.size(); i++) {
                curList.add(expenseMap.keyAt(i));
            }
            for (int i = 0; i < incomeMap.size(); i++) {
                curList.add(incomeMap.keyAt(i));
            }

            for (Integer curid: curList) {
                double incSum = incomeMap.get(curid, 0d);
                double expSum = expenseMap.get(curid, 0d);

                if(retVal.length() != 0){
                    retVal +="\n";
                }
                retVal += Utils.formatDoubleView(incSum - expSum) + " " + Currensy.getView(curid);
            }
            return retVal;
        }

        // type 0 is expense, type 1 is income
        private int getChartColor(int type){
            // Other type values throw IllegalArgumentException, so only the two operation
            // constants may be passed.
            int retColor;
            switch (type){
                case Operation.EXPENSE:
                    retColor = 0xFFA11427;
                    break;

                case Operation.INCOME:
                    retColor = 0xFF1B8413;
                    break;
                default:
                    throw new IllegalArgumentException("Incorrect operation type!");
            }

            return retColor;
        }

        /**
         * Builds one list per currency key. Expense items are added before income items, so a
         * currency with both gets [expense, income], and a currency with only one side gets a
         * single item.
         */
        private SparseArray<List<PieDetailsItem>> getChartData(SparseArray<Double> expenseMap, SparseArray<Double> incomeMap)
        {
            SparseArray<List<PieDetailsItem>> data = new SparseArray<>();
            for (int i = 0; i < expenseMap.size(); i++) {
                PieDetailsItem item = new PieDetailsItem();
                item.Color = getChartColor(Operation.EXPENSE);
                // intValue drops the fraction, so 12.9 becomes a count of 12 and amounts below 1
                // become 0.
                item.Count = expenseMap.valueAt(i).intValue();
                if(data.indexOfKey(expenseMap.keyAt(i)) < 0){
                    data.put(expenseMap.keyAt(i), new ArrayList<PieDetailsItem>());
                }
                data.get(expenseMap.keyAt(i)).add(item);
            }

            for (int i = 0; i < incomeMap.size(); i++) {
                PieDetailsItem item = new PieDetailsItem();
                item.Color = getChartColor(Operation.INCOME);
                item.Count = incomeMap.valueAt(i).intValue();
                if(data.indexOfKey(incomeMap.keyAt(i)) < 0){
                    data.put(incomeMap.keyAt(i), new ArrayList<PieDetailsItem>());
                }
                data.get(incomeMap.keyAt(i)).add(item);
            }

            return data;
        }
    }
}
