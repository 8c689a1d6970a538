/*
 * Base activity that applies the current theme, shows the up affordance in the action bar and
 * reads the id of an object to edit from the launching intent. Subclasses read that id through
 * getEditObjectId. The value -1 means no id was passed, and setEditObjectId can replace the id
 * later.
 */
package psv.apps.expmanager.core.classmodel;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;

public abstract class ActionBarActivity extends SherlockActivity
{
	private int editObjectId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTheme(Utils.getCurrentTheme(this));
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			editObjectId = extras.getInt("psv.apps.expmanager.id", -1);
	}
	
	public DataBase getDb()
	{
		return ExpManApp.self().getDb();
	}
	
	public void setEditObjectId(int editObjectId)
	{
		this.editObjectId = editObjectId;
	}
	
	protected int getEditObjectId()
	{
		return editObjectId;
	}
}
