/*
 * A Robolectric test of the main activity's two-pane form on an extra-large screen: a menu list of
 * five sections beside a detail container. Picking a row must put that section's fragment in the
 * container, and the home tab's Today button must move both the checked row and the detail to the
 * operations section.
 */
package psv.apps.expmanager.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.accounts.AccountListTab;
import psv.apps.expmanager.activities.home.HomeTab;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.OperationListTab;

/**
 * Selects extra-large screen resources, the configuration where the menu list and the detail pane
 * appear side by side.
 */
@Config(qualifiers = "xlarge")
public class TwoPaneTest extends AppTest {

	@Test
	public void menuListShowsTheChosenSectionBesideIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView menu = (ListView) activity.findViewById(R.id.item_list).findViewById(android.R.id.list);
		String[] titles = { "Home", "Operations", "Accounts", "Budgets", "Reports" };
		assertEquals(titles.length, menu.getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) menu.getChildAt(i)).getText().toString());
		assertTrue(detail(activity) instanceof HomeTab);

		click(menu, 2);
		assertTrue(detail(activity) instanceof AccountListTab);
		click(menu, 1);
		assertTrue(detail(activity) instanceof OperationListTab);

		click(menu, 0);
		// Today's button moves the checked row to 1, Operations, with no menu click.
		activity.findViewById(R.id.TodayButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, menu.getCheckedItemPosition());
		assertTrue(detail(activity) instanceof OperationListTab);
	}

	private static Fragment detail(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	private static void click(ListView menu, int position) {
		// position doubles as the row id; the looper runs so the fragment swap is done before the
		// checks.
		menu.performItemClick(menu.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
		assertEquals(position, menu.getCheckedItemPosition());
	}
}
