/*
 * Builds a square pie chart view from a list of slices and can render that view into an offscreen
 * bitmap. The constructor takes the diameter from resources, sums every slice count into the
 * total, and passes the size, the margins, the background and the data to the base chart before
 * asking for a redraw.
 */
package psv.apps.expmanager.core.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import java.util.List;

import psv.apps.expmanager.R;

public class ExpenseIncomeChart extends View_PieChart
{
	private int BgColor = 0xffffff;
	private int Size;
	
	public ExpenseIncomeChart(Context context, List<PieDetailsItem> data)
	{
		super(context);
		Size = context.getResources().getDimensionPixelSize(R.dimen.chartDiametr);
		// An empty list leaves the total at 0, and setData receives it unchanged.
		int totalCount = 0;
		for (PieDetailsItem pieDetailsItem : data)
			totalCount += pieDetailsItem.Count;
		setLayoutParams(new ViewGroup.LayoutParams(Size, Size));
		setGeometry(Size, Size, 2, 2, 2, 2);
		setSkinParams(BgColor);
		setData(data, totalCount);
		invalidate();
	}
	
	public Bitmap getChartBitmap()
	{
		// The bitmap uses the same Size as the view's layout params.
		Bitmap mBackgroundImage = Bitmap.createBitmap(Size, Size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBackgroundImage);
		draw(canvas);
		return mBackgroundImage;
	}
}
