package psv.lib.piechart;

/**
 * One value of the pie: id and title name what it stands for, label is the text shown with it.
 */
public class PieData {

	public final int id;
	public final String title;
	public final double value;
	public final String label;

	public PieData(int id, String title, double value, String label) {
		this.id = id;
		this.title = title;
		this.value = value;
		this.label = label;
	}
}
