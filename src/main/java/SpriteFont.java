/*
 * Draws text and single glyphs from bitmap tile sheets laid out 16 tiles wide. loadSets loads
 * every set and selects one; selectSet changes the set and tile size later calls use. Both drawing
 * methods pick a sheet from the current Graphics colour: white uses image 1, a matching palette
 * entry j uses image j + 2. Any other colour, or monochrome mode, fills the cell with the colour
 * and draws image 0 over it. drawTextRange maps each character to a tile index, folding lower case
 * to upper case.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteFont {
	
	public static boolean monochrome;
	public static int caretGlyph = 62;
	public static int pipeGlyph = 63;
	public static int lessThanGlyph = 12;
	public static int greaterThanGlyph = 13;
	public static int tildeGlyph = 45;
	public static int hashGlyph = 46;
	public static int letterBase = 17;
	public static int digitBase = 0;
	public static int extraGlyph = 52;
	
	private static int tileSize;
	private static int currentSet;
	private static int[] setIds;
	private static int[][] palette;
	
	static Image[][] tileImages;
	
	public static void loadSets(int[] ids, int initialSet) {
		
		setIds = new int[ids.length];
		tileImages = new Image[ids.length][];
		palette = new int[ids.length][];
		
		// A set whose images fail to load keeps setId 0 and any image that did load; the
		// IOException is dropped.
		for (int i = ids.length - 1; i >= 0 ; i--) {
			int id = ids[i];
			tileImages[i] = new Image[2];
			try {
				tileImages[i][0] = Image.createImage("/t0_" + id + ".png");
				tileImages[i][1] = Image.createImage("/t1_" + id + ".png");
				setIds[i] = id;
			} catch (IOException e) {
			}
		}
		SpriteFont.selectSet(initialSet);
	}
	
	public static Image getSetImage(int id) {
		
		int i;
		
		// Linear scan; an id never loaded runs past the end of setIds and throws
		// ArrayIndexOutOfBoundsException.
		for (i = -1; setIds[(++i)] != id; );
		return tileImages[i][1];
	}
	
	public static int getTileSize() {
		return tileSize;
	}
	
	// The set id is also the tile size in pixels.
	public static void selectSet(int id) {
		
		// Same rule as getSetImage: the id must be one of the loaded sets.
		int i = 0;
		while (setIds[i] != id) i++;
		currentSet = i;
		tileSize = id;
	}
	
	public static void drawTile(Graphics g, int x, int y, int i) {
		
		// Tile i sits at column i % 16, row i / 16; with tile size 8, tile 62 is read from (112,
		// 24).
		int srcX = (i % 16) * tileSize;
		int srcY = (i / 16) * tileSize;
		int imgIndex = 0;
		int col = g.getColor();
		
		if (!monochrome) {
			if (col == 0xffffff) {
				imgIndex = 1;
			} else if ((palette != null) && (palette[currentSet] != null)) {
				for (int j = (palette[currentSet].length - 1); j >= 0; j--) {
					if (palette[currentSet][j] == col) {
						imgIndex = (j + 2);
						break;
					}
				}
			}
		}
		if (imgIndex == 0) {
			g.fillRect(x, y, tileSize, tileSize);
		}
		g.drawRegion(tileImages[currentSet][imgIndex], srcX, srcY, tileSize,
				tileSize, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public static void drawText(Graphics g, Object o, int x, int y, int align) {
		
		SpriteFont.drawTextRange(g, o, 0,
				((o instanceof String) ? ((String)o).length() : ((char[])o).length),
				x, y, align);
	}
	
	public static void drawTextRange(Graphics g, Object o, int offset, int size,
			int x, int y, int align) {
		
		String s = null;
		char[] ca = null;
		boolean accentPending = false;
		
		if (o instanceof String) s = (String)o;
		else ca = (char[])o;
		int col = g.getColor();
		int imgIndex = 0;
		
		if (!monochrome) {
			if (col == 0xffffff) {
				imgIndex = 1;
			} else if ((palette != null) && (palette[currentSet] != null)) {
				for (int j = (palette[currentSet].length - 1); j >= 0; j--) {
					if (palette[currentSet][j] == col) {
						imgIndex = (j + 2);
						break;
					}
				}
			}
		}
		// Nothing is drawn if no sheet exists for the chosen colour.
		if ((tileImages == null) || (tileImages[currentSet][imgIndex] == null)) {
			return;
		}
		int tile = (letterBase - 1);
		int width = size * tileSize;
		
		// The run is size tiles wide; RIGHT and HCENTER shift x back by all or half of that, and
		// without TOP, y is taken as the bottom edge. With 5 characters, tile size 8 and HCENTER
		// at x 60, drawing starts at 40.
		if ((align & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((align & Graphics.HCENTER) != 0) {
			x -= (width >> 1);
		}
		if ((align & Graphics.TOP) == 0) {
			y -= tileSize;
		}
		if (imgIndex == 0) {
			g.fillRect(x, y, width, tileSize);
		}
		// size now marks the end offset of the range.
		size += offset;
		// Accented capitals take two passes: the base letter, then the accent
		// tile drawn over the same cell without advancing.
		for (; offset < size;) {
			if (accentPending) {
				accentPending = false;
				tile = 69 + col;
			} else {
				// col now holds a character code, replacing the colour read earlier.
				col = ((s != null) ? s.charAt(offset) : ca[offset]);
				if (col >= 97 && col <= 122) {
					col -= 32;
				}
				if (48 <= col && col <= 57) {
					tile = digitBase + (col - 48);
				} else if (65 <= col && col <= 90) {
					tile = letterBase + (col - 65);
				} else {
					// Latin-1 lower-case letters 224 to 255 are shifted down 32 to their capitals.
					if (col >= 224 && col <= 255) {
						col -= 32;
					}
					switch (col) {
					case 32:
						tile = letterBase - 1;
						break;
					case 33:
						tile = 43;
						break;
					case 34:
						tile = 10;
						break;
					case 35:
						tile = hashGlyph;
						break;
					case 39:
						tile = 11;
						break;
					case 40:
					case 41:
					case 42:
						tile = 48 + (col - 40);
						break;
					case 44:
					case 45:
					case 46:
					case 47:
						tile = 51 + (col - 44);
						break;
					case 58:
					case 59:
						tile = 55 + (col - 58);
						break;
					case 60:
						tile = lessThanGlyph;
						break;
					case 61:
						tile = 58;
						break;
					case 62:
						tile = greaterThanGlyph;
						break;
					case 63:
						tile = 58;
						break;
					case 91:
					case 92:
					case 93:
						tile = 59 + (col - 91);
						break;
					case 94:
						tile = caretGlyph;
						break;
					case 124:
						tile = pipeGlyph;
						break;
					case 126:
						tile = tildeGlyph;
						break;
					case 161:
						tile = 76;
						break;
					case 169:
						tile = 44;
						break;
					case 170:
						tile = 75;
						break;
					case 176:
						tile = 73;
						break;
					case 191:
						tile = 74;
						break;
					// Falls through with col one lower, so both 196 and 214 end with accent index
					// 3 and accent tile 72.
					case 196:
						col--;
					// col is reduced to the letter's position in its group, and the accent tile on
					// the next pass is 69 + col; 201 draws base tile 65, then accent tile 70.
					case 192:
					case 193:
					case 194:
						tile = 64;
						accentPending = true;
						col -= 192;
						break;
					case 199:
						tile = 77;
						break;
					case 200:
					case 201:
					case 202:
					case 203:
						tile = 65;
						accentPending = true;
						col -= 200;
						break;
					case 204:
					case 205:
					case 206:
					case 207:
						tile = 66;
						accentPending = true;
						col -= 204;
						break;
					case 209:
						tile = 78;
						break;
					case 214:
						col--;
					case 210:
					case 211:
					case 212:
						tile = 67;
						accentPending = true;
						col -= 210;
						break;
					case 217:
					case 218:
					case 219:
					case 220:
						tile = 68;
						accentPending = true;
						col -= 217;
						break;
					// Any unmapped character draws the same blank tile as a space.
					default:
						tile = letterBase - 1;
						break;
					}
				}
			}
			g.drawRegion(tileImages[currentSet][imgIndex], (tile % 16) * tileSize,
					(tile / 16) * tileSize, tileSize, tileSize, Sprite.TRANS_NONE, x, y,
					Graphics.TOP | Graphics.LEFT);
			
			if (accentPending) continue;
			x += tileSize;
			offset++;
		}
	}
}
