/*
 * Builds a currency value from an index: the constructor reads the short and long names from two
 * resource string arrays at that index. An index outside either array throws
 * ArrayIndexOutOfBoundsException. toString gives the short name.
 */
package psv.apps.expmanager.core.bisnessobjects;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;

public class Currensy
{
	private int id;
	private String shotName;
	private String longName;
	
	public Currensy(int id)
	{
		this.id = id;
		shotName = getView(id);
		longName = getLongView(id);
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getShotName() {
		return shotName;
	}

	public String getLongName() {
		return longName;
	}

	public static String getView(int index)
	{
		return ExpManApp.self()
				.getResources()
				.getStringArray(R.array.currensyunitlistview)[index];
	}

	public static String getLongView(int index)
	{
		return ExpManApp.self()
				.getResources()
				.getStringArray(R.array.currensyunitlist)[index];
	}
	
	@Override
	public String toString()
	{
		return shotName;
	}
}
