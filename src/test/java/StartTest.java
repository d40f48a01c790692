import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the start and the title screen. */
public class StartTest {
	Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() throws Exception {
		phone.close();
	}

	@Test
	public void theStandInRefusesTheSubscriptionAndPlayNeverStarts() throws Exception {
		Pacman game = phone.start();
		// localStrings is still null while the MIDlet loads, so it is checked first.
		phone.waitFor("the refusal", () -> game.localStrings != null
				&& game.localStrings.errHttp1.equals(Pacman.screen.titleLine));
		assertEquals(game.localStrings.errHttp2, Pacman.screen.subtitleLine);
		// A second later play has still not begun: the state stays -1.
		Thread.sleep(1000);
		assertEquals(-1, phone.state());
	}

	@Test
	public void starTogglesTheSoundAndTheSettingIsStored() throws Exception {
		Pacman game = phone.startAtTitle();
		SoundPlayer sound = (SoundPlayer) game.sound;
		assertTrue(sound.enabled);
		phone.press('*');
		// '*' turns the sound off as 1 and on as 2.
		assertEquals(1, game.vars[40]);
		assertFalse(sound.enabled);
		phone.press('*');
		assertEquals(2, game.vars[40]);
		assertTrue(sound.enabled);
		phone.press('*');
		// saveData holds the setting in memory. Exit with yes then writes it to vs_pacman.
		assertEquals(1, Pacman.saveData[0]);

		phone.press(Phone.SOFT2);
		phone.choose(0);
		assertEquals(1, phone.record("vs_pacman")[0]);
		phone.stop();
		game = phone.startAtTitle();
		assertEquals(1, game.vars[40]);
		assertFalse(((SoundPlayer) game.sound).enabled);
	}

	@Test
	public void aHelpPageScrollsAndBackReturnsAndAboutNamesTheGame() throws Exception {
		phone.startAtTitle();
		phone.press(Phone.SOFT1);
		assertEquals(4, phone.state());
		// Item 2 opens help page 1. Leaving with SOFT2 sets the scroll back to the top.
		phone.choose(2);
		assertEquals(5, phone.state());
		assertEquals(1, ScrollableText.pageIndex);
		phone.press(Phone.DOWN);
		assertTrue(ScrollableText.scrollPos > 0);
		phone.press(Phone.SOFT2);
		assertEquals(4, phone.state());
		assertEquals(0, ScrollableText.scrollPos);

		phone.choose(5);
		assertEquals(4, ScrollableText.pageIndex);
		// %C% marks a centred line.
		assertArrayEquals(new String[] { "%C%PAC-MAN", "%C%Example Games", "%C%VERSION 1.0.0" }, ScrollableText.lines[4]);
	}

	@Test
	public void exitAsksAndNoReturnsAndYesEndsTheMidlet() throws Exception {
		Pacman game = phone.startAtTitle();
		phone.press(Phone.SOFT2);
		assertEquals(14, phone.state());
		phone.choose(1);
		assertEquals(3, phone.state());
		phone.press(Phone.SOFT2);
		phone.choose(0);
		assertFalse(game.running);
		phone.stop();
	}

	@Test
	public void theNameEntryStoresATypedName() throws Exception {
		phone.startAtTitle();
		phone.press(Phone.SOFT1);
		phone.choose(6);
		assertEquals(23, phone.state());
		// Typed by repeated presses: 2, 2 gives B and 3, 3, 3 gives F.
		phone.press('2', '2', '3', '3', '3');
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(4, phone.state());
		// The name is 7 characters padded with spaces, stored as UTF-16BE in the 14 bytes from
		// offset 27.
		assertEquals("BF     ", new String(phone.record("vs_pacman"), 27, 14, "UTF-16BE"));

		phone.choose(6);
		assertEquals(23, phone.state());
		assertEquals("BF     ", new String((char[]) OptionMenu.items[6][0]));
		// Leaving with SOFT2 stores nothing, so the typed 4 is dropped.
		phone.press('4');
		phone.press(Phone.SOFT2);
		assertEquals(4, phone.state());
		assertEquals("BF     ", new String(phone.record("vs_pacman"), 27, 14, "UTF-16BE"));
	}

	@Test
	public void withNoDefaultLanguageTheChosenOneBuildsTheTexts() throws Exception {
		// The empty NAMCO-DEFAULT-LANGUAGE change removes that line, so the language menu shows.
		Pacman game = phone.start("NAMCO-AUTHON: N", "NAMCO-DEFAULT-LANGUAGE:", "NAMCO-AVAILABLE-LANGUAGES: en,de");
		phone.waitFor("the language menu", () -> OptionMenu.items != null && OptionMenu.items[0] != null);
		assertArrayEquals(new Object[] { "ENGLISH", "DEUTSCH" }, OptionMenu.items[0]);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the title", () -> phone.state() == 3);
		assertEquals("de", game.localStrings.language);
		assertEquals("Pause", game.localStrings.softkeyPause);
		// saveData[26] holds the chosen language's index, 1 for de.
		assertEquals(1, Pacman.saveData[26]);
	}
}
