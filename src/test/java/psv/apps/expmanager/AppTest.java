package psv.apps.expmanager;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import psv.apps.expmanager.core.utils.Utils;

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
		dropInstances(SINGLETONS);
	}

	/** Drops the named singletons (relative to psv.apps.expmanager), as a new process has them. */
	protected static void dropInstances(String... names) throws Exception {
		for (String name : names) {
			Field field = Class.forName("psv.apps.expmanager." + name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Runs the main looper five times, 20 ms apart, for the loaders' results to come back. */
	protected static void idleBriefly() throws Exception {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/**
	 * Loaders run on real background threads; their results come back through the main looper: it runs ten
	 * times, 30 ms apart, and once more.
	 */
	protected static void idleLoaders() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the main looper, 10 ms apart, at least 20 times and then until done holds (300 times at most),
	 * and once more: loaders and list filters work on threads of their own.
	 */
	protected static void settle(BooleanSupplier done) {
		for (int i = 0; i < 20 || (done != null && !done.getAsBoolean() && i < 300); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the row and picks the titled item of the context menu that opens. */
	protected static void contextMenu(AbsListView lv, int row, String title) throws Exception {
		shown(lv);
		lv.getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(title))
				shadowOf(menu).clickOnItem(i);
		idleBriefly();
	}

	/** Lays the list out and gives its rows' texts, rows split by "|". */
	protected static String shown(AbsListView lv) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++)
			text.append(i > 0 ? "|" : "").append(shownTexts(lv.getChildAt(i)).trim());
		return text.toString();
	}

	/** The texts of the visible views but radio buttons, each followed by a space, empty ones too. */
	private static String shownTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && !(view instanceof RadioButton))
			return ((TextView) view).getText() + " ";
		String text = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += shownTexts(((ViewGroup) view).getChildAt(i));
		return text;
	}

	/** The visible texts of each row, a row's texts joined by spaces. */
	protected static String rows(ListView list) {
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = String.join(" ", texts(list.getAdapter().getView(i, null, list))).trim();
		return Arrays.toString(rows);
	}

	/** The non-empty texts of the view and of the views in it, in order; an invisible view gives none. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static MenuItemWrapper item(int id) {
		return new MenuItemWrapper(new RoboMenuItem(id));
	}

	/** A context menu item picked on the list's row at position. */
	protected static android.view.MenuItem contextItemAt(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/** What crossing to another activity does to an intent on a device: its extras are copies. */
	protected static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	protected static Date today() {
		return Utils.getCurrCalendar().getTime();
	}
}
