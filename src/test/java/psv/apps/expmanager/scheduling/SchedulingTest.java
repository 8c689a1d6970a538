/*
 * Robolectric tests for repeating operations and budgets, from the editor screens through the
 * stored templates to the copies the scheduler makes from them. Repeats are saved as scheduled
 * template rows. The SchedulerEventReceiver alarm starts ExpManTaskService, which turns due
 * templates into real operations and budgets dated today. A NotificationReciever alarm raises the
 * reminder. The helpers put a Cash account and a Groceries category in the shared app database and
 * insert templates directly. They also fire the recorded alarms and build each activity or service
 * that the code under test only asked Android to start.
 */
package psv.apps.expmanager.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.budgets.AddEditBudgetActivity;
import psv.apps.expmanager.activities.budgets.BudgetListTab;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.AddEditOperationActivity;
import psv.apps.expmanager.activities.scheduling.budget.ScheduledBudgetActivity;
import psv.apps.expmanager.activities.scheduling.operation.ScheduledOperationActivity;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.OperationTable;
import psv.apps.expmanager.service.ExpManTaskService;
import psv.apps.expmanager.service.NotificationActivity;
import psv.apps.expmanager.service.NotificationReciever;
import psv.apps.expmanager.service.SchedulerEventReceiver;

public class SchedulingTest extends AppTest {

	/**
	 * The same database that the screens and the service write to, so each test checks what they
	 * stored by reading it back directly.
	 */
	private final DataBase db = ExpManApp.self().getDb();

	@Test
	public void repeatedOperationAndBudgetAreCreatedWhenTheSchedulerFires() {
		seed();
		// startTab 1 opens the main screen on the tab whose fragment getOperationListTab returns,
		// so its add-operation menu entry can be used at once.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startTab", 1)).setup().get();
		idleLoaders();
		main.getOperationListTab().onOptionsItemSelected(item(R.string.addoperation));
		AddEditOperationActivity opEditor = (AddEditOperationActivity) next(main, AddEditOperationActivity.class);
		((EditText) opEditor.getOperationInfoFragment().getView().findViewById(R.id.OperationSumTextBox)).setText("25");
		View repeat = opEditor.getOperationShedulingFragment().getView();
		// Repetition period at spinner position 1 and finish at position 0; the interval and dates
		// this gives are only checked through what the scheduler later creates.
		repeat(repeat, 1, 0);
		((Spinner) repeat.findViewById(R.id.NotificationSpinner)).setSelection(1);
		// a reminder is set only while its time today is still ahead
		((EditText) repeat.findViewById(R.id.NotificationTimeEditText)).setText("23:59");
		// Saving here stores a scheduled template only; the assertion on an empty operation table
		// below depends on that.
		opEditor.onOptionsItemSelected(item(R.id.okmenuitem));

		main.getSupportActionBar().getTabAt(3).select();
		idleLoaders();
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
		// which is the only way to reach the budget page without a getter.
		BudgetListTab budgets = (BudgetListTab) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		budgets.onOptionsItemSelected(item(R.string.addbudget));
		AddEditBudgetActivity budgetEditor = (AddEditBudgetActivity) next(main, AddEditBudgetActivity.class);
		View info = budgetEditor.getBudgetInfoFragment().getView();
		((EditText) info.findViewById(R.id.BudgetNameEditText)).setText("Monthly");
		((EditText) info.findViewById(R.id.BudgetAllSumTextBox)).setText("-50");
		View period = budgetEditor.getFilterFragment().getView().findViewById(R.id.SelPeriodBut);
		period.performClick();
		AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
		// Period item 3, together with repeat period 3 below, is expected to give budgets that
		// start on the 1st of the current month, as checked after the scheduler runs.
		shadowOf(periods).clickOnItem(3);
		periods.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		repeat(budgetEditor.getShedulingFragment().getView(), 3, 0);
		budgetEditor.onOptionsItemSelected(item(R.id.okmenuitem));
		idleLoaders();

		budgets.onOptionsItemSelected(item(R.string.scheduledbudgets));
		// The budget template shows as one row with its name, the -50 limit and the currency.
		assertEquals("[Monthly -50 USD]", rows(list(next(main, ScheduledBudgetActivity.class))));
		main.getOperationListTab().onOptionsItemSelected(item(R.string.scheduledoperations));
		// Only the end of the row is compared because the row begins with date text that changes
		// from day to day.
		assertTrue(rows(list(next(main, ScheduledOperationActivity.class))).endsWith("Cash Groceries -25 USD]"));
		assertTrue(db.getDataTable(OperationTable.class).loadDataList().isEmpty());

		// The scheduler alarm is cancelled so that the boot broadcast below must register it again
		// for the test to go on.
		alarmManager().cancel(alarms(SchedulerEventReceiver.class).get(0).operation);
		assertTrue(alarms(SchedulerEventReceiver.class).isEmpty());
		ExpManApp.self().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleLoaders();
		// A 12-hour repeat, 12 × 60 × 60 × 1000 = 43,200,000 ms, is what the boot handling is
		// required to set.
		assertEquals(12 * 60 * 60 * 1000, alarms(SchedulerEventReceiver.class).get(0).interval);
		runScheduler();

		List<Operation> operations = db.getDataTable(OperationTable.class).loadDataList();
		assertEquals(1, operations.size());
		assertEquals(25, operations.get(0).getSumPerUnit(), 0);
		assertEquals(today(), operations.get(0).getDate());
		List<Budget> created = db.getDataTable(BudgetTable.class).loadDataList();
		assertEquals(1, created.size());
		assertEquals("Monthly", created.get(0).getName());
		// The -50 budget is expected to report -25, that is -50 plus the 25 expense created in the
		// same run, so that operation must fall inside the new budget's dates.
		assertEquals(-25, created.get(0).getClearSum(), 0);
		Calendar first = Utils.getCurrCalendar();
		first.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals(first.getTime(), created.get(0).getDate());
		// Templates stay in place after running, since neither repeat was given an end.
		assertEquals(1, db.getDataTable(OperationTable.class).getScheduled(true).size());
		assertEquals(1, db.getDataTable(BudgetTable.class).getScheduled(true).size());

		// The 23:59 reminder alarm, registered when the operation was saved, is fired by hand.
		shadowOf(alarmManager()).fireAlarm(alarms(NotificationReciever.class).get(0));
		idleLoaders();
		Notification reminder = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals("Scheduled operation today", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent is rebuilt into NotificationActivity to check that it
		// shows the template's date, both ends and the sum.
		Intent show = shadowOf(reminder.contentIntent).getSavedIntent();
		Activity shown = Robolectric.buildActivity(NotificationActivity.class, show).setup().get();
		assertEquals(Utils.toViewDateString(today()), ((TextView) shown.findViewById(R.id.NotDate)).getText().toString());
		assertEquals("Cash", ((TextView) shown.findViewById(R.id.NotSource)).getText().toString());
		assertEquals("Groceries", ((TextView) shown.findViewById(R.id.NotDest)).getText().toString());
		assertEquals("25", ((TextView) shown.findViewById(R.id.NotSum)).getText().toString());
	}

	@Test
	public void scheduledItemsAreEditedAndDeletedFromTheirLists() {
		seed();
		// Period 2 with no end, dated tomorrow so that nothing else in this test makes it due.
		operation(20, tomorrow(), task(2, 0, -1, null, 0));
		budget("Plan", today(), today(), new Task());

		ScheduledOperationActivity operations = Robolectric.buildActivity(ScheduledOperationActivity.class).setup().get();
		idleLoaders();
		ListView list = list(operations);
		// The operation row is clicked at adapter position 1, then the dialog this opens is
		// confirmed before the editor appears.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleLoaders();
		AddEditOperationActivity opEditor = (AddEditOperationActivity) next(operations, AddEditOperationActivity.class);
		((EditText) opEditor.getOperationInfoFragment().getView().findViewById(R.id.OperationSumTextBox)).setText("30");
		opEditor.onOptionsItemSelected(item(R.id.okmenuitem));
		idleLoaders();
		assertTrue(rows(list(operations)).endsWith("Cash Groceries -30 USD]"));
		// Changing the sum in the editor keeps the template's repeat period of 2.
		assertEquals(2, db.getDataTable(OperationTable.class).getScheduled(true).get(0).getTask().getPeriod());
		((ListFragment) operations.getSupportFragmentManager().findFragmentById(R.id.frame)).onContextItemSelected(contextItemAt(R.id.OperationDeleteMenuItem, 1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting from the context menu and confirming must remove the row from the list and the
		// template from the table.
		idleLoaders();
		assertEquals("[]", rows(list(operations)));
		assertTrue(db.getDataTable(OperationTable.class).getScheduled(true).isEmpty());

		ScheduledBudgetActivity budgets = Robolectric.buildActivity(ScheduledBudgetActivity.class).setup().get();
		idleLoaders();
		list = list(budgets);
		// A budget row at position 0 opens its editor directly, with no dialog to confirm.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AddEditBudgetActivity budgetEditor = (AddEditBudgetActivity) next(budgets, AddEditBudgetActivity.class);
		((EditText) budgetEditor.getBudgetInfoFragment().getView().findViewById(R.id.BudgetAllSumTextBox)).setText("-70");
		budgetEditor.onOptionsItemSelected(item(R.id.okmenuitem));
		idleLoaders();
		assertEquals("[Plan -70 USD]", rows(list(budgets)));
		((ListFragment) budgets.getSupportFragmentManager().findFragmentById(R.id.frame)).onContextItemSelected(contextItemAt(R.id.BudgetDeleteMenuItem, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleLoaders();
		assertEquals("[]", rows(list(budgets)));
		assertTrue(db.getDataTable(BudgetTable.class).getScheduled(true).isEmpty());
	}

	@Test
	public void aScheduledOperationIsEditedWhileItsListIsDropped() {
		seed();
		operation(20, tomorrow(), task(2, 0, -1, null, 0));
		Operation template = db.getDataTable(OperationTable.class).getScheduled(true).get(0);
		// The cached list of scheduled operations is dropped first, so the update has to succeed
		// without it and the reload must still see the new sum.
		db.getDataTable(OperationTable.class).setScheduledOperationListToNULL();
		template.setSumPerUnit(30);
		db.updateObject(template);
		assertEquals(30, db.getDataTable(OperationTable.class).getScheduled(true).get(0).getSumPerUnit(), 0);
	}

	@Test
	public void dueTasksRunOnceADayAndFinishedOnesAreRemoved() {
		seed();
		// Worked cases. Sum 1 is period 0, dated today: made once and removed. Sum 2 is three days
		// overdue: made once, dated today, kept. Sum 3 is tomorrow: not made, but it has a
		// reminder. Sum 4 ends after 1 run and sum 5 ends today: both made and removed. Sum 6 ends
		// tomorrow: made and kept.
		Calendar cal = Utils.getCurrCalendar();
		cal.add(Calendar.DATE, -3);
		Date threeDaysAgo = cal.getTime();
		operation(1, today(), task(0, 0, -1, null, 0));
		operation(2, threeDaysAgo, task(1, 0, -1, null, 0));
		Task remind = task(1, 0, -1, null, 2);
		remind.setNotificationTime("23:59");
		operation(3, tomorrow(), remind);
		operation(4, today(), task(1, 1, 1, null, 0));
		operation(5, today(), task(1, 2, -1, today(), 0));
		operation(6, today(), task(1, 2, -1, tomorrow(), 0));
		// cal is now ten days ago, so the budget template covers ten to three days ago, a 7-day
		// span.
		cal.add(Calendar.DATE, -7);
		budget("Ten days", cal.getTime(), threeDaysAgo, task(3, 0, -1, null, 0));

		// A second run on the same day must not create any operation again; the exact list of five
		// sums below proves this.
		runScheduler();
		runScheduler();
		List<Double> created = new ArrayList<Double>();
		for (Operation operation : db.getDataTable(OperationTable.class).loadDataList()) {
			created.add(operation.getSumPerUnit());
			// Even the template three days overdue yields a single operation dated today, not one
			// for each missed day.
			assertEquals(today(), operation.getDate());
		}
		assertEquals(Arrays.asList(1.0, 2.0, 4.0, 5.0, 6.0), sorted(created));
		List<Double> left = new ArrayList<Double>();
		for (Operation operation : db.getDataTable(OperationTable.class).getScheduled(true))
			left.add(operation.getSumPerUnit());
		assertEquals(Arrays.asList(2.0, 3.0, 6.0), sorted(left));

		List<Budget> budgets = db.getDataTable(BudgetTable.class).loadDataList();
		assertEquals(1, budgets.size());
		assertEquals(today(), budgets.get(0).getDate());
		cal = Utils.getCurrCalendar();
		cal.add(Calendar.DATE, 7);
		// The new budget keeps the template's 7-day length: today to today + 7.
		assertEquals(cal.getTime(), budgets.get(0).getFinishDate());

		List<ShadowAlarmManager.ScheduledAlarm> reminders = alarms(NotificationReciever.class);
		assertEquals(1, reminders.size());
		Intent reminder = shadowOf(reminders.get(0).operation).getSavedIntent();
		// Sum 3 is due tomorrow and set for notification 2, so its reminder counts 1 day left and
		// carries the sum as text.
		assertEquals("1 day(s) left until the scheduled operation", reminder.getStringExtra(NotificationActivity.MESSAGE));
		assertEquals("3", reminder.getStringExtra(NotificationActivity.SUM));
	}

	@Test
	public void aBudgetFromATemplateAcrossTheSpringChangeIsAsLongAsTheTemplate() {
		budget("Spring", today(), today(), task(3, 0, -1, null, 0));
		Budget template = db.getDataTable(BudgetTable.class).getScheduled(true).get(0);
		TimeZone zone = TimeZone.getDefault();
		// Berlin moves its clocks forward in late March, so a March-to-April span contains one
		// 23-hour day; finally restores the zone so that other tests don't inherit it.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// 1 March to 1 April is 31 days, one of them an hour short
			template.setDate(day(Calendar.MARCH, 1));
			template.setFinishDate(day(Calendar.APRIL, 1));
			template.getTask().setLastActivDate(day(Calendar.MAY, 1));
			// The template ran last on 1 May. A 31-day span measured as 31 × 24 − 1 = 743 hours
			// would end at 31 May 23:00, so counting in days must give 1 June.
			db.getDataTable(BudgetTable.class).activateScheduledBudget(template.getTask());
			Date finish = db.getDataTable(BudgetTable.class).loadDataList().get(0).getFinishDate();
			// Comparing SQL date strings checks only the calendar day, so any leftover hour offset
			// doesn't matter.
			assertEquals(Utils.toSQLDateString(day(Calendar.JUNE, 1)), Utils.toSQLDateString(finish));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void todayStartsAtMidnightInTheAfternoonToo() {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now between 15:00 and 16:00
		int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((offset > 11 ? offset - 24 : offset) * 3600000, "Afternoon"));
		try {
			Calendar today = Utils.getCurrCalendar();
			// getCurrCalendar must drop the time to hour 0 while staying on the current local day
			// of the year.
			assertEquals(0, today.get(Calendar.HOUR_OF_DAY));
			assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), today.get(Calendar.DAY_OF_YEAR));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void anOperationWhoseTaskNeverRanIsCopiedWithIt() {
		Operation operation = new Operation();
		operation.setDate(today());
		operation.setTask(task(1, 0, -1, null, 0));
		// A task that never ran has no last-activation date, and the copy must keep it null and
		// still carry the period.
		Operation copy = operation.fullCopy();
		assertNull(copy.getTask().getLastActivDate());
		assertEquals(1, copy.getTask().getPeriod());
	}

	private void seed() {
		Account account = new Account();
		account.setId(-1);
		account.setName("Cash");
		account.setStartBalance(100);
		account.setDefault(true);
		account.setTotalInclude(true);
		CategoryGroup group = new CategoryGroup();
		group.setName("Food");
		Category category = new Category();
		category.setName("Groceries");
		// The group is stored first because its returned id is the one the category refers to.
		category.setGroup_Id(db.addObject(group));
		category.setCategoryTypeId(0);
		db.addObject(account);
		db.addObject(category);
	}

	private static Task task(int period, int finish, int finishCount, Date finishDate, int notification) {
		Task task = new Task();
		task.setPeriod(period);
		task.setFinish(finish);
		task.setFinishCount(finishCount);
		// A null finish date leaves whatever default Task has in place.
		if (finishDate != null)
			task.setFinishDate(finishDate);
		task.setNotification(notification);
		return task;
	}

	/** A scheduled expense from Cash to Groceries, the sum telling the templates apart. */
	private void operation(double sum, Date date, Task task) {
		Operation operation = new Operation();
		operation.setId(-1);
		// Source and destination both point at id 1, so seed must run first; the rows then show as
		// Cash to Groceries.
		operation.setSource_Id(1);
		operation.setDestination_Id(1);
		operation.setSumPerUnit(sum);
		operation.setQuantity(1);
		operation.setCurrensy_sum(-1);
		operation.setComment("");
		operation.setDate(date);
		operation.setScheduled(true);
		operation.setTask(task);
		db.addObject(operation);
	}

	private void budget(String name, Date from, Date to, Task task) {
		Budget budget = new Budget();
		budget.setId(-1);
		budget.setName(name);
		budget.setAllSum(-50);
		budget.getFilter().setIsSelectByDates(true);
		// Filter list "Dates" holds the start at index 0 and the end at index 1, as SQL date
		// strings.
		budget.getFilter().get("Dates").set(0, Utils.toSQLDateString(from));
		budget.getFilter().get("Dates").set(1, Utils.toSQLDateString(to));
		budget.getFilter().get("Currensies").add("0");
		budget.setScheduled(true);
		budget.setTask(task);
		db.addObject(budget);
	}

	/** Switches repetition on in a SchedulingFragment view, with a period and a finish position. */
	private static void repeat(View form, int period, int finish) {
		((CheckBox) form.findViewById(R.id.enableScedulRepCheckBox)).setChecked(true);
		((Spinner) form.findViewById(R.id.PeriodSpinner)).setSelection(period);
		// Idled after each selection so the fragment's queued work ends before the next control is
		// set.
		idleLoaders();
		((Spinner) form.findViewById(R.id.FinishSpinner)).setSelection(finish);
		idleLoaders();
	}

	/** Fires the scheduler's alarm, and runs the service SchedulerEventReceiver starts. */
	private static void runScheduler() {
		// Takes the first SchedulerEventReceiver alarm and fails if none is registered.
		// Robolectric records the service start without running it, so the test checks the intent
		// and runs ExpManTaskService itself.
		shadowOf(alarmManager()).fireAlarm(alarms(SchedulerEventReceiver.class).get(0));
		idleLoaders();
		Intent service = shadowOf(ExpManApp.self()).getNextStartedService();
		assertEquals(ExpManTaskService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(ExpManTaskService.class, service).create().startCommand(0, 1);
		idleLoaders();
	}

	private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
		List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		// Keeps the alarms whose PendingIntent targets the given receiver class; the list is empty
		// if there are none.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				result.add(alarm);
		return result;
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) ExpManApp.self().getSystemService(Context.ALARM_SERVICE);
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) ExpManApp.self().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Activity next(Activity from, Class<? extends Activity> expected) {
		// Robolectric only records activity starts. The target is checked against the expected
		// class and then built from the same intent, so its extras arrive.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
		idleLoaders();
		return activity;
	}

	private static List<Double> sorted(List<Double> values) {
		// Sorts in place and returns the same list, so the order of database rows doesn't affect
		// comparisons.
		Collections.sort(values);
		return values;
	}

	/** Midnight of the day in 2026, in the default time zone. */
	private static Date day(int month, int day) {
		Calendar cal = Utils.getCurrCalendar();
		// Only year, month and day change; the time fields keep the midnight from getCurrCalendar.
		cal.set(2026, month, day);
		return cal.getTime();
	}

	private static Date tomorrow() {
		Calendar cal = Utils.getCurrCalendar();
		// Adding one calendar day keeps local midnight even across a clock change.
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	private static ListView list(Activity screen) {
		// Assumes a FragmentActivity whose R.id.frame holds a ListFragment, as in both
		// scheduled-item screens.
		return ((ListFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
	}
}
