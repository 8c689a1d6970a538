/*
 * Robolectric tests for budgets: creating one through the editor, how the list rows look and in
 * what order, editing, copying and deleting, the input checks, how the spent ("clear") sum is
 * computed, and the notice sent when a limit is crossed. The tests add accounts, categories,
 * budgets and operations straight into the shared database through the helpers below. Each helper
 * returns or keeps the stored ids for later filters. The list tests open MainActivity on tab 3 and
 * reach the budget list through the pager fragment's tag; they check the result through list rows,
 * notifications and reloaded budgets.
 */
package psv.apps.expmanager.budgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.budgets.AddEditBudgetActivity;
import psv.apps.expmanager.activities.budgets.BudgetListTab;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.AddEditOperationActivity;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;

public class BudgetsTest extends AppTest {

	private final DataBase db = ExpManApp.self().getDb();
	/**
	 * Ids of the seeded rows; every test calls seed() first, so they are set before use.
	 */
	private int cash, bank, euro, groceries, salary;

	@Test
	public void budgetIsListedNotifiesWhenExceededAndOpensItsOperations() {
		seed();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startTab", 3)).setup().get();
		idleLoaders();
		BudgetListTab tab = budgetTab(main);
		tab.onOptionsItemSelected(item(R.string.addbudget));
		AddEditBudgetActivity editor = Robolectric.buildActivity(AddEditBudgetActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		View info = editor.getBudgetInfoFragment().getView();
		((EditText) info.findViewById(R.id.BudgetNameEditText)).setText("Food");
		((EditText) info.findViewById(R.id.BudgetAllSumTextBox)).setText("-100");
		((CheckBox) info.findViewById(R.id.NotifyExceededCheckBox)).setChecked(true);
		choose(editor.getFilterFragment().getView(), R.id.SelPeriodBut, "This month");
		choose(editor.getFilterFragment().getView(), R.id.SelAccountBut, "Cash");
		choose(editor.getFilterFragment().getView(), R.id.SelOptypeBut, "Expense");
		editor.onOptionsItemSelected(item(R.id.okmenuitem));
		idleLoaders();
		ListView list = tab.getListView();
		// The row shows the limit, the currency, the spent sum and, in brackets, the limit minus
		// the spent sum: -100 - 0 = -100.
		assertEquals("[Active, Food -100 USD 0 (-100)]", rows(list));

		addExpense(main, "60");
		assertEquals(0, notifications().size());
		// Row 0 is the "Active" header, so row 1 is the budget; spending 60 of the 100 limit gives
		// a progress of 60.
		assertEquals(60, ((ProgressBar) list.getAdapter().getView(1, null, list).findViewById(R.id.BudgetProgressBar)).getProgress());
		addExpense(main, "60");
		// After two expenses of 60, the spent sum is -120 and the bracket shows -100 - (-120) =
		// 20.
		assertEquals("[Active, Food -100 USD -120 (20)]", rows(list));
		// The notification id is minus the budget's id, as the later tests use it, so the first
		// budget added gets id -1 here.
		Notification notification = notifications().getNotification(-1);
		assertEquals("Budget \"Food\" is exceeded", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		// The notification's intent opens the app on navigation index 3.
		assertEquals(3, opened.getSupportActionBar().getSelectedNavigationIndex());

		// Clicking the budget row switches the main screen to index 1, with the operation list
		// filtered by the budget's account.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idleLoaders();
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Arrays.asList("Cash"), main.getOperationListTab().getFilter().get("Account"));
		assertEquals(3, main.getOperationListTab().getListView().getCount());
	}

	@Test
	public void budgetIsEditedCopiedDeletedAndNeedsNameAndSum() {
		seed();
		budget("Food", -100, 3, null, null, "Cash", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startTab", 3)).setup().get();
		idleLoaders();
		BudgetListTab tab = budgetTab(main);

		// Position 1 is the first budget, under the "Active" header row.
		tab.onContextItemSelected(contextItemAt(R.id.BudgetEditMenuItem, 1));
		AddEditBudgetActivity editor = Robolectric.buildActivity(AddEditBudgetActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		EditText sum = (EditText) editor.getBudgetInfoFragment().getView().findViewById(R.id.BudgetAllSumTextBox);
		assertEquals("-100", sum.getText().toString());
		sum.setText("-200");
		editor.onOptionsItemSelected(item(R.id.okmenuitem));
		idleLoaders();
		assertEquals("[Active, Food -200 USD 0 (-200)]", rows(tab.getListView()));

		tab.onContextItemSelected(contextItemAt(R.id.BudgetCopyMenuItem, 1));
		editor = Robolectric.buildActivity(AddEditBudgetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Copy budget", editor.getTitle().toString());
		((EditText) editor.getBudgetInfoFragment().getView().findViewById(R.id.BudgetNameEditText)).setText("Food 2");
		editor.onOptionsItemSelected(item(R.id.okmenuitem));
		idleLoaders();
		// The copy, saved under its new name, is listed above the original.
		assertEquals("[Active, Food 2 -200 USD 0 (-200), Food -200 USD 0 (-200)]", rows(tab.getListView()));

		tab.onContextItemSelected(contextItemAt(R.id.BudgetDeleteMenuItem, 2));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleLoaders();
		assertEquals("[Active, Food 2 -200 USD 0 (-200)]", rows(tab.getListView()));
		assertNull(table().loadDataList().getItemByName("Food"));

		tab.onOptionsItemSelected(item(R.string.addbudget));
		editor = Robolectric.buildActivity(AddEditBudgetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View info = editor.getBudgetInfoFragment().getView();
		((EditText) info.findViewById(R.id.BudgetAllSumTextBox)).setText("-10");
		((EditText) info.findViewById(R.id.BudgetNameEditText)).setText("  ");
		editor.onOptionsItemSelected(item(R.id.okmenuitem));
		assertEquals("Please fill in all fields correctly", ShadowToast.getTextOfLatestToast());
		((EditText) info.findViewById(R.id.BudgetNameEditText)).setText("Rent");
		((EditText) info.findViewById(R.id.BudgetAllSumTextBox)).setText("");
		// The toast is reset, so the next assertion proves that a fresh toast was shown for the
		// empty sum.
		ShadowToast.reset();
		editor.onOptionsItemSelected(item(R.id.okmenuitem));
		assertEquals("Please fill in all fields correctly", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		// Neither invalid form was saved, and the editor stays open.
		assertEquals(1, table().loadDataList().size());
	}

	@Test
	public void clearSumCountsOnlyMatchingOperations() {
		seed();
		// Created before the operations, while "after" is created once they exist; both must
		// report the same sum.
		Budget before = budget("Cash month", -100, 3, null, null, "Cash", false);
		Calendar lastMonth = Utils.getCurrCalendar();
		lastMonth.add(Calendar.MONTH, -1);
		operation(0, cash, groceries, 30, 1, today());
		Operation income = operation(1, salary, cash, 100, 1, today());
		operation(0, bank, groceries, 10, 2, today());
		operation(2, cash, bank, 50, 1, today());
		operation(0, euro, groceries, 40, 1, today());
		operation(0, cash, groceries, 5, 1, lastMonth.getTime());
		Operation planned = operation(0, cash, groceries, 7, 1, today(), new Task());

		Budget after = budget("Cash month 2", -100, 3, null, null, "Cash", false);
		Budget allUsd = budget("All USD", -100, 0, null, null, null, false);
		// Only -30 + 100 = 70 counts for Cash: the bank and euro rows, the transfer, last month's
		// row and the planned operation are left out.
		assertEquals(70, clearSum(before), 0);
		assertEquals(70, clearSum(after), 0);
		// With no account filter, -30 + 100 - 20 (bank, 10 times 2) - 5 (last month) = 45; the
		// euro row is in a different currency.
		assertEquals(45, clearSum(allUsd), 0);
		assertEquals(45, BudgetTable.getClearSum(allUsd.getFilter()), 0);

		db.deleteObject(income);
		db.deleteObject(planned);
		// Only the -30 expense is left; deleting the planned operation changes nothing, which
		// shows it was never counted.
		assertEquals(-30, clearSum(before), 0);
		assertEquals(-55, clearSum(allUsd), 0);
	}

	@Test
	public void exceededIsNotifiedOnceWhenTheLimitIsCrossed() {
		seed();
		// A positive limit of 50 is crossed by income: 40 stays below it, and 40 + 20 = 60 crosses
		// it.
		Budget income = budget("Income", 50, 0, null, null, "Cash", true);
		Budget silent = budget("Silent", -10, 0, null, null, "Cash", false);
		Budget zero = budget("Zero", 0, 0, null, null, "Cash", true);
		operation(1, salary, cash, 40, 1, today());
		assertEquals(0, notifications().size());
		operation(1, salary, cash, 20, 1, today());
		assertEquals(1, notifications().size());
		assertEquals("Budget \"Income\" is exceeded",
				notifications().getNotification(-income.getId()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		manager().cancelAll();
		// The Income budget is already over its limit and is not notified again; Silent has
		// notification off; Zero, with a limit of 0, sends nothing either.
		operation(1, salary, cash, 20, 1, today());
		operation(0, cash, groceries, 200, 1, today());
		assertEquals(0, notifications().size());
		// 40 + 20 + 20 - 200 = -120 for every Cash budget with the same period.
		assertEquals(-120, clearSum(silent), 0);
		assertEquals(-120, clearSum(zero), 0);

		// The spent sum of -120 is already past this new -100 limit, so the notice comes as soon
		// as the budget is added.
		Budget late = budget("Late", -100, 0, null, null, "Cash", true);
		assertEquals(1, notifications().size());
		assertEquals("Budget \"Late\" is exceeded",
				notifications().getNotification(-late.getId()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void exceededNamesABudgetWithAnApostrophe() {
		seed();
		Budget bobs = budget("Bob's", -10, 0, null, null, "Cash", true);
		operation(0, cash, groceries, 20, 1, today());
		// The apostrophe must come through both the stored name and the notice text unchanged.
		assertEquals("Budget \"Bob's\" is exceeded",
				notifications().getNotification(-bobs.getId()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void activeBudgetsAreListedBeforeInactiveOnes() {
		seed();
		Calendar cal = Utils.getCurrCalendar();
		cal.add(Calendar.DATE, -10);
		String tenDaysAgo = Utils.toSQLDateString(cal.getTime());
		// Ten days back plus nine gives yesterday.
		cal.add(Calendar.DATE, 9);
		String yesterday = Utils.toSQLDateString(cal.getTime());
		String todayStr = Utils.toSQLDateString(today());
		budget("Always", -10, 0, null, null, null, false);
		budget("Last month", -10, 4, null, null, null, false);
		budget("Until today", -10, 0, tenDaysAgo, todayStr, null, false);
		budget("Until yesterday", -10, 0, tenDaysAgo, yesterday, null, false);
		budget("From today", -10, 0, todayStr, todayStr, null, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startTab", 3)).setup().get();
		idleLoaders();
		// Budgets whose range includes today are listed under "Active" and the rest under "Not
		// active"; within each section, the later-added budget comes first in these cases.
		assertEquals("[Active, From today -10 USD 0 (-10), Until today -10 USD 0 (-10), Always -10 USD 0 (-10), "
				+ "Not active, Until yesterday -10 USD 0 (-10), Last month -10 USD 0 (-10)]", rows(budgetTab(main).getListView()));
	}

	private void seed() {
		cash = account("Cash", 0, true);
		bank = account("Bank", 0, false);
		euro = account("Euro", 1, false);
		groceries = category("Food", "Groceries", 0);
		salary = category("Work", "Salary", 1);
	}

	private int account(String name, int currency, boolean isDefault) {
		Account account = new Account();
		// The id is set to -1 before the add; addObject returns the new id that the tests keep.
		account.setId(-1);
		account.setName(name);
		account.setCurrensy_Id(currency);
		account.setStartBalance(100);
		account.setDefault(isDefault);
		account.setTotalInclude(true);
		return db.addObject(account);
	}

	private int category(String group, String name, int type) {
		CategoryGroup categoryGroup = new CategoryGroup();
		categoryGroup.setName(group);
		Category category = new Category();
		category.setName(name);
		category.setGroup_Id(db.addObject(categoryGroup));
		category.setCategoryTypeId(type);
		return db.addObject(category);
	}

	/** A budget as the editor builds it: a period (index of piriodlist) or a date range, and one account. */
	private Budget budget(String name, double sum, int period, String from, String to, String account, boolean notify) {
		Budget budget = new Budget();
		budget.setId(-1);
		budget.setName(name);
		budget.setAllSum(sum);
		budget.setNotifyExceeded(notify);
		Filter filter = budget.getFilter();
		// period is an index into the piriodlist array, and the chosen string goes into the first
		// "Periods" slot of the filter.
		filter.get("Periods").set(0, ExpManApp.self().getResources().getStringArray(R.array.piriodlist)[period]);
		filter.getDatesFilterString();
		// Only with both from and to given does the budget select by the date range instead of the
		// period.
		if (from != null) {
			filter.setIsSelectByDates(true);
			filter.get("Dates").set(0, from);
			filter.get("Dates").set(1, to);
		}
		// Currency id 0, which the list rows show as USD.
		filter.get("Currensies").add("0");
		if (account != null)
			filter.get("Account").add(account);
		db.addObject(budget);
		return budget;
	}

	private Operation operation(int type, int source, int destination, double sum, double count, Date date) {
		return operation(type, source, destination, sum, count, date, null);
	}

	private Operation operation(int type, int source, int destination, double sum, double count, Date date, Task task) {
		Operation operation = new Operation();
		operation.setId(-1);
		operation.setType_Id(type);
		operation.setSource_Id(source);
		operation.setDestination_Id(destination);
		operation.setSumPerUnit(sum);
		operation.setQuantity(count);
		// The destination currency sum is -1 and the comment is empty for every operation made
		// here.
		operation.setCurrensy_sum(-1);
		operation.setComment("");
		operation.setDate(date);
		operation.setScheduled(task != null);
		operation.setTask(task);
		db.addObject(operation);
		return operation;
	}

	private void addExpense(MainActivity main, String sum) {
		main.getOperationListTab().onOptionsItemSelected(item(R.string.addoperation));
		AddEditOperationActivity editor = Robolectric.buildActivity(AddEditOperationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) editor.getOperationInfoFragment().getView().findViewById(R.id.OperationSumTextBox)).setText(sum);
		editor.onOptionsItemSelected(item(R.id.okmenuitem));
		idleLoaders();
	}

	private double clearSum(Budget budget) {
		// The budget is reloaded from the table, so its sum is the stored value and not one held
		// by the test's object.
		return table().loadDataList().getItemById(budget.getId()).getClearSum();
	}

	private BudgetTable table() {
		return db.getDataTable(BudgetTable.class);
	}

	private static BudgetListTab budgetTab(MainActivity main) {
		// The pager's fragment tag holds the pager view id and page 3.
		return (BudgetListTab) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
	}

	private static NotificationManager manager() {
		return (NotificationManager) ExpManApp.self().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	private static void choose(View form, int button, String choice) {
		form.findViewById(button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the dialog item whose text equals choice, then confirms it with the positive
		// button.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(choice));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
