/*
 * One pie slice: a count that ExpenseIncomeChart adds into the chart total, and a colour.
 */
package psv.apps.expmanager.core.charts;

public class PieDetailsItem
{
	public int Count;
	public int Color;
}
