/*
 * Calculator keys, each pairing the text it shows with a category that separates memory, digit,
 * clear, operator, other and result keys. Declaration order is the order of values(): 25 keys in
 * five runs of five, such as 7, 8, 9, CE, C.
 */
package psv.apps.expmanager.activities.calculator;

/**
 * Calculator keys; the text is both the label and, for operators, what goes on the stack.
 */
public enum KeypadButton {
	MC("MC", KeypadButtonCategory.MEMORYBUFFER),
	MR("MR", KeypadButtonCategory.MEMORYBUFFER),
	MS("MS", KeypadButtonCategory.MEMORYBUFFER),
	M_ADD("M+", KeypadButtonCategory.MEMORYBUFFER),
	M_REMOVE("M-", KeypadButtonCategory.MEMORYBUFFER),
	SEVEN("7", KeypadButtonCategory.NUMBER),
	EIGHT("8", KeypadButtonCategory.NUMBER),
	NINE("9", KeypadButtonCategory.NUMBER),
	CE("CE", KeypadButtonCategory.CLEAR),
	C("C", KeypadButtonCategory.CLEAR),
	FOUR("4", KeypadButtonCategory.NUMBER),
	FIVE("5", KeypadButtonCategory.NUMBER),
	SIX("6", KeypadButtonCategory.NUMBER),
	DIV("/", KeypadButtonCategory.OPERATOR),
	/**
	 * PERCENT sits in OTHER, not OPERATOR, so code that branches on category handles it apart from
	 * the four arithmetic operators.
	 */
	PERCENT("%", KeypadButtonCategory.OTHER),
	ONE("1", KeypadButtonCategory.NUMBER),
	TWO("2", KeypadButtonCategory.NUMBER),
	THREE("3", KeypadButtonCategory.NUMBER),
	MULTIPLY("*", KeypadButtonCategory.OPERATOR),
	MINUS("-", KeypadButtonCategory.OPERATOR),
	/**
	 * The label is the Unicode plus-minus sign, U+00B1.
	 */
	SIGN("\u00b1", KeypadButtonCategory.OTHER),
	ZERO("0", KeypadButtonCategory.NUMBER),
	DECIMAL_SEP(".", KeypadButtonCategory.OTHER),
	PLUS("+", KeypadButtonCategory.OPERATOR),
	CALCULATE("=", KeypadButtonCategory.RESULT);

	private final String text;
	private final KeypadButtonCategory category;

	KeypadButton(String text, KeypadButtonCategory category) {
		this.text = text;
		this.category = category;
	}

	public String getText() {
		return text;
	}

	public KeypadButtonCategory getCategory() {
		return category;
	}
}
