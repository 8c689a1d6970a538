/*
 * Draws a pie in which each item's slice angle is its Count divided by the given total. The caller
 * sets the geometry, background colour and data before the view is drawn. onMeasure reports
 * exactly the set width and height whatever the parent asks. convertBitmapToImageView wraps an
 * already rendered bitmap in an ImageView.
 */
package psv.apps.expmanager.core.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie of the items' shares of total, drawn from the geometry given (no layout pass needed, so it
 * can be drawn straight into a bitmap). A total of 0 draws only the background.
 */
public class View_PieChart extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int width;
	private int height;
	private int bgColor;
	private List<PieDetailsItem> data = new ArrayList<PieDetailsItem>();
	private int total;
	
	public View_PieChart(Context context)
	{
		super(context);
	}
	
	public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop, int gapBottom)
	{
		this.width = width;
		this.height = height;
		// The oval is inset by the gaps: width 200, height 150 and gaps of 10 all round give 10,10
		// to 190,140, an ellipse rather than a circle.
		oval.set(gapLeft, gapTop, width - gapRight, height - gapBottom);
	}
	
	public void setSkinParams(int bgColor)
	{
		this.bgColor = bgColor;
	}
	
	public void setData(List<PieDetailsItem> data, int total)
	{
		this.data = data;
		this.total = total;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The measure specs are ignored, so the view is never sized to its parent.
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(bgColor);
		// Returning early also avoids dividing by a zero total below.
		if (total == 0)
			return;
		paint.setStyle(Paint.Style.FILL);
		// Slices start at -90 degrees, which is 12 o'clock, and run clockwise.
		float start = -90;
		for (PieDetailsItem item : data)
		{
			// Float arithmetic avoids integer truncation: counts 1, 1 and 2 with a total of 4 give
			// sweeps of 90, 90 and 180. Counts that add up to less than the total leave part of
			// the circle as background.
			float sweep = 360f * item.Count / total;
			paint.setColor(item.Color);
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}
	
	public static ImageView convertBitmapToImageView(Context context, Bitmap bitmap)
	{
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(bitmap);
		return imageView;
	}
}
