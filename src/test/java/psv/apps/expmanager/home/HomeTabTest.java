/*
 * Robolectric tests of the home tab's summary: sums for today, this week and this month per
 * currency, the per-currency pies of the month, and the buttons that switch to the operation list
 * filtered by period. A second test reads the same figures straight from OperationTable's
 * HomeReport. Fixtures are written to the app database: two accounts with currency ids 0 and 1,
 * shown as USD and EUR, one category, and operations dated at local midnight. settle, from
 * AppTest, takes the condition the following reads rely on.
 */
package psv.apps.expmanager.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.AddEditOperationActivity;
import psv.apps.expmanager.activities.operations.OperationListAdapter;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.HomeReport;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.charts.PieDetailsItem;
import psv.apps.expmanager.database.tables.OperationTable;

/**
 * Native graphics mode makes the pie bitmap hold drawn pixels, which the colour check reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabTest extends AppTest {

	/**
	 * Pixel value expected in the top half of the USD pie, which holds a single expense slice.
	 */
	private static final int EXPENSE_COLOR = -6220761;

	@Test
	public void homeShowsTodayWeekAndMonthPerCurrencyAndOpensFilteredOperations() {
		int usd = account("Cash", 0), eur = account("Card", 1), food = category();
		LocalDate today = LocalDate.now();
		// Dated ten days before the month's first day, it lies outside today, the week and the
		// month.
		operation(Operation.EXPENSE, usd, food, today.withDayOfMonth(1).minusDays(10), 4000, 1);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View home = activity.findViewById(R.id.homeReportContainer);
		settle(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals(View.GONE, home.findViewById(R.id.fillViewContainer).getVisibility());

		// 5 per unit times 2 units gives the 10 USD expense; the income's source is the category
		// and its destination the EUR account.
		operation(Operation.EXPENSE, usd, food, today, 5, 2);
		operation(Operation.INCOME, food, eur, today, 100, 1);
		settle(() -> text(home, R.id.TodayExpenseField).length() > 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.todayDataContainer).getVisibility());
		// All counted operations are dated today, so each period shows the same three figures; the
		// total puts each currency on its own line, expenses negative.
		for (int[] ids : new int[][] { { R.id.TodayExpenseField, R.id.TodayIncomeField, R.id.TodayTotalField },
				{ R.id.WeekExpenseField, R.id.WeekIncomeField, R.id.WeekTotalField },
				{ R.id.MonthExpenseField, R.id.MonthIncomeField, R.id.MonthTotalField } }) {
			assertEquals("10 USD", text(home, ids[0]));
			assertEquals("100 EUR", text(home, ids[1]));
			assertEquals("-10 USD\n100 EUR", text(home, ids[2]));
		}
		ViewGroup pies = (ViewGroup) home.findViewById(R.id.thismonth_pie_container);
		// One pie per currency, USD first; each holds the image at child 0 and its label at child
		// 1.
		assertEquals(2, pies.getChildCount());
		ViewGroup usdPie = (ViewGroup) pies.getChildAt(0);
		assertEquals("USD", ((TextView) usdPie.getChildAt(1)).getText().toString());
		assertEquals("EUR", ((TextView) ((ViewGroup) pies.getChildAt(1)).getChildAt(1)).getText().toString());
		Bitmap pie = ((BitmapDrawable) ((ImageView) usdPie.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(EXPENSE_COLOR, pie.getPixel(pie.getWidth() / 2, pie.getHeight() / 4));

		shadowOf(activity).clickMenuItem(R.string.addoperation);
		assertEquals(AddEditOperationActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Today's button has no period label to check, so null skips that assert.
		String[] periods = { null, "This week", "This month" };
		int[] buttons = { R.id.TodayButton, R.id.WeekButton, R.id.MonthButton };
		for (int i = 0; i < buttons.length; i++) {
			// Returning to tab 0 first makes every button press start from the home tab.
			activity.getSupportActionBar().getTabAt(0).select();
			home.findViewById(buttons[i]).performClick();
			assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
			if (periods[i] != null)
				assertEquals(periods[i], activity.getOperationListTab().getFilter().get("Periods").get(0));
			// Two rows, today's expense and income; the operation from before the month is
			// filtered out, and shownOperations skips items with a negative id.
			settle(() -> shownOperations(activity) == 2);
			assertEquals(2, shownOperations(activity));
		}
	}

	@Test
	public void periodSumsTakeEachPeriodsOperationsInTheirAccountsCurrency() {
		int usd = account("Cash", 0), eur = account("Card", 1), food = category();
		LocalDate today = LocalDate.now();
		// First day of the current week under the default locale, which may fall in the previous
		// month.
		LocalDate weekStart = today.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1);
		LocalDate[] dates = { today, weekStart, today.withDayOfMonth(1), today.withDayOfMonth(1).minusDays(10) };
		int[] amounts = { 1, 20, 300, 4000 };
		for (int i = 0; i < dates.length; i++) {
			// Half the amount over quantity 2 makes each expense equal its amount in USD, matching
			// the EUR income of the same date.
			operation(Operation.EXPENSE, usd, food, dates[i], amounts[i] / 2.0, 2);
			operation(Operation.INCOME, food, eur, dates[i], amounts[i], 1);
		}
		// The 7 EUR expense falls in every period; the 50000 transfer appears in none of the
		// asserted figures.
		operation(Operation.EXPENSE, eur, food, today, 7, 1);
		operation(Operation.TRANSFER, usd, eur, today, 50000, 1);

		HomeReport report = ExpManApp.self().getDb().getDataTable(OperationTable.class).getHomeReport();
		String[][] shown = {
				{ report.getTodayExpenseString(), report.getTodayIncomeString(), report.getTodayTotalString() },
				{ report.getWeekExpenseString(), report.getWeekIncomeString(), report.getWeekTotalString() },
				{ report.getMonthExpenseString(), report.getMonthIncomeString(), report.getMonthTotalString() } };
		// Declared outside the loop so the month sum left by the last pass is reused for the pies.
		int sum = 0;
		for (int p = 0; p < shown.length; p++) {
			sum = 0;
			// Example: with today the 10th and the week starting on the 8th, today sums 1, the
			// week 1+20=21 and the month 1+20+300=321; a date matching several entries, as when
			// today is the 1st, adds each amount.
			for (int i = 0; i < dates.length; i++)
				if (p == 0 ? dates[i].equals(today) : p == 1 ? !dates[i].isBefore(weekStart)
						&& !dates[i].isAfter(weekStart.plusDays(6)) : dates[i].getMonth() == today.getMonth())
					sum += amounts[i];
			assertEquals(sum + " USD\n7 EUR", shown[p][0]);
			assertEquals(sum + " EUR", shown[p][1]);
			// Total is income minus expense per currency: -sum USD, and sum - 7 EUR.
			assertEquals(-sum + " USD\n" + (sum - 7) + " EUR", shown[p][2]);
		}
		// Pies are keyed by currency id; the EUR one lists the 7 EUR expense before the month's
		// income.
		SparseArray<List<PieDetailsItem>> pies = report.getMonthChartData();
		assertEquals(sum, pies.get(0).get(0).Count);
		assertEquals(7, pies.get(1).get(0).Count);
		assertEquals(sum, pies.get(1).get(1).Count);
	}

	/**
	 * currency is the id shown as USD for 0 and EUR for 1.
	 */
	private static int account(String name, int currency) {
		Account account = new Account();
		account.setName(name);
		account.setCurrensy_Id(currency);
		return ExpManApp.self().getDb().addObject(account);
	}

	/**
	 * Creates a "Daily" group and returns the id of its single "Food" category.
	 */
	private static int category() {
		CategoryGroup group = new CategoryGroup();
		group.setName("Daily");
		Category category = new Category();
		category.setName("Food");
		category.setGroup_Id(ExpManApp.self().getDb().addObject(group));
		return ExpManApp.self().getDb().addObject(category);
	}

	private static void operation(int type, int source, int destination, LocalDate date, double sum, double count) {
		Operation op = new Operation();
		op.setType_Id(type);
		op.setSource_Id(source);
		op.setDestination_Id(destination);
		// Midnight in the system time zone, so the stored day matches the LocalDate the tests
		// compare against.
		op.setDate(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		op.setSumPerUnit(sum);
		op.setQuantity(count);
		op.setComment("");
		ExpManApp.self().getDb().addObject(op);
	}

	private static int shownOperations(MainActivity activity) {
		OperationListAdapter adapter = activity.getOperationListTab().getAdapter();
		int n = 0;
		// The null check covers a tab whose adapter isn't made yet; items with a negative id are
		// not counted.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i).getId() >= 0)
				n++;
		return n;
	}
}
