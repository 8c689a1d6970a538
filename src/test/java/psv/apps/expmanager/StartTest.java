/*
 * Checks what the first start leaves behind. The database file comes from the asset and is
 * upgraded to version 7 with its tables, and the same holds after the file is deleted and rebuilt.
 * The main screen shows five titled tabs and a preference menu that the home item and the MENU key
 * toggle.
 */
package psv.apps.expmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;

import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.database.DataBase;

public class StartTest extends AppTest {

	@Test
	public void firstStartCopiesTheAssetAndUpgradesItToVersion7() {
		// The app has already started under the runner, so the file is opened read-only straight
		// from its data folder rather than through DataBase.
		String path = ExpManApp.self().getApplicationInfo().dataDir + "/databases/database.sqlite";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		List<String> tables = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		// getVersion reads SQLite's user_version, which the upgrade leaves at 7.
		assertEquals(7, db.getVersion());
		db.close();
		// Only presence is checked, so further tables would not fail the test.
		for (String table : new String[] { "ACCOUNTS", "BUDGETS", "CATEGORIES", "CATEGORYGROUPS",
				"OPERATIONS", "REPORTSAVES", "TASKS" })
			assertTrue(table, tables.contains(table));
	}

	@Test
	public void aFileMissingFromTheExistingFolderIsCopiedFromTheAsset() throws Exception {
		// The open database is closed first so that its file can be deleted.
		ExpManApp.self().getDb().close();
		assertTrue(SQLiteDatabase.deleteDatabase(new File(ExpManApp.self().getApplicationInfo().dataDir + "/databases/database.sqlite")));
		// Clearing the singleton makes getInstance build a new DataBase, which finds no file in
		// the existing folder and copies the asset again. It is then closed so the checks open the
		// file on their own.
		dropInstances("database.DataBase");
		DataBase.getInstance(ExpManApp.self()).close();
		firstStartCopiesTheAssetAndUpgradesItToVersion7();
	}

	@Test
	public void startShowsTheFiveTabsAndTogglesTheMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		String[] titles = { "Home", "Operations", "Accounts", "Budgets", "Reports" };
		assertEquals(5, activity.getSupportActionBar().getTabCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], activity.getSupportActionBar().getTabAt(i).getText().toString());
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());

		// The preference menu behind the content opens once on the first start; the home icon and
		// the MENU key toggle it.
		View menu = activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
		assertTrue(menu.isShown());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(menu.isShown());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isShown());
	}
}
