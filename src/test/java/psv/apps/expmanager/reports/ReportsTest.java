/*
 * Exercises the reports tab of MainActivity: grouping by currency, operation type, category and
 * month, plan amounts from scheduled operations, the columns, dimensions and filter screens, the
 * pie chart path, and saving, loading, renaming and deleting report saves. data() and the account,
 * group, category and op helpers fill the database first, start() opens MainActivity on tab 4 and
 * keeps its view in tab, and idle() waits out the report's background load before rows() reads the
 * list back as "level name sum plan" strings. Sub-screens are opened with open(), built from the
 * intent the tab started, and closed with close(), which hands their result back through
 * receiveResult. Dialog steps act on the most recently shown dialog through dialog() and name().
 */
package psv.apps.expmanager.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.reports.ReportsTab;
import psv.apps.expmanager.activities.reports.dimentions.EditDimentionsDialogActivity;
import psv.apps.expmanager.activities.reports.fields.EditFieldsDialogActivity;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.activities.reports.filter.FilterDialogActivity;
import psv.apps.expmanager.activities.reports.saves.ReportSaveList;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Report;
import psv.apps.expmanager.core.bisnessobjects.ReportGroup;
import psv.apps.expmanager.core.bisnessobjects.ReportRow;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.tasks.loaders.ReportLoader;
import psv.apps.expmanager.core.utils.Utils.Dimention;
import psv.apps.expmanager.database.DataBase;
import psv.lib.piechart.PieCharLayout;

public class ReportsTest extends AppTest {

	private final DataBase db = ExpManApp.self().getDb();
	/**
	 * Database ids set by data(): the Cash account and the Food and Rent categories, used as
	 * operation ends in the tests.
	 */
	private int cash, food, rent;
	private MainActivity activity;
	/**
	 * Root view of the reports tab fragment, set by start(); idle() polls the progress view only
	 * while this is non-null.
	 */
	private View tab;

	/**
	 * data() plus a rent payment of 30 scheduled twice: US dollar totals -70 (-20 food, -100 rent,
	 * +50 salary) with plan -60 from 2 × 30 rent, while the Card's 7 food stays under Euro.
	 */
	@Test
	public void reportsTabGroupsByCurrencyAndFollowsColumnsAndDimensions() {
		data();
		op(0, cash, rent, 30, 0, 2);
		start();
		assertEquals(Arrays.asList("0 US dollar -70.0 -60.0", "1 Expense -120.0 -60.0", "2 Food -20.0 0.0",
				"2 Rent -100.0 -60.0", "1 Income 50.0 0.0", "2 Salary 50.0 0.0", "0 Euro -7.0 0.0",
				"1 Expense -7.0 0.0", "2 Food -7.0 0.0"), rows());
		ListView list = (ListView) tab.findViewById(R.id.reportlistView);
		// Adapter position 1 is the US dollar row; its sum cell shows the actual and plan sums on
		// two lines, whole numbers without decimals.
		assertEquals("-70\n-60", text(list.getAdapter().getView(1, null, list), R.id.repSumField));

		// columns: the row named "Quantity" switches the quantity column on
		Activity fields = open(R.string.columns, EditFieldsDialogActivity.class);
		ListView fieldList = (ListView) fields.findViewById(android.R.id.list);
		// Rows are matched by label, so the test does not depend on where Quantity sits in the
		// list.
		for (int i = 0; i < fieldList.getChildCount(); i++)
			if (text(fieldList.getChildAt(i), R.id.FieldNameField).equals("Quantity"))
				fieldList.performItemClick(fieldList.getChildAt(i), i, i);
		close(fields);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.repQuantityHeader).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.repSumHeader).getVisibility());
		// Quantity on the US dollar row is 4: 2 food units, 1 rent and 1 salary; the scheduled
		// rent adds nothing to it.
		assertEquals("4", text(list.getAdapter().getView(1, null, list), R.id.repQuantityField));

		// dimensions: check the months and drag them above the categories
		Activity dims = open(R.string.dimentions, EditDimentionsDialogActivity.class);
		ListView dimList = (ListView) dims.findViewById(android.R.id.list);
		// Child 3 is Months; clicking it switches the dimension on before it is dragged.
		assertEquals("Months", text(dimList.getChildAt(3), R.id.GroupNameField));
		dimList.performItemClick(dimList.getChildAt(3), 3, 3);
		// The drag starts 5 px inside the row's drag icon and moves up by one row height in ten
		// steps, placing Months above the row before it.
		int[] at = new int[2], handle = new int[2];
		dimList.getLocationOnScreen(at);
		dimList.getChildAt(3).findViewById(R.id.dragicon).getLocationOnScreen(handle);
		// x and from are relative to the list's own origin, and to is one child height above from.
		float x = handle[0] - at[0] + 5, from = handle[1] - at[1] + 5, to = from - dimList.getChildAt(3).getHeight();
		touch(dimList, at, MotionEvent.ACTION_DOWN, x, from);
		for (int i = 1; i <= 10; i++)
			touch(dimList, at, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10);
		touch(dimList, at, MotionEvent.ACTION_UP, x, to);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // lets the drop animation end
		idle();
		close(dims);
		// Month rows are labelled "yyyy MMMM" in US English for the current month, which the
		// operations dated now share.
		String month = new java.text.SimpleDateFormat("yyyy MMMM", java.util.Locale.US).format(new Date());
		// Months now sits between operation type and category, so categories move down to level 3;
		// only the last seven rows, income and Euro, are compared.
		List<String> rows = rows();
		assertEquals(Arrays.asList("1 Income 50.0 0.0", "2 " + month + " 50.0 0.0", "3 Salary 50.0 0.0", "0 Euro -7.0 0.0",
				"1 Expense -7.0 0.0", "2 " + month + " -7.0 0.0", "3 Food -7.0 0.0"), rows.subList(rows.size() - 7, rows.size()));
	}

	/**
	 * The screen gets a field map with sum on and quantity off, must tick only the Sum row, and
	 * must write true for quantity when that row is clicked.
	 */
	@Test
	public void columnRowsShowAndSwitchTheirOwnField() {
		java.util.HashMap<String, Boolean> fields = new java.util.HashMap<String, Boolean>();
		fields.put("sum", true);
		fields.put("quantity", false);
		Activity screen = Robolectric.buildActivity(EditFieldsDialogActivity.class, new Intent().putExtra("fields", fields))
				.setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			String label = text(list.getChildAt(i), R.id.FieldNameField);
			assertEquals(label, label.equals("Sum"),
					((CheckBox) list.getChildAt(i).findViewById(R.id.IsFieldCheckedField)).isChecked());
			if (label.equals("Quantity"))
				list.performItemClick(list.getChildAt(i), i, i);
		}
		// The test's own map must now hold quantity=true, which the screen reached through the
		// unparcelled intent.
		assertEquals("{quantity=true, sum=true}", fields.toString());
	}

	/**
	 * Charts US dollar as a pie, steps into Expense, saves as "Pie", overwrites that save at the
	 * US dollar level, makes a second save of a Euro-filtered table, then loads each back through
	 * the spinner.
	 */
	@Test
	public void savedReportsBringBackTheirLayoutFilterAndChartPath() {
		data();
		start();
		View path = tab.findViewById(R.id.pathTextView);
		tab.findViewById(R.id.pieChartRadio).performClick();
		idle();
		PieCharLayout pie = (PieCharLayout) tab.findViewById(R.id.pieChartLayout);
		assertEquals("Path: US dollar", ((TextView) path).getText().toString());
		assertEquals("Total: -70", text(tab, R.id.totalTextView));
		// A tap 3 px right of centre, a quarter of the way down the pie, must select the Expense
		// slice, whose chart then has two slices, Food and Rent.
		touch(pie, new int[2], MotionEvent.ACTION_DOWN, pie.getWidth() / 2f + 3, pie.getHeight() / 4f);
		touch(pie, new int[2], MotionEvent.ACTION_UP, pie.getWidth() / 2f + 3, pie.getHeight() / 4f);
		assertEquals("Path: US dollar / Expense", ((TextView) path).getText().toString());
		assertEquals(2, pie.getPieData().size());
		menu(R.string.save);
		name("Pie");

		// overwrite: the first save stays the default one
		tab.findViewById(R.id.backButton).performClick();
		assertEquals("Path: US dollar", ((TextView) path).getText().toString());
		menu(R.string.save);
		// Once a save exists, the save menu first offers a choice; position 0 overwrites the
		// existing save and only shows "Done".
		dialog().getListView().performItemClick(null, 0, 0);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());

		// a second save: Euro on the chart, the table filtered to Euro
		tab.findViewById(R.id.backButton).performClick();
		// Back at the top level opens a currency choice, where position 1 is Euro.
		dialog().getListView().performItemClick(null, 1, 1);
		assertEquals("Path: Euro", ((TextView) path).getText().toString());
		tab.findViewById(R.id.plainChartRadio).performClick();
		Activity filter = open(R.string.filters, FilterDialogActivity.class);
		// The currency button opens a list dialog; position 1, Euro, is picked and confirmed
		// before the filter screen is closed with its save item.
		filter.findViewById(R.id.SelCurrensyBut).performClick();
		idle();
		dialog().getListView().performItemClick(null, 1, 1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		close(filter);
		assertEquals(Arrays.asList("0 Euro -7.0 0.0", "1 Expense -7.0 0.0", "2 Food -7.0 0.0"), rows());
		menu(R.string.save);
		dialog().getListView().performItemClick(null, 1, 1);
		name("Euro table");

		// Report type 1 is the pie chart and 0 the plain table; the first save stays default, and
		// the Euro one stores its currency filter as "Currensies:[1]".
		Cursor c = db.select("SELECT NAME, ISDEFAULT, REPORT_TYPE, FILTERS FROM REPORTSAVES ORDER BY ID");
		c.moveToFirst();
		assertEquals("Pie 1 1", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
		c.moveToNext();
		assertEquals("Euro table 0 0", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
		assertTrue(c.getString(3).contains("Currensies:[1]"));
		c.close();

		Spinner spinner = (Spinner) tab.findViewById(R.id.ReportSaveSpinner);
		// Loading save 0 brings back the pie, the US dollar path the overwrite stored and the nine
		// unfiltered rows; save 1 brings back the table with its Euro filter.
		load(spinner, 0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.pieChartContainer).getVisibility());
		assertEquals("Path: US dollar", ((TextView) path).getText().toString());
		assertEquals(9, rows().size());
		load(spinner, 1);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.reportlistView).getVisibility());
		assertEquals(Arrays.asList("0 Euro -7.0 0.0", "1 Expense -7.0 0.0", "2 Food -7.0 0.0"), rows());

		Activity saves = Robolectric.buildActivity(ReportSaveList.class).setup().get();
		idle();
		ListView list = (ListView) saves.findViewById(android.R.id.list);
		// In the save list, row 0, the first save, shows its default radio checked.
		assertTrue(((android.widget.RadioButton) list.getChildAt(0).findViewById(R.id.IsRepSaveDefCheckBox)).isChecked());
	}

	/**
	 * A chart path whose last step has an empty name must come back from the database equal to the
	 * pushed stack.
	 */
	@Test
	public void aSavedChartPathWithAnEmptyNameLoadsBack() {
		ReportSave save = new ReportSave();
		save.setName("Pie");
		Stack<Dimention> path = new Stack<Dimention>();
		path.push(new Dimention(0, "US dollar"));
		path.push(new Dimention(7, ""));
		save.setReportStack(path);
		db.addObject(save);
		assertEquals(path, db.loadDataList(ReportSave.class).get(0).getReportStack());
	}

	@Test
	public void saveNamesAreCheckedAndTheSaveListRenamesSetsDefaultAndDeletes() {
		data();
		start();
		Spinner spinner = (Spinner) tab.findViewById(R.id.ReportSaveSpinner);
		// With no saves, a touch on the spinner is consumed and only shows "The list is empty".
		assertTrue(spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		assertEquals("The list is empty", ShadowToast.getTextOfLatestToast());
		menu(R.string.save);
		// With no saves, the save menu goes straight to the name dialog, where a blank name is
		// refused.
		name(" ");
		assertEquals("Please fill in all fields correctly", ShadowToast.getTextOfLatestToast());
		menu(R.string.save);
		name("A");
		menu(R.string.save);
		// Once a save exists, position 1 of the choice dialog starts a new save, whose name must
		// differ from the existing ones.
		dialog().getListView().performItemClick(null, 1, 1);
		name("A");
		assertEquals("This name already exists", ShadowToast.getTextOfLatestToast());
		menu(R.string.save);
		dialog().getListView().performItemClick(null, 1, 1);
		name("B");
		assertEquals(2, spinner.getCount());

		Activity saves = Robolectric.buildActivity(ReportSaveList.class).setup().get();
		idle();
		ListView list = (ListView) saves.findViewById(android.R.id.list);
		// Row 1, save B, is made default; renaming row 0 to B is refused as a duplicate, then C is
		// accepted, giving "[C 0, B 1]".
		list.getChildAt(1).findViewById(R.id.IsRepSaveDefCheckBox).performClick();
		saves.onContextItemSelected(item(R.id.ReportSaveEditMenuItem, list, 0));
		name("B");
		assertEquals("This name already exists", ShadowToast.getTextOfLatestToast());
		saves.onContextItemSelected(item(R.id.ReportSaveEditMenuItem, list, 0));
		name("C");
		assertEquals("[C 0, B 1]", savesInDb());
		// Deleting row 1 asks for confirmation; after it, the database, the save list and the
		// tab's spinner all drop to one save.
		saves.onContextItemSelected(item(R.id.ReportSaveDeleteMenuItem, list, 1));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[C 0]", savesInDb());
		assertEquals(1, list.getCount());
		assertEquals(1, spinner.getCount());
	}

	/**
	 * A second Food category in group Work gets its own row with -5 beside Home's Food -20, and
	 * the US dollar total grows to -75.
	 */
	@Test
	public void groupingKeepsCategoriesOfTheSameNameApart() {
		data();
		op(0, cash, category("Food", group("Work")), 5, 1, 0);
		start();
		assertEquals(Arrays.asList("0 US dollar -75.0 0.0", "1 Expense -125.0 0.0", "2 Food -20.0 0.0",
				"2 Food -5.0 0.0", "2 Rent -100.0 0.0"), rows().subList(0, 5));
	}

	/**
	 * Runs the loader alone with one Category group and currency 0: Rent's plan is -90 from three
	 * 30 occurrences and its plan quantity 3, while the 1000 food that does not report the future
	 * leaves Food's plan at 0; actual quantities count only unscheduled operations.
	 */
	@Test
	public void planAmountsComeFromScheduledOperationsThatReportTheFuture() {
		data();
		op(0, cash, rent, 30, 0, 3); // three monthly occurrences
		op(0, cash, food, 1000, 0, -1); // does not report the future
		ArrayList<ReportGroup> groups = new ArrayList<ReportGroup>();
		groups.add(new ReportGroup(true, "", "Category", 1));
		java.util.HashMap<String, Boolean> fields = new java.util.HashMap<String, Boolean>();
		fields.put("sum", true);
		fields.put("quantity", true);
		Filter filter = new Filter();
		filter.get("Currensies").add("0");
		List<String> found = new ArrayList<String>();
		// loadInBackground runs on the test thread here, with no tab or looper involved.
		for (Report r : new ReportLoader(ExpManApp.self(), groups, fields, filter).loadInBackground())
			found.add(r.getCategory() + " " + r.getSum() + " " + r.getPlanSum() + " " + r.getQuantity() + " "
					+ r.getPlanQuantity());
		// Sorted so the check does not depend on the loader's row order.
		java.util.Collections.sort(found);
		assertEquals(Arrays.asList("Food -20.0 0.0 2.0 0.0", "Rent -100.0 -90.0 1.0 3.0", "Salary 50.0 0.0 1.0 0.0"),
				found);
	}

	/**
	 * Cash (currency 0) and Card (currency 1), a Home group with Food and Rent, a Job group with
	 * Salary; then 2 × 10 food, 100 rent, 50 salary income into Cash and 7 food paid from Card,
	 * all dated now.
	 */
	private void data() {
		cash = account("Cash", 0);
		int home = group("Home");
		food = category("Food", home);
		rent = category("Rent", home);
		op(0, cash, food, 10, 2, 0);
		op(0, cash, rent, 100, 1, 0);
		// For income (type 1) the category is the source and the account the destination.
		op(1, category("Salary", group("Job")), cash, 50, 1, 0);
		op(0, account("Card", 1), food, 7, 1, 0);
	}

	/**
	 * Returns the new id from addObject; currency 0 shows as US dollar and 1 as Euro in the
	 * reports.
	 */
	private int account(String name, int currency) {
		Account a = new Account();
		a.setName(name);
		a.setCurrensy_Id(currency);
		return db.addObject(a);
	}

	private int group(String name) {
		CategoryGroup g = new CategoryGroup();
		g.setName(name);
		return db.addObject(g);
	}

	private int category(String name, int group) {
		Category c = new Category();
		c.setName(name);
		c.setGroup_Id(group);
		return db.addObject(c);
	}

	/** Count 0 makes a scheduled operation: monthly from five days ahead, `times` occurrences (negative: not reported). */
	private void op(int type, int source, int destination, double sum, double count, int times) {
		Operation o = new Operation();
		// Scheduled operations start five days ahead: 5L * 86400000 ms is 432,000,000 ms.
		o.setDate(new Date(System.currentTimeMillis() + (count == 0 ? 5L * 86400000 : 0)));
		o.setType_Id(type);
		o.setSource_Id(source);
		o.setDestination_Id(destination);
		o.setSumPerUnit(sum);
		// A scheduled operation always records quantity 1, so each occurrence is worth sum.
		o.setQuantity(count == 0 ? 1 : count);
		o.setComment("");
		if (count == 0) {
			Task task = new Task();
			task.setPeriod(3);
			task.setPeriodValue(1);
			task.setFinish(1);
			// The count is the absolute value, so times -1 still yields one occurrence; the sign
			// only decides whether the occurrences count as a future plan.
			task.setFinishCount(Math.abs(times));
			task.setReportFuture(times > 0);
			o.setScheduled(true);
			o.setTask(task);
		}
		db.addObject(o);
	}

	/**
	 * startTab 4 opens the reports page; its fragment is found by the tag FragmentPagerAdapter
	 * gives page 4 of R.id.pager.
	 */
	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startTab", 4)).setup().get();
		tab = ((ReportsTab) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":4")).getView();
		idle();
	}

	/** Runs the main looper until the report's background load has been shown. */
	private void idle() {
		// Each pass lets 10 ms of looper time run, then sleeps 10 ms of real time so the
		// background load can move on, until the progress view hides or 20 s pass; the final idle
		// runs what is left.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} while (tab != null && tab.findViewById(R.id.progress).getVisibility() == View.VISIBLE
				&& System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rows() {
		ListView list = (ListView) tab.findViewById(R.id.reportlistView);
		List<String> rows = new ArrayList<String>();
		// Adapter positions 0 and the last one are left out; each row becomes "level dimension sum
		// plansum", with sums printed as doubles such as -70.0 and a missing value as "null".
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			ReportRow r = (ReportRow) list.getAdapter().getItem(i);
			rows.add(r.level + " " + r.dimention + " " + r.fields.get("sum") + " " + r.fields.get("plansum"));
		}
		return rows;
	}

	private void menu(int id) {
		// clickMenuItem uses the options menu item id; idle then waits for any reload the item
		// starts.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Opens the screen the tab starts for a result, as Android would, with the intent parcelled. */
	private Activity open(int menuId, Class<? extends Activity> screen) {
		menu(menuId);
		// peek leaves the record queued so that close() can take it later with
		// getNextStartedActivityForResult.
		IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		Activity opened = Robolectric.buildActivity(screen, parcelled(started.intent)).setup().get();
		idle();
		return opened;
	}

	private void close(Activity opened) {
		// The filter screen's save item has the id R.string.save, while the other screens use
		// R.id.okmenuitem.
		shadowOf(opened).clickMenuItem(opened instanceof FilterDialogActivity ? R.string.save : R.id.okmenuitem);
		// Consumes the request that open() peeked and delivers the screen's result code and
		// parcelled result to the tab through it.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, shadowOf(opened).getResultCode(),
				parcelled(shadowOf(opened).getResultIntent()));
		idle();
	}

	private void load(Spinner spinner, int position) {
		// The touch comes before setSelection picks the save.
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		spinner.setSelection(position);
		// Waited twice so work posted during the first wait is run and awaited as well.
		idle();
		idle();
	}

	private AlertDialog dialog() {
		// The cast fails if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types the name into the open save dialog and presses its positive button. */
	private void name(String name) {
		// The dialog's layout is searched for its first EditText, so no view id is needed to reach
		// the name field.
		editText(dialog().getWindow().getDecorView()).setText(name);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static EditText editText(View view) {
		// Depth-first in child order: returns the first EditText below view, else view itself if
		// it is one, else null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (editText(((ViewGroup) view).getChildAt(i)) != null)
				return editText(((ViewGroup) view).getChildAt(i));
		return view instanceof EditText ? (EditText) view : null;
	}

	private String savesInDb() {
		List<String> saves = new ArrayList<String>();
		Cursor c = db.select("SELECT NAME, ISDEFAULT FROM REPORTSAVES ORDER BY ID");
		while (c.moveToNext())
			saves.add(c.getString(0) + " " + c.getInt(1));
		c.close();
		return saves.toString();
	}

	private static RoboMenuItem item(int id, final ListView list, final int position) {
		// Gives the context-menu handler an AdapterContextMenuInfo for the list child at position,
		// with id equal to position, as a long press on that row would.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(list.getChildAt(position), position, position);
			}
		};
	}

	private static void touch(View view, int[] at, int action, float x, float y) {
		// The event is made at screen coordinates and then shifted back by the view's screen
		// origin, so it carries both the screen position and the one relative to the view.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x + at[0], y + at[1], 0);
		event.offsetLocation(-at[0], -at[1]);
		view.dispatchTouchEvent(event);
	}
}
