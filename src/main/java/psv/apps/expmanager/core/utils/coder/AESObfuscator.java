/*
 * Turns strings into Base64 text of AES-CBC ciphertext and back. The key is derived once, with
 * PBKDF2, from the fixed password and salt constants, and kept in a lazily built shared instance.
 * Each call makes its own Cipher, so calls share only the key. Text from the encrypting method
 * reads back through the decrypting one, which reports every bad input as a ValidationException.
 */
package psv.apps.expmanager.core.utils.coder;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import psv.apps.expmanager.core.utils.coder.util.Base64;
import psv.apps.expmanager.core.utils.coder.util.Base64DecoderException;

/**
 * AES with a key derived from fixed constants, so a stored value reads back on every run. It hides
 * the value from a casual look, nothing more.
 */
public class AESObfuscator implements Obfuscator
{
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final char[] PASSWORD = "expmanager.prot".toCharArray();
	private static final byte[] SALT = "psv.apps.expmanager".getBytes(UTF8);
	private static final byte[] IV = new byte[16];
	private static AESObfuscator instance;
	
	private final SecretKey key;
	
	private AESObfuscator()
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// PBKDF2 with HMAC-SHA1 and 1024 iterations yields a 128-bit key, that is 16 bytes,
			// which makes this AES-128. The same inputs give the same key bytes on every run.
			byte[] keyBytes = factory.generateSecret(new PBEKeySpec(PASSWORD, SALT, 1024, 128)).getEncoded();
			key = new SecretKeySpec(keyBytes, "AES");
		}
		catch (GeneralSecurityException e)
		{
			// If the provider lacks PBKDF2WithHmacSHA1, construction fails with an unchecked
			// exception, so getInstance throws rather than returning null.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * synchronized keeps two threads from each building an instance, so the key derivation runs
	 * once for as long as the static field holds it.
	 */
	public static synchronized AESObfuscator getInstance(Context context)
	{
		if (instance == null)
			instance = new AESObfuscator();
		return instance;
	}
	
	public String obfuscate(final String original)
	{
		try
		{
			// A Cipher keeps state between init and doFinal, so each call builds a fresh one and
			// the shared instance holds only the key.
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
			// UTF-8 bytes go in and Base64 of the ciphertext comes out. PKCS5 pads to a multiple
			// of 16 bytes, so a 5-byte input gives 16 bytes of ciphertext and 24 Base64
			// characters. A null argument throws NullPointerException at getBytes.
			return Base64.encode(cipher.doFinal(original.getBytes(UTF8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public String unobfuscate(final String obfuscated) throws ValidationException
	{
		// Null and empty input are refused before any cipher work is done.
		if (obfuscated == null || obfuscated.length() == 0)
			throw new ValidationException("Nothing to unobfuscate");
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
			// Uses the same key and IV as the encrypting path. Padding that does not check out
			// after decryption raises a GeneralSecurityException such as BadPaddingException,
			// which the catch below turns into a ValidationException.
			return new String(cipher.doFinal(Base64.decode(obfuscated)), UTF8);
		}
		catch (Base64DecoderException e)
		{
			throw new ValidationException(e.getMessage());
		}
		catch (GeneralSecurityException e)
		{
			throw new ValidationException(e.getMessage());
		}
	}
}
