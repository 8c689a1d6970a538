/*
 * Robolectric tests drive the category list screen, its add/edit editor and the operation editor's
 * add-category dialog, then check the rows shown, the toasts and what CategoryTable and
 * CategoryGroupTable hold. Fixtures go straight into the app database through the group and
 * category helpers, which return the new row's id so later rows can link to it. An activity
 * started by a click is built from the intent its shadow recorded, so open and addCategoryDialog
 * must come right after the click that started them. idleBriefly and shown, from AppTest, sit
 * between each change and the reads that check it.
 */
package psv.apps.expmanager.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.categories.AddCategoryDialog;
import psv.apps.expmanager.activities.categories.AddEditCategoryOrGroupActivity;
import psv.apps.expmanager.activities.categories.CategoryListActivity;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.AddEditOperationActivity;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.database.tables.CategoryGroupTable;
import psv.apps.expmanager.database.tables.CategoryTable;

public class CategoriesTest extends AppTest {

	@Test
	public void groupsAndCategoriesAreAddedEditedMovedMadeDefaultAndDeleted() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleBriefly();
		ListView preferences = (ListView) main.findViewById(R.id.frame).findViewById(android.R.id.list);
		shown(preferences);
		// Clicks each row whose item id is 1, wherever it sits; the intent that click records on
		// main is what the category list below is built from.
		for (int i = 0; i < preferences.getCount(); i++)
			if (preferences.getItemIdAtPosition(i) == 1)
				preferences.performItemClick(preferences.getChildAt(i), i, 1);
		CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ExpandableListView lv = activity.getExpandableListView();
		// Groups are added as Food, Work, Spare, but the assert below shows them ordered by name:
		// Food, Spare, Work.
		for (String group : new String[] { "Food", "Work", "Spare" }) {
			shadowOf(activity).clickMenuItem(R.string.addgroup);
			// -1 leaves the type spinner untouched; true means the editor finished, so the save
			// was accepted.
			assertTrue(save(activity, group, -1));
		}
		// Row 0 is the Food group, so both categories land in Food, Bread with type 0 and Wage
		// with type 1.
		contextMenu(lv, 0, "Add category");
		assertTrue(save(activity, "Bread", 0));
		contextMenu(lv, 0, "Add category");
		assertTrue(save(activity, "Wage", 1));
		lv.expandGroup(0);
		// shown joins the rows with "|"; Spare and Work hold no categories, so their rows read
		// with " The list is empty".
		assertEquals("Food|Bread|Wage|Spare The list is empty|Work The list is empty", shown(lv));

		// With Food expanded, row 1 is Bread and row 2 is Wage; the rename keeps Bread's type
		// because -1 skips the spinner.
		contextMenu(lv, 1, "Edit category");
		assertTrue(save(activity, "Rye", -1));
		contextMenu(lv, 2, "Move to group");
		AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the third entry of the group chooser; the final database check shows Wage ends
		// with group id 2, the id Work got as the second group added.
		shadowOf(groups).clickOnItem(2);
		groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the move the rows are Food, Rye, Spare, Work, so child 1 clicked next is Rye, made
		// default, and row 2 deleted below is the empty Spare group.
		idleBriefly();
		((RadioButton) lv.getChildAt(1).findViewById(R.id.IsDefaultRadioBut)).performClick();
		contextMenu(lv, 2, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleBriefly();
		// With Spare gone Work is group 1, and expanding it shows Wage.
		lv.expandGroup(1);
		assertEquals("Food|Rye|Work|Wage", shown(lv));
		// Rye's default mark survives both the move of Wage and the delete of Spare.
		assertTrue(((RadioButton) lv.getChildAt(1).findViewById(R.id.IsDefaultRadioBut)).isChecked());

		// Row 1 is Rye, the default category, and it is deleted like any other.
		contextMenu(lv, 1, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleBriefly();
		// Deleting the category leaves its group in place, now empty.
		assertEquals("Food The list is empty|Work|Wage", shown(lv));
		StringBuilder saved = new StringBuilder();
		// Of the categories added only Wage remains: type 1 from its creation and group id 2 from
		// the move, appended with no separator, hence "Wage 1 2".
		for (Category c : CategoryTable.getInstance().loadDataList())
			saved.append(c.getName()).append(' ').append(c.getCategoryTypeId()).append(' ').append(c.getGroup_Id());
		assertEquals("Wage 1 2", saved.toString());
	}

	@Test
	public void categoriesInUseAndTheirGroupsCannotBeDeleted() throws Exception {
		int food = group("Food");
		int bread = category("Bread", food, 0);
		category("Salt", food, 0);
		Account cash = new Account();
		cash.setName("Cash");
		Operation operation = new Operation();
		operation.setDate(new Date());
		// The account is stored only to give the operation a source id; Bread as the destination
		// is what puts that category in use.
		operation.setSource_Id(ExpManApp.self().getDb().addObject(cash));
		operation.setDestination_Id(bread);
		operation.setQuantity(1);
		operation.setComment("");
		ExpManApp.self().getDb().addObject(operation);
		CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ExpandableListView lv = activity.getExpandableListView();
		lv.expandGroup(0);
		assertEquals("Food|Bread|Salt", shown(lv));
		// Row 0 is Food, whose child Bread is in use though Salt is not, and row 1 is Bread
		// itself; both deletes are refused with the same toast.
		for (int row : new int[] { 0, 1 }) {
			contextMenu(lv, row, "Delete");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleBriefly();
			assertEquals(activity.getString(R.string.unabletodelete), ShadowToast.getTextOfLatestToast());
		}
		assertEquals("Food|Bread|Salt", shown(lv));
	}

	@Test
	public void aCategoryAndItsGroupAreDeletedBeforeTheirListsAreLoaded() {
		int food = group("Food");
		Category bread = new Category();
		bread.setId(category("Bread", food, 0));
		// Each object carries only the id addObject returned, and no screen has loaded the tables
		// yet; deleting by id alone must still leave the group table empty.
		ExpManApp.self().getDb().deleteObject(bread);
		CategoryGroup group = new CategoryGroup();
		group.setId(food);
		ExpManApp.self().getDb().deleteObject(group);
		assertTrue(CategoryGroupTable.getInstance().loadDataList().isEmpty());
	}

	@Test
	public void namesMustBeGivenAndFree() throws Exception {
		category("Bread", group("Food"), 0);
		group("Work");
		CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ExpandableListView lv = activity.getExpandableListView();
		shadowOf(activity).clickMenuItem(R.string.addgroup);
		AddEditCategoryOrGroupActivity editor = open(activity);
		// A single space counts as no name and is refused with R.string.validDialog; the editor
		// stays open, so the same instance is saved again.
		assertFalse(save(editor, " ", -1));
		assertEquals(activity.getString(R.string.validDialog), ShadowToast.getTextOfLatestToast());
		// The trailing space doesn't stop the match, so "Work " collides with the existing Work
		// group.
		assertFalse(save(editor, "Work ", -1));
		assertEquals(activity.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());

		// Food is collapsed, so row 1 is the Work group; Bread is refused here though it lives in
		// Food and has type 0, not 1.
		contextMenu(lv, 1, "Add category");
		editor = open(activity);
		assertFalse(save(editor, "Bread", 1));
		assertEquals(activity.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
		// Saving a group under its own unchanged name is accepted, and its row is unchanged.
		contextMenu(lv, 0, "Edit group");
		assertTrue(save(activity, "Food", -1));
		assertEquals("Food|Work The list is empty", shown(lv));
	}

	@Test
	public void eachCategoryTypeKeepsOneDefault() throws Exception {
		int food = group("Food");
		category("Bread", food, 0);
		category("Gift", food, 1);
		category("Milk", food, 0);
		category("Wage", food, 1);
		CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ExpandableListView lv = activity.getExpandableListView();
		lv.expandGroup(0);
		// Rows 1 to 4 are Bread(0), Gift(1), Milk(0), Wage(1); clicking Wage, Bread, Gift, Milk in
		// turn, Gift replaces Wage as the type 1 default and Milk replaces Bread as the type 0
		// one, leaving Gift* and Milk*.
		for (int row : new int[] { 4, 1, 2, 3 }) {
			shown(lv);
			((RadioButton) lv.getChildAt(row).findViewById(R.id.IsDefaultRadioBut)).performClick();
		}
		StringBuilder defaults = new StringBuilder();
		for (Category c : CategoryTable.getInstance().loadDataList())
			defaults.append(c.getName()).append(c.isDefault() ? "* " : " ");
		assertEquals("Bread Gift* Milk* Wage ", defaults.toString());
	}

	@Test
	public void addCategoryDialogOfTheOperationEditorReturnsTheNewCategorySelected() throws Exception {
		AddEditOperationActivity editor = Robolectric.buildActivity(AddEditOperationActivity.class,
				new Intent().putExtra("psv.apps.expmanager.id", -1)).setup().get();
		idleBriefly();
		Spinner destination = (Spinner) editor.findViewById(R.id.OperationDestinationSpinner);

		// The plus button starts the dialog; with NewGroupRadio picked, an empty group name is
		// refused with validDialog.
		AddCategoryDialog dialog = addCategoryDialog(editor);
		((RadioButton) dialog.findViewById(R.id.NewGroupRadio)).performClick();
		assertFalse(addCategory(dialog, "", "Rent"));
		assertEquals(dialog.getString(R.string.validDialog), ShadowToast.getTextOfLatestToast());
		// returnResult hands the dialog's result to the editor, whose destination spinner must
		// then select the new category.
		assertTrue(addCategory(dialog, "Home", "Rent"));
		returnResult(editor, dialog);
		assertEquals("Rent", ((DataObject) destination.getSelectedItem()).getName());

		dialog = addCategoryDialog(editor);
		// The Home group made above is the only existing group offered.
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.ExistGroupSpinner)).getCount());
		// Rent already exists, so adding it again is refused with nameexist.
		assertFalse(addCategory(dialog, "", "Rent"));
		assertEquals(dialog.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
		((RadioButton) dialog.findViewById(R.id.NewGroupRadio)).performClick();
		// A new group name doesn't free the category name: Rent is still refused.
		assertFalse(addCategory(dialog, "Car", "Rent"));
		assertEquals(dialog.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
		((RadioButton) dialog.findViewById(R.id.ExistGroupRadio)).performClick();
		// Still one group, so the refused attempt with Car created none.
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.ExistGroupSpinner)).getCount());
		// Gas goes into the Home group; the destination spinner then holds 3 items.
		assertTrue(addCategory(dialog, "", "Gas"));
		returnResult(editor, dialog);
		assertEquals("Gas", ((DataObject) destination.getSelectedItem()).getName());
		assertEquals(3, destination.getCount());
	}

	/**
	 * Returns the id addObject gives the new group, used as a category's group id.
	 */
	private static int group(String name) {
		CategoryGroup group = new CategoryGroup();
		group.setName(name);
		return ExpManApp.self().getDb().addObject(group);
	}

	/**
	 * type is the category type id, 0 or 1 in these tests; the result is the new category's id.
	 */
	private static int category(String name, int group, int type) {
		Category category = new Category();
		category.setName(name);
		category.setGroup_Id(group);
		category.setCategoryTypeId(type);
		return ExpManApp.self().getDb().addObject(category);
	}

	/**
	 * Consumes the next intent from has started, so each call needs a fresh start of the editor.
	 */
	private static AddEditCategoryOrGroupActivity open(Activity from) {
		return Robolectric.buildActivity(AddEditCategoryOrGroupActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/**
	 * Opens the editor the last click started, then fills and saves it.
	 */
	private static boolean save(Activity from, String name, int type) throws Exception {
		return save(open(from), name, type);
	}

	/** Types the name (and picks the type unless -1) in the editor and saves; true when it closed. */
	private static boolean save(AddEditCategoryOrGroupActivity editor, String name, int type) throws Exception {
		((EditText) editor.findViewById(R.id.CategoryNameTextBox)).setText(name);
		if (type >= 0)
			((Spinner) editor.findViewById(R.id.CategoryTypeSpinner)).setSelection(type);
		shadowOf(editor).clickMenuItem(R.id.okmenuitem);
		idleBriefly();
		// A refused save leaves the editor open, as the false results in namesMustBeGivenAndFree
		// show.
		return editor.isFinishing();
	}

	private static AddCategoryDialog addCategoryDialog(AddEditOperationActivity editor) {
		editor.findViewById(R.id.AddDestinationButton).performClick();
		// Only peeks at the started request, leaving it queued so returnResult can take it later
		// with its intent.
		return Robolectric.buildActivity(AddCategoryDialog.class,
				shadowOf(editor).peekNextStartedActivityForResult().intent).setup().get();
	}

	private static boolean addCategory(AddCategoryDialog dialog, String group, String category) throws Exception {
		((EditText) dialog.findViewById(R.id.NewGroupEditText)).setText(group);
		((EditText) dialog.findViewById(R.id.NewCategoryEditText)).setText(category);
		shadowOf(dialog).clickMenuItem(R.id.okmenuitem);
		idleBriefly();
		// Same rule as save: true once the dialog has finished.
		return dialog.isFinishing();
	}

	private static void returnResult(AddEditOperationActivity editor, AddCategoryDialog dialog) throws Exception {
		// Takes the request addCategoryDialog left queued and delivers the dialog's result code
		// and data to the editor, as the system does after startActivityForResult.
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(request.intent, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
		idleBriefly();
	}
}
