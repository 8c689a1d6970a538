/*
 * Shows the saved reports in a list activity whose rows come from ReportSaveListAdapter, and
 * offers renaming or deleting a save through a long-press context menu. onCreate sets the theme,
 * fetches the shared DataBase and registers the list for context menus. onContextItemSelected then
 * reads the pressed row from the menu info and either opens a rename dialog built by
 * ReportSaveEditDialog or passes the save to Utils.showDeleteDialog. Renamed saves are written
 * back with db.updateObject.
 */
package psv.apps.expmanager.activities.reports.saves;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.ReportSaveTable;

public class ReportSaveList extends SherlockListActivity
{
	private Context mContext;
	/**
	 * Static, so every instance shares it; it holds the menu info of the last context item chosen
	 * and is overwritten on each selection.
	 */
	static AdapterView.AdapterContextMenuInfo info;
	public ReportSaveListAdapter adapter;
	private ListView lv;
	public DataBase db;

	/**
	 * Releases the observer of the adapter this instance created in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		adapter.unregisterAdapterObserver();
		super.onDestroy();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView so the inflated views pick it up.
		setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.listform);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		db = ExpManApp.self().getDb();
		adapter = new ReportSaveListAdapter(this);
		setListAdapter(adapter);
		lv = getListView();
		// Without this registration, long-pressing a row would not open the edit/delete context
		// menu.
		registerForContextMenu(lv);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reportsave_listcontextmenu, menu);
		menu.setHeaderTitle(R.string.chooseaction);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The position in the menu info indexes both the ListView items and the adapter, which is
		// how the edit and delete branches find the chosen save.
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case R.id.ReportSaveEditMenuItem:
			{
				final ReportSave editedRepSave = (ReportSave) lv.getItemAtPosition(info.position);
				final EditText saveReportName = new EditText(mContext);
				// The field opens with the current name fully selected, so typing replaces it.
				saveReportName.setSelectAllOnFocus(true);
				saveReportName.setText(editedRepSave.getName());
				AlertDialog.Builder builder = ReportSaveEditDialog(mContext, saveReportName);
				builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int witch)
					{
						// Whitespace is trimmed first, so a name made only of spaces counts as
						// empty and is rejected with the validDialog toast.
						String name = saveReportName.getText().toString().trim();
						if (name.length() > 0)
						{
							if (!name.equals(editedRepSave.getName()))
							{
								// A false result from checkName is treated as the new name already
								// being taken, and nothing is saved; this check is skipped when
								// the trimmed name equals the current one.
								if (!db.getDataTable(ReportSaveTable.class).checkName(name))
								{
									Toast.makeText(mContext, R.string.nameexist, Toast.LENGTH_LONG).show();
								}
								else
								{
									editedRepSave.setName(name);
									try
									{
										db.updateObject(editedRepSave);
									}
									catch (Exception e)
									{
										// Any exception from the update is reported only as a
										// short error toast.
										Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
									}
								}
							}
							else
							{

								editedRepSave.setName(name);
								try
								{
									db.updateObject(editedRepSave);
								}
								catch (Exception e)
								{
									Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
								}
							}
						}
						else
						{
							Toast.makeText(mContext, R.string.validDialog, Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				// Asking for a visible soft input state before show() opens the keyboard together
				// with the dialog, so the user can type at once.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
				break;
			}
			case R.id.ReportSaveDeleteMenuItem:
				// Confirmation and removal are left to Utils.showDeleteDialog, given the adapter's
				// item at the pressed position.
				Utils.showDeleteDialog(mContext, adapter.getItem(info.position));
		}
		return super.onContextItemSelected(item);
	}

	// Some common dialogs
	public static AlertDialog.Builder ReportSaveEditDialog(final Context context, final EditText saveReportName)
	{
		// Builds only the title and a vertical layout holding a note above the given EditText; the
		// buttons are left to the caller, which in this class adds save and cancel before creating
		// the dialog.
		AlertDialog.Builder buider = new AlertDialog.Builder(context);
		buider.setTitle(R.string.savereporttitle);
		// Set an EditText view to get user input
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(10, 3, 10, 3);
		TextView note = new TextView(context);
		note.setHeight(Utils.convertDipToPx(40));
		final int maxLength = 20;
		InputFilter[] fArray = new InputFilter[1];
		// Caps typed input at 20 characters and replaces any filters the field already had.
		fArray[0] = new InputFilter.LengthFilter(maxLength);
		saveReportName.setFilters(fArray);
		note.setText(R.string.entersavename);
		ll.addView(note, llp);
		saveReportName.setSingleLine(true);
		ll.addView(saveReportName, llp);
		buider.setView(ll);
		return buider;
	}

}
