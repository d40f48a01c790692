/*
 * Shows pages of wrapped text under a title, scrolled vertically by key presses, with pageIndex
 * choosing the page. wrapPage or wrapAll must run first: they store the font, wrap each page and
 * compute its scroll limit, which paint and handleKey read. scrollPos and maxScroll are pixels
 * shifted left by 8, so scrollStep 1024 moves 4 pixels per press.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class ScrollableText {
	
	static String[] titles;
	static String[][] lines;
	static int[] maxScroll;
	static int pageIndex;
	static int scrollPos;
	static int scrollStep = 1024;
	static int backgroundColor;
	static int textColor;
	static int titleColor;
	static Font font;
	
	static {
		ScrollableText.textColor = 0xffffff;
		ScrollableText.titleColor = 0xffffff;
	}
	
	/**
	 * Up clamps at 0 and down clamps at the current page's maxScroll.
	 */
	public static void handleKey(int key) {
		if ((key & GameCanvas.UP_PRESSED) != 0) {
			int pos = (ScrollableText.scrollPos - ScrollableText.scrollStep);
			ScrollableText.scrollPos = (pos > 0) ? pos : 0;
		} else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
			int pos = (ScrollableText.scrollPos + ScrollableText.scrollStep);
			ScrollableText.scrollPos = (pos < ScrollableText.maxScroll[ScrollableText.pageIndex]) ? pos
					: ScrollableText.maxScroll[ScrollableText.pageIndex];
		}
	}
	
	/**
	 * The reserved strip, twice (10 + tile size) plus 15 plus one line, must match textHeight in
	 * paint. With height 200, tile size 8 and lineHeight 14, 135 pixels remain; 20 lines need
	 * 20*14 + 19 = 299, so maxScroll becomes 164 << 8 = 41984. A page that fits gets 0.
	 */
	public static void layoutPage(int index, int height) {
		int lineHeight = ScrollableText.font.getHeight();
		height -= ((10 + SpriteFont.getTileSize()) << 1) + 15 + lineHeight;
		if (ScrollableText.maxScroll == null) {
			ScrollableText.maxScroll = new int[ScrollableText.lines.length];
		}
		int len = ScrollableText.lines[index].length;
		ScrollableText.maxScroll[index] = (len * lineHeight + (len - 1) * 1 - height);
		if (ScrollableText.maxScroll[index] < 0) {
			ScrollableText.maxScroll[index] = 0;
		}
		ScrollableText.maxScroll[index] = (ScrollableText.maxScroll[index] << 8);
	}
	
	/**
	 * Null pages are left alone and get no scroll limit.
	 */
	public static void wrapPage(int index, Font f, int size, int height) {
		if (ScrollableText.lines[index] == null) {
			return;
		}
		ScrollableText.font = f;
		ScrollableText.lines[index] = LocalStrings.wrapText(
				ScrollableText.lines[index], f, size, height);
		layoutPage(index, height);
	}
	
	public static void wrapAll(Font f, int size, int height) {
		for (int i = (ScrollableText.lines.length - 1); i >= 0; i--) {
			wrapPage(i, f, size, height);
		}
	}
	
	public static void paint(Graphics g, int width, int height) {
		
		int fontHeight = ScrollableText.font.getHeight();
		int textHeight = height - (((10 + SpriteFont.getTileSize()) << 1) + 15 + fontHeight);
		if (ScrollableText.backgroundColor != 0xffffffff) {
			g.setColor(ScrollableText.backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		int x = width >> 1;
		int y = 10;
		g.setColor(ScrollableText.titleColor);
		g.setFont(ScrollableText.font);
		if (ScrollableText.titles[ScrollableText.pageIndex] != null) {
			g.drawString(ScrollableText.titles[ScrollableText.pageIndex], x, y,
					Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(ScrollableText.textColor);
		y = (y + fontHeight + 5);
		
		// The up indicator appears only when scrolled away from the top, the down one only while
		// below maxScroll.
		if (ScrollableText.scrollPos > 0) {
			SpriteFont.drawTile(g, (width - fontHeight) >> 1, y, SpriteFont.caretGlyph);
		}
		y = (y + SpriteFont.getTileSize() + 5);
		
		int maxPos = y;
		y = (y + textHeight);
		
		if (ScrollableText.scrollPos < ScrollableText.maxScroll[ScrollableText.pageIndex]) {
			SpriteFont.drawTile(g, (width - fontHeight) >> 1, y + 5, SpriteFont.pipeGlyph);
		}
		// Text is clipped to the area between the indicators with 4-pixel side margins; lines
		// wholly above are skipped and drawing stops at the first line starting below.
		g.setClip(4, maxPos, width - 8, textHeight);
		y = maxPos - (ScrollableText.scrollPos >> 8);
		int line = 0;
		
		while ((line < ScrollableText.lines[ScrollableText.pageIndex].length)
				&& (y < (maxPos + textHeight))) {
			if ((y + fontHeight) >= maxPos) {
				String s = ScrollableText.lines[ScrollableText.pageIndex][line];
				// A line beginning with "%C%" is drawn centred with the marker removed; others are
				// left-aligned at x 4.
				if (s.indexOf("%C%") == 0) {
					g.drawString(s.substring("%C%".length()), width >> 1, y,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString(s, 4, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			y += fontHeight + 1;
			line++;
		}
		g.setClip(0, 0, width, height);
	}
}
