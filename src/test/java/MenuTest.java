import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The keys of OptionMenu and ScrollableText. */
public class MenuTest {
	/**
	 * These are bit masks passed to handleKey, not the key codes of Phone.
	 */
	static final int UP = 0x2, DOWN = 0x40, FIRE = 0x100;

	@Test
	public void upAndDownWrapAroundAndSkipEmptyAndDisabledItems() {
		OptionMenu.allocate(2);
		OptionMenu.items[1] = new String[] { "a", null, "c", "d" };
		OptionMenu.disabledFlags[1] = new boolean[] { false, false, true, false };
		OptionMenu.menuIndex = 1;
		OptionMenu.selectedIndex = 0;
		// From item 0, DOWN skips the null item 1 and the disabled item 2 to reach item 3. A move
		// returns false.
		assertFalse(OptionMenu.handleKey(DOWN));
		assertEquals(3, OptionMenu.selectedIndex);
		OptionMenu.handleKey(DOWN);
		assertEquals(0, OptionMenu.selectedIndex);
		OptionMenu.handleKey(UP);
		assertEquals(3, OptionMenu.selectedIndex);
		OptionMenu.handleKey(UP);
		assertEquals(0, OptionMenu.selectedIndex);
		// FIRE returns true on a menu that has items.
		assertTrue(OptionMenu.handleKey(FIRE));

		OptionMenu.menuIndex = 0;
		// Menu 0 has no items after allocate, so FIRE returns false there.
		assertFalse(OptionMenu.handleKey(FIRE));
	}

	@Test
	public void scrollingStopsAtTheTopAndAtTheEndOfThePage() {
		ScrollableText.maxScroll = new int[] { 0, 5000 };
		ScrollableText.pageIndex = 1;
		ScrollableText.scrollStep = 2048;
		ScrollableText.scrollPos = 0;
		ScrollableText.handleKey(UP);
		assertEquals(0, ScrollableText.scrollPos);
		ScrollableText.handleKey(DOWN);
		ScrollableText.handleKey(DOWN);
		ScrollableText.handleKey(DOWN);
		// Three steps of 2048 would reach 6144, but the position stops at maxScroll 5000.
		assertEquals(5000, ScrollableText.scrollPos);
		ScrollableText.handleKey(UP);
		assertEquals(5000 - 2048, ScrollableText.scrollPos);
	}
}
