package psv.apps.expmanager.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import psv.apps.expmanager.AppTest;
import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.utils.coder.AESObfuscator;
import psv.apps.expmanager.core.utils.coder.Obfuscator;
import psv.apps.expmanager.core.utils.coder.ValidationException;

public class ObfuscatorTest extends AppTest {

	@Test
	public void valueReadsBackAndABadOneIsRefused() throws Exception {
		Obfuscator obfuscator = AESObfuscator.getInstance(ExpManApp.self());
		String hidden = obfuscator.obfuscate("pässwört 1");
		// The umlauts check that the round trip keeps non-ASCII characters.
		assertFalse(hidden.contains("pässwört"));
		assertEquals("pässwört 1", obfuscator.unobfuscate(hidden));
		// a value stored in plain text, cut short, not Base64, or missing
		for (String bad : new String[] { "secret", hidden.substring(0, 8), "%%%%", "", null }) {
			try {
				obfuscator.unobfuscate(bad);
				fail(bad);
			} catch (ValidationException expected) {
			}
		}
	}
}
