import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** How LocalStrings reads local.txt and wraps texts. */
public class LocalStringsTest {
	Class<?> localStrings;
	Class<?> optionMenu;

	/** LocalStrings built in a class loader of its own that reads src/test/lang/local.txt. */
	Object texts(String language) throws Exception {
		// JUnit makes a new instance for each test, so this loads the classes once per test.
		if (localStrings == null) {
			// src/test/lang comes first, so its local.txt is found before any other one on these
			// URLs.
			URL[] path = { Path.of("src/test/lang").toUri().toURL(),
					LocalStrings.class.getProtectionDomain().getCodeSource().getLocation(),
					Font.class.getProtectionDomain().getCodeSource().getLocation() };
			// With the platform loader as parent, the application class path is left out.
			// LocalStrings and OptionMenu are then loaded afresh, with statics apart from the
			// test's own copies.
			ClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader());
			localStrings = loader.loadClass("LocalStrings");
			optionMenu = loader.loadClass("OptionMenu");
		}
		// The menus are allocated before the texts are built, since the built texts are read back
		// from OptionMenu.headerLines below.
		optionMenu.getMethod("allocate", int.class).invoke(null, 19);
		return localStrings.getConstructor(String.class).newInstance(language);
	}

	Object text(Object texts, String field) throws Exception {
		return localStrings.getField(field).get(texts);
	}

	@Test
	public void aKeyOfTheLanguageAndVariantComesFirstThenTheLanguageThenThePlainKey() throws Exception {
		Object austrian = texts("de-AT");
		assertEquals("Mitte AT", text(austrian, "pressCenter"));
		assertEquals("zurück", text(austrian, "softkeyBack"));
		assertEquals("menu with spaces", text(austrian, "softkeyMenu"));

		Object german = texts("de");
		assertEquals("Mitte", text(german, "pressCenter"));
		Object french = texts("fr");
		assertEquals("back", text(french, "softkeyBack"));
		assertEquals("centre", text(french, "pressCenter"));
		// A null language gets the plain keys.
		assertEquals("centre", text(texts(null), "pressCenter"));
	}

	@Test
	public void commentsAreSkippedAndABackslashContinuesTheTextOnANewLine() throws Exception {
		Object english = texts("en");
		assertNull(text(english, "softkeyEnd"));
		assertNull(text(english, "loading"));
		Field headers = optionMenu.getDeclaredField("headerLines");
		headers.setAccessible(true);
		assertArrayEquals(new String[] { "first", "second", "third # not a comment" }, ((String[][]) headers.get(null))[4]);
	}

	@Test(timeout = 60000)
	public void wrapTextBreaksAtSpacesAndKeepsCentringAndIndents() throws Exception {
		Phone.host(new MemoryRecordStoreManager());
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String words = "Eat the dots as you go and clear them all to finish the stage";
		String[] lines = LocalStrings.wrapText(new String[] { "%C%" + words, "%I%%I%" + words }, font, 120, 0);
		StringBuilder centred = new StringBuilder();
		for (String line : lines) {
			// Every line, without its centring mark, fits 8 pixels inside the 120-pixel width.
			assertTrue(line, font.stringWidth(line.replace("%C%", "")) <= 120 - 8);
			if (line.startsWith("%C%"))
				centred.append(line.substring(3)).append(' ');
			else
				assertTrue(line, line.startsWith("  ") && !line.startsWith("   ") && !line.contains("%I%"));
		}
		assertTrue(lines.length > 4);
		// The centred pieces joined again give back the words unchanged, so no word is lost or
		// split.
		assertEquals(words, centred.toString().trim());
		// A word wider than 60 pixels stays whole on a line of its own.
		assertArrayEquals(new String[] { " Supercalifragilistic", " dots" },
				LocalStrings.wrapText(new String[] { "%I%Supercalifragilistic dots" }, font, 60, 0));

		// scriptMode is static, so it is reset in finally. Otherwise it would carry into later
		// tests.
		LocalStrings.scriptMode = 2;
		try {
			String[] pieces = LocalStrings.wrapText(new String[] { "ドットを全部食べるとステージクリアです" }, font, 40, 0);
			assertTrue(pieces.length > 1);
			// Text without spaces still wraps, and its pieces join back with nothing between them.
			assertEquals("ドットを全部食べるとステージクリアです", String.join("", pieces));
		} finally {
			LocalStrings.scriptMode = 0;
		}
	}
}
