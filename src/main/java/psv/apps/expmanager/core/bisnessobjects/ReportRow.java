/*
 * Public-field holder for one report row: its id, currency, dimention string, nesting level, and a
 * map of named numeric values.
 */
package psv.apps.expmanager.core.bisnessobjects;

import java.util.HashMap;

public class ReportRow{
	public int id;
	public int currensy;
	public String dimention;
	public int level;
	public HashMap<String, Double> fields;
	
	public ReportRow(int id, int currensy, String dimention, int level, HashMap<String, Double> fields) {
		this.id = id;
		this.currensy = currensy;
		this.dimention = dimention;
		this.level = level;
		this.fields = fields;
	}
}
