/*
 * Checks I18n lookup of messages by class, bundle and string name, the rendering of missing keys,
 * formatting of parameters in the requested locale, reloading of a file bundle, and exceptions
 * that render their message per locale.
 */
package de.obvetec.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class I18nTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsMessagesPerClassBundleAndName() {
		I18n i18n = I18n.getInstance(I18nTest.class);
		// The one-argument getInstance uses the bundle messages, and instances are shared per
		// class and bundle.
		assertSame(i18n, I18n.getInstance(I18nTest.class, "messages"));
		assertEquals("Hallo Welt", i18n.message("greeting", "Welt").toString(Locale.GERMAN));
		assertEquals("Hello World", i18n.message("greeting", "World").toString(Locale.ROOT));
		// The string form is the class name, a hash sign and the bundle name.
		assertEquals("Hello X", I18n.getInstance("de.obvetec.i18n.I18nTest#messages").message("greeting", "X").toString(Locale.ROOT));
		assertEquals("Title", I18n.getInstance(I18nTest.class, "texts").message("title").toString(Locale.ROOT));
		// A missing key renders as the full key between double hashes; with true as the extra
		// argument only the key is returned.
		assertEquals("##de.obvetec.i18n.I18nTest.missing##", i18n.message("missing").toString(Locale.ROOT));
		assertEquals("missing", i18n.message("missing").toString(Locale.ROOT, true));
	}

	@Test
	public void parametersAreFormattedInTheAskedLocale() {
		Message message = I18n.getInstance(I18nTest.class).message("count", 1234567);
		// Number parameters are grouped by the locale given to toString: dots for German, commas
		// for US.
		assertEquals("1.234.567 Stück", message.toString(Locale.GERMAN));
		assertEquals("1,234,567 Stück", message.toString(Locale.US));
	}

	@Test
	public void aFileBundleSeesItsChanges() throws Exception {
		File file = folder.newFile("texts.properties");
		Files.write(file.toPath(), "a=1\n".getBytes("ISO-8859-1"));
		I18n i18n = I18n.getInstance(file);
		assertEquals("1", i18n.message("a").toString());
		Files.write(file.toPath(), "a=2\n".getBytes("ISO-8859-1"));
		// The later timestamp marks the file as changed, and both toString forms then give the new
		// value.
		file.setLastModified(file.lastModified() + 2000);
		assertEquals("2", i18n.message("a").toString(Locale.ROOT));
		assertEquals("2", i18n.message("a").toString());
	}

	@Test
	public void exceptionsSpeakEachLocale() {
		Message message = I18n.getInstance(I18nTest.class).message("greeting", "X");
		// The exception classes are used through empty anonymous subclasses.
		Exception checked = new InternationalizedException(message) {
		};
		RuntimeException unchecked = new InternationalizedRuntimeException(message) {
		};
		assertEquals("Hallo X", InternationalizedException.getMessage(checked, Locale.GERMAN));
		assertEquals("Hello X", ((InternationalizableException) unchecked).getMessage(Locale.ROOT));
		// An exception built from a plain string gives that string for any locale.
		assertEquals("plain", InternationalizedException.getMessage(new InternationalizedRuntimeException("plain") {
		}, Locale.GERMAN));
	}
}
