/*
 * Groups the DataObjectListLoader subclasses, one per kind of list. They differ in the flag passed
 * to the base constructor, which is false only for OperationListLoader. The two scheduled loaders
 * replace loadInBackground to read their table's getScheduled(true) rows, each wrapped in a new
 * DataObjectList. ScheduledBudgetListLoader extends BudgetListLoader, so it inherits that class's
 * true flag.
 */
package psv.apps.expmanager.core.tasks.loaders;

import android.content.Context;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataObjectListLoader;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.OperationTable;

/**
 * Загрузчик списков
 */
public class ListLoadersManager {

    /**
     * Операции
     */
    public static class OperationListLoader extends DataObjectListLoader<Operation> {
        public OperationListLoader(Context context) {
            // This is the only loader here that passes false.
            super(context, false);
        }
    }

    /**
     * Запланированные операции
     */
    public static class ScheduledOperationListLoader extends DataObjectListLoader<Operation> {
        public ScheduledOperationListLoader(Context context) {
            super(context, true);
        }

        /**
         * Operation rows come from OperationTable.getScheduled(true) instead of the inherited
         * load.
         */
        @Override
        public DataObjectList<Operation> loadInBackground() {
            // A copy, since the loader manager skips onLoadFinished for the same list instance.
            return new DataObjectList<Operation>(ExpManApp.self().getDb()
                    .getDataTable(OperationTable.class).getScheduled(true));
        }
    }

    /**
     * Счета
     */
    public static class AccountListLoader extends DataObjectListLoader<Account> {
        public AccountListLoader(Context context) {
            super(context, true);
        }
    }

    /**
     * Бюджеты
     */
    public static class BudgetListLoader extends DataObjectListLoader<Budget> {
        public BudgetListLoader(Context context) {
            super(context, true);
        }
    }

    /**
     * Отложенные бюджеты
     */
    public static class ScheduledBudgetListLoader extends BudgetListLoader {
        public ScheduledBudgetListLoader(Context context) {
            // No flag is passed here; BudgetListLoader supplies true.
            super(context);
        }

        /**
         * This overrides BudgetListLoader's inherited load, so this loader returns only the budget
         * table's getScheduled(true) rows.
         */
        @Override
        public DataObjectList<Budget> loadInBackground() {
            // A copy, since the loader manager skips onLoadFinished for the same list instance.
            return new DataObjectList<Budget>(ExpManApp.self().getDb()
                    .getDataTable(BudgetTable.class).getScheduled(true));
        }
    }
}
