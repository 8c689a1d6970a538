package psv.apps.expmanager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Base of the tests: the app starts from the manifest's ExpManApp. The app keeps its database,
 * tables and tabs in static singletons, which outlive one test inside Robolectric's sandbox, so
 * they are dropped after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

	private static final String[] SINGLETONS = {
			"database.DataBase", "database.tables.AccountTable", "database.tables.BudgetTable",
			"database.tables.CategoryGroupTable", "database.tables.CategoryTable",
			"database.tables.OperationTable", "database.tables.ReportSaveTable",
			"activities.home.HomeTab", "activities.operations.OperationListTab",
			"activities.accounts.AccountListTab", "activities.budgets.BudgetListTab",
			"activities.reports.ReportsTab" };

	@After
	public void dropSingletons() throws Exception {
		ExpManApp.self().getDb().close();
		for (String name : SINGLETONS) {
			Field field = Class.forName("psv.apps.expmanager." + name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
