/*
 * Drives the accounts tab of MainActivity through the account dialog and checks the rows the list
 * shows, the rows kept in the database and the toasts. Rows are grouped by currency: a Total row
 * comes first, then the accounts in name order, as in "Total 150.5 USD|Bank 50.5 USD|Cash 100
 * USD". Dialogs are built from the intent the tab starts, filled in and saved through the OK menu
 * item, while operations are written straight to the database.
 */
package psv.apps.expmanager.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.accounts.AddEditAccountDialog;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.database.tables.AccountTable;

public class AccountsTest extends AppTest {

	@Test
	public void accountsAreAddedEditedMadeDefaultAndDeletedOnTheAccountsTab() throws Exception {
		MainActivity main = startOnAccountsTab();
		ListView lv = list(main);
		assertTrue(save(add(main), "Cash", "100", 0, true));
		assertTrue(save(add(main), "Bank", "50.5", 0, true));
		assertTrue(save(add(main), "Euro", "7", 1, true));
		// Currency 0 shows as USD and currency 1 as EUR. The USD total is 100 + 50.5 = 150.5, and
		// Bank sorts before Cash.
		assertEquals("Total 150.5 USD|Bank 50.5 USD|Cash 100 USD|Total 7 EUR|Euro 7 EUR", shown(lv));

		// Row 2 is Cash. Clicking it starts the edit dialog, and renaming it Wallet at 80 makes
		// the total 50.5 + 80 = 130.5.
		lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
		assertTrue(save(open(main), "Wallet", "80", 0, true));
		assertEquals("Total 130.5 USD|Bank 50.5 USD|Wallet 80 USD|Total 7 EUR|Euro 7 EUR", shown(lv));

		((RadioButton) lv.getChildAt(1).findViewById(R.id.AccountIsDefRadioBut)).performClick();
		// Row 1, Bank, was just made default. Row 4 is Euro, and removing the last EUR account
		// drops its Total row as well.
		contextMenu(lv, 4, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleBriefly();
		assertEquals("Total 130.5 USD|Bank 50.5 USD|Wallet 80 USD", shown(lv));
		assertTrue(((RadioButton) lv.getChildAt(1).findViewById(R.id.AccountIsDefRadioBut)).isChecked());
		assertFalse(((RadioButton) lv.getChildAt(2).findViewById(R.id.AccountIsDefRadioBut)).isChecked());
		List<Intent> sent = shadowOf(ExpManApp.self()).getBroadcastIntents();
		// After the deletion, the last broadcast sent is the widget's preference-changed action.
		assertEquals("psv.app.expmanager.WIDGET_PREFERENCE_CHANGED", sent.get(sent.size() - 1).getAction());

		// What a new start reads from the database.
		StringBuilder saved = new StringBuilder();
		for (Account a : AccountTable.getInstance().loadDataList())
			saved.append(a.getName()).append(' ').append(a.getStartBalance()).append(' ').append(a.isDefault()).append(';');
		// Start balances come back as doubles, so 80 reads as 80.0, and Bank alone is default.
		assertEquals("Bank 50.5 true;Wallet 80.0 false;", saved.toString());
	}

	@Test
	public void balancesCountOperationsTotalsSkipExcludedAccountsAndUsedAccountsStay() throws Exception {
		MainActivity main = startOnAccountsTab();
		ListView lv = list(main);
		save(add(main), "Cash", "100", 0, true);
		save(add(main), "Safe", "10", 0, false);
		save(add(main), "Euro", "7", 1, true);
		int cash = AccountTable.getInstance().getObjectList(true).getItemByName("Cash").getId();
		int euro = AccountTable.getInstance().getObjectList(true).getItemByName("Euro").getId();
		CategoryGroup group = new CategoryGroup();
		group.setName("Life");
		Category food = new Category();
		food.setName("Food");
		food.setGroup_Id(ExpManApp.self().getDb().addObject(group));
		int category = ExpManApp.self().getDb().addObject(food);
		// The expense takes 20 per unit times 2 from Cash. The income runs from the category to
		// Cash, so source and destination swap. The transfer takes 30 from Cash and gives Euro 25,
		// its sum in the other currency.
		operation(Operation.EXPENSE, cash, category, 20, 2, -1);
		operation(Operation.INCOME, category, cash, 15, 1, -1);
		operation(Operation.TRANSFER, cash, euro, 30, 1, 25);
		// Cash is 100 - 40 + 15 - 30 = 45 and Euro is 7 + 25 = 32. Safe was saved outside the
		// total, so the USD Total counts Cash alone.
		String balances = "Total 45 USD|Cash 45 USD|Safe 10 USD|Total 32 EUR|Euro 32 EUR";
		// The operations bypass the UI, so the list is polled up to 50 times until its balances
		// catch up.
		for (int i = 0; i < 50 && !shown(lv).equals(balances); i++)
			idleBriefly();
		assertEquals(balances, shown(lv));

		// Rows 1 and 4 are Cash and Euro, which the operations use, so both deletions are refused
		// with a toast.
		for (int row : new int[] { 1, 4 }) {
			contextMenu(lv, row, "Delete");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleBriefly();
			assertEquals(main.getString(R.string.unabletodelete), ShadowToast.getTextOfLatestToast());
		}
		// Row 2, Safe, has no operations, so it is deleted. The total stays at 45 because Safe was
		// never part of it.
		contextMenu(lv, 2, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleBriefly();
		assertEquals("Total 45 USD|Cash 45 USD|Total 32 EUR|Euro 32 EUR", shown(lv));
	}

	@Test
	public void saveNeedsANameAndABalanceAndANameNoOtherAccountHas() throws Exception {
		MainActivity main = startOnAccountsTab();
		ListView lv = list(main);
		assertTrue(save(add(main), "Bob's", "1", 0, true));
		assertTrue(save(add(main), "Cash", "2", 0, true));

		AddEditAccountDialog dialog = add(main);
		// A name of spaces alone fails like an empty balance does. Both keep the dialog open, and
		// the same dialog is reused for the next attempt.
		assertFalse(save(dialog, "  ", "5", 0, true));
		assertEquals(main.getString(R.string.validDialog), ShadowToast.getTextOfLatestToast());
		assertFalse(save(dialog, "New", "", 0, true));
		assertEquals(main.getString(R.string.validDialog), ShadowToast.getTextOfLatestToast());
		// Spaces round an existing name still clash, so the name is checked without its outer
		// spaces.
		assertFalse(save(dialog, " Bob's ", "5", 0, true));
		assertEquals(main.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());

		// Row 1 is Bob's. Renaming it to Cash clashes, but keeping its own name does not.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		dialog = open(main);
		assertFalse(save(dialog, "Cash", "3", 0, true));
		assertEquals(main.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
		assertTrue(save(dialog, "Bob's", "3", 0, true));
		// The total is 3 + 2 = 5.
		assertEquals("Total 5 USD|Bob's 3 USD|Cash 2 USD", shown(lv));
	}

	private static MainActivity startOnAccountsTab() throws Exception {
		// The extra startTab 2 opens the third tab, Accounts, and the loop waits up to 50 rounds
		// for its list to get an adapter.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startTab", 2))
				.setup().get();
		for (int i = 0; i < 50 && list(main).getAdapter() == null; i++)
			idleBriefly();
		return main;
	}

	private static ListView list(MainActivity main) {
		// FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
		// position, so position 2 finds the accounts list.
		return ((android.support.v4.app.ListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2")).getListView();
	}

	private static AddEditAccountDialog add(MainActivity main) {
		shadowOf(main).clickMenuItem(R.string.addaccount);
		return open(main);
	}

	private static AddEditAccountDialog open(Activity from) {
		// getNextStartedActivity takes the next intent the activity started, so each call uses up
		// one dialog launch.
		return Robolectric.buildActivity(AddEditAccountDialog.class, shadowOf(from).getNextStartedActivity())
				.setup().get();
	}

	private static boolean save(AddEditAccountDialog dialog, String name, String balance, int currency,
			boolean inTotal) throws Exception {
		((EditText) dialog.findViewById(R.id.AccountNameTextBox)).setText(name);
		((EditText) dialog.findViewById(R.id.AccountBalanceTextBox)).setText(balance);
		((Spinner) dialog.findViewById(R.id.AccountCurrensySpinner)).setSelection(currency);
		((CheckBox) dialog.findViewById(R.id.AccountIsTotalInclude)).setChecked(inTotal);
		shadowOf(dialog).clickMenuItem(R.id.okmenuitem);
		idleBriefly();
		// A dialog that passes validation finishes itself, so isFinishing tells a saved account
		// from a refused one.
		return dialog.isFinishing();
	}

	private static void operation(int type, int source, int destination, double sum, double count,
			double currencySum) {
		Operation operation = new Operation();
		operation.setDate(new Date());
		operation.setType_Id(type);
		operation.setSource_Id(source);
		operation.setDestination_Id(destination);
		operation.setSumPerUnit(sum);
		operation.setQuantity(count);
		operation.setCurrensy_sum(currencySum);
		operation.setComment("");
		// The operation is written through the database, not the UI, so the tab has to reload
		// before the balances change.
		ExpManApp.self().getDb().addObject(operation);
	}
}
