/*
 * Supplies a grid with one Button per calculator key, in the fixed order of mButtons. The
 * constructor reads screen density, orientation and a tablet check to pick text size and vertical
 * padding, and reads the current theme to pick the button background. Each view is tagged with its
 * KeypadButton, so one shared click listener can tell which key was pressed. That listener is
 * attached only when a button is first created, so it must be set before the grid asks for views.
 */
package psv.apps.expmanager.activities.calculator;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

public class KeypadAdapter extends BaseAdapter {

	private Context mContext;

	private View.OnClickListener mOnButtonClick;

	/**
	 * The order here is the on-screen order: getCount returns its length (25) and getItem and
	 * getView index it by position.
	 */
	private KeypadButton[] mButtons = new KeypadButton[] {
			KeypadButton.MC, KeypadButton.MR, KeypadButton.MS,
			KeypadButton.M_ADD, KeypadButton.M_REMOVE, KeypadButton.SEVEN,
			KeypadButton.EIGHT, KeypadButton.NINE, KeypadButton.CE,
			KeypadButton.C, KeypadButton.FOUR, KeypadButton.FIVE,
			KeypadButton.SIX, KeypadButton.DIV, KeypadButton.PERCENT,
			KeypadButton.ONE, KeypadButton.TWO, KeypadButton.THREE,
			KeypadButton.MULTIPLY, KeypadButton.MINUS, KeypadButton.SIGN,
			KeypadButton.ZERO, KeypadButton.DECIMAL_SEP, KeypadButton.PLUS,
			KeypadButton.CALCULATE };

	private int textSize;
	private int padding;
	private final int buttonStyle;

	public KeypadAdapter(Context c) {
		mContext = c;
		// To set different sizes on render, need to read and save density
		// Set size will be based on Density. Works ok
		float density = mContext.getResources().getDisplayMetrics().density;
		int orientation = mContext.getResources().getConfiguration().orientation;
		// In portrait, density below 1.0 gives text 20 with 10 dip padding; any higher density
		// gives text 25 with 12 dip padding.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (density < 1.0) {
				textSize = 20;
				padding = Utils.convertDipToPx(10);
			} else if (density < 1.5) {
				padding = Utils.convertDipToPx(12);
				textSize = 25;
			} else {
				padding = Utils.convertDipToPx(12);
				textSize = 25;
			}
		} else {
			// In landscape, phones get text 19 with 1 dip padding below density 1.5 or 3 dip above
			// it; tablets get text 27 with 12 dip.
			if (!Utils.isTablet(c)) {
				textSize = 19;
				if (density < 1.5) {
					padding = Utils.convertDipToPx(1);
				} else {
					padding = Utils.convertDipToPx(3);
				}
			} else {
				padding = Utils.convertDipToPx(12);
				textSize = 27;
			}

		}
		// buttonStyle is final, so every branch, including default for any other theme, must
		// assign it.
		switch (Utils.getCurrentTheme(c)) {
		case R.style.Theme_ExpManStyle_Old:
			buttonStyle = R.drawable.old_btn;
			break;
		case R.style.Theme_ExpManStyle_Blue:
			buttonStyle = R.drawable.blue_btn;
			break;
		default:
			buttonStyle = R.drawable.calcbutton;
			break;
		}
	}

	/**
	 * Buttons created before this call keep whichever listener was current when they were built.
	 */
	public void setOnButtonClickListener(View.OnClickListener listener) {
		mOnButtonClick = listener;
	}

	@Override
	public int getCount() {
		return mButtons.length;
	}

	@Override
	public Object getItem(int position) {
		return mButtons[position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so keys are told apart by their tag, not by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button btn;

		// A recycled button keeps the listener it was given when created. Its colour, tag and
		// text are set below for the position it now shows.
		if (convertView == null) {
			btn = new Button(mContext);
			btn.setTextSize(textSize);
			btn.setBackgroundResource(buttonStyle);
			btn.setPadding(2, padding, 2, padding);
			btn.setOnClickListener(mOnButtonClick);
		} else {
			btn = (Button) convertView;
		}
		// The blue theme shows all text in white; other themes colour text by key category.
		switch (Utils.getCurrentTheme(mContext)) {
		case R.style.Theme_ExpManStyle_Blue:
			btn.setTextColor(Color.WHITE);
			break;
		default:
			switch (mButtons[position].getCategory()) {
			case MEMORYBUFFER:
				btn.setTextColor(mContext.getResources().getColor(
						R.color.lightgrey));
				break;
			case NUMBER:
				btn.setTextColor(mContext.getResources().getColor(
						R.color.green));
				break;
			case CLEAR:
				btn.setTextColor(mContext.getResources().getColor(
						R.color.red));
				break;
			case OPERATOR:
			case RESULT:
			case OTHER:
			default:
				btn.setTextColor(Color.WHITE);
				break;
			}
			break;
		}
		KeypadButton keypadButton = mButtons[position];

		btn.setTag(keypadButton);
		btn.setText(mButtons[position].getText());
		return btn;
	}

}
