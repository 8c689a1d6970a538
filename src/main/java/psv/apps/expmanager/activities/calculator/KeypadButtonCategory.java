/*
 * Groups keypad keys; the adapter picks text colour from the category.
 */
package psv.apps.expmanager.activities.calculator;

public enum KeypadButtonCategory { MEMORYBUFFER, NUMBER, OPERATOR, DUMMY, CLEAR, RESULT, OTHER }
