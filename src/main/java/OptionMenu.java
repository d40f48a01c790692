/*
 * Draws and drives a list menu kept in static state. Header lines, items and disabled flags are
 * parallel arrays indexed by menu number; menuIndex picks the active menu and selectedIndex its
 * highlighted row. allocate must run before any method that indexes these arrays. handleKey moves
 * the selection, and paint lays rows out with the same spacing computeHeight assumes, so the two
 * must change together. Items may be String or char[], and a null entry leaves a blank row that
 * navigation skips.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class OptionMenu {
	
	/**
	 * Image and source rectangle of the cursor drawn beside the selected item; srcWidth also sets
	 * the text indent of every row.
	 */
	protected static Image menuImage;
	protected static int srcX;
	protected static int srcY;
	protected static int srcWidth;
	protected static int srcHeight;
	
	static int panelColor;
	static int textColor;
	static int itemColor;
	static int disabledColor;
	static int selectedColor;
	static int borderColor;
	/**
	 * Indexed by menu number. Each entry holds that menu's header lines, its items (String or
	 * char[]), or optional disabled flags at least as long as its items.
	 */
	static String[][] headerLines;
	static Object[][] items;
	static boolean[][] disabledFlags;
	static int menuIndex;
	static int selectedIndex;
	
	static {
		OptionMenu.textColor = 0xffffffff;
		OptionMenu.itemColor = 0xffffffff;
		OptionMenu.disabledColor = 0xff444444;
		OptionMenu.selectedColor = 0xffffffff;
		OptionMenu.borderColor = 0xffffffff;
	}
	
	/**
	 * Every per-menu slot starts null, so a menu with no header, items or flags is treated as
	 * empty in those parts.
	 */
	public static void allocate(int numMenus) {
		
		OptionMenu.headerLines = new String[numMenus][];
		OptionMenu.items = new Object[numMenus][];
		OptionMenu.disabledFlags = new boolean[numMenus][];
	}
	
	public static void setImageRegion(Image img, int sx, int sy, int w, int h) {
		
		OptionMenu.menuImage = img;
		OptionMenu.srcX = sx;
		OptionMenu.srcY = sy;
		OptionMenu.srcWidth = w;
		OptionMenu.srcHeight = h;
	}
	
	/**
	 * Returns true only for a fire press on a menu that has items; up and down move the selection
	 * with wraparound and return false. The active menu must hold at least one non-null, enabled
	 * item, otherwise the skip loops below never end.
	 */
	public static boolean handleKey(int key) {
		
		boolean selected = false;
		if (OptionMenu.items[OptionMenu.menuIndex] != null) {
			if ((key & GameCanvas.FIRE_PRESSED) != 0) {
				selected = true;
			} else {
				if ((key & GameCanvas.UP_PRESSED) != 0) {
					// Keeps stepping, wrapping from 0 to the last index, until it lands on a row
					// that is non-null and not flagged disabled; with items {A, null, B} and
					// selection 0, one up press goes to 2.
					do {
						if (OptionMenu.selectedIndex > 0) {
							OptionMenu.selectedIndex--;
						} else {
							OptionMenu.selectedIndex = (OptionMenu.items[OptionMenu.menuIndex].length - 1);
						}
					} while ((OptionMenu.items[OptionMenu.menuIndex][OptionMenu.selectedIndex] == null)
							|| ((OptionMenu.disabledFlags[OptionMenu.menuIndex] != null) && (OptionMenu.disabledFlags[OptionMenu.menuIndex][OptionMenu.selectedIndex])));
				} else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
					do {
						if (OptionMenu.selectedIndex < (OptionMenu.items[OptionMenu.menuIndex].length - 1)) {
							OptionMenu.selectedIndex++;
						} else {
							OptionMenu.selectedIndex = 0;
						}
					} while ((OptionMenu.items[OptionMenu.menuIndex][OptionMenu.selectedIndex] == null)
							|| ((OptionMenu.disabledFlags[OptionMenu.menuIndex] != null) && (OptionMenu.disabledFlags[OptionMenu.menuIndex][OptionMenu.selectedIndex])));
				}
			}
		}
		return selected;
	}
	
	/**
	 * Returns 0 when the active menu has no items; otherwise the widest item plus the cursor width
	 * and a 5-pixel gap, the same indent paint uses before text.
	 */
	public static int maxItemWidth(Font f) {
		
		int len = 0;
		int width = 0;
		
		final Object[] menu;
		if ((menu = OptionMenu.items[OptionMenu.menuIndex]) != null) {
			for (int i = menu.length - 1; i >= 0; i--) {
				if (menu[i] != null) {
					
					final int width2;
					if (menu[i] instanceof String) {
						width2 = f.stringWidth((String)menu[i]);
					} else if ((MultiTapField.activeSlots != null)
							&& (MultiTapField.activeSlots[OptionMenu.menuIndex])
							&& (i == 0)) {
						// The first item of a menu marked in MultiTapField.activeSlots is measured
						// as fixed cells one 'M' wide per character, matching how paint draws it.
						width2 = f.charWidth('M')
								* ((char[])menu[i]).length;
					} else {
						width2 = f.charsWidth((char[])menu[i], 0,
								((char[])menu[i]).length);
					}
					if (width2 > width) {
						width = width2;
					}
				}
			}
			width += OptionMenu.srcWidth + 5;
		}
		return width;
	}
	
	/**
	 * Headers are measured separately because paint draws them centred rather than after the
	 * cursor indent.
	 */
	public static int computeWidth(Font f) {
		
		int width = maxItemWidth(f);
		if (OptionMenu.headerLines[OptionMenu.menuIndex] != null) {
			final String[] str = OptionMenu.headerLines[OptionMenu.menuIndex];
			
			for (int i = (str.length - 1); i >= 0; i--) {
				final int width2;
				if ((width2 = f.stringWidth(str[i])) > width) {
					width = width2;
				}
			}
		}
		return width;
	}
	
	/**
	 * Each header line takes lineHeight with 1 pixel between lines and an 8-pixel gap before the
	 * items; each item takes lineHeight with 4 pixels between. With 2 header lines, 3 items and
	 * lineHeight 12: 8 + 24 + 1 + 36 + 8 = 77.
	 */
	public static int computeHeight(Font f) {
		
		int headerLen = (OptionMenu.headerLines[OptionMenu.menuIndex] != null) ? OptionMenu.headerLines[OptionMenu.menuIndex].length
				: 0;
		
		int itemsLen = (OptionMenu.items[OptionMenu.menuIndex] != null) ? OptionMenu.items[OptionMenu.menuIndex].length
				: 0;
		
		int lineHeight = f.getHeight();
		
		return (((headerLen > 0) ? 8 : 0) + headerLen * lineHeight
				+ ((headerLen > 0) ? (headerLen - 1) * 1 : 0) + itemsLen
				* lineHeight + ((itemsLen > 0) ? 4 * (itemsLen - 1) : 0));
	}
	
	public static void paint(Graphics g, Font f, int width, int height, boolean framed) {
		int y;
		// A panelColor of 0xffffffff skips the panel; otherwise, when framed and items exist, the
		// panel is the content size plus 32 each way, centred, and else it fills the whole area
		// from the origin.
		if (OptionMenu.panelColor != 0xffffffff) {
			final int height2;
			final int width2;
			final int x;
			if ((OptionMenu.items != null) && framed) {
				
				// dim the screen behind the panel with dotted lines
				g.setColor(80, 80, 80);
				g.setStrokeStyle(Graphics.DOTTED);
				for (int i = (height - 1); i >= 0; i--) {
					// Odd rows start 2 pixels further right than even rows, so the dots interleave
					// into a mesh.
					g.drawLine((i & 1) * 2, i, width, i);
				}
				g.setStrokeStyle(Graphics.SOLID);
				
				width2 = (computeWidth(f) + 32);
				height2 = (computeHeight(f) + 32);
				
				x = (width - width2) >> 1;
				y = (height - height2) >> 1;
			} else {
				width2 = width;
				height2 = height;
				x = y = 0;
			}
			g.setColor(OptionMenu.panelColor);
			g.fillRect(x, y, width2, height2);
			
			if (framed) {
				g.setColor(OptionMenu.borderColor);
				g.drawRect(x, y, width2 - 1, height2 - 1);
			}
		}
		if (OptionMenu.items == null) {
			return;
		}
		final int itemsLen = (OptionMenu.items[OptionMenu.menuIndex] != null) ? OptionMenu.items[OptionMenu.menuIndex].length
				: 0;
		
		final int headerLen = (OptionMenu.headerLines[OptionMenu.menuIndex] != null) ? OptionMenu.headerLines[OptionMenu.menuIndex].length
				: 0;
		
		final int lineHeight = f.getHeight();
		
		g.setFont(f);
		// Content is centred vertically on its own computed height, independent of the panel
		// rectangle.
		y = (height - computeHeight(f)) >> 1;
		{
			g.setColor(OptionMenu.textColor);
			for (int i = 0; i < headerLen; i++) {
				if (i > 0)
					y++;
				g.drawString(OptionMenu.headerLines[OptionMenu.menuIndex][i],
						width >> 1, y, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
			}
			if (headerLen > 0)
				y += 8;
			// The block of cursor plus widest item is centred horizontally; all rows share this x
			// so item text stays left-aligned.
			final int xOffset = maxItemWidth(f);
			
			for (int i = 0; i < itemsLen; i++) {
				final int x = (width - xOffset) >> 1;
				
				if (OptionMenu.items[OptionMenu.menuIndex][i] != null) {
					char[] charStr = null;
					final String str;
					if ((OptionMenu.items[OptionMenu.menuIndex][i] instanceof char[])) {
						charStr = (char[])OptionMenu.items[OptionMenu.menuIndex][i];
						str = null;
					} else {
						str = (String)OptionMenu.items[OptionMenu.menuIndex][i];
					}
					// The selected row always gets selectedColor and the cursor image, even when
					// flagged disabled; other rows use disabledColor or itemColor.
					if (OptionMenu.selectedIndex == i) {
						g.setColor(OptionMenu.selectedColor);
						g
								.drawRegion(OptionMenu.menuImage, OptionMenu.srcX, OptionMenu.srcY,
										OptionMenu.srcWidth, OptionMenu.srcHeight, Sprite.TRANS_NONE, x,
										y + (lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
					} else {
						g
								.setColor(((OptionMenu.disabledFlags[OptionMenu.menuIndex] != null) && (OptionMenu.disabledFlags[OptionMenu.menuIndex][i])) ? OptionMenu.disabledColor
										: OptionMenu.itemColor);
					}
					int xs = x + (OptionMenu.srcWidth + 5);
					if (str != null) {
						g.drawString(str, xs, y, Graphics.TOP | Graphics.LEFT);
					} else if ((MultiTapField.activeSlots != null)
							&& (MultiTapField.activeSlots[OptionMenu.menuIndex])
							&& (i == 0)) {
						// fixed-width cells, each character centred in an 'M'-wide slot
						for (int j = 0; j < charStr.length; j++) {
							g.drawChar(charStr[j], xs
									+ ((f.charWidth('M') - f.charWidth(charStr[j])) >> 1), y,
									Graphics.TOP | Graphics.LEFT);
							xs += f.charWidth('M');
						}
					} else {
						g.drawChars(charStr, 0, charStr.length, xs, y,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				// Advances even for null items, so a null entry keeps an empty row of full height.
				y += lineHeight + 4;
			}
			return;
		}
	}
	
	/**
	 * Replaces the stored header of menu index with the lines LocalStrings.wrapText returns.
	 */
	public static void wrapHeader(int index, Font f, int size, int height) {
		
		OptionMenu.headerLines[index] = LocalStrings.wrapText(
				OptionMenu.headerLines[index], f, size, height);
	}
	
	/**
	 * Menus without a header are skipped.
	 */
	public static void wrapAllHeaders(Font f, int size, int height) {
		
		for (int i = (OptionMenu.headerLines.length - 1); i >= 0; i--) {
			if (OptionMenu.headerLines[i] != null) {
				wrapHeader(i, f, size, height);
			}
		}
	}
}
