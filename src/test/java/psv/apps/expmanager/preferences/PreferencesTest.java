/*
 * Drives the app's preference menu in MainActivity under Robolectric and checks what each row
 * does: which screen it starts, which boolean option it stores, and what the password, theme,
 * clean-up and widget screens leave in shared preferences, the database or the next started
 * activity. Each test builds real activities with buildActivity(...).setup(), clicks views or menu
 * items, then idles the main looper so posted work runs before the assertions read toasts, dialogs
 * or stored values. Screens reached from the menu are rebuilt from the intent that tap() captured.
 * Within a test, state carries between steps through the preferences and the database, which is
 * why a later start() sees the password or theme set earlier.
 */
package psv.apps.expmanager.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.InputType;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.categories.CategoryListActivity;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.preferences.DropBoxActivity;
import psv.apps.expmanager.activities.preferences.ExportCSVActivity;
import psv.apps.expmanager.activities.preferences.ExportImport;
import psv.apps.expmanager.activities.preferences.SelectThemeActivity;
import psv.apps.expmanager.activities.preferences.SetPassword;
import psv.apps.expmanager.activities.reports.saves.ReportSaveList;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.utils.coder.AESObfuscator;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.widget.ExpManWidgetProperties;
import psv.apps.expmanager.widget.ExpManWidgetProvider;

public class PreferencesTest extends AppTest {

	/**
	 * Reads the preferences file the option screens write to, in private mode (0); tests check
	 * keys such as "autobackup", "p_enabled", "p_value" and "currentTheme" here.
	 */
	private static SharedPreferences prefs() {
		return ExpManApp.self().getSharedPreferences("ExpenseManagerProt", 0);
	}

	/**
	 * setup() runs MainActivity through create, start and resume, then AppTest's waitForLoaders is
	 * called before the activity is handed back, so tests read a settled screen.
	 */
	private MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForLoaders();
		return main;
	}

	/**
	 * The fragment in R.id.frame must be a support ListFragment; each row's item id is the
	 * preference id that tap() and the tests match on.
	 */
	private static ListView menu(MainActivity main) {
		return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
	}

	/** Taps the menu row with this preference id and returns the screen it starts, if any. */
	private static ShadowActivity.IntentForResult tap(MainActivity main, long id) {
		ListView menu = menu(main);
		// Rows are matched by item id, not position, so moving a row does not change which one is
		// tapped; an id absent from the menu clicks nothing.
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemIdAtPosition(i) == id)
				menu.performItemClick(null, i, id);
		// Runs the work the click posted to the main looper before the started activities are
		// read.
		ShadowLooper.idleMainLooper();
		// Takes and removes the oldest start-for-result record from the shadow, or gives null when
		// none is queued.
		return Shadows.shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Stores a new account with the given name and start balance and returns that same object, so
	 * a test can later change and update it.
	 */
	private static Account account(String name, double balance) {
		Account a = new Account();
		a.setName(name);
		a.setStartBalance(balance);
		ExpManApp.self().getDb().addObject(a);
		return a;
	}

	/**
	 * Every row needs a label, enabled rows need an icon, and row id 13 shows the version in its
	 * summary; then seven rows are tapped for the screens they start and two checkbox rows for the
	 * options they store.
	 */
	@Test
	public void menuListsItsRowsOpensTheirScreensAndKeepsTheOptions() throws Exception {
		MainActivity main = start();
		ListView menu = menu(main);
		for (int i = 0; i < menu.getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			assertTrue(((TextView) row.findViewById(R.id.preferenceLabel)).getText().length() > 0);
			if (menu.getAdapter().isEnabled(i))
				assertNotNull(((ImageView) row.findViewById(R.id.preferenceIcon)).getDrawable());
			if (menu.getItemIdAtPosition(i) == 13)
				assertTrue(((TextView) row.findViewById(R.id.summaryLabel)).getText().toString().startsWith("Version 1.0"));
		}
		// ids and screens pair by index: tapping id 1 must start CategoryListActivity, id 14
		// DropBoxActivity, and so on; each tap consumes its own start record.
		long[] ids = { 1, 2, 5, 6, 9, 10, 14 };
		Class<?>[] screens = { CategoryListActivity.class, ReportSaveList.class, SetPassword.class,
				ExpManWidgetProperties.class, ExportCSVActivity.class, ExportImport.class, DropBoxActivity.class };
		for (int i = 0; i < ids.length; i++)
			assertEquals(screens[i].getName(), tap(main, ids[i]).intent.getComponent().getClassName());

		// Ids 11 and 7 start no screen; each flips a boolean that reads false by default, so a
		// single tap must leave it true.
		tap(main, 11);
		assertTrue(prefs().getBoolean("autobackup", false));
		tap(main, 7);
		assertTrue(prefs().getBoolean("exitconfirm", false));
		// A freshly built view for row id 7 must show its checkbox ticked, agreeing with the
		// stored option.
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemIdAtPosition(i) == 7)
				assertTrue(((CheckBox) menu.getAdapter().getView(i, null, menu).findViewById(R.id.preferenceCheck)).isChecked());
		// With exitconfirm on, back only opens a confirmation dialog; the activity finishes after
		// its positive button and an idle looper.
		main.onBackPressed();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sureexit), Shadows.shadowOf(sure).getMessage());
		assertFalse(main.isFinishing());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}

	/**
	 * Builds SetPassword with no intent, so each call gives a fresh screen that picks up the
	 * protection state the preferences hold at that moment.
	 */
	private static SetPassword passwordScreen() {
		return Robolectric.buildActivity(SetPassword.class).setup().get();
	}

	/**
	 * Fills old, new and retyped password, presses the OK menu item and returns the latest toast
	 * text as the screen's verdict; if the press shows no toast, the text is whatever toast came
	 * before.
	 */
	private static String save(SetPassword screen, String old, String password, String retyped) {
		((EditText) screen.findViewById(R.id.OldPassEditText)).setText(old);
		((EditText) screen.findViewById(R.id.NewPassEditText)).setText(password);
		((EditText) screen.findViewById(R.id.RetNewPassEditText)).setText(retyped);
		Shadows.shadowOf(screen).clickMenuItem(R.id.okmenuitem);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Sets a password from the menu, then checks that the next MainActivity start is gated: no
	 * tabs until the right password is typed, a wrong one keeps the dialog up with a toast, and
	 * cancel finishes the activity.
	 */
	@Test
	public void passwordGuardsTheNextStart() throws Exception {
		MainActivity main = start();
		SetPassword screen = Robolectric.buildActivity(SetPassword.class, tap(main, 5).intent).setup().get();
		// With no password stored yet the old-password field is disabled, so save() passes "" for
		// it.
		assertFalse(screen.findViewById(R.id.OldPassEditText).isEnabled());
		screen.findViewById(R.id.EnableProtCheckBox).performClick();
		assertEquals(screen.getString(R.string.setpassenabled), save(screen, "", "s3cret", "s3cret"));
		assertTrue(screen.isFinishing());
		assertTrue(prefs().getBoolean("p_enabled", false));
		assertFalse(prefs().getString("p_value", "").contains("s3cret"));

		MainActivity again = start();
		Dialog gate = ShadowDialog.getLatestDialog();
		assertTrue(gate.isShowing());
		// The action bar has no tabs while the gate is open; five appear after the right password,
		// as after an ungated start.
		assertEquals(0, again.getSupportActionBar().getTabCount());
		((EditText) gate.findViewById(R.id.PasswordEditText)).setText("secret");
		gate.findViewById(R.id.EnterPassButton).performClick();
		assertEquals(again.getString(R.string.wrongpassword), ShadowToast.getTextOfLatestToast());
		assertTrue(gate.isShowing());
		((EditText) gate.findViewById(R.id.PasswordEditText)).setText("s3cret");
		gate.findViewById(R.id.EnterPassButton).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(gate.isShowing());
		assertEquals(5, again.getSupportActionBar().getTabCount());

		// A third start shows the gate again, so protection holds across starts until it is
		// removed.
		MainActivity third = start();
		ShadowDialog.getLatestDialog().findViewById(R.id.CancelPassButton).performClick();
		assertTrue(third.isFinishing());
	}

	/**
	 * Each refusal is tried with only one thing wrong: a wrong old password, a mismatched retype,
	 * then empty new fields, and none of them closes the screen.
	 */
	@Test
	public void passwordChangeIsCheckedAndProtectionCanBeRemoved() throws Exception {
		SetPassword screen = passwordScreen();
		screen.findViewById(R.id.EnableProtCheckBox).performClick();
		save(screen, "", "old1", "old1");

		screen = passwordScreen();
		assertTrue(screen.findViewById(R.id.OldPassEditText).isEnabled());
		assertEquals(screen.getString(R.string.oldpassnotvalid), save(screen, "old2", "new1", "new1"));
		assertEquals(screen.getString(R.string.retypepassnotvalid), save(screen, "old1", "new1", "new2"));
		assertEquals(screen.getString(R.string.validDialog), save(screen, "old1", "", ""));
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.setpassenabled), save(screen, "old1", "new1", "new1"));
		assertEquals("new1", AESObfuscator.getInstance(screen).unobfuscate(prefs().getString("p_value", "")));

		// Unticking protection and giving the right old password with empty new fields turns
		// protection off, and the next start shows its five tabs with no gate.
		screen = passwordScreen();
		screen.findViewById(R.id.EnableProtCheckBox).performClick();
		assertEquals(screen.getString(R.string.setpassdisabled), save(screen, "new1", "", ""));
		assertFalse(prefs().getBoolean("p_enabled", true));
		MainActivity main = start();
		assertEquals(5, main.getSupportActionBar().getTabCount());
	}

	/**
	 * After ticking show-password, all three fields must carry exactly TYPE_CLASS_TEXT |
	 * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, so typed characters show while the field stays a text
	 * field.
	 */
	@Test
	public void shownPasswordsStayTextFields() {
		SetPassword screen = passwordScreen();
		screen.findViewById(R.id.EnableProtCheckBox).performClick();
		screen.findViewById(R.id.ShowPassCheckBox).performClick();
		for (int id : new int[] { R.id.OldPassEditText, R.id.NewPassEditText, R.id.RetNewPassEditText })
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
					((EditText) screen.findViewById(id)).getInputType());
	}

	/**
	 * Picking list position 2 stores currentTheme 2; handing the chooser's result back makes
	 * MainActivity finish, and activities built afterwards must resolve windowBackground to the
	 * blue background colour.
	 */
	@Test
	public void blueThemeIsUsedByTheNextScreens() throws Exception {
		MainActivity main = start();
		ShadowActivity.IntentForResult request = tap(main, 15);
		SelectThemeActivity themes = Robolectric.buildActivity(SelectThemeActivity.class, request.intent).setup().get();
		themes.getListView().performItemClick(null, 2, 2); // blue
		assertEquals(2, prefs().getInt("currentTheme", 0));
		themes.finish();
		Shadows.shadowOf(main).receiveResult(request.intent, Shadows.shadowOf(themes).getResultCode(), null);
		assertTrue(main.isFinishing());

		// resolveAttribute with resolveRefs true follows theme references down to a resource, so
		// resourceId names the colour itself.
		TypedValue background = new TypedValue();
		for (Activity next : new Activity[] { start(), passwordScreen() }) {
			next.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
			assertEquals(R.color.blue_bg, background.resourceId);
		}
	}

	/**
	 * Puts one row in each of the operations, budgets and report saves tables beside the two
	 * accounts, so the counts afterwards show exactly which tables were emptied.
	 */
	@Test
	public void cleanDatabaseRemovesOperationsAndBudgetsButKeepsAccounts() throws Exception {
		DataBase db = ExpManApp.self().getDb();
		Account cash = account("Cash", 100);
		Account card = account("Card", 0);
		Operation transfer = new Operation();
		transfer.setType_Id(Operation.TRANSFER);
		transfer.setSource_Id(cash.getId());
		transfer.setDestination_Id(card.getId());
		transfer.setSumPerUnit(40);
		transfer.setQuantity(1);
		transfer.setCurrensy_sum(-1);
		transfer.setComment("");
		transfer.setDate(new Date());
		db.addObject(transfer);
		Budget budget = new Budget();
		budget.setName("Budget");
		db.addObject(budget);
		ReportSave save = new ReportSave();
		save.setName("Save");
		save.setGroups("Month:0:true");
		save.setFields("Sum");
		save.setFilters("Periods:[All];IsSelectByDates:false");
		db.addObject(save);

		MainActivity main = start();
		// Id 12 opens a dialog whose list rows are ticked by position; rows 0 and 2 are ticked and
		// the positive button clears those tables.
		tap(main, 12);
		AlertDialog clean = ShadowAlertDialog.getLatestAlertDialog();
		clean.getListView().performItemClick(null, 0, 0); // operations
		clean.getListView().performItemClick(null, 2, 2); // budgets
		clean.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// One query returns the four table counts in a single row; "0 0 1 2" means operations and
		// budgets are empty while the report save and both accounts stay.
		Cursor rows = db.select("SELECT (SELECT COUNT(*) FROM OPERATIONS), (SELECT COUNT(*) FROM BUDGETS),"
				+ " (SELECT COUNT(*) FROM REPORTSAVES), (SELECT COUNT(*) FROM ACCOUNTS)");
		rows.moveToFirst();
		assertEquals("0 0 1 2", rows.getInt(0) + " " + rows.getInt(1) + " " + rows.getInt(2) + " " + rows.getInt(3));
		rows.close();
	}

	/**
	 * The widget is created before any activity runs and lists the three accounts one "name:
	 * balance USD" line each; whole balances print with a grouping comma and no decimals, so 1500
	 * becomes "1,500" while 20.5 stays "20.5".
	 */
	@Test
	public void widgetShowsTheChosenAccountsWithTheirBalances() throws Exception {
		account("Bank", 1500);
		Account card = account("Card", 20.5);
		account("Cash", 7);
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(ExpManApp.self()));
		int widget = widgets.createWidget(ExpManWidgetProvider.class, R.layout.widget);
		TextView text = (TextView) widgets.getViewFor(widget).findViewById(R.id.WidgetAccountsText);
		assertEquals("Bank: 1,500 USD\nCard: 20.5 USD\nCash: 7 USD", text.getText().toString());

		MainActivity main = start();
		// The properties screen, started by menu id 6, opens with all three accounts checked;
		// clicking position 0 unchecks Bank, and the OK item leaves the widget with the two
		// remaining lines.
		ExpManWidgetProperties choice = Robolectric.buildActivity(ExpManWidgetProperties.class, tap(main, 6).intent).setup().get();
		assertEquals(3, choice.getListView().getCheckedItemCount());
		choice.getListView().performItemClick(null, 0, 0); // Bank off
		Shadows.shadowOf(choice).clickMenuItem(R.id.okmenuitem);
		ShadowLooper.idleMainLooper();
		text = (TextView) widgets.getViewFor(widget).findViewById(R.id.WidgetAccountsText);
		assertEquals("Card: 20.5 USD\nCash: 7 USD", text.getText().toString());

		// Only the database row changes here, yet after an idle looper the widget must show Card's
		// new balance of 30, with no screen opened.
		card.setStartBalance(30);
		ExpManApp.self().getDb().updateObject(card);
		ShadowLooper.idleMainLooper();
		text = (TextView) widgets.getViewFor(widget).findViewById(R.id.WidgetAccountsText);
		assertEquals("Card: 30 USD\nCash: 7 USD", text.getText().toString());
	}
}
