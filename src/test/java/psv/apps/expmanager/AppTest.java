package psv.apps.expmanager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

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

	/**
	 * Waits for the loaders' background work, so that none outlives the test's database.
	 */
	protected static void waitForLoaders() throws Exception {
		Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		pool.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
		while (executor.getCompletedTaskCount() < executor.getTaskCount())
			Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	}

	@After
	public void dropSingletons() throws Exception {
		waitForLoaders();
		ExpManApp.self().getDb().close();
		for (String name : SINGLETONS) {
			Field field = Class.forName("psv.apps.expmanager." + name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
