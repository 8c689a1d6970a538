/*
 * Robolectric tests of the operation list tab, the operation editor and the dialogs it starts (new
 * account, new category, exchange rate, date), the calculator and the filter dialog. Checks read
 * list rows as text, row colours and account balances loaded from the database. main, tab and
 * editorController are shared by the helpers within a test: startTab sets the first two, and
 * openEditor starts the tab when needed and keeps the controller that save uses to close a
 * finished editor. Tests that need data call seed first; Cash is then account 1 and Bank account
 * 2, and Groceries and Salary categories 1 and 2, the ids the operation helper is given.
 */
package psv.apps.expmanager.operations;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.accounts.AddEditAccountDialog;
import psv.apps.expmanager.activities.calculator.CalcActivity;
import psv.apps.expmanager.activities.categories.AddCategoryDialog;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.AddEditOperationActivity;
import psv.apps.expmanager.activities.operations.OperationListAdapter;
import psv.apps.expmanager.activities.operations.OperationListTab;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.activities.reports.filter.FilterDialogActivity;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;

public class OperationsTest extends AppTest {

	/**
	 * SQL-form date passed to Utils.sqlStringToDate; its rows show under a "March 2024" header.
	 */
	private static final String MARCH = "2024-03-15";
	/**
	 * Taken when the test object is made, so all helpers share the one app database.
	 */
	private final DataBase db = ExpManApp.self().getDb();
	private MainActivity main;
	private OperationListTab tab;
	private ActivityController<AddEditOperationActivity> editorController;

	@Test
	public void addAnExpenseWithNewAccountNewCategoryAndTheCalculator() {
		seed(true);
		AddEditOperationActivity editor = openEditor(R.string.addoperation);
		View form = editor.getOperationInfoFragment().getView();

		// The plus beside the source starts the new-account dialog; its result is then fed back as
		// the system would.
		form.findViewById(R.id.AddSourceButton).performClick();
		IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		AddEditAccountDialog account = Robolectric.buildActivity(AddEditAccountDialog.class, request.intent).setup().get();
		((EditText) account.findViewById(R.id.AccountNameTextBox)).setText("Wallet");
		((EditText) account.findViewById(R.id.AccountBalanceTextBox)).setText("30");
		account.onOptionsItemSelected(item(R.id.okmenuitem));
		settle(null);
		shadowOf(editor).receiveResult(request.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());

		form.findViewById(R.id.AddDestinationButton).performClick();
		request = shadowOf(editor).getNextStartedActivityForResult();
		AddCategoryDialog category = Robolectric.buildActivity(AddCategoryDialog.class, request.intent).setup().get();
		((EditText) category.findViewById(R.id.NewCategoryEditText)).setText("Cafe");
		category.onOptionsItemSelected(item(R.id.okmenuitem));
		settle(null);
		shadowOf(editor).receiveResult(request.intent, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		settle(null);
		assertEquals("Wallet", ((Account) ((Spinner) form.findViewById(R.id.OperationSourceSpinner)).getSelectedItem()).getName());
		assertEquals("Cafe", ((Category) ((Spinner) form.findViewById(R.id.OperationDestinationSpinner)).getSelectedItem()).getName());

		// The date field opens a DatePickerDialog; confirming 15 March 2024 puts the operation
		// under a "March 2024" header.
		form.findViewById(R.id.OperationDateTextBox).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2024, Calendar.MARCH, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		form.findViewById(R.id.CalcButton).performClick();
		request = shadowOf(editor).getNextStartedActivityForResult();
		// 12*3+4 evaluates to 40, which returns into the sum box.
		CalcActivity calc = calculator(request.intent, "12*3+4");
		calc.onOptionsItemSelected(item(R.id.okmenuitem));
		shadowOf(editor).receiveResult(request.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
		assertEquals(asList("40"), texts(form.findViewById(R.id.OperationSumTextBox)));

		save(editor);
		assertTrue(editor.isFinishing());
		ListView list = tab.getListView();
		// Two rows, the month header and the operation; each operation row yields six texts: day,
		// month, year, source, destination, amount.
		settle(() -> list.getChildCount() == 2);
		assertEquals(asList("March 2024", "15", "March", "2024", "Wallet", "Cafe", "-40 USD"), texts(list));
		assertEquals(color(R.color.red), ((ColorDrawable) list.getChildAt(1).findViewById(R.id.TypeIndicator).getBackground()).getColor());
		// Wallet started at 30; the 40 expense leaves -10.
		assertEquals(-10, balance("Wallet"), 0);
	}

	@Test
	public void incomeAndTransfersMoveBalancesAndAForeignTransferAsksTheRate() {
		seed(true);
		AddEditOperationActivity editor = openEditor(R.string.addoperation);
		View form = editor.getOperationInfoFragment().getView();
		// For income the destination spinner lists accounts, and row 1 is Bank, as the row
		// asserted below shows; the source is Salary.
		pickType(form, Operation.INCOME);
		((Spinner) form.findViewById(R.id.OperationDestinationSpinner)).setSelection(1);
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("200");
		save(editor);

		editor = openEditor(R.string.addoperation);
		form = editor.getOperationInfoFragment().getView();
		// Cash to Bank goes from USD to EUR, so choosing the destination opens the rate dialog.
		pickType(form, Operation.TRANSFER);
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("10");
		((Spinner) form.findViewById(R.id.OperationDestinationSpinner)).setSelection(1);
		settle(null);
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		((EditText) rate.findViewById(R.id.CurrensyValueTextBox)).setText("0.9");
		// 10 times 0.9 gives the converted total 9 shown in the total field.
		rate.findViewById(R.id.CurrTranseSaveButton).performClick();
		assertEquals(asList("9"), texts(form.findViewById(R.id.OperationTotalField)));
		save(editor);

		ListView list = tab.getListView();
		settle(() -> list.getChildCount() == 3);
		// Texts 1 to 6 are the transfer row and 7 to 12 the income row, so each subList takes
		// source, destination and amount; the transfer shows its converted sum in EUR.
		assertEquals(asList("Cash", "Bank", "9 EUR"), texts(list).subList(4, 7));
		assertEquals(asList("Salary", "Bank", "200 EUR"), texts(list).subList(10, 13));
		assertEquals(color(R.color.lightblue), ((ColorDrawable) list.getChildAt(1).findViewById(R.id.TypeIndicator).getBackground()).getColor());
		assertEquals(color(R.color.green), ((ColorDrawable) list.getChildAt(2).findViewById(R.id.TypeIndicator).getBackground()).getColor());
		// The converted sum is stored on the operation read first.
		assertEquals(9, db.loadDataList(Operation.class).get(0).getCurrensy_sum(), 0);
		// Cash 100 - 10 = 90; Bank 50 + 200 + 9 = 259.
		assertEquals(90, balance("Cash"), 0);
		assertEquals(259, balance("Bank"), 0);
	}

	@Test
	public void theRateDialogRefusesALoneDecimalPointAndAZeroRate() {
		seed(true);
		View form = openEditor(R.string.addoperation).getOperationInfoFragment().getView();
		pickType(form, Operation.TRANSFER);
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("10");
		((Spinner) form.findViewById(R.id.OperationDestinationSpinner)).setSelection(1);
		settle(null);
		Dialog rate = ShadowDialog.getLatestDialog();
		((EditText) rate.findViewById(R.id.CurrensyValueTextBox)).setText(".");
		// A lone "." is refused; the reverse-convert toggle is then pressed before trying a zero
		// rate.
		rate.findViewById(R.id.CurrTranseSaveButton).performClick();
		rate.findViewById(R.id.ReverseConvertTextBox).performClick();
		((EditText) rate.findViewById(R.id.CurrensyValueTextBox)).setText("0");
		rate.findViewById(R.id.CurrTranseSaveButton).performClick();
		// Both rates refused: the dialog still shows and the total keeps the unconverted 10.
		assertTrue(rate.isShowing());
		assertEquals(asList("10"), texts(form.findViewById(R.id.OperationTotalField)));
	}

	@Test
	public void incomeWithNoCategoryYetTakesOneAddedWithPlus() {
		seed(false);
		AddEditOperationActivity editor = openEditor(R.string.addoperation);
		View form = editor.getOperationInfoFragment().getView();
		pickType(form, Operation.INCOME);
		// With no categories an income has no source, so the plus beside the source opens the
		// category dialog.
		form.findViewById(R.id.AddSourceButton).performClick();
		IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		AddCategoryDialog category = Robolectric.buildActivity(AddCategoryDialog.class, request.intent).setup().get();
		category.findViewById(R.id.NewGroupRadio).performClick();
		((EditText) category.findViewById(R.id.NewGroupEditText)).setText("Presents");
		((EditText) category.findViewById(R.id.NewCategoryEditText)).setText("Gift");
		category.onOptionsItemSelected(item(R.id.okmenuitem));
		settle(null);
		shadowOf(editor).receiveResult(request.intent, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		settle(null);
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("15");
		save(editor);

		ListView list = tab.getListView();
		settle(() -> list.getChildCount() == 2);
		assertEquals(asList("Gift", "Cash", "15 USD"), texts(list).subList(4, 7));
		// Cash, the default account, takes the income: 100 + 15 = 115.
		assertEquals(115, balance("Cash"), 0);
	}

	@Test
	public void editShowsTheBalanceBeforeItCopyIsDatedTodayDeleteGivesItBack() {
		seed(true);
		// Cash to Groceries, 5, in March; startTab waits for its header and row.
		operation(MARCH, Operation.EXPENSE, 1, 1, 5);
		startTab(2);
		ListView list = tab.getListView();

		tab.onContextItemSelected(contextItem(R.id.OperationEditMenuItem, 1));
		AddEditOperationActivity editor = openEditor(0);
		View form = editor.getOperationInfoFragment().getView();
		// The editor shows Cash's balance before this operation: 95 now plus the 5 it spent.
		assertEquals(asList("(Balance: 100 USD)"), texts(form.findViewById(R.id.OperationSourceBalanceField)));
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("7");
		save(editor);
		settle(null);
		// Changing 5 to 7 takes 2 more: 100 - 7 = 93.
		assertEquals(93, balance("Cash"), 0);

		tab.onContextItemSelected(contextItem(R.id.OperationCopyMenuItem, 1));
		editor = openEditor(0);
		form = editor.getOperationInfoFragment().getView();
		assertEquals(asList(Utils.toViewDateString(new Date())), texts(form.findViewById(R.id.OperationDateTextBox)));
		save(editor);
		// Four rows: today's header and the copy, then March's header and the original; headers
		// use US month names.
		settle(() -> list.getChildCount() == 4);
		assertEquals(asList(new SimpleDateFormat("MMMM yyyy", Locale.US).format(new Date()), "March 2024"),
				asList(texts(list.getChildAt(0)).get(0), texts(list.getChildAt(2)).get(0)));
		// The copy spends another 7: 93 - 7 = 86.
		assertEquals(86, balance("Cash"), 0);

		// Row 1 is now the copy under today's header; deleting it gives the 7 back and leaves
		// March's -7 row.
		tab.onContextItemSelected(contextItem(R.id.OperationDeleteMenuItem, 1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> list.getChildCount() == 2);
		assertEquals("-7 USD", texts(list).get(6));
		assertEquals(93, balance("Cash"), 0);
	}

	@Test
	public void editingATransferInOneCurrencyShowsTheDestinationBalanceBeforeIt() {
		seed(true);
		Account safe = new Account();
		safe.setName("Safe");
		// Safe is account 3, stored with no currency set; the assert below shows it in USD.
		db.addObject(safe);
		operation(MARCH, Operation.TRANSFER, 1, 3, 8);
		startTab(2);
		tab.onContextItemSelected(contextItem(R.id.OperationEditMenuItem, 1));
		View form = openEditor(0).getOperationInfoFragment().getView();
		// Safe has only the 8 transferred in, so its balance before that transfer is 8 - 8 = 0.
		assertEquals(asList("(Balance: 0 USD)"), texts(form.findViewById(R.id.OperationDestBalanceField)));
	}

	@Test
	public void saveRefusesMissingChoiceEmptySumAndATransferToTheSameAccount() {
		seed(false);
		AddEditOperationActivity editor = openEditor(R.string.addoperation);
		View form = editor.getOperationInfoFragment().getView();
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("5");
		// With no categories the expense has no destination and is refused with validDialog.
		save(editor);
		assertEquals(editor.getString(R.string.validDialog), ShadowToast.getTextOfLatestToast());

		pickType(form, Operation.TRANSFER);
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("");
		// Reset so the next assert can't pass on the earlier toast.
		ShadowToast.reset();
		save(editor);
		assertEquals(editor.getString(R.string.validDialog), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("5");
		save(editor);
		// With a sum given the transfer now stops at destmustbe, and nothing is stored or closed.
		assertEquals(editor.getString(R.string.destmustbe), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertTrue(db.loadDataList(Operation.class).isEmpty());
	}

	@Test
	public void saveTakesAQuantityOfALoneDecimalPointAsOne() {
		seed(true);
		AddEditOperationActivity editor = openEditor(R.string.addoperation);
		View form = editor.getOperationInfoFragment().getView();
		((Spinner) form.findViewById(R.id.OperationDestinationSpinner)).setSelection(1);
		((EditText) form.findViewById(R.id.OperationCountTextBox)).setText(".");
		((EditText) form.findViewById(R.id.OperationSumTextBox)).setText("5");
		save(editor);
		assertTrue(editor.isFinishing());
		// The quantity "." saves as one: 100 - 5 * 1 = 95.
		assertEquals(95, balance("Cash"), 0);
	}

	@Test
	public void calculatorReplacesAnOperatorReturnsAPositiveSumAndRefusesDivisionByZero() {
		Intent intent = new Intent().putExtra(CalcActivity.ISOPERATION, true).putExtra("currentValue", "");
		// 7/2 shows 3.5; in "2+*4" the second operator replaces the first, giving 2*4 = 8.
		assertEquals(asList("3.5"), texts(calculator(intent, "7/2=").findViewById(R.id.txtInput)));
		assertEquals(asList("8"), texts(calculator(intent, "2+*4=").findViewById(R.id.txtInput)));

		CalcActivity calc = calculator(intent, "2-5");
		calc.onOptionsItemSelected(item(R.id.okmenuitem));
		// -3 is returned as 3 in the calcResult extra.
		assertEquals(3, shadowOf(calc).getResultIntent().getDoubleExtra("calcResult", 0), 0);

		calc = calculator(intent, "5/0=");
		// Division by zero shows Infinity, and OK then refuses with R.string.infinity and keeps
		// the calculator open.
		assertEquals(asList("Infinity"), texts(calc.findViewById(R.id.txtInput)));
		calc.onOptionsItemSelected(item(R.id.okmenuitem));
		assertEquals(calc.getString(R.string.infinity), ShadowToast.getTextOfLatestToast());
		assertFalse(calc.isFinishing());
	}

	@Test
	public void calculatorPushesARecalledMemoryAfterAnOperator() {
		Intent intent = new Intent().putExtra(CalcActivity.ISOPERATION, true).putExtra("currentValue", "");
		// MS stores 5, MR recalls it after +, and the keys run left to right: (2 + 5) * 3 = 21.
		assertEquals(asList("21"), texts(calculator(intent, "5 MS 2 + MR * 3 =").findViewById(R.id.txtInput)));
	}

	@Test
	public void calculatorPercentAfterBackspaceToAMinusOrAfterADivisionByZero() {
		Intent intent = new Intent().putExtra(CalcActivity.ISOPERATION, true).putExtra("currentValue", "");
		CalcActivity calc = calculator(intent, "2+5\u00b1");
		// ± negates the 5, backspace then removes it, and % pressed next must show 0; after 5/0,
		// +3% must show 3.
		calc.findViewById(R.id.backspaceButton).performClick();
		press(calc, "%");
		assertEquals(asList("0"), texts(calc.findViewById(R.id.txtInput)));
		assertEquals(asList("3"), texts(calculator(intent, "5/0+3%").findViewById(R.id.txtInput)));
	}

	@Test
	public void calculatorKeyShownAtAnotherPositionPressesThatKey() {
		Intent intent = new Intent().putExtra(CalcActivity.ISOPERATION, true).putExtra("currentValue", "");
		CalcActivity calc = calculator(intent, "");
		GridView grid = (GridView) calc.findViewById(R.id.grdButtons);
		// Asks the adapter for position 5's view, reusing the view at position 0; the returned
		// button must enter 7, not the key the reused view showed, and show green text.
		Button seven = (Button) grid.getAdapter().getView(5, grid.getChildAt(0), grid);
		seven.performClick();
		assertEquals(asList("7"), texts(calc.findViewById(R.id.txtInput)));
		assertEquals(color(R.color.green), seven.getCurrentTextColor());
	}

	@Test
	public void filterByPeriodAccountAndTypeThenClear() {
		seed(true);
		String today = Utils.toSQLDateString(new Date());
		operation(MARCH, Operation.EXPENSE, 1, 1, 5);
		operation(today, Operation.EXPENSE, 1, 1, 6);
		operation(today, Operation.EXPENSE, 2, 1, 9);
		operation(today, Operation.TRANSFER, 1, 2, 8);
		// Six rows: today's header with its three operations, then March's header and its one.
		startTab(6);
		ListView list = tab.getListView();

		tab.onOptionsItemSelected(item(R.string.filters));
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		FilterDialogActivity dialog = Robolectric.buildActivity(FilterDialogActivity.class, parcelled(request.intent)).setup().get();
		// These choices leave only today's Cash expense of 6; March's Cash expense, the Bank
		// expense and the transfer drop out.
		choose(dialog, R.id.SelPeriodBut, 3);
		choose(dialog, R.id.SelAccountBut, 0);
		choose(dialog, R.id.SelOptypeBut, 0);
		dialog.onOptionsItemSelected(item(R.string.save));
		// Both intents go through parcelled, from AppTest, before reaching the other activity.
		shadowOf(main).receiveResult(request.intent, shadowOf(dialog).getResultCode(), parcelled(shadowOf(dialog).getResultIntent()));
		settle(() -> list.getChildCount() == 2);
		assertEquals(asList("Cash", "Groceries", "-6 USD"), texts(list).subList(4, 7));

		tab.onOptionsItemSelected(item(R.string.clearfilter));
		// Clearing the filter brings back all six rows.
		settle(() -> list.getChildCount() == 6);
		assertEquals(6, list.getCount());
	}

	@Test
	public void aFilterRunBeforeTheNamesAreLoadedStillFiltersByAccount() throws Exception {
		seed(true);
		operation(MARCH, Operation.EXPENSE, 1, 1, 5);
		operation(MARCH, Operation.EXPENSE, 2, 1, 9);
		settle(null);
		// A new process: the tables' name lookups are not loaded yet.
		dropInstances("database.tables.AccountTable", "database.tables.CategoryTable", "database.tables.CategoryGroupTable");
		Filter filter = new Filter();
		// Filters by account name while the tables' name lookups are empty.
		filter.get("Account").add("Bank");
		OperationListAdapter adapter = new OperationListAdapter(ExpManApp.self(), filter, null);
		// Two items, the header and the Bank expense of 9 at item 1.
		settle(() -> adapter.getCount() == 2);
		assertEquals(2, adapter.getCount());
		assertEquals(9, adapter.getItem(1).getSumPerUnit(), 0);
	}

	/** Cash (USD, default) and Bank (EUR); with categories, Groceries (expense) and Salary (income). */
	private void seed(boolean categories) {
		// Start balances 100 - 50 * i give 100 and 50; when categories is false neither the group
		// nor the category is stored.
		for (int i = 0; i < 2; i++) {
			Account account = new Account();
			account.setName(i == 0 ? "Cash" : "Bank");
			account.setCurrensy_Id(i);
			account.setStartBalance(100 - 50 * i);
			account.setDefault(i == 0);
			db.addObject(account);
			CategoryGroup group = new CategoryGroup();
			group.setName(i == 0 ? "Food" : "Work");
			Category category = new Category();
			category.setName(i == 0 ? "Groceries" : "Salary");
			category.setCategoryTypeId(i);
			if (categories) {
				category.setGroup_Id(db.addObject(group));
				db.addObject(category);
			}
		}
	}

	private void operation(String date, int type, int source, int destination, double sum) {
		Operation operation = new Operation();
		operation.setDate(Utils.sqlStringToDate(date));
		operation.setType_Id(type);
		operation.setSource_Id(source);
		operation.setDestination_Id(destination);
		// Quantity 1 makes sum the whole amount of the operation.
		operation.setQuantity(1);
		operation.setSumPerUnit(sum);
		operation.setCurrensy_sum(-1);
		operation.setComment("");
		db.addObject(operation);
	}

	private void startTab(int rows) {
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startTab", 1)).setup().get();
		tab = main.getOperationListTab();
		// rows counts month headers as well as operations.
		settle(() -> tab.getListView().getChildCount() == rows);
	}

	/** Chooses the tab's menu item (0: the editor is already started), then opens the editor started. */
	private AddEditOperationActivity openEditor(int menuItem) {
		// Starts the tab when no main activity exists, so the editor is started from main.
		if (main == null)
			startTab(0);
		awaitLoaders();
		if (menuItem != 0)
			tab.onOptionsItemSelected(item(menuItem));
		// Consumes the intent main last started, from a menu item or an earlier context item.
		editorController = Robolectric.buildActivity(AddEditOperationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AddEditOperationActivity editor = editorController.get();
		// The fragment and its view come after setup, so the wait checks for both.
		settle(() -> editor.getOperationInfoFragment() != null && editor.getOperationInfoFragment().getView() != null);
		return editor;
	}

	/**
	 * Delivers the pending broadcasts, then waits, without running the main looper, for the loads
	 * that they started: these refill, on threads of their own, the cached lists that the editor's
	 * spinners show and that balance reads.
	 */
	private static void awaitLoaders() {
		ShadowLooper.idleMainLooper();
		try {
			waitForLoaders();
		} catch (Exception e) {
			// Wraps the checked exception so callers need not declare it.
			throw new AssertionError(e);
		}
	}

	/**
	 * Chooses OK. An editor that finishes is closed at once, as the system closes it, so that its
	 * spinners don't read the lists while the loads that the save started refill them.
	 */
	private void save(AddEditOperationActivity editor) {
		editor.onOptionsItemSelected(item(R.id.okmenuitem));
		// A refused save leaves isFinishing false and the editor open for more input.
		if (editor.isFinishing())
			editorController.pause().stop().destroy();
	}

	/** The user touches the type spinner and picks a row, as the fragment's touch flag expects. */
	private static void pickType(View form, int type) {
		Spinner spinner = (Spinner) form.findViewById(R.id.OperationTypeSpinner);
		// A down event at (1, 1) comes before the selection.
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		spinner.setSelection(type);
		settle(null);
	}

	private static CalcActivity calculator(Intent intent, String keys) {
		CalcActivity calc = Robolectric.buildActivity(CalcActivity.class, intent).setup().get();
		press(calc, keys);
		return calc;
	}

	/** Presses the keys, one a character, or one a word where the words are split by spaces ("MR"). */
	private static void press(CalcActivity calc, String keys) {
		GridView grid = (GridView) calc.findViewById(R.id.grdButtons);
		// Keys with a space are split on spaces, otherwise split("") gives one string per
		// character; a key with no matching button is skipped, and each button showing it is
		// clicked.
		for (String key : keys.split(keys.contains(" ") ? " " : ""))
			for (int i = 0; i < grid.getChildCount(); i++)
				if (((TextView) grid.getChildAt(i)).getText().equals(key))
					grid.getChildAt(i).performClick();
	}

	private static void choose(FilterDialogActivity dialog, int button, int row) {
		dialog.findViewById(button).performClick();
		// The latest alert dialog is the chooser the button just opened.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(row);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private android.view.MenuItem contextItem(int id, final int row) {
		final ListView list = tab.getListView();
		// Menu info for list child row, with row as both position and id, as a long press on that
		// row gives.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row);
			}
		};
	}

	private double balance(String name) {
		awaitLoaders();
		// Returns the first account with that name; if none has it, the name becomes the
		// AssertionError message.
		for (Account account : db.loadDataList(Account.class))
			if (account.getName().equals(name))
				return account.getBalance();
		throw new AssertionError(name);
	}

	private static int color(int id) {
		// Resources.getColor(int), read with no theme.
		return ExpManApp.self().getResources().getColor(id);
	}
}
