/*
 * Checked exception that carries only a message. It is raised when Base64 text cannot be decoded.
 */
package psv.apps.expmanager.core.utils.coder.util;

public class Base64DecoderException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public Base64DecoderException(String message)
	{
		super(message);
	}
}
