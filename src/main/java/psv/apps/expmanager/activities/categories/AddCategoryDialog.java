/*
 * Activity that creates a new category, either inside an existing category group picked from a
 * spinner or inside a new group whose name the user types. onCreate wires up the views and
 * preselects the category type from the "operationType" intent extra. The save menu item validates
 * the input and requires checkName on the relevant tables to pass. It then inserts the records
 * with getDb().addObject and hands the new category id back to the caller through returnResult.
 * The group adapter created in onCreate is released in onDestroy.
 */
package psv.apps.expmanager.activities.categories;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.ActionBarActivity;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.tables.CategoryGroupTable;
import psv.apps.expmanager.database.tables.CategoryTable;

public class AddCategoryDialog extends ActionBarActivity {

	public static final int ADD_CATEGORY_RESULT = 745;

	private Spinner existGroupSpinner;
	private Spinner categoryTypeSpinner;
	private RadioButton newGroupRadio;
	private RadioButton existGroupRadio;
	private EditText newCategoryEditText;
	private EditText newGroupEditText;

	private CategoryGroupComboAdapter groupAdapter;
	/**
	 * Spinner position taken from the "operationType" extra; it sets the initial category type
	 * shown.
	 */
	private int operation_type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_groupcat_dialog);
		setTitle(R.string.addcategory);

		// The starting intent must carry extras, because getExtras() returns null without them and
		// this line would throw; a missing key yields 0, the first type position.
		operation_type = getIntent().getExtras().getInt("operationType");

		CategoryTypeComboAdapter categoryTypeComboAdapter = new CategoryTypeComboAdapter(this);
		categoryTypeSpinner = (Spinner) findViewById(R.id.categoryTypeSpinner);
		categoryTypeSpinner.setAdapter(categoryTypeComboAdapter);
		// On save the selected position of this spinner is stored directly as the category type
		// id, so position and type id are the same number.
		categoryTypeSpinner.setSelection(operation_type);

		existGroupSpinner = (Spinner) findViewById(R.id.ExistGroupSpinner);
		existGroupSpinner.setOnTouchListener(Utils.emptyRejectListener);
		groupAdapter = new CategoryGroupComboAdapter(this);
		existGroupSpinner.setAdapter(groupAdapter);
		newGroupEditText = (EditText) findViewById(R.id.NewGroupEditText);
		newCategoryEditText = (EditText) findViewById(R.id.NewCategoryEditText);
		newGroupRadio = (RadioButton) findViewById(R.id.NewGroupRadio);
		existGroupRadio = (RadioButton) findViewById(R.id.ExistGroupRadio);
		// Switches between the two group modes: checking "existing group" enables the group
		// spinner, and unchecking it enables the name field. Either change clears any group name
		// already typed.
		existGroupRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				existGroupSpinner.setEnabled(isChecked);
				newGroupEditText.setEnabled(!isChecked);
				newGroupEditText.setText("");
				// The keyboard is toggled, then forced open on whichever field needs input next:
				// the new group name when this radio is unchecked, otherwise the category name.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.toggleSoftInput(0, 0);
				if (isChecked == false) {
					newGroupEditText.requestFocus();
					if (imm != null)
						imm.showSoftInput(newGroupEditText, InputMethodManager.SHOW_FORCED);
				} else {
					newCategoryEditText.requestFocus();
					if (imm != null)
						imm.showSoftInput(newCategoryEditText, InputMethodManager.SHOW_FORCED);
				}
			}
		});

	}

	/**
	 * Runs only when saved state is restored, as after a rotation recreates the activity. The
	 * radio labels are blanked in landscape and set in portrait; on a fresh start the layout's own
	 * texts stay.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			existGroupRadio.setText("");
			newGroupRadio.setText("");
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			existGroupRadio.setText(R.string.existcategorygroup);
			newGroupRadio.setText(R.string.newcategorygroup);
			break;
		default:
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.savecancelmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel and Home finish without calling setResult, so the caller receives the default
		// canceled result.
		switch (item.getItemId()) {
		case R.id.cancelmenuitem:
		case android.R.id.home:
			finish();
			break;
		case R.id.okmenuitem:
			String groupName = newGroupEditText.getText().toString().trim();
			String categoryName = newCategoryEditText.getText().toString().trim();
			if (existGroupRadio.isChecked()) {

				// Существующая группа. Проверяем выбрана ли группа и введена
				// ли категория
				if ((existGroupSpinner.getSelectedItemPosition() != -1) && (categoryName.length() != 0)) {
					// checkName must return true for the category name; otherwise the name-exists
					// toast is shown and nothing is written.
					if (getDb().getDataTable(CategoryTable.class).checkName(categoryName)) {
						Category newCategory = new Category();
						// An id of -1 marks an object that is not stored yet.
						newCategory.setId(-1);
						newCategory.setName(newCategoryEditText.getText().toString().trim());
						newCategory.setDefault(false);
						// The spinner item is cast to DataObject only to read its id, which
						// becomes the category's group id.
						newCategory.setGroup_Id(((DataObject) existGroupSpinner.getSelectedItem()).getId());
						newCategory.setCategoryTypeId(categoryTypeSpinner.getSelectedItemPosition());
						// addObject returns the new row id, and that id is what the caller
						// receives.
						int newCatId = getDb().addObject(newCategory);
						returnResult(newCatId);
						// finish() inside returnResult does not stop this method, so the toast is
						// still shown as the activity closes.
						Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.nameexist, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.validDialog, Toast.LENGTH_LONG).show();
				}
			} else {

				// Новая группа. Проверяем ввели ли даные
				if ((groupName.length() != 0) && (categoryName).length() != 0) {
					// Both names are checked before anything is inserted, so a rejected category
					// name never leaves a new empty group behind.
					if (getDb().getDataTable(CategoryGroupTable.class).checkName(groupName)
							&& getDb().getDataTable(CategoryTable.class).checkName(categoryName)) {
						CategoryGroup newCategoryGroup = new CategoryGroup();
						newCategoryGroup.setId(-1);
						newCategoryGroup.setName(newGroupEditText.getText().toString().trim());
						// The group is inserted first because its returned id is needed as the new
						// category's group id.
						int newGroupID = getDb().addObject(newCategoryGroup);
						Category newCategory = new Category();
						newCategory.setId(-1);
						newCategory.setName(newCategoryEditText.getText().toString().trim());
						newCategory.setDefault(false);
						newCategory.setGroup_Id(newGroupID);
						newCategory.setCategoryTypeId(categoryTypeSpinner.getSelectedItemPosition());
						int newCatId = getDb().addObject(newCategory);
						returnResult(newCatId);
						Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.nameexist, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.validDialog, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the new category id under the "psv.apps.expmanager.id" extra, sets RESULT_OK and closes
	 * the activity.
	 */
	private void returnResult(int newCategoryId) {
		Intent data = new Intent();
		data.putExtra("psv.apps.expmanager.id", newCategoryId);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the group adapter's observer before the activity is torn down.
		groupAdapter.unregisterAdapterObserver();
		super.onDestroy();
	}
}
