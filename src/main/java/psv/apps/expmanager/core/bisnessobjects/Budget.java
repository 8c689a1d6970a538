/*
 * Holds a budget: a sum, a currency and selection criteria tied to a report Filter, and it can be
 * cloned for the task manager through ITaskObject. The criteria are held in two forms. The Filter
 * keeps lists of names, and the string fields keep bracketed ids such as "[2],[5]".
 * updateStrFields converts the filter into the strings, and updateFilter converts the strings
 * back, both by looking objects up in the app database. The constructor reads the app context and
 * database, so ExpManApp must already be set up. isActive drives the sort order used by ASC and
 * DESC.
 */
package psv.apps.expmanager.core.bisnessobjects;

import android.content.Context;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.classmodel.ITaskObject;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;

public class Budget
        extends DataObject
        implements ITaskObject {

    /**
     * Ascending order follows compareTo, so inactive budgets come first. DESC swaps the arguments
     * to put active budgets first.
     */
    public static final Comparator<Budget> ASC = new Comparator<Budget>() {
        @Override
        public int compare(Budget ob1, Budget ob2) {
            return ob1.compareTo(ob2);
        }
    };

    public static final Comparator<Budget> DESC = new Comparator<Budget>() {
        @Override
        public int compare(Budget ob1, Budget ob2) {
            return ob2.compareTo(ob1);
        }
    };

    private double sum;
    private String accountsStr;
    private String groupsStr;
    private String categoriesStr;
    private String typesStr;
    private int period;
    private boolean byDateRange;
    private int currency;
    private Date startDate;
    private Date finishDate;
    private double clearSum;
    private boolean notifyexceeded;
    private boolean scheduled;

    /**
     * Taken from the application at construction and used for the name and id lookups when
     * converting between filter and strings.
     */
    private DataBase db;

    // Task manager support
    private Task task;
    private double quantity;


    /**
     * Used only to read the period names string array.
     */
    private Context context;
    private Filter filter;

    public Budget() {
        context = ExpManApp.self();
        filter = new Filter();
        db = ExpManApp.self().getDb();
    }

    @Override
    public BudgetTable getDataTable() {
        return BudgetTable.getInstance();
    }

    @Override
    public int compareTo(DataObject another) {
        Budget anotherBudget = (Budget) another;
        // An active budget compared with an inactive one gives 1. When both have the same state,
        // the ids decide, so ids 4 and 9 give a negative result.
        return this.isActive() && !anotherBudget.isActive() ? 1 :
                (!this.isActive() && anotherBudget.isActive() ? -1 :
                        Integer.valueOf(this.id).compareTo(anotherBudget.getId()));
    }

    @Override
    public Date getDate() {
        return startDate;
    }

    @Override
    public void setDate(Date date) {
        this.startDate = date;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    // Task manager support =====================

    @Override
    public Task getTask() {
        return task;
    }

    @Override
    public void setTask(Task task) {
        this.task = task;
    }

    @Override
    public ITaskObject copy() {
        Budget copyBudget = new Budget();
        copyBudget.setId(-1);
        copyBudget.setAccountsStr(accountsStr);
        copyBudget.setAllSum(sum);
        copyBudget.setByDateRange(byDateRange);
        copyBudget.setCategoriesStr(categoriesStr);
        copyBudget.setClearSum(clearSum);
        copyBudget.setCurrency(currency);
        copyBudget.setDate((Date) startDate.clone());
        copyBudget.setFilter(filter.copy());
        copyBudget.setFinishDate((Date) finishDate.clone());
        copyBudget.setGroupsStr(groupsStr);
        copyBudget.setName(name);
        copyBudget.setNotifyExceeded(notifyexceeded);
        copyBudget.setPeriod(period);
        copyBudget.setScheduled(false);
        copyBudget.setTask(null);
        copyBudget.setTypesStr(typesStr);

        return copyBudget;
    }

    @Override
    public double getSumPerUnit() {
        // The whole budget sum set by setAllSum is returned as the per-unit sum.
        return sum;
    }

    public void setAllSum(double allSum) {
        this.sum = allSum;
    }

    @Override
    public double getQuantity() {
        return quantity;
    }

    public String getAccountsStr() {
        return accountsStr;
    }

    public void setAccountsStr(String accountsStr) {
        this.accountsStr = accountsStr;
    }

    public String getGroupsStr() {
        return groupsStr;
    }

    public void setGroupsStr(String groupsStr) {
        this.groupsStr = groupsStr;
    }

    public String getCategoriesStr() {
        return categoriesStr;
    }

    public void setCategoriesStr(String categoriesStr) {
        this.categoriesStr = categoriesStr;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public String getTypesStr() {
        return typesStr;
    }

    public void setTypesStr(String typesStr) {
        this.typesStr = typesStr;
    }

    public boolean isByDateRange() {
        return byDateRange;
    }

    public void setByDateRange(boolean byDateRange) {
        this.byDateRange = byDateRange;
    }

    public double getClearSum() {
        return clearSum;
    }

    public void setClearSum(double clearSum) {
        this.clearSum = clearSum;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public boolean isNotifyExceeded() {
        return notifyexceeded;
    }

    public void setNotifyExceeded(boolean notifyExceeded) {
        this.notifyexceeded = notifyExceeded;
    }

    public void updateStrFields() {
        // The filter's "Dates" list must hold the start date at index 0 and the finish date at
        // index 1, as SQL date strings.
        startDate = Utils.sqlStringToDate(filter.get("Dates").get(0));
        finishDate = Utils.sqlStringToDate(filter.get("Dates").get(1));
        byDateRange = filter.isIsSelectByDates();
        accountsStr = "";
        List<String> filtAcc = filter.get("Account");
        // Each account name is looked up in the database account list, and names with no match are
        // dropped. Matches are joined as "[id]" separated by commas, so Cash (id 2) and Card (id
        // 5) give "[2],[5]".
        for (String accName : filtAcc) {
            Account acc = db.getObjectList(Account.class).getItemByName(accName);
            if (acc != null) {
                if (accountsStr.length() > 0) {
                    accountsStr += ",";
                }
                accountsStr += "[" + acc.getId() + "]";
            }
        }
        groupsStr = "";
        List<String> filtGroups = filter.get("CGroups");
        for (String grName : filtGroups) {
            CategoryGroup cg = db.getObjectList(CategoryGroup.class).getItemByName(grName);
            if (cg != null) {
                if (groupsStr.length() > 0) {
                    groupsStr += ",";
                }
                groupsStr += "[" + cg.getId() + "]";
            }
        }
        categoriesStr = "";
        List<String> filtCategories = filter.get("Categories");
        for (String catName : filtCategories) {
            Category cat = db.getObjectList(Category.class).getItemByName(catName);
            if (cat != null) {
                if (categoriesStr.length() > 0) {
                    categoriesStr += ",";
                }
                categoriesStr += "[" + cat.getId() + "]";
            }
        }
        typesStr = "";
        List<String> filtTypes = filter.get("OpType");
        // Operation types are not looked up: the names themselves are wrapped in brackets, so "a"
        // and "b" give "[a],[b]".
        for (String typeName : filtTypes) {
            if (typesStr.length() > 0) {
                typesStr += ",";
            }
            typesStr += "[" + typeName + "]";
        }
        // The period is stored as the position of the filter's first "Periods" entry within the
        // piriodlist resource array.
        period = Utils.indexOf(context.getResources()
                .getStringArray(R.array.piriodlist), filter.get("Periods").get(0));
    }

    /**
     * Each call appends to the Currensies, Account, CGroups, Categories and OpType lists without
     * clearing them, so calling it twice adds the same entries twice. Dates and period overwrite
     * existing slots instead, so "Dates" must already hold two entries and "Periods" must hold
     * one.
     */
    public void updateFilter() {
        filter.setIsSelectByDates(byDateRange);
        filter.get("Dates").set(0, Utils.toSQLDateString(startDate));
        filter.get("Dates").set(1, Utils.toSQLDateString(finishDate));
        // The period is used as an index into piriodlist, so it must lie within that array.
        filter.get("Periods").set(0,
                context.getResources().getStringArray(R.array.piriodlist)[period]);
        filter.get("Currensies").add("" + currency);
        // Each token loses its brackets and is parsed as an id, so "[2],[5]" looks up ids 2 and 5.
        // Ids with no stored object are skipped, and a non-numeric token throws
        // NumberFormatException.
        if (accountsStr.length() > 0) {
            List<String> accFilter = filter.get("Account");
            String[] accArr = accountsStr.split(",");
            for (int i = 0; i < accArr.length; i++) {
                Account acc = db.getObjectList(Account.class)
                        .getItemById(Integer.valueOf(accArr[i].replace("[", "").replace("]", "")));
                if (acc != null) {
                    accFilter.add(acc.getName());
                }
            }
        }
        if (groupsStr.length() > 0) {
            List<String> groupFilter = filter.get("CGroups");
            String[] groupArr = groupsStr.split(",");
            for (int i = 0; i < groupArr.length; i++) {
                CategoryGroup cg = db.getObjectList(CategoryGroup.class)
                        .getItemById(Integer.valueOf(groupArr[i].replace("[", "").replace("]", "")));
                if (cg != null) {
                    groupFilter.add(cg.getName());
                }
            }
        }
        if (categoriesStr.length() > 0) {
            List<String> categoryFilter = filter.get("Categories");
            String[] categoryArr = categoriesStr.split(",");
            for (int i = 0; i < categoryArr.length; i++) {
                Category cat = db.getObjectList(Category.class)
                        .getItemById(Integer.valueOf(categoryArr[i].replace("[", "").replace("]", "")));
                if (cat != null) {
                    categoryFilter.add(cat.getName());
                }
            }
        }
        if (typesStr.length() > 0) {
            List<String> typeFilter = filter.get("OpType");
            String[] typeArr = typesStr.split(",");
            for (int i = 0; i < typeArr.length; i++) {
                // Types go back as plain text, reversing the bracket wrapping done in
                // updateStrFields.
                typeFilter.add(typeArr[i].replace("[", "").replace("]", ""));
            }
        }
    }

    public boolean isActive() {
        boolean ret = false;
        // A budget limited by a date range or by a nonzero period is active only while start ≤ now
        // ≤ finish. For example, start yesterday and finish tomorrow gives true. Both dates must
        // then be non-null. A budget with neither limit is always active.
        if (this.byDateRange || this.period != 0) {
            Date currDate = Utils.getCurrCalendar().getTime();
            ret = (this.startDate.before(currDate) || this.startDate.equals(currDate))
                    && (this.finishDate.after(currDate) || this.finishDate.equals(currDate));
        } else {
            ret = true;
        }
        return ret;
    }
}
