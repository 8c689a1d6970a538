package psv.apps.expmanager.core.utils.coder;

public interface Obfuscator {
	/**
	 * Obfuscate given string
	 * 
	 * @param original
	 *            String string to obfuscate
	 * @return obfuscated String
	 */
	public String obfuscate(final String original);

	/**
	 * Undo obfuscation of string
	 * 
	 * @param obfuscated
	 *            Obfuscated string to reverse
	 * @return original string
	 * @throws ValidationException
	 *             if string validation fails
	 */
	public String unobfuscate(final String obfuscated) throws ValidationException;
}
