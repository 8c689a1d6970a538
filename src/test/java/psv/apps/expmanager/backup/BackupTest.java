/*
 * Robolectric tests that drive the backup screens (XML export and import, Dropbox save and
 * restore, CSV export and the automatic backup service) by clicking their buttons, then check the
 * files written and what the database holds afterwards. seed() fills the app's shared database
 * with accounts, categories, operations, budgets and a saved report. data() flattens the database
 * into one string, so a round trip is proven by comparing that string before and after. setUp
 * makes each async task run its background work during the click, so idling the main looper is
 * enough to finish a whole task. The rotation test instead holds that work back until an activity
 * is destroyed.
 */
package psv.apps.expmanager.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.preferences.DropBoxActivity;
import psv.apps.expmanager.activities.preferences.ExportCSVActivity;
import psv.apps.expmanager.activities.preferences.ExportImport;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.tasks.ExportImportTask;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.OperationTable;
import psv.apps.expmanager.service.BackupService;

public class BackupTest extends AppTest {

	/**
	 * The app's own database, which the screens under test read and write as well.
	 */
	private DataBase db;
	/**
	 * The file the export button writes and the import button reads; the Dropbox test also
	 * compares it with the Dropbox copy.
	 */
	private File backup;
	/**
	 * The file that the Dropbox save button writes and the restore button reads.
	 */
	private File dropbox;
	/**
	 * The directory that receives CSV exports; exportCsv() expects exactly one file in it after
	 * each export.
	 */
	private File export;

	@Before
	public void setUp() {
		// A task's background part runs at once; its progress and result wait on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = ExpManApp.self().getDb();
		File storage = Environment.getExternalStorageDirectory();
		backup = new File(storage, "ExpManager/backup/ExpManager.backup");
		dropbox = new File(storage, "DropboxStandIn/ExpManager.backup");
		export = new File(storage, "ExpManager/export");
	}

	/**
	 * Seeds three accounts (the third with currency id 1), one group and category for each
	 * category type 0 and 1, five operations, two budgets and a saved report. The names array is
	 * read in pairs: index 2*type names the group and 2*type+1 names its category, so type 0 gives
	 * Food/Bread and type 1 gives Job/Salary.
	 */
	private void seed() {
		Account cash = account("Cash", 100, 0);
		Account card = account("Tom's card", 500, 0);
		Account euro = account("Euro", 50, 1);
		String[] names = { "Food", "Bread", "Job", "Salary" };
		Category[] categories = new Category[2];
		for (int type = 0; type < 2; type++) {
			CategoryGroup group = new CategoryGroup();
			group.setName(names[2 * type]);
			db.addObject(group);
			categories[type] = new Category();
			categories[type].setName(names[2 * type + 1]);
			categories[type].setGroup_Id(group.getId());
			categories[type].setCategoryTypeId(type);
			db.addObject(categories[type]);
		}
		// 10.5 per unit times quantity 2 gives a total of 21, which the CSV tests expect as -21 on
		// the Cash row.
		operation(Operation.EXPENSE, cash, categories[0], 10.5, 2, -1, "rye", 0, null);
		// Dated 400 days back, so an export limited to a recent period leaves this row out, while
		// the default CSV export keeps it.
		operation(Operation.EXPENSE, cash, categories[0], 7, 1, -1, "old", -400, null);
		operation(Operation.INCOME, categories[1], card, 1000, 1, -1, "pay", 0, null);
		// Card to Euro, 100 out and 80 in; the CSV transfer row derives its rate from these,
		// 100/80 = 1.25 and 80/100 = 0.8.
		operation(Operation.TRANSFER, card, euro, 100, 1, 80, "change", 0, null);
		// A task makes this operation scheduled; data() lists it again with its task period, so a
		// restore that drops tasks changes the string.
		operation(Operation.EXPENSE, card, categories[0], 30, 1, -1, "weekly", 0, new Task());
		// A null entry gives a plain budget and a Task gives a scheduled one, so both kinds are in
		// the backup.
		for (Task task : new Task[] { null, new Task() }) {
			Budget budget = new Budget();
			budget.setName(task == null ? "Food budget" : "Monthly budget");
			budget.setAllSum(-300);
			budget.setScheduled(task != null);
			budget.setTask(task);
			db.addObject(budget);
		}
		ReportSave save = new ReportSave();
		save.setName("By month");
		save.setGroups("Month:0:true");
		save.setFields("Sum");
		save.setFilters("Periods:[All];IsSelectByDates:false");
		db.addObject(save);
	}

	private Account account(String name, double balance, int currency) {
		Account a = new Account();
		a.setName(name);
		a.setStartBalance(balance);
		a.setCurrensy_Id(currency);
		a.setTotalInclude(true);
		db.addObject(a);
		return a;
	}

	/**
	 * days shifts the date from the current calendar (0 is today, -400 is well over a year back),
	 * and a non-null task marks the operation as scheduled.
	 */
	private void operation(int type, DataObject source, DataObject dest, double sum, double count, double destSum,
			String comment, int days, Task task) {
		Operation o = new Operation();
		o.setType_Id(type);
		o.setSource_Id(source.getId());
		o.setDestination_Id(dest.getId());
		o.setSumPerUnit(sum);
		o.setQuantity(count);
		o.setCurrensy_sum(destSum);
		o.setComment(comment);
		Calendar day = Utils.getCurrCalendar();
		day.add(Calendar.DAY_OF_MONTH, days);
		o.setDate(day.getTime());
		o.setScheduled(task != null);
		o.setTask(task);
		db.addObject(o);
	}

	/** What the app's lists hold, read afresh from the database. */
	private String data() {
		// Each section reloads its list from the database, so the string reflects what the
		// database stores right now and not objects cached by the test. The sections always come
		// in the same order, so two equal strings mean equal content.
		StringBuilder b = new StringBuilder();
		for (Account a : db.loadDataList(Account.class))
			b.append(a.getName()).append('=').append(a.getBalance()).append(';');
		for (Category c : db.loadDataList(Category.class))
			b.append(c.getName()).append('/').append(c.getGroup_Id()).append('/').append(c.getCategoryTypeId()).append(';');
		for (Operation o : db.loadDataList(Operation.class))
			b.append(o.getComment()).append('=').append(o.getSumPerUnit() * o.getQuantity()).append(';');
		// Scheduled operations and budgets are also printed with their task period, so a restore
		// that loses the link to a task is caught.
		for (Operation o : db.getDataTable(OperationTable.class).getScheduled(true))
			b.append(o.getComment()).append(" task ").append(o.getTask().getPeriod()).append(';');
		for (Budget x : db.loadDataList(Budget.class))
			b.append(x.getName()).append('=').append(x.getClearSum()).append(';');
		for (Budget x : db.getDataTable(BudgetTable.class).getScheduled(true))
			b.append(x.getName()).append(" task ").append(x.getTask().getPeriod()).append(';');
		for (ReportSave r : db.loadDataList(ReportSave.class))
			b.append(r.getName()).append(';');
		return b.toString();
	}

	/**
	 * Idling the main looper after the click runs the posted progress and result callbacks; with
	 * the executor from setUp, the background part has already run during the click.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void exportThenImportBringsTheDataBack() throws Exception {
		seed();
		String before = data();
		// Makes sure the seed produced scheduled items, the second category and the report before
		// any round trip is compared.
		assertTrue(before, before.contains("weekly task 3;") && before.contains("Monthly budget task 3;")
				&& before.contains("Salary/2/1;") && before.contains("By month;"));
		ExportImport screen = Robolectric.buildActivity(ExportImport.class).setup().get();
		click(screen, R.id.ExportButton);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// The apostrophe in the account name is expected unchanged inside the XML element.
		assertTrue(read(backup).contains("<name>Tom's card</name>"));

		// Clearing first means only the import can put the data back; the empty data() string
		// confirms that nothing is left over.
		db.clearDB();
		assertEquals("", data());
		click(screen, R.id.ImportButton);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(before, data());
	}

	@Test
	public void restoresFinishWhenTheScreenTurnsMeanwhile() throws Exception {
		seed();
		String before = data();
		ActivityController<ExportImport> screen = Robolectric.buildActivity(ExportImport.class).setup();
		click(screen.get(), R.id.ExportButton);
		ActivityController<DropBoxActivity> dropboxScreen = Robolectric.buildActivity(DropBoxActivity.class).setup();
		// Linking must come first because the save button stays disabled until then; the save
		// writes the Dropbox file that the restore step reads later.
		click(dropboxScreen.get(), R.id.DropboxLinkButton);
		click(dropboxScreen.get(), R.id.DropboxSaveButton);
		// the background part runs while the turned screen is gone and its new one not yet made
		final List<Runnable> pending = new ArrayList<Runnable>();
		// From here on, each task's background runnable is queued instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		ExpManApp.self().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			// recreate() destroys the old activity before it creates the new one, so the queued
			// background work runs exactly in that gap.
			public void onActivityDestroyed(Activity a) { if (!pending.isEmpty()) pending.remove(0).run(); }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
		// Does the same check for both screens: clear the database, start a restore, rotate before
		// the result arrives, then expect the toast and the restored data on the new instance.
		for (ActivityController<? extends Activity> turned : Arrays.asList(screen, dropboxScreen)) {
			db.clearDB();
			click(turned.get(), turned == screen ? R.id.ImportButton : R.id.DropboxRestoreButton);
			turned.recreate();
			ShadowLooper.idleMainLooper();
			assertEquals("Done", ShadowToast.getTextOfLatestToast());
			assertEquals(before, data());
		}
	}

	@Test
	public void autobackupWritesTheBackupWhenTheAppFinishes() throws Exception {
		seed();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// waitForLoaders comes from AppTest; the menu list is read only after it returns.
		waitForLoaders();
		ListView menu = ((ListFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
		// Clicks the menu entry whose item id is 11; the assertions below show that this turns on
		// the backup service being started when the app finishes.
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemIdAtPosition(i) == 11)
				menu.performItemClick(null, i, 11);
		main.get().finish();
		main.pause().stop().destroy();

		// The shadow only records the service start, so the backup file does not exist yet;
		// running the service by hand is what writes it.
		Intent started = Shadows.shadowOf(ExpManApp.self()).getNextStartedService();
		assertEquals(BackupService.class.getName(), started.getComponent().getClassName());
		assertFalse(backup.exists());
		Robolectric.buildService(BackupService.class, started).create().startCommand(0, 1);
		assertTrue(read(backup).contains("<comment>weekly</comment>"));
	}

	@Test
	public void dropboxSavesAndRestoresTheData() throws Exception {
		seed();
		String before = data();
		DropBoxActivity screen = Robolectric.buildActivity(DropBoxActivity.class).setup().get();
		// The save button is disabled before linking, and enabled after the link click.
		assertFalse(screen.findViewById(R.id.DropboxSaveButton).isEnabled());
		click(screen, R.id.DropboxLinkButton);
		assertTrue(screen.findViewById(R.id.DropboxSaveButton).isEnabled());

		click(screen, R.id.DropboxSaveButton);
		// the progress dialog is shown at the start and again for each progress step, then closed
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// The Dropbox copy must match the local backup file exactly.
		assertEquals(read(backup), read(dropbox));

		// Deleting the report and adding an account makes the data differ from before, so the
		// restore has to undo both changes.
		db.deleteObject(db.loadDataList(ReportSave.class).get(0));
		account("New", 1, 0);
		assertNotEquals(before, data());
		click(screen, R.id.DropboxRestoreButton);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(before, data());
	}

	private List<String> exportCsv(ListView prefs) throws Exception {
		// Clicks the preference at list position 4, which the test treats as the export action.
		prefs.performItemClick(null, 4, 4);
		ShadowLooper.idleMainLooper();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		File[] files = export.listFiles();
		// The file is deleted after it is read, so the next call again expects exactly one.
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()), Charset.forName("Cp1251"));
		files[0].delete();
		// The -1 limit keeps the trailing empty string after the last newline, which is why every
		// expected list ends with "".
		return Arrays.asList(text.split("\n", -1));
	}

	/**
	 * Opens the preference at position pref, then picks item from the list of the alert dialog it
	 * shows.
	 */
	private static void choose(ListView prefs, int pref, int item) {
		prefs.performItemClick(null, pref, pref);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void csvExportOfOperationsAndTransfers() throws Exception {
		ExportCSVActivity screen = Robolectric.buildActivity(ExportCSVActivity.class).setup().get();
		ListView prefs = screen.getListView();
		prefs.performItemClick(null, 4, 4);
		// With nothing seeded, the export reports the failure string and writes no file.
		assertEquals(screen.getString(R.string.exporttoexcelfail), ShadowToast.getTextOfLatestToast());
		assertEquals(0, export.list().length);

		seed();
		choose(prefs, 3, 3); // period: this month
		prefs.performItemClick(null, 2, 2);
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		// Only Cash is ticked, so the export holds just Cash's operations; with the period choice,
		// the row dated 400 days back is dropped as well.
		accounts.getListView().performItemClick(null, 0, 0); // Cash
		accounts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String today = Utils.toViewDateString(new Date());
		assertEquals(Arrays.asList("Account;Date;Type;Source;Destination;Currency;Sum;Quantity;Total;Comment;",
				"\"Cash\";" + today + ";\"Expense\";\"Cash\";\"Food (Bread)\";\"USD\";-10.5;2;-21;\"rye\";", ""),
				exportCsv(prefs));

		choose(prefs, 0, 1); // transfers
		assertEquals(Arrays.asList("Date;Type;Source;Destination;Currency 1;Currency 2;Sum 1;Sum 2;Rate; 1/Rate;Comment;",
				today + ";\"Transfer\";\"Tom's card\";\"Euro\";\"USD\";\"EUR\";100;80;1.25;0.8;\"change\";", ""),
				exportCsv(prefs));
	}

	@Test
	public void xmlRoundTripKeepsEveryValueAndStripsMarkup() throws Exception {
		seed();
		// The ampersand and angle brackets put markup characters into a name, and the report
		// filter below refers to that same name.
		account("R&D <lab>", 10.25, 2);
		ReportSave save = new ReportSave();
		save.setName("R&D");
		save.setGroups("Account:0:true");
		save.setFields("Sum,Quantity");
		save.setFilters("Account:[R&D <lab>];IsSelectByDates:false");
		save.setIsDefault(1);
		db.addObject(save);
		HashMap<String, Boolean> all = new HashMap<String, Boolean>();
		all.put("Operations", true);
		all.put("Budgets", true);
		all.put("ReportSaves", true);

		backup.getParentFile().mkdirs();
		ExportImportTask.CreateExportXML(ExpManApp.self(), backup.getPath(), null);
		String first = read(backup);
		// All three flags set to true also bring back operations, budgets and saved reports.
		assertTrue(ExportImportTask.ImportXML(ExpManApp.self(), backup.getPath(), all, null));
		ExportImportTask.CreateExportXML(ExpManApp.self(), backup.getPath(), null);
		// Exporting again after the import must give the very same file, so every value survives
		// the round trip.
		assertEquals(first, read(backup));
		// markup characters are dropped from names and from the filters that name them alike
		assertEquals(10.25, db.getObjectList(Account.class).getItemByName("RD lab").getBalance(), 0);
		assertEquals("Account:[RD lab];IsSelectByDates:false",
				db.getObjectList(ReportSave.class).getItemByName("RD").getFilters());
	}

	@Test
	public void csvRowsAreGroupedByAccountWithSignedSums() throws Exception {
		seed();
		ExportCSVActivity screen = Robolectric.buildActivity(ExportCSVActivity.class).setup().get();
		ListView prefs = screen.getListView();
		String today = Utils.toViewDateString(new Date());
		Calendar old = Utils.getCurrCalendar();
		old.add(Calendar.DAY_OF_MONTH, -400);
		// the account's name heads its first row only; a blank line parts the accounts
		assertEquals(Arrays.asList("Account;Date;Type;Source;Destination;Currency;Sum;Quantity;Total;Comment;",
				"\"Cash\";" + today + ";\"Expense\";\"Cash\";\"Food (Bread)\";\"USD\";-10.5;2;-21;\"rye\";",
				"\"\";" + Utils.toViewDateString(old.getTime()) + ";\"Expense\";\"Cash\";\"Food (Bread)\";\"USD\";-7;1;-7;\"old\";",
				"", "",
				"\"Tom's card\";" + today + ";\"Income\";\"Job (Salary)\";\"Tom's card\";\"USD\";1000;1;1000;\"pay\";", ""),
				exportCsv(prefs));

		choose(prefs, 1, 2); // income only
		assertEquals(Arrays.asList("Account;Date;Type;Source;Destination;Currency;Sum;Quantity;Total;Comment;",
				"\"Tom's card\";" + today + ";\"Income\";\"Job (Salary)\";\"Tom's card\";\"USD\";1000;1;1000;\"pay\";", ""),
				exportCsv(prefs));

		// a comment stored as NULL is written as an empty cell
		db.exec("UPDATE OPERATIONS SET COMMENT = NULL");
		// Index 1 is the first data row, right after the header.
		assertEquals("\"Tom's card\";" + today + ";\"Income\";\"Job (Salary)\";\"Tom's card\";\"USD\";1000;1;1000;\"\";",
				exportCsv(prefs).get(1));
	}

	@Test
	public void csvExportGoesOnThroughARotation() throws Exception {
		seed();
		ActivityController<ExportCSVActivity> screen = Robolectric.buildActivity(ExportCSVActivity.class).setup();
		// The export is started and the screen is rotated before the looper runs, so the result
		// has to reach the new instance.
		screen.get().getListView().performItemClick(null, 4, 4);
		screen.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// The progress dialog must be closed on the new screen as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void csvExportFollowsTheChoicesShownAfterTheScreenIsLeft() throws Exception {
		seed();
		ActivityController<ExportCSVActivity> screen = Robolectric.buildActivity(ExportCSVActivity.class).setup();
		choose(screen.get().getListView(), 0, 1); // transfers
		// Leaves the screen and comes back without recreating it.
		screen.pause().stop().restart().start().resume();
		// After coming back, the summary shows the account report type again, not the transfer
		// choice made before.
		assertEquals("Expenses and income by account", screen.get().findPreference("reporttype").getSummary());
		// The exported header is the account header, so the file follows what the screen shows
		// after the return.
		assertEquals("Account;Date;Type;Source;Destination;Currency;Sum;Quantity;Total;Comment;",
				exportCsv(screen.get().getListView()).get(0));
	}

	@Test
	public void brokenOrMissingBackupsAreRefusedAndTheDataKept() throws Exception {
		seed();
		String before = data();
		ExportImport screen = Robolectric.buildActivity(ExportImport.class).setup().get();
		// No export has run yet, so there is no backup file and the import must report an error.
		click(screen, R.id.ImportButton);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		// A truncated XML file must also be refused, with the seeded data left as it was.
		Files.write(backup.toPath(), "<expmanager><dictionaries><accounts><account><id>1".getBytes("UTF-8"));
		click(screen, R.id.ImportButton);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertEquals(before, data());

		DropBoxActivity dropboxScreen = Robolectric.buildActivity(DropBoxActivity.class).setup().get();
		click(dropboxScreen, R.id.DropboxLinkButton);
		click(dropboxScreen, R.id.DropboxRestoreButton);
		// startsWith is used because the Dropbox error toast may carry more text after "Error".
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error"));
		// The parent directory is created so the truncated file can be written to the path the
		// restore reads.
		dropbox.getParentFile().mkdirs();
		Files.write(dropbox.toPath(), "<expmanager><operations>".getBytes("UTF-8"));
		click(dropboxScreen, R.id.DropboxRestoreButton);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error"));
		assertEquals(before, data());
	}
}
