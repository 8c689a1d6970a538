package psv.apps.expmanager.activities.calculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

/**
 * This is the Calculator activity
 */
public class CalcActivity extends SherlockActivity {

	private GridView mKeypadGrid;
	private TextView userInputText;
	private TextView memoryStatText;
	private TextView mStackText;
	private KeypadAdapter mKeypadAdapter;
	private Activity thisActivity;
	private Stack<String> mInputStack;
	private Stack<String> mOperationStack;
	private String mDecimalSeperator;
	// if ended input with operator then reset on next input
	private boolean resetInput = false;
	// calculate when hit "=" button. Reset input to 0 on digit press
	private boolean hasFinalResult = false;

	/**
	 * NaN means "no memory stored"; displayMemoryStat then shows an empty label and MR does
	 * nothing.
	 */
	private double memoryValue = Double.NaN;

	public static final int CALC_RESULT = 325;

	private boolean isOperationCalc;

	public static final String ISOPERATION = "psv.apps.expmanager.isOperation";

	/**
	 * Every key written here is read back in onCreate under the same name, so a rename must be
	 * made in both places. Stack arrays keep bottom-to-top order, which addAll restores unchanged.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// here save the activity state.
		outState.putBoolean("resetInput", resetInput);
		outState.putBoolean("hasFinalResult", hasFinalResult);
		outState.putDouble("memoryValue", memoryValue);
		outState.putString("userInputText", userInputText.getText().toString());
		outState.putString("memoryStatText", memoryStatText.getText()
				.toString());
		outState.putString("mStackText", mStackText.getText().toString());
		// need to create String array because we need object array
		// toArray() method can take an array as parameter
		outState.putStringArray("mInputStack",
				mInputStack.toArray(new String[mInputStack.size()]));
		outState.putStringArray("mOperationStack",
				mOperationStack.toArray(new String[mOperationStack.size()]));
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.calculator);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// reference this activity
		// needed for OnClick handler
		thisActivity = this;

		// default decimal separator
		// TODO should set to locale dependent value
		mDecimalSeperator = ".";

		// first thing is determine what is the program used for
		// operation: used for operation value
		// enter value: used to set date, mileage etc
		Bundle extras = getIntent().getExtras();
		// A missing flag counts as an operation, so negative results are returned as positive.
		isOperationCalc = extras.getBoolean(ISOPERATION, true);

		String oldVal = extras.getString("currentValue");

		// get the elements from the view
		// this view has no data so doesn't need to be restored
		mKeypadGrid = (GridView) findViewById(R.id.grdButtons);

		// get the views which data needs to be restored
		userInputText = (TextView) findViewById(R.id.txtInput);
		memoryStatText = (TextView) findViewById(R.id.txtMemory);
		mStackText = (TextView) findViewById(R.id.txtStack);

		// we have some old state to restore or restore from default state
		if (savedInstanceState == null) {
			mInputStack = new Stack<String>();
			mOperationStack = new Stack<String>();

			// if we have an old input
			// mark the fact that we have already a result
			// so the input will reset to 0 when digit
			// if operator then input concatenated
			// if operator then save input in stack
			if (!(oldVal == null || oldVal.trim().length() == 0)) {
				// Commas become dots so BigDecimal and Double.parseDouble accept the value, e.g.
				// "12,5" becomes "12.5".
				userInputText.setText(oldVal.replace(",", "."));
				hasFinalResult = true;
			} else {
				userInputText.setText("0");
			}
			memoryStatText.setText("");
			mStackText.setText("");
		}
		// restore state
		else {
			mInputStack = new Stack<String>();
			mInputStack.addAll(Arrays.asList(savedInstanceState
					.getStringArray("mInputStack")));

			mOperationStack = new Stack<String>();
			mOperationStack.addAll(Arrays.asList(savedInstanceState
					.getStringArray("mOperationStack")));

			resetInput = savedInstanceState.getBoolean("resetInput");
			hasFinalResult = savedInstanceState.getBoolean("hasFinalResult");

			// NaN round-trips through the Bundle, so an empty memory stays empty.
			memoryValue = savedInstanceState.getDouble("memoryValue");

			// set the views' state
			userInputText.setText(savedInstanceState.getString("userInputText"));
			memoryStatText.setText(savedInstanceState
					.getString("memoryStatText"));
			mStackText.setText(savedInstanceState.getString("mStackText"));
		}

		mKeypadAdapter = new KeypadAdapter(this);
		// grid displays keypad
		mKeypadGrid.setAdapter(mKeypadAdapter);

		// onClick handler
		mKeypadAdapter.setOnButtonClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Button btn = (Button) v;
				KeypadButton keypadButton = (KeypadButton) btn.getTag();
				ProcessKeypadInput(keypadButton);

			}
		});

		// exception for backspace
		Button backspaceButton = (Button) findViewById(R.id.backspaceButton);
		backspaceButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// After an operator the display shows a value already pushed to the stacks, so
				// editing it is blocked.
				if (!resetInput) {
					String currentInput = userInputText.getText().toString();
					// if not "Infinity"
					int currentInputLen = currentInput.length();
					if (!(currentInput.equals("Infinity"))) {
						int endIndex = currentInputLen - 1;
						// digit available?
						// if less than two digits, or only a minus sign would be left, put 0
						if (endIndex < 1 || (endIndex == 1 && currentInput.charAt(0) == '-')) {
							userInputText.setText("0");
						}
						// remove last character
						else {
							userInputText.setText(currentInput.subSequence(0,
									endIndex));
						}
					}
				}
			}
		});

		mKeypadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add the menu for the activity
		getSupportMenuInflater().inflate(R.menu.savecancelmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handler for menu items
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.cancelmenuitem:
			finish();
			break;
		case R.id.okmenuitem:
			// return current value to parent activity
			// if it is an operation then we need to handle negative result
			// by turning them to positive
			ProcessKeypadInput(KeypadButton.CALCULATE);
			// An operation still on the stack failed to evaluate, so there is no result.
			double newVal = mOperationStack.isEmpty() ? tryParseUserInput() : Double.NaN;
			// parseDouble accepts "Infinity", so the infinite check is needed as well as the NaN
			// check.
			if (!Double.isNaN(newVal) && !Double.isInfinite(newVal)) {
				if (isOperationCalc) {
					if (newVal < 0) {
						newVal *= -1;
					}
				}
				Intent data = new Intent();
				data.putExtra("calcResult", newVal);
				this.setResult(RESULT_OK, data);
				thisActivity.finish();
			} else {
				Toast.makeText(thisActivity, R.string.infinity,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * resetInput marks that the last key was an operator and the next digit starts a new operand.
	 * hasFinalResult marks that the display holds a result, so the next digit replaces it.
	 */
	private void ProcessKeypadInput(KeypadButton keypadButton) {
		String text = keypadButton.getText().toString();
		// read the user's input
		String currentInput = userInputText.getText().toString();
		int currentInputLen = currentInput.length();
		// contains the result in string if available
		// otherwise null
		String evalResult;
		double userInputValue;

		switch (keypadButton) {
		// memory clear
		// clear internal value
		// clear display
		case MC:
			memoryValue = Double.NaN;
			displayMemoryStat();
			break;
		// memory recall
		// read internal value
		// write display
		// recall button always will be enabled
		case MR:
			if (!Double.isNaN(memoryValue)) {
				userInputText.setText(doubleToString(memoryValue));
				displayMemoryStat();
				// The recalled value is the next operand: an operator pushes it, and after an
				// operator a digit still replaces it.
				hasFinalResult |= resetInput;
				resetInput = false;
			}
			break;
		// memory store, stores to the memory value the current display
		case MS:
			// no usefull operation for infinity
			// don't let user to write Infinity to memory
			if (!(currentInput.equals("Infinity"))) {
				userInputValue = tryParseUserInput();
				// no usefull operation on Not a Number
				if (!Double.isNaN(userInputValue)) {
					memoryValue = userInputValue;
					displayMemoryStat();
					// we should not override current display
					// that's why we treat that as result
					// so on next digit input then reset is needed
					hasFinalResult = true;
				}
			}
			break;
		// Addition to stored real (memory) number
		case M_ADD:
			// no usefull operation for infinity
			if (!(currentInput.equals("Infinity"))) {
				userInputValue = tryParseUserInput();
				if (!Double.isNaN(userInputValue)) {
					// if memory was not set, set to 0
					if (Double.isNaN(memoryValue)) {
						memoryValue = 0;
					}
					memoryValue += userInputValue;
					displayMemoryStat();
					// we should not override current display
					// that's why we treat that as result
					// so on next digit input then reset is needed
					hasFinalResult = true;
				}
			}
			break;
		// subtraction to stored real (memory) number
		case M_REMOVE:
			// no usefull operation for infinity
			if (!(currentInput.equals("Infinity"))) {
				userInputValue = tryParseUserInput();
				if (!Double.isNaN(userInputValue)) {
					// if memory was not set, set to 0
					if (Double.isNaN(memoryValue)) {
						memoryValue = 0;
					}
					memoryValue -= userInputValue;
					displayMemoryStat();
					// we should not override current display
					// that's why we treat that as result
					// so on next digit input then reset is needed
					hasFinalResult = true;
				}
			}
			break;
		// percent calculation
		// only on first operand
		case PERCENT:
			// no usefull operation for infinity
			if (!(currentInput.equals("Infinity"))) {
				// if an operation is pending
				// we need to take into account the leftmost operand
				if (mOperationStack.size() == 0) {
					// With no pending operation the percentage has no base and the result is 0.
					currentInput = "0";
				} else {
					// The base is the leftmost operand, e.g. "200 + 15 %" shows 200 / 100 * 15 =
					// 30.
					try {
						BigDecimal allVal = new BigDecimal(mOperationStack.get(0));

						BigDecimal percVal = new BigDecimal(currentInput);

						// divide left operand by 100
						// multiply by the value
						// round it to 8 significant figures
						currentInput = doubleToString((allVal
								.divide(new BigDecimal(100))).multiply(percVal)
								.round(new MathContext(8)).doubleValue());
					} catch (NumberFormatException ex) {
						// An operand that is no number, such as an Infinity left by a division by
						// zero, gives no percentage: the display stays as it is.
					}
				}
				userInputText.setText(currentInput);
			}
			break;
		// clear the current input
		case CE:
			userInputText.setText("0");
			break;
		// clear input and stacks as well
		case C:
			userInputText.setText("0");
			// The next digit or separator replaces the display instead of appending to it.
			hasFinalResult = true;
			clearStacks();
			break;
		case PLUS:
		case MINUS:
		case MULTIPLY:
		case DIV:
			// don't act on Infinity
			if (!(currentInput.equals("Infinity"))) {
				// the user made two consequent operator presses
				// replace operator with the new one
				if (resetInput) {
					// remove last operator
					if (!(mInputStack.isEmpty())) {
						mInputStack.pop();
					}
					if (!(mOperationStack.isEmpty())) {
						mOperationStack.pop();
					}

				} else {
					// push input in operation stack
					// don't put minus sign unless in parenthesis
					if (currentInput.charAt(0) == '-') {
						mInputStack.add("(" + currentInput + ")");
					} else {
						mInputStack.add(currentInput);
					}
					mOperationStack.add(currentInput);
				}
				mInputStack.add(text);
				mOperationStack.add(text);
				dumpInputStack();

				// With four entries this folds the first three, e.g. [2, +, 3, *] becomes [5, *]
				// and 5 is displayed.
				evalResult = evaluateResult(false);

				if (evalResult != null) {
					userInputText.setText(evalResult);
				}
				resetInput = true;
			}
			break;
		case DECIMAL_SEP:
			// ignore Infinity
			if (!(currentInput.equals("Infinity"))) {
				// Append digit only if we don't have already final result
				// or user hasn't finished an operation input
				// if we have final result, something like 15.5 +
				// then hit decimal
				// we can't change result to 0.
				// we should add beginning 0
				// on default calculator behavior
				if (hasFinalResult || resetInput) {
					// A separator after a result or an operator starts a new operand as "0.".
					userInputText.setText("0" + mDecimalSeperator);
					hasFinalResult = false;
					resetInput = false;
				}
				// do not enter on comma if already exists
				else if (!currentInput.contains(".")) {
					userInputText.append(mDecimalSeperator);
				}
			}
			break;
		case SIGN:
			if (!(currentInput.equals("Infinity"))) {

				// toggle value on empty or 0 is a waste of time
				if (currentInputLen > 0 && !currentInput.equals("0")) {
					if (currentInput.charAt(0) == '-') {
						userInputText.setText(currentInput.subSequence(1,
								currentInputLen));
					} else {
						userInputText.setText("-" + currentInput.toString());
					}
				}
			}
			break;
		case CALCULATE:
			// Don't act on no operation
			if (!(mOperationStack.size() == 0)) {
				// Add the final input to the stack
				mOperationStack.add(currentInput);
				evalResult = evaluateResult(true);
				if (evalResult != null) {
					// reset stacks
					clearStacks();
					userInputText.setText(evalResult);
					// Clear resetInput so backspace works on the result again.
					resetInput = false;
					// mark that we have final result
					// so next digit input will reset input
					hasFinalResult = true;
				} else {
					// A failed evaluation, such as 0 / 0, takes the final input back off the stack.
					mOperationStack.pop();
				}
			}
			break;
		default:
			// Digits
			if (Character.isDigit(text.charAt(0))) {
				// Append digit only if we don't have already final result
				// or user hasn't finished an operation input
				// if we have final result, something like 15.5 +
				// then hit digit
				// we can't concatenate like 15.5 8-3.
				// we should reset last input
				// on default calculator behavior
				if (currentInput.equals("0") || resetInput || hasFinalResult) {
					userInputText.setText(text);
					resetInput = false;
					hasFinalResult = false;
				} else {
					// do not exceed the display's digits
					if (userInputText.getText().toString().replace(".", "")
							.replace("-", "").length() < 12) {
						userInputText.append(text);
						resetInput = false;
					}
				}
			}
			break;
		}
	}

	private void clearStacks() {
		mInputStack.clear();
		mOperationStack.clear();
		mStackText.setText("");
	}

	/**
	 * Entries are joined without separators, e.g. ["(-3)", "+", "4", "*"] shows "(-3)+4*".
	 */
	private void dumpInputStack() {
		Iterator<String> it = mInputStack.iterator();
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			CharSequence iValue = it.next();
			sb.append(iValue);
		}
		mStackText.setText(sb.toString());
	}

	/**
	 * Evaluate and return the result, or null if nothing could be evaluated.
	 * When requested by the user (result button) the stack has to hold exactly
	 * three values: first operand, operator, second operand. Otherwise it has
	 * to hold four values: the three above plus the newly pressed operator,
	 * which is kept in the stack together with the intermediate result.
	 */
	private String evaluateResult(boolean requestedByUser) {
		String resultStr = null;
		// only allowed 4 (intermediate) or 3 (final) value stack to proceed
		if ((!requestedByUser && mOperationStack.size() == 4)
				|| (requestedByUser && mOperationStack.size() == 3)) {
			// operands, split to operands and operator
			// operand may be a negative number
			String left = mOperationStack.get(0);
			String operator = mOperationStack.get(1);
			String right = mOperationStack.get(2);
			// operator to put in stack for further handling
			String tmp = null;

			if (!requestedByUser) {
				tmp = mOperationStack.get(3);
			}

			double result = Double.NaN;
			// Every result is rounded to 8 significant digits with HALF_UP, e.g. 12345678 + 0.5
			// gives 12345679.
			MathContext c = new MathContext(8);
			try {
				BigDecimal leftVal = new BigDecimal(left);
				BigDecimal rightVal = new BigDecimal(right);
				if (operator.equals(KeypadButton.DIV.getText())) {
					// The quotient is first rounded to 12 decimals, so non-terminating results
					// like 1/3 do not throw. 0.333333333333 then becomes 0.33333333. Division by
					// zero gives Infinity, as double division does; an unparsable operand throws.
					result = rightVal.signum() == 0 ? leftVal.doubleValue() / 0
							: leftVal.divide(rightVal, 12, RoundingMode.HALF_UP)
							.round(c).doubleValue();
				} else if (operator.equals(KeypadButton.MULTIPLY.getText())) {
					result = leftVal.multiply(rightVal).round(c).doubleValue();
				} else if (operator.equals(KeypadButton.PLUS.getText())) {
					result = leftVal.add(rightVal).round(c).doubleValue();
				} else if (operator.equals(KeypadButton.MINUS.getText())) {
					result = leftVal.subtract(rightVal).round(c).doubleValue();
				}
			} catch (Exception ex) {
				// result stays NaN, so no evaluation is returned
			}
			// An operator matching no key also leaves NaN, which turns into null here.
			resultStr = doubleToString(result);

			// on invalid result return no evaluation and keep the stack
			if (resultStr == null) {
				resultStr = null;
			}
			// valid result, reset stack
			else {
				// A final result empties the stack; an intermediate one leaves [result, pending
				// operator].
				mOperationStack.clear();
				// add first value and operator
				if (!requestedByUser) {
					mOperationStack.add(resultStr);
					mOperationStack.add(tmp);
				}
			}
		}
		return resultStr;
	}

	// returns value as string, or null for NaN
	private String doubleToString(double value) {
		String s;
		if (Double.isNaN(value)) {
			s = null;
		} else {

			// No decimal point, drop it
			long longVal = (long) value;
			if (longVal == value) {
				s = Long.toString(longVal);
			}
			// has decimal points
			else {
				s = Double.toString(value);
			}
		}
		return s;
	}

	// parse - double
	// otherwise NaN
	private double tryParseUserInput() {
		String inputStr = userInputText.getText().toString();
		double result = Double.NaN;
		try {
			result = Double.parseDouble(inputStr);
		} catch (NumberFormatException ne) {
		}
		return result;
	}

	private void displayMemoryStat() {
		if (Double.isNaN(memoryValue)) {
			memoryStatText.setText("");
		} else {
			memoryStatText.setText("M = " + doubleToString(memoryValue));
		}
	}

}
