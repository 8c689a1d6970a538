/*
 * Single screen that adds or edits either a category group or a category, chosen by the
 * "objectType" extra (CategoryListActivity.GROUP or CATEGORY). In onCreate an existing object is
 * loaded when getEditObjectId() returns something other than -1; otherwise a new object is
 * created. On save the trimmed name is accepted if it is unchanged or if checkName passes. The
 * object is then added when its id is -1 or updated otherwise, using the matching table.
 */
package psv.apps.expmanager.activities.categories;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.ActionBarActivity;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.database.tables.CategoryGroupTable;
import psv.apps.expmanager.database.tables.CategoryTable;

public class AddEditCategoryOrGroupActivity extends ActionBarActivity {

	/**
	 * Either GROUP (0) or CATEGORY (1). Any other value leaves object null, and the save switch
	 * then matches no case.
	 */
	private int objectType;
	private DataObject object;
	/**
	 * Used only when a new category is created, as its parent group id.
	 */
	private int categoryGroupId;

	private EditText nameEditText;
	private Spinner typeSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_category_dialog);

		Bundle extras = getIntent().getExtras();
		objectType = extras.getInt("objectType");
		categoryGroupId = extras.getInt("categoryGroupId");

		nameEditText = (EditText) findViewById(R.id.CategoryNameTextBox);
		typeSpinner = (Spinner) findViewById(R.id.CategoryTypeSpinner);
		CategoryTypeComboAdapter typeAd = new CategoryTypeComboAdapter(this);
		typeSpinner.setAdapter(typeAd);

		// The category type block is hidden for groups and shown for categories.
		LinearLayout typeBlock = (LinearLayout) findViewById(R.id.TypeBlock);
		int editId = getEditObjectId();
		switch (objectType) {
		case CategoryListActivity.GROUP:
			typeBlock.setVisibility(View.GONE);
			if (editId != -1) {
				setTitle(R.string.editgroup);
				object = getDb().getObjectList(CategoryGroup.class).getItemById(editId);
				nameEditText.setText(object.getName());
			} else {
				setTitle(R.string.addgroup);
				object = new CategoryGroup();
			}
			break;
		case CategoryListActivity.CATEGORY:
			typeBlock.setVisibility(View.VISIBLE);
			if (editId != -1) {
				setTitle(R.string.editcategory);
				object = getDb().getObjectList(Category.class).getItemById(editId);
				// The stored type id is used directly as the spinner position, matching how the
				// position is saved back as the type id.
				typeSpinner.setSelection(((Category) object).getCategoryTypeId());
				nameEditText.setText(object.getName());
			} else {
				setTitle(R.string.addcategory);
				object = new Category();
				((Category) object).setGroup_Id(categoryGroupId);
			}
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.savecancelmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancelmenuitem:
		case android.R.id.home:
			finish();
			break;
		case R.id.okmenuitem:
			CategoryGroupTable cgt = getDb().getDataTable(CategoryGroupTable.class);
			CategoryTable ct = getDb().getDataTable(CategoryTable.class);
			if (isDialogValid()) {
				String newName = nameEditText.getText().toString().trim();
				switch (objectType) {
				case CategoryListActivity.GROUP:
					CategoryGroup cg = (CategoryGroup) object;
					// Keeping the current name is always allowed, so an edited object is not
					// rejected for clashing with its own name.
					if (newName.equals(object.getName()) || cgt.checkName(newName)) {
						object.setName(newName);
						// An id of -1 means the object was never stored, so it is inserted; any
						// other id updates the existing row.
						if (object.getId() == -1) {
							cgt.addObject(cg, false);
						} else {
							cgt.updateObject(cg);
						}
						closeActivity();
					} else {
						Toast.makeText(this, R.string.nameexist, Toast.LENGTH_LONG).show();
					}
					break;
				case CategoryListActivity.CATEGORY:
					Category c = (Category) object;
					if (newName.equals(object.getName()) || ct.checkName(newName)) {
						object.setName(newName);
						// The spinner position is saved as the type id, for both new and edited
						// categories.
						c.setCategoryTypeId(typeSpinner.getSelectedItemPosition());
						if (object.getId() == -1) {
							ct.addObject(c, false);
						} else {
							ct.updateObject(c);
						}
						closeActivity();
					} else {
						Toast.makeText(this, R.string.nameexist, Toast.LENGTH_LONG).show();
					}
					break;
				}
			} else {
				Toast.makeText(this, R.string.validDialog, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void closeActivity() {
		Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * The only validation is a non-empty name after trimming; uniqueness is checked separately at
	 * save time.
	 */
	private boolean isDialogValid() {
		return (nameEditText.getText().toString().trim().length() != 0);
	}
}
