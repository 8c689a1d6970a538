/*
 * Encodes bytes to standard Base64 text and decodes it back. The JDK's unchecked
 * IllegalArgumentException on bad input becomes the checked Base64DecoderException, which callers
 * must handle.
 */
package psv.apps.expmanager.core.utils.coder.util;

/**
 * Standard Base64 without line breaks, done by java.util.Base64.
 */
public class Base64
{
	public static String encode(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}
	
	public static byte[] decode(String s) throws Base64DecoderException
	{
		try
		{
			return java.util.Base64.getDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
