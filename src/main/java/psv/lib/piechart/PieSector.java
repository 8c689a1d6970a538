package psv.lib.piechart;

/**
 * A drawn slice: its data, colour and angles in degrees clockwise from the top of the pie.
 */
public class PieSector {

	private final PieData pieData;
	final int color;
	final float startAngle;
	final float sweepAngle;

	PieSector(PieData pieData, int color, float startAngle, float sweepAngle) {
		this.pieData = pieData;
		this.color = color;
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
	}

	public PieData getPieData() {
		return pieData;
	}

	boolean contains(float angle) {
		return angle >= startAngle && angle < startAngle + sweepAngle;
	}
}
