/*
 * Draws a pie chart from a list of PieData values and reports taps on its slices. Callers add
 * values, then call drawChart, which turns each value into a coloured PieSector sized by its share
 * of the total. onDraw paints those sectors and their texts. onTouchEvent maps a tap back to a
 * sector through the same angles, measured in degrees clockwise from the top. Adding a value
 * clears the completed flag until drawChart runs again.
 */
package psv.lib.piechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart of the values in getPieData(); drawChart lays out the sectors, a tap on a sector is
 * reported to the OnTouchSectorListener.
 */
public class PieCharLayout extends View {

	public interface OnTouchSectorListener {
		void onTouch(PieSector sector);
	}

	/**
	 * Sector i takes COLORS[i % 8], so a ninth value reuses the first colour.
	 */
	private static final int[] COLORS = { 0xFF33B5E5, 0xFF99CC00, 0xFFFFBB33,
			0xFFFF6666, 0xFFAA66CC, 0xFF66CCCC, 0xFFFFE066, 0xFFCC9966 };

	private final List<PieData> pieData = new ArrayList<PieData>();
	private final List<PieSector> sectors = new ArrayList<PieSector>();
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private OnTouchSectorListener onTouchSectorListener;
	private boolean drawCompleted;

	public PieCharLayout(Context context) {
		this(context, null);
	}

	public PieCharLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(2);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public List<PieData> getPieData() {
		// This is the live list: values added through it skip addDataValue and leave drawCompleted
		// unchanged.
		return pieData;
	}

	public void addDataValue(PieData data) {
		pieData.add(data);
		drawCompleted = false;
	}

	public void setOnTouchSectorListener(OnTouchSectorListener listener) {
		onTouchSectorListener = listener;
	}

	public boolean isDrawCompleted() {
		return drawCompleted;
	}

	/**
	 * Builds the sectors from the data and draws them at once (no animation).
	 */
	public void drawChart(boolean animate) {
		sectors.clear();
		double total = 0;
		for (PieData data : pieData)
			total += data.value;
		float start = 0;
		if (total > 0)
			for (int i = 0; i < pieData.size(); i++) {
				// Each sweep is the value's share of 360 degrees, starting where the previous one
				// ended. Values 30 and 10 give a total of 40, sweeps of 270 and 90, and starts of
				// 0 and 270. A total of zero or less builds no sectors.
				float sweep = (float) (pieData.get(i).value / total * 360);
				sectors.add(new PieSector(pieData.get(i), COLORS[i % COLORS.length], start, sweep));
				start += sweep;
			}
		drawCompleted = true;
		// invalidate only schedules onDraw, which paints whatever sectors exist at that time.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Square when the height is left open.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// resolveSize takes the exact height when one is given; otherwise it takes the width,
		// capped by any at-most bound.
		setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
	}

	private float radius() {
		// The radius is 90% of half the shorter side. A 400 by 300 view gets a radius of 135,
		// which leaves a margin round the pie.
		return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		oval.set(cx - r, cy - r, cx + r, cy + r);
		for (PieSector sector : sectors) {
			fillPaint.setColor(sector.color);
			// Canvas angles start at three o'clock, so 90 is subtracted to put sector angle 0 at
			// the top. The white stroke drawn over each fill separates neighbouring slices.
			canvas.drawArc(oval, sector.startAngle - 90, sector.sweepAngle, true, fillPaint);
			canvas.drawArc(oval, sector.startAngle - 90, sector.sweepAngle, true, linePaint);
		}
		// Texts are drawn in a second pass, so no later slice paints over an earlier slice's text.
		for (PieSector sector : sectors) {
			double mid = Math.toRadians(sector.startAngle + sector.sweepAngle / 2 - 90);
			// Texts sit at 60% of the radius on the slice's middle angle, with the title first and
			// the label one text size below it.
			float x = cx + (float) Math.cos(mid) * r * 0.6f;
			float y = cy + (float) Math.sin(mid) * r * 0.6f;
			canvas.drawText(sector.getPieData().title, x, y, textPaint);
			canvas.drawText(sector.getPieData().label, x, y + textPaint.getTextSize(), textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return !sectors.isEmpty();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
			// Comparing squared distances avoids a square root. A tap outside the circle is still
			// consumed but reports nothing.
			if (dx * dx + dy * dy <= radius() * radius()) {
				// Clockwise from the top, as the sectors are laid out.
				float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360);
				for (PieSector sector : sectors)
					if (sector.contains(angle)) {
						if (onTouchSectorListener != null)
							onTouchSectorListener.onTouch(sector);
						break;
					}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
