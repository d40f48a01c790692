/*
 * Runs a maze-chase game as a MIDlet. The MIDlet object holds the soft-key commands, one shared
 * int array of game variables and the static tables; the inner canvas runs a single thread. That
 * thread loads saved records, picks a language, waits on the subscription check and loads
 * resources, then loops: poll keys, advance the logic and paint. vars[3] selects the current
 * screen and drives both pollInput and paintScene, while vars[1] is the in-play phase that
 * stepState advances. Maze files are unpacked from packedMap into tileFlags, and each player's
 * progress is packed into a byte array so players can take turns.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet lifecycle and command holder. GameScreen reaches the private commands through the static
 * accessors below, and both share the vars array and the static tables.
 */
public class Pacman extends MIDlet {
	LocalStrings localStrings;
	SubscriptionChecker authenticator;
	/**
	 * Each string moves the asterisk one place to the right. While a URL request is pending,
	 * pollInput picks one every eight ticks of vars[6] and puts it in the last line of menu 16 as
	 * a waiting animation.
	 */
	static final String[] dotFrames = { "*-----", "-*----", "--*---",
			"---*--", "----*-", "-----*" };
	/**
	 * Drawn by drawScoreboard as the single-player name, through SpriteFont.drawTextRange, which
	 * takes a char range.
	 */
	static final char[] oneUpLabel = { '1', 'U', 'P' };
	/**
	 * Label drawn over a ghost that no player slot controls, in place of a player name.
	 */
	static final char[] comLabel = { '(', 'C', 'O', 'M', ')' };
	Selectable sound = new SoundPlayer();
	/**
	 * Index of the current chewing sound. advanceFrame flips it with ~x & 3, so it alternates 2 →
	 * 1 → 2 and the two clips take turns whenever the previous one has finished.
	 */
	int chewSound = 2;
	/**
	 * Volatile because destroyApp clears it from the platform thread while the game thread spins
	 * on it in run() and in the error wait loop.
	 */
	volatile boolean running = true;
	boolean authEnabled;
	int hiScore;
	String upscoreHtml;
	boolean upscoreEnabled;
	private Command backCommand;
	private Command pauseCommand;
	private Command endCommand;
	private Command menuCommand;
	private Command cancelCommand;
	private Command spaceCommand = new Command(" ", Command.SCREEN, 2);
	private Command currentCommand;
	/**
	 * Milliseconds of play added up from frameDelta in state 10. When it reaches 45000 and
	 * saveData[41] is still 0, the timed-play limit path in run() fires. resetLevel clears it, and
	 * stepState sets it straight to 45000.
	 */
	int menuIndex;

	// sprite offsets, read from /g<size>.dat
	static final byte[] spriteOffsets = new byte[12];

	// sprite regions, read from /g<size>.dat
	static final short[] spriteRegions = new short[396];

	/**
	 * Eight tile sizes parsed from an application property in the constructor. loadMaze indexes it
	 * with maze + 4 when more than one player plays, so entries 0–3 serve single play and 4–7
	 * serve multiplayer.
	 */
	static int[] mazeTileSizes = new int[8];
	static int tileSize;
	static int mazeCols;
	static int mazeRows;
	static int mazePixelWidth;
	static int mazePixelHeight;
	static int dotCount;
	/**
	 * Eleven small layers read in order from each maze file, with lengths 1,2,2,2,2,2,4,4,4,4,4.
	 * Layer 1 is the bonus item cell, 2 the ghost-house door cell, 3 the dot counts that spawn the
	 * bonus, 4 the player start, 5 the text rows, 6 the power-pellet columns and rows, 7 and 8 the
	 * per-ghost corner targets, and 9 and 10 the ghost start cells.
	 */
	static final short[][] mazeLayout = new short[11][];

	/**
	 * Groups of four shorts (x, y, width, height) inside cutsceneSheet. drawCutsceneSprite reads
	 * group n at offset n*4.
	 */
	static final short[] cutsceneRects = { 0, 32, 16, 16, 16, 32, 16, 16, 32,
			32, 16, 16, 16, 32, 16, 16, 0, 0, 32, 32, 32, 0, 32, 32, 64, 0, 32,
			32, 32, 0, 32, 32, 96, 0, 16, 16, 112, 0, 16, 16, 128, 0, 16, 16,
			144, 0, 16, 16, 128, 16, 16, 16, 144, 16, 16, 16, 96, 16, 16, 16,
			112, 16, 16, 16, 48, 41, 22, 11, 70, 41, 22, 11, 48, 32, 13, 9, 61,
			32, 13, 9, 74, 32, 13, 9, 87, 32, 13, 9, 100, 32, 13, 9, 113, 32,
			13, 9 };

	/**
	 * Three x, y, width, height regions of logoSheet. Region 2's width and height (entries 10 and
	 * 11) also size the sound icon that paintScene draws or blanks at the top left.
	 */
	static final short[] logoRects = { 0, 0, 240, 107, 0, 107, 140, 16, 140,
			107, 12, 7 };

	// filled in when a maze is loaded
	static final short[] mazeRects = new short[8];

	// sprite icon regions
	static final short[] iconRects = { 64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8,
			7, 88, 34, 8, 7, 96, 34, 8, 7, 104, 34, 7, 7, 103, 20, 14, 14, 117,
			20, 14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0,
			20, 20, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0, 51,
			30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16, 31, 8, 8, 24,
			31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33, 8, 8,
			111, 34, 7, 7, 118, 34, 13, 7, 4, 41, 100, 104, 0, 145, 112, 112,
			114, 41, 17, 11 };

	/**
	 * Intermission lengths in milliseconds. stepState phase 27 loads entry vars[76]-1 into the
	 * vars[85] countdown.
	 */
	static final int[] frameTimes = { 12500, 12000, 12000 };
	/**
	 * The one persistent record. Byte 0 is the sound setting, bytes 1–16 hold four 4-byte best
	 * scores (one per maze), 17–18 a level, 25 a flag, 26 the language index, 27–40 seven 2-byte
	 * name characters, 41 the timed-limit flag and 42 the flag set when the state-48 request
	 * succeeds.
	 */
	static byte[] saveData = new byte[43];
	/**
	 * Maze cells as 4-bit values, two per byte with the high nibble first. Each maze row holds
	 * mazeCols+2 cells, so one hidden wrap column sits on each side.
	 */
	static byte[] packedMap;
	/**
	 * Points at dataRows once a game starts. Rows are indexed by level capped at 20; columns feed
	 * the bonus sprite [0], release timers [1]/[2], phase timing row [3], scare seconds [4], bonus
	 * score [5], speed row [6] and release threshold row [7].
	 */
	byte[][] levelTable;
	byte[][] dataRows = new byte[21][8];
	byte[][] rowTable = new byte[21][];
	/**
	 * Eleven rows of four bytes from data.dat, indexed by direction 0 right, 1 down, 2 left, 3 up,
	 * where d ^ 2 is the opposite direction. Rows 7 and 8 are unit x and y steps, rows 3–6 player
	 * animation frames, row 9 ghost start directions and row 10 release thresholds after a lost
	 * life.
	 */
	byte[][] directionTables = new byte[11][4];
	/**
	 * Rows 0–3 hold per-tick speed increments added to 32-step accumulators, picked by column.
	 * Rows 4 and up hold scatter and chase phase lengths in seconds.
	 */
	byte[][] difficultyTable = new byte[7][8];
	byte[] dirX;
	byte[] dirY;
	/**
	 * Shared game variables, addressed by fixed index from both the MIDlet and the canvas. For
	 * example, [3] is the screen, [1] the play phase, [11] the score in tens, [16]/[17] the player
	 * position and [85] a countdown in milliseconds.
	 */
	int[] vars = new int[99];
	/**
	 * Sixteen ints per ghost. [0]/[1] are the position in eighths of a tile with lane centres at 4
	 * mod 8, [2] the wrapped draw x, [5] the direction, [6] the sprite offset, [7] the mode (1
	 * normal, 2 edible, 3 eaten), [8] the movement state, [12] the scare timer and [13] the speed
	 * accumulator.
	 */
	int[][] ghosts = new int[4][16];
	/**
	 * Milliseconds between the last two frames, measured at the end of each loop pass and used to
	 * count down every game timer.
	 */
	int frameDelta;
	long lastFrameTime;
	long currentTime;

	static GameScreen screen = null;
	/**
	 * Each movement step moves a unit direction shifted left by this amount, so a shift of 1 moves
	 * 2 position units per step. stepSize is the same distance as a plain int.
	 */
	int stepShift;
	int stepSize;

	/**
	 * Needs localStrings to be set, so run() calls it only after a language is chosen. The labels
	 * come from the loaded language.
	 */
	public void initCommands() {
		endCommand = new Command(localStrings.softkeyEnd, Command.SCREEN, 1);
		menuCommand = new Command(localStrings.softkeyMenu, Command.SCREEN, 2);
		backCommand = new Command(localStrings.softkeyBack, Command.SCREEN, 1);
		pauseCommand = new Command(localStrings.softkeyPause, Command.SCREEN, 1);
		cancelCommand = new Command(localStrings.softkeyCancel, Command.SCREEN, 1);
	}

	/**
	 * The first call creates the canvas and starts its thread. Later calls re-show it and only act
	 * in states 10, 11 and 13, setting vars[0] to 2 to force a full redraw; state 13 also resumes
	 * the intermission music.
	 */
	public void startApp() {
		if (screen == null) {
			Display.getDisplay(this).setCurrent(screen = new GameScreen(this));
			screen.startGameThread();
		} else {
			Display.getDisplay(this).setCurrent(screen);
			switch (vars[3]) {
			case 10:
			case 11:
				break;
			case 13:
				sound.resume();
				break;
			default:
				return;
			}
			vars[0] = 2;
		}
	}

	/**
	 * Also called every loop pass while the canvas is hidden. In single-player play (state 10) it
	 * switches to the pause menu, state 11. Every path clears input variables 7–9 and any pending
	 * command, so a key held while hidden does not act on return.
	 */
	public void pauseApp() {
		switch (vars[3]) {
		case 7:
		case 29:
			if (screen.frameToggle != 0)
				vars[85] = 500;
			break;
		case 10:
			screen.license.refresh();
			if (screen.playerCount == 1) {
				OptionMenu.menuIndex = 3;
				OptionMenu.selectedIndex = 0;
				vars[3] = 11;
				screen.pendingReset = true;
			}
			vars[0] = 2;
			sound.pause();
			break;
		case 11:
			vars[0] = 2;
			screen.pendingReset = true;
			break;
		case 13:
			vars[0] = 2;
			sound.pause();
			break;
		default:
			break;
		}
		vars[98] = 0;
		vars[8] = 0;
		vars[7] = 0;
		vars[9] = 0;
		screen.keyState = 0;
		currentCommand = null;
	}

	/**
	 * Clearing running ends run()'s main loop, which then validates the license and calls
	 * notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional) {
		screen.stopAll(screen);
		screen.releaseAll(screen);
		running = false;
	}

	/**
	 * Accessors let the inner canvas read the private commands. currentCommand is the one command
	 * waiting to be handled, or null when there is none.
	 */
	static Command getSpaceCommand(Pacman pacman) {
		return pacman.spaceCommand;
	}

	static Command getEndCommand(Pacman pacman) {
		return pacman.endCommand;
	}

	static Command getPauseCommand(Pacman pacman) {
		return pacman.pauseCommand;
	}

	static Command getMenuCommand(Pacman pacman) {
		return pacman.menuCommand;
	}

	static Command setCurrentCommand(Pacman pacman, Command command) {
		pacman.currentCommand = command;
		return command;
	}

	static Command getBackCommand(Pacman pacman) {
		return pacman.backCommand;
	}

	static Command getCurrentCommand(Pacman pacman) {
		return pacman.currentCommand;
	}

	static Command getCancelCommand(Pacman pacman) {
		return pacman.cancelCommand;
	}

	/**
	 * Full-screen canvas that owns the game thread. It holds the decoded maze, images and
	 * per-player packed states, and turns keys into direction requests that the logic methods
	 * read.
	 */
	public class GameScreen extends GameCanvas implements Runnable {
		LicenseManager license = new LicenseManager();
		Pacman midlet;
		/**
		 * One int per maze cell, decoded from packedMap. The low four bits are the cell type: 1
		 * dot, 2 power pellet, 0 empty, 3 or more wall. Bit 0x10 marks cells that use the slow
		 * ghost speed, and bit 0x20 forbids turning up.
		 */
		int[] tileFlags;
		String titleLine;
		String subtitleLine;
		Graphics offscreen;
		Graphics currentGraphics;
		Image spriteSheet;
		Image mainSheet;
		Image mazeImage;
		Image cutsceneSheet;
		Image logoSheet;
		Image frameImage;
		Image titleImage;
		Image scoreSheet;
		Image scoreImage;
		Image[] splashImages = new Image[4];
		int splashFrame = 0;
		/**
		 * Bits of the last direction key pressed: 1 up, 2 down, 4 left, 8 right, 16 fire.
		 * applyKeyDirection turns them into a direction code.
		 */
		int keyMask;
		int selectedPlayer;
		Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Random random;
		byte[] levelRow;
		/**
		 * Requested directions. Entries 0–3 get fresh random values each frame and steer roaming
		 * ghosts; entry 4 (the focus slot in single play) holds the player's wanted turn. Entries
		 * 5–9 are the second bank used when more than one player plays.
		 */
		int[] ghostTargets = new int[10];
		int[] ghostColors = { -65536, -18210, -16711714, -18361, -16712192 };
		int[] scoreColors = { -16776968, -3663618, -124728, -2090984 };
		/**
		 * True for a ghost that findPlayerSlot maps to no player, so the built-in chase logic
		 * moves it. In single play all four are true.
		 */
		boolean[] ghostIdle = new boolean[4];
		int activeGhost;
		String messageA;
		String messageB;
		int playerCount;
		int currentPlayer;
		int focusGhost;
		int playerIndex;
		int frameToggle;
		int pendingMove;
		byte[] altKeyBits;
		byte[] keyBits;
		char[] playerNames;
		int[] scoreSnapshot;
		int selectedMaze;
		int lastMaze = -1;
		int lastSprite = -1;
		/**
		 * Five 98-byte buffers in packState's layout. Bytes 6–8 hold each player's score, which
		 * drawScoreboard reads directly.
		 */
		byte[][] playerStates = new byte[5][];
		/**
		 * Set by pauseApp while hidden. The main loop acts on it once the canvas is shown again,
		 * clearing commands and forcing a full redraw.
		 */
		boolean pendingReset = false;
		/**
		 * Number of empty loop passes the main loop burns after each frame wait, taken from an
		 * application property.
		 */
		int loopCounter;
		int[] ghostScreenX = new int[4];
		int[] ghostScreenY = new int[4];
		Graphics canvasGraphics = getGraphics();
		boolean painting;
		int keyState;
		boolean waitingInput;

		/**
		 * Ordered soft-key list. The first element is the left label and soft key, the last
		 * element the right.
		 */
		private Vector commands = new Vector(5, 1);
		private final Pacman owner;

		/**
		 * Starts a license HTTP request and moves to a waiting state: 40 or 43 for kind 0, 45 or
		 * 48 for kind 1, with mode 0 giving the lower value. pollInput then watches
		 * license.result, which is zeroed here so a stale result is not read.
		 */
		void launchUrl(int kind, int mode) {
			license.result = 0;
			owner.vars[6] = 0;
			OptionMenu.menuIndex = 16;
			OptionMenu.selectedIndex = 0;
			String key;
			if (kind == 0) {
				key = "H3GGAMEURL";
				owner.vars[3] = mode == 0 ? 40 : 43;
			} else {
				key = "H3GBUYGAME";
				owner.vars[3] = mode == 0 ? 45 : 48;
			}
			String appProperty = owner.getAppProperty(key);
			license.startRequest(appProperty, mode);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Loads maze data, tile-size dependent images and sprite tables, each only when it
		 * changed. lastMaze and lastSprite remember what is loaded, so re-entering the same maze
		 * at the same size reads nothing.
		 */
		private void loadMaze(int maze) {
			try {
				if (maze != this.lastMaze) {
					// The layer arrays are allocated once, on the first maze load, and then
					// refilled in place for every maze.
					if (Pacman.mazeLayout[10] == null) {
						Pacman.mazeLayout[0] = new short[1];
						Pacman.mazeLayout[1] = new short[2];
						Pacman.mazeLayout[2] = new short[2];
						Pacman.mazeLayout[3] = new short[2];
						Pacman.mazeLayout[4] = new short[2];
						Pacman.mazeLayout[5] = new short[2];
						Pacman.mazeLayout[6] = new short[4];
						Pacman.mazeLayout[7] = new short[4];
						Pacman.mazeLayout[8] = new short[4];
						Pacman.mazeLayout[9] = new short[4];
						Pacman.mazeLayout[10] = new short[4];
					}

					// Maze file /m<n>.dat. After the layers the stream continues straight into the
					// packed cells, so the reads below must stay in this order.
					InputStream resourceAsStream = getClass()
							.getResourceAsStream(
									(new StringBuffer()).append("/m")
											.append(maze).append(".dat")
											.toString());
					// Header: one byte of columns, one byte of rows, then a 16-bit big-endian dot
					// count.
					Pacman.mazeCols = resourceAsStream.read();
					Pacman.mazeRows = resourceAsStream.read();
					Pacman.dotCount = resourceAsStream.read() << 8
							| resourceAsStream.read();

					for (int layer = 0; layer <= 10; layer++) {
						for (int k = 0; k < Pacman.mazeLayout[layer].length; k++) {
							Pacman.mazeLayout[layer][k] = (short) resourceAsStream
									.read();
							// Layer 8 bytes are sign-extended so a corner target can sit above the
							// maze: 0xFE becomes -2 rather than 254.
							if (layer == 8
									&& (Pacman.mazeLayout[layer][k] & 0x80) != 0)
								Pacman.mazeLayout[layer][k] = (short) (Pacman.mazeLayout[layer][k] | 0xffffff00);
						}
					}

					// Bytes needed for two cells per byte with two wrap columns per row. For 28
					// columns and 31 rows this is 15 × 31 = 465 bytes, holding 930 cells.
					int packedSize = (Pacman.mazeCols + 2 >> 1)
							* Pacman.mazeRows;
					// Buffers only grow. A smaller maze reuses the larger arrays, and tileFlags
					// gets one int per nibble.
					if (Pacman.packedMap == null
							|| Pacman.packedMap.length < packedSize) {
						Pacman.packedMap = new byte[packedSize];
						tileFlags = new int[packedSize << 1];
					}
					new DataInputStream(resourceAsStream).readFully(Pacman.packedMap, 0, packedSize);
					resourceAsStream.close();
				}

				// The tile size depends on the player count as well as the maze, so this runs even
				// when the maze file was not reloaded.
				Pacman.tileSize = Pacman.mazeTileSizes[maze
						+ (playerCount > 1 ? 4 : 0)];
				Pacman.mazePixelWidth = Pacman.mazeCols * Pacman.tileSize;
				Pacman.mazePixelHeight = Pacman.mazeRows * Pacman.tileSize;

				// The maze picture is per maze and per tile size, e.g. /m2_8.png.
				if (maze != this.lastMaze || Pacman.tileSize != lastSprite) {
					mazeImage = Image
							.createImage((new StringBuffer())
									.append("/m").append(maze).append("_")
									.append(Pacman.tileSize).append(".png")
									.toString());
					// Builds two full-maze regions: region 0 at x 0 and region 1 just to its right
					// at x = maze width. drawMaze picks between them to flash the maze.
					Pacman.mazeRects[6] = Pacman.mazeRects[4] = Pacman.mazeRects[2] = (short) Pacman.mazePixelWidth;
					Pacman.mazeRects[3] = Pacman.mazeRects[7] = (short) Pacman.mazePixelHeight;
				}
				this.lastMaze = maze;
				// The offscreen maze buffer is recreated only on a size change. The horizontal
				// offset vars[70] centres it, e.g. (240 − 224) / 2 = 8 pixels.
				if (frameImage == null
						|| frameImage.getWidth() != Pacman.mazePixelWidth
						|| frameImage.getHeight() != Pacman.mazePixelHeight) {
					frameImage = Image.createImage(Pacman.mazePixelWidth,
							Pacman.mazePixelHeight);
					offscreen = frameImage.getGraphics();
					owner.vars[70] = (owner.vars[59] - Pacman.mazePixelWidth) >> 1;
				}

				// reload the sprite sheet when the tile size changes
				if (Pacman.tileSize != lastSprite) {
					// 396 shorts need 792 bytes. The 12 offset bytes come first in the file, then
					// the region table.
					byte[] bs = new byte[Pacman.spriteRegions.length << 1];
					InputStream resourceAsStream = getClass()
							.getResourceAsStream(
									(new StringBuffer())
											.append("/g").append(Pacman.tileSize)
											.append(".dat").toString());
					DataInputStream data = new DataInputStream(resourceAsStream);
					data.readFully(Pacman.spriteOffsets);
					data.readFully(bs);
					resourceAsStream.close();
					// Each region value is two big-endian bytes, so entry i comes from bytes 2i
					// and 2i+1.
					for (int i = 0; i < Pacman.spriteRegions.length; i++)
						Pacman.spriteRegions[i] = (short) readBigEndian(bs,
								i << 1, 2);
					spriteSheet = Image.createImage((new StringBuffer())
							.append("/g").append(Pacman.tileSize).append(".png")
							.toString());
					// Recorded only after the sheet image loads, so a failed load is retried on
					// the next call.
					lastSprite = Pacman.tileSize;
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Serialises the current player's variables into a playerStates buffer. Bytes 0–17 hold
		 * fixed fields and byte 18 onward holds one bit per dot. The layout must match unpackState
		 * exactly, and at most (98 − 18) × 8 = 640 dots fit.
		 */
		void packState(byte[] bs) {
			bs[0] = (byte) owner.vars[1];
			writeBigEndian(owner.vars[4], bs, 1, 2);
			writeBigEndian(owner.vars[5], bs, 3, 2);
			bs[5] = (byte) owner.vars[15];
			writeBigEndian(owner.vars[11], bs, 6, 3);
			bs[9] = (byte) owner.vars[23];
			// Byte 9 packs four small fields: vars[23] in bits 0–1, lives vars[28] in bits 2–3,
			// vars[37] in bit 4 and vars[38] in bits 5–6.
			bs[9] |= owner.vars[28] << 2;
			bs[9] |= owner.vars[37] << 4;
			bs[9] |= (owner.vars[38] & 3) << 5;
			bs[10] = (byte) owner.vars[25];
			writeBigEndian(owner.vars[85], bs, 11, 2);
			bs[13] = (byte) owner.vars[72];
			bs[13] |= owner.vars[73] << 1;
			bs[13] |= owner.vars[75] << 2;
			writeBigEndian(owner.vars[35], bs, 14, 4);

			// Dot bits start at byte 18. Each dot is ORed into bit 7 and shifted right after each
			// of the next dots, so after eight dots dot 0 sits in bit 0 and dot 7 in bit 7.
			int outIndex = 18, outByte = 0;
			int packIndex = 0;
			for (int dot = 0; dot < Pacman.dotCount; dot++) {
				int cell;
				// Walks packedMap cells in order until the next one of type 1, 2 or 7. These are
				// the cells that start with a dot, so the n-th stop is always the same cell for a
				// given maze.
				do {
					int packed = Pacman.packedMap[packIndex >> 1];
					if ((packIndex & 1) == 0)
						packed >>= 4;
					cell = packed & 0xf;
					packIndex++;
				} while (cell != 1 && cell != 2 && cell != 7);

				// Whether the dot is still there comes from tileFlags, not from packedMap, which
				// never changes after loading.
				int flag = tileFlags[packIndex - 1] & 0xf;
				if (flag == 1 || flag == 2)
					outByte |= 0x80;

				// A final partial byte is shifted down so its dots also start at bit 0. With 10
				// dots, dot 8 ends in bit 0 and dot 9 in bit 1 of byte 19.
				if (dot == Pacman.dotCount - 1 && (Pacman.dotCount - 1 & 7) != 7)
					outByte >>>= 7 - (Pacman.dotCount - 1 & 7);
				if ((dot & 7) != 7 && dot != Pacman.dotCount - 1)
					outByte >>>= 1;
				else {
					bs[outIndex++] = (byte) (0xff & outByte);
					outByte = 0;
				}
			}
		}

		/**
		 * Reverses packState: it restores the variables and rebuilds the dot bits of tileFlags,
		 * then points levelRow at the level's table row and requests a full redraw.
		 */
		void unpackState(byte[] bs) {
			owner.vars[1] = bs[0];
			owner.vars[4] = readBigEndian(bs, 1, 2);
			owner.vars[5] = readBigEndian(bs, 3, 2);
			owner.vars[15] = bs[5];
			owner.vars[11] = readBigEndian(bs, 6, 3);
			owner.vars[23] = bs[9] & 3;
			owner.vars[28] = bs[9] >> 2 & 3;
			owner.vars[37] = bs[9] >> 4 & 1;
			owner.vars[38] = bs[9] >> 5 & 3;
			owner.vars[25] = 0xff & bs[10];
			owner.vars[85] = readBigEndian(bs, 11, 2);
			owner.vars[72] = bs[13] & 1;
			owner.vars[73] = bs[13] >> 1 & 1;
			owner.vars[75] = bs[13] >> 2 & 1;
			owner.vars[35] = readBigEndian(bs, 14, 4);

			int inIndex = 18, inByte = 0;
			int unpackIndex = 0;
			// The bit for dot n is bit n mod 8 of byte 18 + n/8. A new byte is read every eighth
			// dot, and between reads the byte is shifted right one place.
			for (int dot = 0; dot < Pacman.dotCount; dot++) {
				if ((dot & 7) == 0)
					inByte = bs[inIndex++];
				else
					inByte >>>= 1;
				int cell;
				do {
					int packed = Pacman.packedMap[unpackIndex >> 1];
					if ((unpackIndex & 1) == 0)
						packed >>= 4;
					cell = packed & 0xf;
					unpackIndex++;
				} while (cell != 1 && cell != 2 && cell != 7);
				int flag = tileFlags[unpackIndex - 1] & 0xf;
				int newFlag;
				// A set bit restores the dot's type: 2 for a power-pellet cell, 1 for cell types 1
				// and 7. A clear bit removes both low bits.
				if ((inByte & 1) != 0) {
					if (cell == 2)
						newFlag = flag | 2;
					else
						newFlag = flag | 1;
				} else
					newFlag = flag & ~3;
				// The upper flag bits (0x10, 0x20) decoded from the maze are kept; only the low
				// nibble is replaced.
				tileFlags[unpackIndex - 1] = tileFlags[unpackIndex - 1] & ~0xf
						| newFlag;
			}

			// Table rows stop at 20, so every level from 20 upward plays with row 20.
			owner.vars[34] = owner.vars[25];
			if (owner.vars[34] > 20)
				owner.vars[34] = 20;
			levelRow = owner.levelTable[owner.vars[34]];
			owner.vars[0] = 2;
		}

		/**
		 * Saves the current player and moves round the players in turn, loading each one, until it
		 * finds one whose phase is not 26. After playerCount tries without a match it is back on
		 * the same player, still in phase 26, which stepState checks. With one player it just
		 * repacks and reloads the same state.
		 */
		void advancePlayer() {
			packState(playerStates[currentPlayer]);
			for (int i = playerCount - 1; i >= 0; i--) {
				currentPlayer++;
				if (currentPlayer >= playerCount)
					currentPlayer = 0;
				unpackState(playerStates[currentPlayer]);
				if (owner.vars[1] != 26)
					break;
			}
			updateFocus();
		}

		/**
		 * Reads count bytes as an unsigned big-endian number. Bytes 0x01, 0x02 give 258; with
		 * count 4 the top bit can make the result negative.
		 */
		int readBigEndian(byte[] bs, int offset, int count) {
			int value = 0;
			for (; count > 0; count--)
				value = value << 8 | 0xff & bs[offset++];
			return value;
		}

		/**
		 * Writes the low count bytes of value, last byte first. 0x012345 with count 2 stores 0x23,
		 * 0x45 and drops the 0x01.
		 */
		void writeBigEndian(int value, byte[] bs, int offset, int count) {
			int end = offset + count;
			for (; count > 0; count--) {
				end--;
				bs[end] = (byte) value;
				value >>>= 8;
			}
		}

		/**
		 * Pulls lastFrameTime back if the clock now reads earlier, so the next frameDelta is not
		 * negative.
		 */
		public void showNotify() {
			if (System.currentTimeMillis() < midlet.lastFrameTime)
				midlet.lastFrameTime = System.currentTimeMillis();
		}

		/**
		 * Overwrites record 1 with all 43 bytes. It relies on loadRecords having added that record
		 * on the first run.
		 */
		private void saveScore() {
			try {
				RecordStore store = RecordStore.openRecordStore("vs_pacman",
						true);
				store.setRecord(1, Pacman.saveData, 0, 43);
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		/**
		 * Called once from startApp, before the game thread exists.
		 */
		public void startGameThread() {
			// Yields until the canvas reports more than 260 pixels of height, i.e. until
			// full-screen mode has taken effect. The small font's height is then taken off the
			// bottom for the soft-key bar, leaving vars[60] as the playfield height.
			while ((owner.vars[60] = getHeight()) <= 260)
				Thread.yield();
			owner.vars[60] -= owner.vars[92];
			owner.vars[59] = getWidth();
			canvasGraphics.setColor(-16777216);
			canvasGraphics.fillRect(0, 0, owner.vars[59], owner.vars[60]);
			flushGraphics();
			new Thread(this).start();
		}

		/**
		 * Reads the tuning values from application properties. A missing numeric property makes
		 * Integer.parseInt throw and stops construction.
		 */
		public GameScreen(Pacman pacman) {
			super(false);
			owner = Pacman.this;
			setFullScreenMode(true);
			canvasGraphics = getGraphics();
			midlet = pacman;
			SpriteFont.loadSets(new int[] { 8 }, 8);
			Pacman.this.vars[92] = smallFont.getHeight();
			// stepShift becomes the movement unit shift; stepSize is 1 << stepShift, e.g. 2 for a
			// shift of 1.
			Pacman.this.stepShift = Integer.parseInt(Pacman.this
					.getAppProperty("NAMCO-DDSS"));
			Pacman.this.stepSize = 1 << Pacman.this.stepShift;
			// Iteration count for the empty busy loop after each frame wait in run().
			loopCounter = Integer.parseInt(Pacman.this
					.getAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
			// upscoreHtml is borrowed here to parse eight '|'-terminated tile sizes. For
			// "8|8|6|6|8|8|6|6|" each pass takes the number before the first '|' and drops it, so
			// the text needs at least eight separators.
			Pacman.this.upscoreHtml = Pacman.this
					.getAppProperty("NAMCO-PER-MAZE-CHRW");
			for (int i = 0; i < 8; i++) {
				Pacman.mazeTileSizes[i] = Integer.parseInt(Pacman.this
						.upscoreHtml.substring(0, Pacman.this.upscoreHtml
						.indexOf('|')));
				Pacman.this.upscoreHtml = Pacman.this.upscoreHtml
						.substring(Pacman.this.upscoreHtml.indexOf('|') + 1);
			}
			// The field now gets its real property value. Upscore stays disabled when the property
			// is missing or starts with n or N.
			Pacman.this.upscoreHtml = Pacman.this
					.getAppProperty("NAMCO-UPSCORE-HTML");
			if (Pacman.this.upscoreHtml != null) {
				char firstChar = Pacman.this.upscoreHtml.charAt(0);
				Pacman.this.upscoreEnabled = firstChar != 'n'
						&& firstChar != 'N';
			}

			// Authentication is on only when the property is exactly "Y".
			Pacman.this.authEnabled = Pacman.this.getAppProperty("NAMCO-AUTHON")
					.equals("Y");
			Pacman.this.authenticator = new SubscriptionChecker(
					Pacman.this.getAppProperty("NAMCO-AUTHON"),
					Pacman.this.getAppProperty("NAMCO-URL"),
					(new StringBuffer())
							.append(Pacman.this.getAppProperty("NAMCO-AUTH-HTML"))
							.append("&v=")
							.append(Pacman.this.getAppProperty("MIDlet-Version"))
							.toString(), Pacman.this
							.getAppProperty("NAMCO-AUTH-CMAX"),
					Pacman.this.getAppProperty("NAMCO-AUTH-TMAX"));
			// Scores are kept in tens throughout and multiplied by 10 when drawn, so the
			// configured high score is divided by 10 here.
			Pacman.this.hiScore = Integer.parseInt(Pacman.this
					.getAppProperty("NAMCO-HISCORE")) / 10;

			for (int i = 4; i >= 0; i--)
				playerStates[i] = new byte[98];

			// These alias rows 7 and 8, which run() fills in place later from data.dat, so the
			// aliases see the loaded values.
			Pacman.this.dirX = Pacman.this.directionTables[7];
			Pacman.this.dirY = Pacman.this.directionTables[8];
			Pacman.this.lastFrameTime = System.currentTimeMillis();
			random = new Random();
			subtitleLine = "";
			titleLine = "";
		}

		/**
		 * Reads the saved record, or creates it on the first run. Either way it leaves saveData
		 * and the sound setting vars[40] ready for run().
		 */
		private void loadRecords() {
			int recordCount = 0;
			try {
				RecordStore store = RecordStore.openRecordStore("vs_pacman",
						true);
				recordCount = store.getNumRecords();
				store.closeRecordStore();
			} catch (Exception e) {
			}
			// First run: sound on (2), a blank seven-character name, and the configured high score
			// placed in maze 0's slot only when upscore is enabled.
			if (recordCount == 0) {
				Pacman.saveData[0] = 2;
				owner.vars[40] = 2;
				char[] name = new char[7];
				for (int i = 6; i >= 0; i--)
					name[i] = ' ';
				if (owner.upscoreEnabled)
					writeBigEndian(owner.hiScore, Pacman.saveData, 13, 4);
				writeChars(name, 0, Pacman.saveData, 27);
				try {
					RecordStore store = RecordStore.openRecordStore(
							"vs_pacman", true);
					store.addRecord(Pacman.saveData, 0, 43);
					store.closeRecordStore();
				} catch (Exception e) {
				}
			} else {
				try {
					RecordStore store = RecordStore.openRecordStore(
							"vs_pacman", true);
					store.getRecord(1, Pacman.saveData, 0);
					store.closeRecordStore();
				} catch (Exception e) {
				}
				// vars[47] is the best score for the selected maze, at bytes 1 + 4·maze; maze 2
				// reads bytes 9–12.
				owner.vars[40] = Pacman.saveData[0];
				owner.vars[47] = readBigEndian(Pacman.saveData, 1 + (selectedMaze << 2), 4);
			}
		}

		/**
		 * Game thread. The setup runs in a fixed order, then the loop paces frames and runs
		 * pollInput and painting until running is cleared.
		 */
		public void run() {
			loadRecords();
			if (owner.vars[40] == 2)
				owner.sound.unmute();
			else
				owner.sound.mute();
			OptionMenu.setImageRegion(SpriteFont.getSetImage(8), 104, 0, 8, 8);
			ScrollableText.titleColor = -16711681;
			OptionMenu.textColor = -16711681;
			OptionMenu.itemColor = -2237184;
			OptionMenu.disabledColor = -8947968;
			OptionMenu.selectedColor = -256;
			OptionMenu.borderColor = -16776968;
			MultiTapField.allocate(19);
			MultiTapField.activeSlots[6] = true;

			String appProperty;
			String property;
			// The device locale is used only when runtime localisation is on, and only its first
			// two letters, e.g. "de-DE" gives "de".
			if ((appProperty = owner.getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null
					&& appProperty.charAt(0) == 'Y')
				property = System.getProperty("microedition.locale");
			else
				property = null;
			if (property != null)
				property = property.substring(0, 2);
			// A locale missing from the available list falls back to the default language. With no
			// default either, selectLanguage blocks on a menu until the user picks one.
			if (property == null
					|| owner.getAppProperty("NAMCO-AVAILABLE-LANGUAGES")
							.indexOf(property) == -1)
				property = owner.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
			if (property != null)
				owner.localStrings = new LocalStrings(property);
			else
				selectLanguage();
			owner.initCommands();
			// State -1 paints titleLine and subtitleLine as two centred lines, used for the check
			// and error messages below.
			owner.vars[3] = -1;

			addCommand(Pacman.getSpaceCommand(owner));
			addCommand(Pacman.getEndCommand(owner));

			if (owner.authEnabled) {
				titleLine = owner.localStrings.checkSubscription1;
				subtitleLine = owner.localStrings.checkSubscription2;
				Pacman.screen.repaintSafe();
			}

			// Status -3 means the check is still pending; updateAttempts is called until it
			// changes.
			while (owner.authenticator.status == -3)
				owner.authenticator.updateAttempts();

			// A status of 0 or below shows an error and then only waits for the app to be
			// destroyed; the game never loads.
			if (owner.authenticator.status <= 0) {
				switch (owner.authenticator.status) {
				case -2:
					titleLine = owner.localStrings.errNReg1;
					subtitleLine = owner.localStrings.errNReg2;
					break;
				case -1:
					titleLine = owner.localStrings.errNet1;
					subtitleLine = owner.localStrings.errNet2;
					break;
				case 0:
					titleLine = owner.localStrings.errHttp1;
					subtitleLine = owner.localStrings.errHttp2;
					break;
				default:
					break;
				}
				Pacman.screen.repaintSafe();
				while (owner.running)
					Thread.yield();
			} else if (owner.authenticator.status == 2) {
				titleLine = owner.localStrings.newVersion1;
				subtitleLine = owner.localStrings.newVersion2;
				Pacman.screen.repaintSafe();
				try {
					Thread.sleep(4000L);
				} catch (InterruptedException e) {
				}
			}
			if (owner.running) {
				// Page 4 of the scrolling text becomes the about page, built from the MIDlet name,
				// vendor and version, each centred via the %C% prefix.
				ScrollableText.lines[4] = (new String[] {
						(new StringBuffer()).append("%C%")
								.append(owner.getAppProperty("MIDlet-Name"))
								.toString(),
						(new StringBuffer()).append("%C%")
								.append(owner.getAppProperty("MIDlet-Vendor"))
								.toString(),
						(new StringBuffer())
								.append("%C%VERSION ")
								.append(owner.getAppProperty("MIDlet-Version"))
								.toString() });
				int width = owner.vars[59];
				int height = owner.vars[60];
				ScrollableText.wrapAll(smallFont, width, height);
				OptionMenu.wrapAllHeaders(smallFont, width, height);
				titleLine = owner.localStrings.loading;
				subtitleLine = owner.localStrings.pleaseWait;
				owner.vars[42] = 0;
				// State 1 draws the loading bar, and vars[42] is its percentage, raised after each
				// resource.
				owner.vars[3] = 1;
				Pacman.screen.repaintSafe();
				try {
					if (owner.running) {
						mainSheet = Image.createImage("/mp.png");
						owner.vars[42] = 10;
						Pacman.screen.repaintSafe();
					}
					if (owner.running) {
						cutsceneSheet = Image.createImage("/cb.png");
						owner.vars[42] = 20;
						Pacman.screen.repaintSafe();
					}
					if (owner.running) {
						logoSheet = Image.createImage("/logos.png");
						owner.vars[42] = 30;
						Pacman.screen.repaintSafe();
					}

					String[] splashNames;
					if (owner.running
							&& owner.getAppProperty(
									"NAMCO-ENABLE-SPLASH-SCREEN").toUpperCase()
									.equals("Y")) {
						// The three splash pictures go into slots 0–2 and slot 3 repeats slot 1,
						// so the four-frame splash loop shows 0, 1, 2, 1.
						splashNames = new String[] { "/s1.png", "/s3.png",
								"/s2.png" };
						for (int i = 0; i < splashNames.length; i++) {
							splashImages[i] = Image.createImage(splashNames[i]);
							owner.vars[42] += 10;
							Pacman.screen.repaintSafe();
						}
						splashImages[3] = splashImages[1];
					}
					owner.vars[42] = 65;
					Pacman.screen.repaintSafe();

					if (owner.running) {
						// data.dat is 268 bytes: 11×4 direction bytes, 7×8 difficulty bytes, then
						// 8×21 level bytes.
						byte[] bs = new byte[268];
						InputStream resourceAsStream = getClass().getResourceAsStream("/data.dat");
						new DataInputStream(resourceAsStream).readFully(bs);
						resourceAsStream.close();
						int pos = 0;
						for (int i = 0; i < 11; i++) {
							for (int j = 0; j < 4; j++)
								owner.directionTables[i][j] = bs[pos++];
						}
						for (int i = 0; i < 7; i++) {
							for (int j = 0; j < 8; j++)
								owner.difficultyTable[i][j] = bs[pos++];
						}
						// Level data is stored column by column, so the inner loop fills one
						// column across all 21 rows.
						for (int i = 0; i < 8; i++) {
							for (int j = 0; j < 21; j++)
								owner.dataRows[j][i] = bs[pos++];
						}
						// rowTable shares rows 1–20 with dataRows, but row 0 is a separate copy
						// whose column 6 is forced to 1.
						System.arraycopy(owner.dataRows, 1, owner.rowTable, 1, 20);
						owner.rowTable[0] = new byte[8];
						System.arraycopy(owner.dataRows[0], 0,
								owner.rowTable[0], 0, 8);
						owner.rowTable[0][6] = 1;
						owner.vars[42] = 70;
						Pacman.screen.repaintSafe();

						int[] volumes = { 8, 1, 1, 6, 8, 6, 6, 8 };
						int[] loopCounts = { 1, 1, 1, 1, 1, 1, 1, 1 };
						String[] soundNames = new String[8];
						for (int i = 7; i >= 0; i--)
							soundNames[i] = (new StringBuffer()).append("snd/p")
									.append(i).append(".mid").toString();
						// Eight MIDI clips snd/p0.mid to snd/p7.mid. loadNext is called until it
						// reports nothing left to load.
						owner.sound.setItems(soundNames, new int[8],
								volumes, loopCounts);
						while (owner.sound.loadNext() > 0)
							;
					}
				} catch (Exception e) {
				}
				if (owner.running) {
					owner.vars[42] = 100;
					Pacman.screen.repaintSafe();
					// The splash runs for three seconds, changing frame every 100 ms: frame =
					// elapsed / 100 mod 4.
					if (owner.getAppProperty("NAMCO-ENABLE-SPLASH-SCREEN")
							.toUpperCase().equals("Y")) {
						owner.vars[3] = 2;
						long splashStart = System.currentTimeMillis();
						while (System.currentTimeMillis() - splashStart < 3000L) {
							splashFrame = (int) (System.currentTimeMillis() - splashStart) / 100 % 4;
							Pacman.screen.repaintSafe();
						}
					}
					startGame();
					// After the title is set up, an expired timed play with no purchase and
					// license state 5 sends the user to the license menu (state 39), with menu 15
					// or 14 chosen by whether an expiry exists.
					if (Pacman.saveData[41] != 0
							&& Pacman.saveData[42] == 0
							&& license.checkState() == 5) {
						clearCommands();
						addCommand(Pacman.getSpaceCommand(owner));
						addCommand(Pacman.getEndCommand(owner));
						if (license.getExpiry() == 0L)
							OptionMenu.menuIndex = 15;
						else
							OptionMenu.menuIndex = 14;
						OptionMenu.selectedIndex = 0;
						owner.vars[3] = 39;
					}
					splashImages = null;
					System.gc();
				}
			}
			// Main loop. While hidden it calls pauseApp every pass; while shown it runs one frame
			// of input and logic, one paint and a timed wait.
			while (owner.running) {
				if (!isShown())
					owner.pauseApp();
				if (isShown()) {
					if (pendingReset) {
						clearCommands();
						owner.vars[0] = 2;
						pendingReset = false;
					}
					pollInput();
					Pacman.screen.repaintSafe();
					// Waits until vars[86] milliseconds have passed since the last frame, unless
					// frameToggle is set. currentTime keeps the elapsed value.
					do {
						Thread.yield();
					} while (frameToggle == 0
							&& (owner.currentTime = System.currentTimeMillis()
									- owner.lastFrameTime) < owner.vars[86]);
					for (int i = 0; i < loopCounter; i++)
						;
					if (pendingMove == Integer.MAX_VALUE) {
						owner.vars[98] = 0;
						owner.vars[49] = 0;
						// Timers count down only when the last frame took under three seconds, so
						// a long stall (e.g. after a resume) does not skip them.
						if (owner.frameDelta < 3000)
							switch (owner.vars[3]) {
							case 10:
								// While vars[13] is set (the short pause after eating a ghost),
								// ghost, bonus and phase timers are frozen; only vars[85] below
								// keeps running.
								if (owner.vars[13] == 0) {
									for (int i = 0; i < 4; i++) {
										int[] ghost = owner.ghosts[i];
										if (ghost[12] > 0)
											ghost[12] -= owner.frameDelta;
										if (ghost[12] < 0)
											ghost[12] = 0;
									}

									if (owner.vars[24] > 0)
										owner.vars[24] -= owner.frameDelta;
									if (owner.vars[24] < 0)
										owner.vars[24] = 0;
									// vars[29] is the time since the last dot, used to release
									// ghosts. It grows only while fewer than three ghosts have
									// been released, and vars[32] times the scatter/chase phase.
									if (owner.vars[12] < 3)
										owner.vars[29] += owner.frameDelta;
									if (owner.vars[31] < 7)
										owner.vars[32] += owner.frameDelta;
									if (owner.vars[1] == 24 && owner.vars[97] > 0)
										owner.vars[97] -= owner.frameDelta;
									for (int i = 3; i >= 0; i--) {
										owner.ghosts[i][15] -= owner.frameDelta;
										if (owner.ghosts[i][15] < 0)
											owner.ghosts[i][15] = 0;
									}
								}
								if (owner.vars[85] > 0)
									owner.vars[85] -= owner.frameDelta;
								if (owner.vars[85] < 0)
									owner.vars[85] = 0;

								// When this play time reaches 45000 ms without the limit flag set,
								// play ends: the flag is saved and the user is sent to license
								// menu 15 in state 39.
								owner.menuIndex += owner.frameDelta;
								if (Pacman.saveData[41] == 0
										&& owner.menuIndex >= 45000) {
									owner.sound.clear();
									owner.sound.play(3, true);
									if (playerCount > 1) {
										stopLink();
										releaseLink();
									}
									clearCommands();
									Pacman.saveData[41] = 1;
									saveScore();
									addCommand(Pacman.getSpaceCommand(owner));
									addCommand(Pacman.getEndCommand(owner));
									OptionMenu.menuIndex = 15;
									OptionMenu.selectedIndex = 0;
									owner.vars[3] = 39;
								}
								break;
							case 12:
							case 13:
							case 25:
							case 26:
							case 29:
							case 33:
							case 34:
							case 35:
							case 36:
								if (owner.vars[85] > 0)
									owner.vars[85] -= owner.frameDelta;
								if (owner.vars[85] < 0)
									owner.vars[85] = 0;
								break;
							default:
								break;
							}

						// The frame delta is measured from the previous frame's end, and
						// lastFrameTime is reset for the next wait.
						if (frameToggle == 0 || scoreSnapshot == null)
							owner.frameDelta = (int) (System.currentTimeMillis() - owner.lastFrameTime);
						owner.lastFrameTime = System.currentTimeMillis();
						// Frame counter, used for blinking, animation and the waiting-dots
						// animation.
						owner.vars[6]++;
					}
				}
			}
			license.validate();
			owner.notifyDestroyed();
		}

		/**
		 * Starts a new game on the given maze. It loads the maze, resets positions, ghosts and
		 * tiles, gives 3 lives, enters play state 10, and copies the fresh state into every
		 * player's buffer.
		 */
		private void resetLevel(int level) {
			int[] vars = owner.vars;
			owner.vars[1] = vars[35] = vars[75] = vars[6] = vars[4] = vars[25] = vars[34] = vars[52] = vars[11] = vars[37] = vars[23] = 0;
			currentPlayer = 0;
			levelRow = owner.levelTable[0];
			loadMaze(level);
			updateFocus();
			resetPositions();
			resetGhosts(0);
			decodeTiles();
			owner.vars[28] = 3;
			owner.vars[21] = 0;
			owner.vars[3] = 10;
			owner.vars[0] = 2;
			// Each player's buffer gets the same starting snapshot, so advancePlayer later loads a
			// full board for every player.
			for (int i = playerCount - 1; i >= 0; i--)
				packState(playerStates[i]);
			// Vertical offset vars[71] centres the maze plus the level icon row below and the
			// score line above (8 for one player, 40 otherwise), then moves down by 8.
			int h = Pacman.mazePixelHeight + Pacman.iconRects[71] + 2;
			int w = playerCount == 1 ? 8 : 40;
			owner.vars[71] = (owner.vars[60] - (h + w)) >> 1;
			owner.vars[71] += 8;
			owner.menuIndex = 0;
		}

		private void reserved() {
		}

		/**
		 * Advances the play phase in vars[1] once per frame. Phase 23 is a generic wait: when the
		 * vars[85] countdown reaches 0 it jumps to the phase stored in vars[15]. Most phases set
		 * up a screen, load a delay and go to 23. Nothing advances during the pause after eating a
		 * ghost.
		 */
		public void stepState() {
			if (owner.vars[13] != 0)
				return;
			switch (owner.vars[1]) {
			// Start of game: show the PLAYER ONE and READY labels, play the start tune, then after
			// 2300 ms go to phase 1 with vars[38] = 0.
			case 0:
				owner.vars[73] = 1;
				owner.vars[72] = 1;
				owner.sound.play(0, true);
				owner.vars[38] = 0;
				owner.vars[15] = 1;
				owner.vars[85] = 2300;
				owner.vars[1] = 23;
				break;
			case 1:
				{
				owner.vars[73] = 0;
				resetGhosts(1);
				resetPositions();
				owner.vars[27] = 1;
				owner.vars[72] = 1;
				// vars[38] says why a life starts: 2 means a restart after losing a life (dots
				// kept, release counter cleared), 0 means a new game (a life taken from the
				// reserve), and 1 means the next level (tiles redecoded, level raised).
				if (owner.vars[38] == 2) {
					owner.vars[12] = 0;
					owner.vars[0] = 2;
				} else {
					owner.vars[4] = 0;
					owner.vars[14] = 0;
					owner.vars[23] = 0;
					owner.vars[0] = 16;
					updateGhostCount();
					if (owner.vars[38] == 0) {
						owner.vars[28]--;
						owner.vars[0] = 16;
					} else {
						decodeTiles();
						owner.vars[0] = 2;
						owner.vars[25]++;
						owner.vars[34] = owner.vars[25];
						if (owner.vars[34] > 20)
							owner.vars[34] = 20;
						levelRow = owner.levelTable[owner.vars[34]];
						owner.sound.stop();
					}
				}
				keyMask = 0;
				// Requested directions reset to 2 (left) for every slot except ghost 2, which gets
				// 0 (right), in both banks.
				for (int i = 3; i >= 0; i--)
					ghostTargets[5 + i] = ghostTargets[i] = i == 2 ? 0 : 2;
				ghostTargets[9] = ghostTargets[4] = 2;
				owner.vars[5] = 0;
				owner.vars[13] = 0;
				owner.vars[85] = 2500;
				owner.vars[15] = 2;
				owner.vars[1] = 23;
				owner.vars[3] = 10;
				clearCommands();
				addCommand(Pacman.getPauseCommand(owner));
				}
				break;
			// Play begins (phase 24). Ghost 0 starts roaming (state 1), ghost 1 leaves the house
			// (7) and ghosts 2 and 3 wait inside it (5). The phase timers and idle timer are
			// cleared.
			case 2:
				{owner.vars[72] = 0;
				owner.vars[27] = 2;
				owner.ghosts[0][8] = 1;
				owner.ghosts[0][14] = 0;
				owner.ghosts[1][8] = 7;
				owner.ghosts[2][8] = 5;
				owner.ghosts[3][8] = 5;
				// In multiplayer, once fewer than 16 dots remain, the timed removal of the last
				// dots in pollInput starts at 1800 ms.
				if (playerCount > 1 && owner.vars[4] > Pacman.dotCount - 16)
					owner.vars[97] = 1800;
				owner.vars[1] = 24;
				owner.vars[31] = 0;
				owner.vars[32] = 0;
				owner.vars[62] = 0;
				owner.vars[29] = 0;
				}
				break;
			// Maze cleared: ghosts stop moving, and after 2000 ms phase 4 starts the flashing.
			case 3:
				reserved();
				owner.vars[27] = 1;
				owner.ghosts[0][8] = 0;
				owner.ghosts[1][8] = 0;
				owner.ghosts[2][8] = 0;
				owner.ghosts[3][8] = 0;
				owner.vars[85] = 2000;
				owner.vars[15] = 4;
				owner.vars[1] = 23;
				break;
			// Phases 4–11 flash the maze, each 500 ms. vars[0] alternates between 4 and 5 by the
			// phase's low bit, which picks maze frame 1 or 0, and phase 11 leads to 12.
			case 4:
				{owner.vars[21] = 0;
				resetGhosts(0);}
				// intentional fall-through
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				owner.vars[0] = 4 + (owner.vars[1] & 1);
				owner.vars[85] = 500;
				owner.vars[15] = owner.vars[1] + 1;
				owner.vars[1] = 23;
				break;
			// Level end. If the play limit has not been reached, play time is pushed to the limit
			// and the phase stays here until state 10's timer path ends play. Otherwise the level
			// either goes straight to the next level or queues an intermission.
			case 12:
				{owner.menuIndex = 45000;
				if (Pacman.saveData[41] == 0)
					return;
				owner.vars[76] = 0;
				// The intermission number counts through the fall-through: level value 1 gives 1,
				// 4 gives 2, and 8, 12 or 16 give 3. Any other value skips the intermission.
				switch (owner.vars[25]) {
				default:
					owner.vars[38] = 1;
					owner.vars[1] = 1;
					owner.vars[0] = 2;
					return;
				case 16:
				case 12:
				case 8:
					owner.vars[76]++;
				case 4:
					owner.vars[76]++;
				case 1:
					break;
				}
				owner.vars[76]++;
				owner.vars[38] = 1;
				owner.vars[1] = 27;}
				break;
			// The player was caught: freeze for 1000 ms, then start the death animation.
			case 13:
				reserved();
				owner.vars[85] = 1000;
				owner.vars[15] = 14;
				owner.vars[1] = 23;
				break;
			// Death animation: player frame 9, ghosts hidden (mode 0), bonus cleared, death sound
			// played.
			case 14:
				{owner.vars[21] = 9;
				owner.ghosts[0][7] = 0;
				owner.ghosts[1][7] = 0;
				owner.ghosts[2][7] = 0;
				owner.ghosts[3][7] = 0;
				owner.vars[24] = 0;
				owner.vars[85] = 100;
				owner.vars[15] = 15;
				owner.vars[1] = 23;
				owner.vars[0] = 2;
				owner.sound.play(4, true);
				}
				break;
			// Each 100 ms step raises the frame and returns to the same phase, until frame 19,
			// which waits a further 100 ms and goes to phase 19.
			case 15:
			case 16:
			case 17:
			case 18:
				owner.vars[21]++;
				owner.vars[85] = 100;
				if (owner.vars[21] >= 19) {
					owner.vars[85] += 100;
					owner.vars[15] = 19;
				} else
					owner.vars[15] = owner.vars[1];
				owner.vars[1] = 23;
				break;
			// Takes a life. Below zero leads to game over (phase 20). Otherwise the life restarts
			// with vars[38] = 2 after handing the turn to the next player.
			case 19:
				owner.vars[27] = 0;
				owner.vars[28]--;
				if (owner.vars[28] < 0) {
					owner.vars[27] = 0;
					resetGhosts(0);
					owner.vars[1] = 20;
					owner.vars[28] = 0;
					break;
				}
				owner.vars[38] = 2;
				owner.vars[1] = 1;
				advancePlayer();
				if (playerCount > 1)
					nextPlayer();
				break;
			// Game over: a single player's score that beats the maze best is saved. Upscore data
			// is recorded only for maze 3 when the score reaches the configured high score. GAME
			// OVER shows for 2000 ms, then phase 26.
			case 20:
				{owner.vars[27] = 0;
				owner.vars[0] = 9;
				owner.vars[75] = 1;
				int score = owner.vars[11];
				if (owner.vars[47] < score && playerCount <= 1) {
					owner.vars[47] = score;
					if (owner.upscoreEnabled && score >= owner.hiScore
							&& selectedMaze == 3) {
						Pacman.saveData[25] = 1;
						writeBigEndian(owner.vars[25], Pacman.saveData, 17, 2);
					}
					writeBigEndian(score, Pacman.saveData, 1 + (selectedMaze << 2),
							4);
					saveScore();
				}
				owner.vars[85] = 2000;
				owner.vars[15] = 26;
				owner.vars[1] = 23;}
				break;
			// Frame-count wait: after vars[2] frames it jumps to vars[15].
			case 22:
				owner.vars[2]--;
				if (owner.vars[2] == 0)
					owner.vars[1] = owner.vars[15];
				break;
			// Timed wait used by most phases, driven by vars[85], which run() counts down.
			case 23:
				if (owner.vars[85] == 0)
					owner.vars[1] = owner.vars[15];
				break;
			// Turn end. If every player's phase is 26 the game is over: a single player returns to
			// the title; several players get a ranking and state 37.
			case 26:
				advancePlayer();
				if (owner.vars[1] == 26) {
					owner.menuIndex = 45000;
					if (playerCount <= 1) {
						startGame();
						break;
					}
					clearCommands();
					owner.vars[10] = 0;
					// Builds vars[10] as three bits per place, picking the lowest remaining score
					// each round and shifting it up. The highest scorer ends in the lowest three
					// bits: scores {5, 9} give 0b000001.
					int[] keys = new int[playerCount];
					int best = 0;
					for (int i = playerCount - 1; i >= 0; i--)
						keys[i] = readBigEndian(playerStates[i], 6, 3);
					for (int i = playerCount - 1; i >= 0; i--) {
						owner.vars[10] <<= 3;
						int min = Integer.MAX_VALUE;
						for (int j = playerCount - 1; j >= 0; j--) {
							if (keys[j] < min) {
								best = j;
								min = keys[j];
							}
						}
						owner.vars[10] |= best;
						keys[best] = Integer.MAX_VALUE;
					}
					owner.vars[3] = 37;
					owner.sound.play(8, true);
					keyMask = 0;
					waitingInput = true;
					break;
				}
				if (playerCount > 1)
					nextPlayer();
				break;
			// Intermission: the normal frame wait is stored in vars[46] and replaced by the
			// property value, the music starts, and state 13 runs the animation for frameTimes[n −
			// 1] ms.
			case 27:
				owner.vars[46] = owner.vars[86];
				owner.vars[86] = Integer.parseInt(owner
						.getAppProperty("NAMCO-CBWT"));
				owner.sound.play(7, true);
				owner.vars[85] = Pacman.frameTimes[owner.vars[76] - 1];
				owner.vars[1] = 29;
				owner.vars[77] = 0;
				clearCommands();
				owner.vars[3] = 13;
				owner.vars[0] = 2;
				break;
			// When the intermission timer ends, the normal frame wait comes back and phase 1
			// starts the next level.
			case 29:
				if (owner.vars[85] == 0) {
					owner.vars[1] = 1;
					owner.vars[86] = owner.vars[46];
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Gives the next player a 4000 ms hand-over screen in state 35.
		 */
		private void nextPlayer() {
			clearCommands();
			owner.vars[85] = 4000;
			owner.vars[3] = 35;
		}

		/**
		 * Returns to the title (state 3, phase 0). It reloads the logic steps per frame (vars[87])
		 * and the frame wait (vars[86]), and sets the Menu and End soft keys.
		 */
		private void startGame() {
			playerCount = 1;
			selectedPlayer = -1;
			waitingInput = false;
			pendingMove = Integer.MAX_VALUE;
			owner.vars[87] = Integer.parseInt(owner.getAppProperty("NAMCO-LOOP"));
			owner.vars[86] = Integer.parseInt(owner.getAppProperty("NAMCO-WAIT"));
			ScrollableText.scrollStep = 2048;
			owner.vars[1] = 0;
			owner.vars[3] = 3;
			owner.sound.clear();
			owner.vars[27] = 0;
			owner.vars[0] = 1;
			owner.vars[35] = 0;
			clearCommands();
			addCommand(Pacman.getMenuCommand(owner));
			addCommand(Pacman.getEndCommand(owner));
			Pacman.setCurrentCommand(owner, null);
		}

		private void restartGame() {
			saveAndShowHighscore();
		}

		/**
		 * Stops sound and link activity and opens scrolling page 10 in state 31 with Back.
		 */
		private void saveAndShowHighscore() {
			pendingMove = Integer.MAX_VALUE;
			waitingInput = false;
			owner.sound.clear();
			clearCommands();
			stopLink();
			releaseLink();
			ScrollableText.pageIndex = 10;
			addCommand(Pacman.getSpaceCommand(owner));
			addCommand(Pacman.getBackCommand(owner));
			owner.vars[3] = 31;
		}

		/**
		 * Expands every packed cell to an int. Type 5 becomes 0x10, 6 becomes 0x20 and 7 becomes
		 * 0x21 (a dot in a no-up cell), so the low nibble keeps the dot test and the flags sit
		 * above it.
		 */
		public void decodeTiles() {
			int count = (Pacman.mazeCols + 2) * Pacman.mazeRows;
			for (int i = 0; i < count; i++) {
				int packed = Pacman.packedMap[i >> 1];
				if ((i & 1) == 0)
					packed >>= 4;
				int cell = packed & 0xf;
				if (cell == 5)
					cell = 16;
				if (cell == 6)
					cell = 32;
				if (cell == 7)
					cell = 33;
				tileFlags[i] = cell;
			}
		}

		/**
		 * Ghosts released at the start of a life: level + 1, capped at 3. Level 0 marks ghost 1
		 * only; level 2 or higher marks ghosts 1–3.
		 */
		public void updateGhostCount() {
			owner.vars[12] = owner.vars[25] + 1;
			if (owner.vars[12] > 3)
				owner.vars[12] = 3;
			for (int i = 1; i <= owner.vars[12]; i++)
				owner.ghosts[i][11] = 1;
		}

		/**
		 * Puts every ghost back in its start cell with the given mode. x is col·8 + 8, half a tile
		 * right of the cell centre, and y is row·8 + 4.
		 */
		public void resetGhosts(int speed) {
			for (int i = 0; i < 4; i++) {
				int[] ghost = owner.ghosts[i];
				ghost[0] = Pacman.mazeLayout[9][i] * 8 + 4 + 4;
				ghost[1] = Pacman.mazeLayout[10][i] * 8 + 4;
				ghost[2] = ghost[0];
				ghost[3] = ghost[2];
				ghost[4] = ghost[1];
				ghost[5] = owner.directionTables[9][i];
				// Two sprites per direction from a base of i·8, or 32 for the current player's own
				// ghost in multiplayer. Ghost 2 facing down (1) uses 16 + 2 = 18.
				ghost[6] = (playerCount != 1 && i == currentPlayer ? 32 : i * 8)
						+ (ghost[5] << 1);
				ghost[7] = speed;
				ghost[8] = 0;
				ghost[11] = 0;
				ghost[10] = 0;
				ghost[9] = 0;
				ghost[12] = 0;
				ghost[13] = 0;
				ghost[14] = 1;
				ghost[15] = 0;
			}
			owner.vars[89] = owner.vars[90] = Pacman.tileSize * 7;
		}

		/**
		 * Moves each ghost one frame. A speed accumulator decides whether it steps this tick; on a
		 * step it handles scare and reversal flags, chooses a direction from its state, moves,
		 * wraps horizontally and checks the bonus item.
		 */
		public void moveGhosts() {
			for (int i = 0; i < 4; i++) {
				boolean wasIdle = false;
				boolean idle = ghostIdle[i];
				int[] ghost = owner.ghosts[i];
				// During the pause after eating a ghost, only ghosts returning home (mode 3) keep
				// moving.
				if (owner.vars[13] != 0 && ghost[7] != 3)
					continue;
				// State 11 marks a ghost just eaten in checkPellets; it becomes a returning ghost
				// heading for the door (state 4).
				if (ghost[8] == 11) {
					ghost[8] = 4;
					ghost[7] = 3;
					continue;
				}

				int tile = tileAtPos(ghost[0], ghost[1]);
				// A ghost steps each time its accumulator passes 32. Returning ghosts add 32 every
				// tick; others add a table speed, so 24 per tick gives 3 steps in 4 ticks.
				if (ghost[7] == 3)
					ghost[13] += 32;
				else {
					int speedIndex;
					// Speed column: 6 on 0x10 cells, 1 + vars[14] for ghost 0 when that is set, 3
					// while the ghost has bonus credit ([15]), and otherwise 3 + mode.
					if ((tile & 0x10) != 0)
						speedIndex = 6;
					else if (i == 0 && owner.vars[14] != 0 && ghost[7] != 2)
						speedIndex = 1 + owner.vars[14];
					else if (ghost[15] > 0 && ghost[7] != 2)
						speedIndex = 3;
					else
						speedIndex = 3 + ghost[7];
					// Player-driven ghosts read the speed row one above the level's, capped at row
					// 3.
					int level = levelRow[6];
					if (!idle && ++level > 3)
						level = 3;
					ghost[13] += owner.difficultyTable[level][speedIndex];
					if (ghost[15] > 0 && ghost[7] == 2)
						ghost[13] += 2;
				}
				if (ghost[13] >= 32) {
					ghost[13] -= 32;
					// [9] is set when a power pellet is eaten. On the next step, a positive scare
					// time (levelRow[4] seconds) makes the ghost edible, and a roaming ghost
					// outside the house reverses.
					if (ghost[9] == 1) {
						ghost[9] = 0;
						ghost[10] = 0;

						if (ghost[7] != 3) {
							ghost[12] = levelRow[4] * 1000;
							if (ghost[8] >= 1 && ghost[8] <= 3) {
								if (ghost[12] != 0)
									ghost[8] = 3;
								if (ghost[14] == 0 && ghost[7] != 3 && idle)
									ghost[5] ^= 2;
							}

							if (ghost[12] != 0)
								ghost[7] = 2;
						}
					} else if (ghost[10] == 1) {
						// [10] is set by setGhostMode on a scatter/chase change, and makes a
						// roaming ghost outside the house reverse.
						ghost[10] = 0;
						if ((ghost[8] == 1 || ghost[8] == 2)
								&& ghost[14] == 0 && ghost[7] != 3 && idle)
							ghost[5] ^= 2;
					}
					if (ghost[8] != 0) {
						// Ghosts in the house follow scripted states 5–10. Player-driven ghosts in
						// states 1–3 take their player's requested turn, and chooseDirectionAt
						// returning true stops them this step. All others choose only at tile
						// centres (both coordinates 4 mod 8).
						if (ghost[14] == 1)
							switch (ghost[8]) {
							case 5:
								// + binds tighter than <<, so this is (doorRow + 2)·8 + 4. A
								// released ghost centred vertically moves on to state 6; otherwise
								// it bounces between rows door + 2 and door + 3.
								if (ghost[11] == 1
										&& (Pacman.mazeLayout[2][1] + 2 << 3) + 4 == ghost[1]) {
									ghost[11] = 2;
									ghost[8] = 6;
									if (i == 2)
										ghost[5] = 0;
									if (i == 3)
										ghost[5] = 2;
								} else if (ghost[1] < Pacman.mazeLayout[2][1] + 2 << 3)
									ghost[5] = 1;
								else if (ghost[1] > Pacman.mazeLayout[2][1] + 3 << 3)
									ghost[5] = 3;
								break;

							// Moves across to the door column and then turns up into state 7.
							case 6:
								if ((Pacman.mazeLayout[2][0] << 3) + 4 + 2 == ghost[0]) {
									ghost[8] = 7;
									ghost[5] = 3;
								}
								break;

							// Rises until one row above the door, snaps there and leaves the
							// house. Player-driven ghosts with a pending turn choose it at once;
							// others head left.
							case 7:
								if (ghost[11] != 0) {
									if (ghost[11] < 3)
										ghost[5] = 3;
									ghost[11] = 3;
									if (ghost[1] <= (Pacman.mazeLayout[2][1] - 1 << 3) + 4) {
										ghost[1] = (Pacman.mazeLayout[2][1] - 1 << 3) + 4;
										ghost[11] = 0;
										ghost[14] = 0;
										setGhostMode(i, false);
										ghost[0] -= 2;
										if (!idle
												&& (ghostTargets[i] & 1) == 0) {
											chooseDirectionAt(i);
											break;
										}
										ghost[5] = 2;
									}
								} else if (ghost[1] < (Pacman.mazeLayout[2][1] + 1 << 3) + 4 + 2)
									ghost[5] = 1;
								else if (ghost[1] > (Pacman.mazeLayout[2][1] + 3 << 3) + 4 - 2)
									ghost[5] = 3;
								break;

							// A returned ghost reaches the middle row: ghosts 0 and 1 go straight
							// back out, ghost 2 moves left and ghost 3 right towards their waiting
							// slots.
							case 8:
								if (ghost[1] == (Pacman.mazeLayout[2][1] + 2 << 3) + 4)
									switch (i) {
									case 0:
									case 1:
										ghost[8] = 7;
										ghost[7] = 1;
										ghost[11] = 1;
										break;

									case 2:
										ghost[5] = 2;
										ghost[8] = 9;
										break;

									case 3:
										ghost[5] = 0;
										ghost[8] = 10;
										break;

									default:
										break;
									}
								break;

							// Having reached their slots two columns either side of the door,
							// ghosts 2 and 3 become waiting ghosts again (state 5).
							case 9:
								if (ghost[0] == (Pacman.mazeLayout[2][0] - 2 << 3) + 4 + 2) {
									ghost[8] = 5;
									ghost[7] = 1;
									ghost[5] = 0;
									ghost[11] = 1;
								}
								break;

							case 10:
								if (ghost[0] == (Pacman.mazeLayout[2][0] + 2 << 3) + 4 + 2) {
									ghost[8] = 5;
									ghost[7] = 1;
									ghost[5] = 2;
									ghost[11] = 1;
								}
								break;

							default:
								break;
							}
						else if (!idle && ghost[8] > 0 && ghost[8] < 4)
							wasIdle = chooseDirectionAt(i);
						else if ((ghost[0] & 7) == 4 && (ghost[1] & 7) == 4)
							switch (ghost[8]) {
							// Scatter: head for this ghost's corner from layers 7 and 8.
							case 1:
								ghost[5] = chooseDirectionTowards(ghost[0],
										ghost[1], Pacman.mazeLayout[7][i] * 8,
										Pacman.mazeLayout[8][i] * 8, ghost[5],
										tile);
								break;

							case 2:
								// Chase. Ghost 0 targets the player, ghost 1 the point three tiles
								// ahead of the player, ghost 2 the player's position doubled minus
								// ghost 0's, and ghost 3 the player unless within eight tiles on
								// both axes, where it wanders.
								switch (i) {
								case 0:
									ghost[5] = chooseDirectionTowards(ghost[0],
											ghost[1], owner.vars[16],
											owner.vars[17], ghost[5], tile);
									break;

								case 1:
									ghost[5] = chooseDirectionTowards(
											ghost[0],
											ghost[1],
											owner.vars[16] + owner.dirX[owner.vars[20]]
													* 3 * 8,
											owner.vars[17] + owner.dirY[owner.vars[20]]
													* 3 * 8, ghost[5], tile);
									break;

								case 2:
									ghost[5] = chooseDirectionTowards(ghost[0],
											ghost[1], owner.vars[16] * 2
													- owner.ghosts[0][0],
											owner.vars[17] * 2
													- owner.ghosts[0][1],
											ghost[5], tile);
									break;

								case 3:
									if (ghost[0] - owner.vars[16] > -64
											&& ghost[0] - owner.vars[16] < 64
											&& ghost[1] - owner.vars[17] > -64
											&& ghost[1] - owner.vars[17] < 64) {
										ghost[5] = chooseDirection(i,
												tile & 0x20);
										break;
									}
									ghost[5] = chooseDirectionTowards(
											ghost[0], ghost[1],
											owner.vars[16], owner.vars[17],
											ghost[5], tile);
									break;

								default:
									break;
								}
								break;

							// Edible ghosts wander, turning by the random preference.
							case 3:
								ghost[5] = chooseDirection(i, 0);
								break;

							// Returning ghosts steer to the door; on arriving one row above it
							// they start entering (state 8), shifted 2 units right.
							case 4:
								if (ghost[0] == (Pacman.mazeLayout[2][0] << 3) + 4
										&& ghost[1] == (Pacman.mazeLayout[2][1] - 1 << 3) + 4) {
									ghost[8] = 8;
									ghost[5] = 1;
									ghost[14] = 1;
									ghost[0] += 2;
								} else
									ghost[5] = chooseDirectionTowards(
											ghost[0],
											ghost[1],
											Pacman.mazeLayout[2][0] << 3,
											Pacman.mazeLayout[2][1] - Pacman.mazeLayout[0][0] << 3,
											ghost[5], tile);
								break;

							default:
								break;
							}
					}
					// Sprite choice by mode. Edible ghosts switch to sprite 50 in alternating 512
					// ms windows during the last 3000 ms of play; when the timer ends the mode
					// goes back to normal.
					switch (ghost[7]) {
					case 1:
						ghost[6] = (playerCount != 1 && i == currentPlayer ? 32
										: i * 8) + (ghost[5] << 1);
						break;

					case 2:
						if (ghost[12] < 3000
								&& ((int) System.currentTimeMillis() & 0x200) == 0
								&& owner.vars[1] == 24)
							ghost[6] = 50;
						else
							ghost[6] = 48;
						if (ghost[12] == 0) {
							ghost[7] = 1;
							if (ghost[8] == 3)
								setGhostMode(i, false);
						}
						break;

					case 3:
						ghost[6] = 40 + (ghost[5] << 1);
						break;

					default:
						break;
					}
					// && binds before ||: animate on play frames when not stopped, or during the
					// caught-freeze wait.
					if (!wasIdle && owner.vars[1] == 24 || owner.vars[1] == 23
							&& owner.vars[15] == 14)
						ghost[6] += owner.vars[6] & 1;
					// A step adds the unit direction shifted by stepShift. A player-driven ghost
					// outside the house is then snapped to its lane centre on the other axis, e.g.
					// y 21 becomes 20 when moving sideways.
					if (ghost[8] != 0 && !wasIdle) {
						ghost[0] += owner.directionTables[7][ghost[5]] << owner.stepShift;
						ghost[1] += owner.directionTables[8][ghost[5]] << owner.stepShift;
						if (!idle && ghost[14] == 0)
							if ((ghost[5] & 1) == 0)
								ghost[1] -= (ghost[1] & 7) - 4;
							else
								ghost[0] -= (ghost[0] & 7) - 4;
					}
					// The play width is (mazeCols + 2)·8 units with x offset by 8, so leaving one
					// side re-enters on the other. With 28 columns the wrap distance is 240.
					if (ghost[0] - 8 >= (Pacman.mazeCols + 2) << 3)
						ghost[0] -= (Pacman.mazeCols + 2) << 3;
					if (ghost[0] - 8 < 0)
						ghost[0] += (Pacman.mazeCols + 2) << 3;
					// Beyond the last visible column, the draw x [2] is shifted by one full width
					// so the sprite shows at the left edge.
					if (ghost[0] - 8 > Pacman.mazeCols << 3)
						ghost[2] = ghost[0] - ((Pacman.mazeCols + 2) << 3);
					else
						ghost[2] = ghost[0];
					// A player-driven ghost reaching the shown bonus item collects it: 3000 ms of
					// score display, the points go into that player's packed score, and the ghost
					// gets 12000 ms of credit speed.
					if (!idle && owner.vars[88] == 2
							&& ghost[0] == Pacman.mazeLayout[1][0] * 8 + 4
							&& ghost[1] == Pacman.mazeLayout[1][1] * 8 + 4
							&& ghost[7] != 3) {
						owner.vars[24] = 3000;
						owner.vars[88] = 1;
						int c = findPlayerSlot(i);
						writeBigEndian(
								readBigEndian(playerStates[c], 6, 3)
										+ levelRow[5] * 10, playerStates[c], 6,
								3);
						owner.vars[0] = 2;
						ghost[15] = 12000;
						owner.sound.play(5, true);
					}
				}
			}
		}

		/**
		 * Puts the player on its start cell facing left (direction 2) and clears the bonus,
		 * animation and idle-timer state.
		 */
		public void resetPositions() {
			System.gc();
			owner.vars[24] = 0;
			owner.vars[88] = 0;
			owner.vars[33] = 0;
			// Same half-tile right offset as the ghosts: x = col·8 + 8.
			owner.vars[16] = Pacman.mazeLayout[4][0] * 8 + 4 + 4;
			owner.vars[17] = Pacman.mazeLayout[4][1] * 8 + 4;
			owner.vars[22] = owner.vars[16];
			owner.vars[18] = owner.vars[22];
			owner.vars[19] = owner.vars[17];
			owner.vars[20] = 2;
			owner.vars[21] = 0;
			owner.vars[43] = 0;
			owner.vars[29] = 0;
			owner.vars[36] = 0;
			owner.vars[63] = 0;
		}

		/**
		 * Turns ghost i to its requested direction when the cell that way is open (type below 3).
		 * Returns true when the cell ahead in the resulting direction is blocked, which the caller
		 * treats as standing still. A negative request returns false.
		 */
		public boolean chooseDirectionAt(int i) {
			boolean result = false;
			int[] ghost = owner.ghosts[i];
			int target = ghostTargets[i];
			if (target >= 0) {
				int tile;
				if ((tile = tileAt(ghost[0], ghost[1], target) & 0xf) < 3)
					ghost[5] = target;
				if (target != ghost[5])
					tile = tileAt(ghost[0], ghost[1], ghost[5]) & 0xf;
				if (tile >= 3)
					result = true;
			}
			return result;
		}

		/**
		 * Moves the player one step whenever the speed accumulator vars[35] passes 32, then eats
		 * dots, spawns or collects the bonus item, and records the tile ahead.
		 */
		public void advanceFrame() {
			// Speed comes from the level's speed row, column vars[33]: 1 while any ghost is
			// edible, otherwise 0.
			owner.vars[35] += owner.difficultyTable[levelRow[6]][owner.vars[33]];
			if (owner.vars[35] < 32)
				return;
			owner.vars[35] -= 32;
			// While a ghost-eating pause is on, the player does not move and its frame resets to
			// 0.
			if (owner.vars[13] != 0) {
				owner.vars[21] = 0;
				return;
			}
			// Only vars[27] == 2 (active play) moves the player; the ready and death states leave
			// it still.
			if (owner.vars[27] != 2)
				return;
			// A requested turn is taken only when the cell that way is open, so pressing early
			// keeps the request until it fits.
			int target = ghostTargets[4];
			if (target >= 0 && (tileAt(owner.vars[16], owner.vars[17], target) & 0xf) < 3)
				owner.vars[20] = target;
			int tile = tileAt(owner.vars[16], owner.vars[17], owner.vars[20]) & 0xf;
			// On a vertical move the player moves unless it is at a tile centre with a wall ahead.
			// The x coordinate is pulled one stepSize per step toward the lane centre, which
			// smooths cornering.
			if ((owner.vars[20] & 1) != 0) {
				if (tile < 3 || (owner.vars[17] & 7) != 4)
					owner.vars[17] += owner.directionTables[8][owner.vars[20]] << owner.stepShift;
				if ((owner.vars[16] & 7) != 4)
					if ((owner.vars[16] & 7) < 4)
						owner.vars[16] += owner.stepSize;
					else
						owner.vars[16] -= owner.stepSize;
			} else {
				if (tile < 3 || (owner.vars[16] & 7) != 4)
					owner.vars[16] += owner.directionTables[7][owner.vars[20]] << owner.stepShift;
				if ((owner.vars[17] & 7) != 4)
					if ((owner.vars[17] & 7) < 4)
						owner.vars[17] += owner.stepSize;
					else
						owner.vars[17] -= owner.stepSize;
			}
			// Same horizontal wrap and draw-x rule as the ghosts.
			if (owner.vars[16] - 8 >= (Pacman.mazeCols + 2) << 3)
				owner.vars[16] -= (Pacman.mazeCols + 2) << 3;
			if (owner.vars[16] - 8 < 0)
				owner.vars[16] += (Pacman.mazeCols + 2) << 3;
			if (owner.vars[16] - 8 > Pacman.mazeCols << 3)
				owner.vars[22] = owner.vars[16] - ((Pacman.mazeCols + 2) << 3);
			else
				owner.vars[22] = owner.vars[16];
			// Eating a dot raises the total eaten (vars[4]) and the count since the last release
			// (vars[5]), and resets the idle timer. The cell keeps its flag bits, and sprite 0 is
			// painted over it in the offscreen maze.
			int tileAtPlayer = tileAtPos(owner.vars[16], owner.vars[17]);
			int tileType = tileAtPlayer & 0xf;
			if (tileType == 1 || tileType == 2) {
				owner.vars[4]++;
				if (playerCount > 1 && owner.vars[4] > Pacman.dotCount - 16)
					owner.vars[97] = 1800;
				owner.vars[5]++;
				owner.vars[29] = 0;
				owner.vars[52] = 1;
				// The column wraps the same way as tileAt, so a dot in a wrap column is found.
				int col = owner.vars[16] >> 3;
				int row = owner.vars[17] >> 3;
				if (col >= Pacman.mazeCols + 2)
					col = 0;
				if (col < 0)
					col = Pacman.mazeCols + 1;
				tileFlags[row * (Pacman.mazeCols + 2) + col] = tileAtPlayer & 0xf0;
				drawSprite(offscreen, 0, col * Pacman.tileSize, row
						* Pacman.tileSize);
				// A new chew sound starts only when the current one has finished, switching
				// between clips 1 and 2.
				if (!owner.sound.isPlaying(owner.chewSound)) {
					owner.chewSound = ~owner.chewSound & 3;
					owner.sound.play(owner.chewSound, true);
				}

				// A dot is worth 1 (10 displayed). A power pellet is worth 5, resets the
				// eaten-ghost chain vars[30] and sets [9] on every ghost to start their scare.
				if (tileType == 1) {
					owner.vars[11]++;
					owner.vars[36] = 2;
				} else if (tileType == 2) {
					owner.vars[11] += 5;
					owner.vars[43] = 0;
					owner.vars[30] = 0;
					owner.vars[33] = 1;
					owner.vars[36] = 7;
					owner.ghosts[0][9] = 1;
					owner.ghosts[1][9] = 1;
					owner.ghosts[2][9] = 1;
					owner.ghosts[3][9] = 1;
				}
			}

			// The bonus item appears for 10000 ms when the eaten count reaches the first
			// threshold, then again at the second; vars[23] counts how many have appeared.
			if (owner.vars[23] == 0 && Pacman.mazeLayout[3][0] == owner.vars[4]
					|| owner.vars[23] == 1
					&& Pacman.mazeLayout[3][1] == owner.vars[4]) {
				owner.vars[24] = 10000;
				owner.vars[88] = 2;
				owner.vars[23]++;
			}
			// Collecting the bonus item adds levelRow[5]·10 and shows the points for 3000 ms.
			if (owner.vars[88] == 2
					&& owner.vars[16] == Pacman.mazeLayout[1][0] * 8 + 4
					&& owner.vars[17] == Pacman.mazeLayout[1][1] * 8 + 4) {
				owner.vars[24] = 3000;
				owner.vars[88] = 1;
				owner.vars[11] += levelRow[5] * 10;
				owner.vars[52] = 1;
				owner.sound.play(5, true);
			}
			// Type of the cell ahead. paintScene holds the mouth frame when it is a wall.
			owner.vars[63] = tile;
		}

		/**
		 * Handles contact between the player and each ghost, in ghost order: eating an edible
		 * ghost, or being caught by a normal one. The catch ends play one tick later.
		 */
		public void checkPellets() {
			if (owner.vars[13] != 0)
				return;
			for (int i = 0; i < 4; i++) {
				int[] ghost = owner.ghosts[i];
				int dx = ghost[0] - owner.vars[16];
				int dy = ghost[1] - owner.vars[17];
				int near = 0;
				// Contact is counted when the ghost is up to 3 units right of or below the player,
				// or both share a tile.
				if (dx >= 0 && dx < 4 && dy >= 0 && dy < 4)
					near = 1;
				if (ghost[0] >> 3 == owner.vars[16] >> 3
					&& ghost[1] >> 3 == owner.vars[17] >> 3)
					near = 1;
				if (near == 1 && ghost[14] == 0) {
					// Eating an edible ghost (or one about to become edible) starts a 1000 ms
					// pause. The chain rises by 1 for a roaming ghost and by 2 for a player ghost,
					// and scores 20 << (chain − 1): the first roaming ghost gives 20 (200 shown),
					// a first player ghost 40.
					if (ghost[7] == 2 || ghost[7] == 1 && ghost[9] == 1) {
						owner.vars[85] = 1000;
						owner.vars[13] = 1;
						owner.vars[30]++;
						if (!ghostIdle[i])
							owner.vars[30]++;
						owner.vars[11] += 20 << owner.vars[30] - 1;
						owner.vars[52] = 1;
						ghost[8] = 11;
						ghost[12] = 0;
						ghost[7] = 0;
						owner.sound.play(3, true);
					} else if (ghost[7] == 1 && owner.vars[43] == 0) {
						// First catch only. The ghost's player, if any, gets half the remaining
						// dots plus levelRow[5]·10 into their packed score, shown with a trailing
						// "0!": 100 dots left and 10 gives 150, shown as "1500!".
						owner.vars[43] = 1;
						activeGhost = findPlayerSlot(i);
						if (activeGhost != -1) {
							int bonus = (Pacman.dotCount - owner.vars[4]) * 5 / 10
									+ levelRow[5] * 10;
							writeBigEndian(
									readBigEndian(playerStates[activeGhost], 6, 3)
											+ bonus, playerStates[activeGhost], 6, 3);
							messageA = owner.localStrings.bonus;
							messageB = new StringBuffer()
									.append(Integer.toString(bonus)).append("0!")
									.toString();
							owner.vars[0] = 2;
						} else {
							messageA = owner.localStrings.noBonus1;
							messageB = owner.localStrings.noBonus2;
						}
						activeGhost = i;
					}
				}
				if (owner.vars[13] != 0)
					break;
			}

			// vars[43] counts up after a catch, so the switch to phase 13 happens one tick later,
			// and only from active play.
			if (owner.vars[43] > 0)
				owner.vars[43]++;
			if (owner.vars[43] > 1 && owner.vars[1] == 24) {
				owner.vars[1] = 13;
				owner.vars[27] = 3;
				owner.ghosts[0][8] = 0;
				owner.ghosts[1][8] = 0;
				owner.ghosts[2][8] = 0;
				owner.ghosts[3][8] = 0;
			}
		}

		/**
		 * Type of the cell next to (x, y) in direction dir. Columns wrap, so -1 becomes mazeCols +
		 * 1; rows do not.
		 */
		public int tileAt(int x, int y, int dir) {
			int col = (x >> 3) + owner.dirX[dir];
			if (col >= Pacman.mazeCols + 2)
				col = 0;
			if (col < 0)
				col = Pacman.mazeCols + 1;
			return tileFlags[((y >> 3) + owner.dirY[dir])
					* (Pacman.mazeCols + 2) + col];
		}

		/**
		 * Cell containing (x, y) with the same column wrap; positions are in eighths of a tile, so
		 * x >> 3 is the column.
		 */
		public int tileAtPos(int x, int y) {
			int col = x >> 3;
			if (col >= Pacman.mazeCols + 2)
				col = 0;
			if (col < 0)
				col = Pacman.mazeCols + 1;
			return tileFlags[(y >> 3) * (Pacman.mazeCols + 2) + col];
		}

		/**
		 * Scans from the last cell back to the first for a remaining dot or pellet. Returns -1
		 * when none is left.
		 */
		int findLastDot() {
			int index;
			int cell;
			for (index = (Pacman.mazeCols + 2) * Pacman.mazeRows - 1; index >= 0
					&& (cell = tileFlags[index] & 0xf) != 1 && cell != 2; index--)
				;
			return index;
		}

		/**
		 * Starting from the ghost's random preference, turns clockwise (+1 mod 4) past the reverse
		 * direction, walls and, when flags is non-zero, up.
		 */
		public int chooseDirection(int i, int flags) {
			int dir = ghostTargets[i];
			int[] ghost = owner.ghosts[i];
			int reverse = ghost[5];
			int x = ghost[0], y = ghost[1];
			while (dir == (reverse ^ 2) || (tileAt(x, y, dir) & 0xf) >= 3
					|| flags != 0 && dir == 3)
				dir = (dir + 1) & 3;
			return dir;
		}

		/**
		 * Picks the open, non-reversing direction whose next cell is nearest the target by squared
		 * tile distance. Cells with 0x20 forbid up.
		 */
		public int chooseDirectionTowards(int x, int y, int targetX, int targetY, int current,
				int flags) {
			int best = 100000;
			int bestDir = 0;
			int noUp = flags & 0x20;
			for (int d = 0; d < 4; d++) {
				if ((current ^ 2) == d || (tileAt(x, y, d) & 0xf) >= 3
						|| noUp != 0 && d == 3)
					continue;
				int dx = (x >> 3) + owner.dirX[d] - (targetX >> 3);
				int dy = (y >> 3) + owner.dirY[d] - (targetY >> 3);
				int dist = dx * dx + dy * dy;
				// >= lets a later direction win a tie, so equal distances resolve to the
				// highest-numbered direction checked.
				if (best >= dist) {
					best = dist;
					bestDir = d;
				}
			}

			return bestDir;
		}

		/**
		 * Chase (2) for ghost 0 while vars[14] is set, or whenever the phase index vars[31] is
		 * odd; otherwise scatter (1). When the change happens mid-play on a normal ghost, it is
		 * flagged to reverse.
		 */
		public void setGhostMode(int i, boolean wasIdle) {
			int[] ghost = owner.ghosts[i];
			if (owner.vars[14] != 0 && i == 0)
				ghost[8] = 2;
			else if ((owner.vars[31] & 1) == 1)
				ghost[8] = 2;
			else {
				ghost[8] = 1;
			}
			if (wasIdle && ghost[7] == 1)
				ghost[10] = 1;
		}

		/**
		 * Runs once per frame. It turns key states into vars[7] (held), vars[8] (previous) and
		 * vars[9] (newly pressed, set now but not before), then acts on the current screen in
		 * vars[3].
		 */
		public void pollInput() {
			owner.vars[8] = owner.vars[7];
			int latched = getKeyStates();
			// In name entry only keyState counts. Low bits are edge-detected; the top bits and bit
			// 0 are reported whenever they change.
			if (owner.vars[3] == 23) {
				owner.vars[7] = keyState;
				int oldLow = owner.vars[8] & 0x1fffffe;
				int newLow = keyState & 0x1fffffe;
				owner.vars[9] = (newLow ^ oldLow) & newLow;
				int oldHigh = owner.vars[8] & 0xfe000001;
				int newHigh = keyState & 0xfe000001;
				if (newHigh != oldHigh)
					owner.vars[9] |= newHigh;
			} else {
				// vars[9] keeps only bits that turned on this frame, so a held key fires once.
				owner.vars[7] = latched | getKeyStates() | keyState;
				owner.vars[9] = (owner.vars[7] ^ owner.vars[8]) & owner.vars[7];
			}

			switch (owner.vars[3]) {
			// Title: End opens the quit confirmation (menu 13, state 14), Menu opens the main menu
			// (state 4), and fire starts a single-player game on maze 0 with a 50 ms first delta.
			case 3:
				if (Pacman.getCurrentCommand(owner) == Pacman.getEndCommand(owner)) {
					clearCommands();
					OptionMenu.menuIndex = 13;
					OptionMenu.selectedIndex = 0;
					owner.vars[3] = 14;
					Pacman.setCurrentCommand(owner, null);
				} else if (Pacman.getCurrentCommand(owner) == Pacman.getMenuCommand(owner)) {
					clearCommands();
					OptionMenu.menuIndex = 1;
					OptionMenu.selectedIndex = 0;
					owner.vars[3] = 4;
					Pacman.setCurrentCommand(owner, null);
				} else if ((owner.vars[9] & FIRE_PRESSED) != 0) {
					clearCommands();
					// levelTable is bound here, before resetLevel reads row 0.
					owner.levelTable = owner.dataRows;
					playerCount = 1;
					frameToggle = 0;
					owner.frameDelta = 50;
					resetLevel(0);
					addCommand(Pacman.getPauseCommand(owner));
				}
				break;

			// Main menu: item 0 back to the title, items 1–5 scroll pages 0–4 in state 5, and item
			// 6 name entry, which returns here.
			case 4:
				if (OptionMenu.handleKey(owner.vars[9])) {
					if (OptionMenu.selectedIndex == 0) {
						startGame();
						break;
					}
					if (OptionMenu.selectedIndex <= 5) {
						ScrollableText.pageIndex = OptionMenu.selectedIndex - 1;
						owner.vars[3] = 5;
						addCommand(Pacman.getSpaceCommand(owner));
						addCommand(Pacman.getBackCommand(owner));
						break;
					}
					if (OptionMenu.selectedIndex == 6) {
						owner.vars[15] = 4;
						addCommand(Pacman.getSpaceCommand(owner));
						addCommand(Pacman.getBackCommand(owner));
						startNameEntry();
					}
				}
				break;

			// Leaving name entry: Back discards, while confirming a non-first item writes the
			// seven name characters to bytes 27–40 and saves. Both return to menu 1 on item 6.
			case 23:
				if (Pacman.getCurrentCommand(owner) == Pacman.getBackCommand(owner)
						|| MultiTapField.handleKey(owner.vars[9]) && OptionMenu.selectedIndex != 0) {
					if (Pacman.getCurrentCommand(owner) == null) {
						writeChars((char[]) OptionMenu.items[6][0], 0, Pacman.saveData, 27);
						saveScore();
					}
					clearCommands();
					keyState = 0;
					OptionMenu.menuIndex = 1;
					OptionMenu.selectedIndex = 6;
					owner.vars[3] = owner.vars[15];
					Pacman.setCurrentCommand(owner, null);
				}
				break;

			// Waiting on a request: the result 200 either shows the charge text for confirmation
			// (40 → 42, 45 → 47) or finishes (43 and 48 start the game, 48 also records the
			// purchase). Any other result shows the error menu and a retry state one above.
			case 40:
			case 43:
			case 45:
			case 48:
				if (license.result != 0) {
					StringBuffer buffer = new StringBuffer();
					OptionMenu.selectedIndex = 0;
					String s = (license.getMessage() == null) ? "" : license
							.getMessage();
					if (license.result == 200) {
						if (owner.vars[3] == 40 || owner.vars[3] == 45) {
							if (owner.vars[3] == 45) {
								// The state-45 message is rewritten so a rental phrase reads as a
								// purchase before it is shown.
								int indexOf = s.indexOf("for 3 days");
								if (indexOf != -1)
									s = new StringBuffer()
											.append(s.substring(0, indexOf))
											.append("to purchase this game")
											.toString();
							}
							buffer.append(owner.localStrings.chargeAmountHeader);
							buffer.append('\n');
							buffer.append(s);
							buffer.append('\n');
							buffer
									.append(owner.vars[3] == 40 ? owner.localStrings.rentChargeAmountFooter
											: owner.localStrings.buyChargeAmountFooter);
							OptionMenu.headerLines[17] = LocalStrings
									.wrapText(LocalStrings
											.splitLines(buffer.toString()),
											smallFont, owner.vars[59] - 34,
											owner.vars[60]);

							OptionMenu.menuIndex = 17;
							owner.vars[3] = owner.vars[3] == 40 ? 42 : 47;
						} else {
							if (owner.vars[3] == 48) {
								Pacman.saveData[42] = 1;
								saveScore();
							}
							startGame();
						}
					} else {
						buffer.append(owner.localStrings.networkErrorMessage);
						buffer.append('\n');
						buffer.append(s);
						OptionMenu.headerLines[18] = LocalStrings
								.wrapText(LocalStrings
										.splitLines(buffer.toString()),
										smallFont, owner.vars[59] - 34,
										owner.vars[60]);
						OptionMenu.menuIndex = 18;
						switch (owner.vars[3]) {
						case 40:
							owner.vars[3] = 41;
							break;

						case 43:
							owner.vars[3] = 44;
							break;

						case 45:
							owner.vars[3] = 46;
							break;

						case 48:
							owner.vars[3] = 49;
							break;

						default:
							break;
						}
					}
				} else {
					OptionMenu.items[16][OptionMenu.items[16].length - 1] = Pacman.dotFrames[(owner.vars[6] >> 3) % Pacman.dotFrames.length];
				}
				break;

			// Retry menus: item 0 repeats the failed request and item 1 quits. The kind and mode
			// derived here send 41 → 40, 44 → 43, 46 → 45 and 49 → 48.
			case 41:
			case 44:
			case 46:
			case 49:
				if (OptionMenu.handleKey(owner.vars[9])) {
					if (OptionMenu.selectedIndex == 0) {
						launchUrl(owner.vars[3] != 41 && owner.vars[3] != 44 ? 1 : 0,
								owner.vars[3] != 41 && owner.vars[3] != 46 ? 1 : 0);
					} else {
						owner.destroyApp(true);
					}
				}
				break;

			// Charge confirmation: item 0 sends the second-mode request (43 or 48), item 1 quits.
			case 42:
			case 47:
				if (OptionMenu.handleKey(owner.vars[9])) {
					if (OptionMenu.selectedIndex == 0) {
						launchUrl(owner.vars[3] == 42 ? 0 : 1, 1);
					} else {
						owner.destroyApp(true);
					}
				}
				break;

			// Help pages: Back returns to the pause options (17 → 16), to the title (32) or to the
			// main menu (5 → 4); any other key scrolls.
			case 17:
				if (playerCount > 1) {
					applyKeyDirectionSetup();
					if (isFinished()) {
						restartGame();
						break;
					}
					if (pendingMove != Integer.MAX_VALUE)
						break;
					if (findPressedKey() == FIRE_PRESSED)
						Pacman
								.setCurrentCommand(owner, Pacman
										.getBackCommand(owner));
				}
				// fall through
			case 5:
			case 32:
				if (Pacman.getCurrentCommand(owner) == Pacman.getBackCommand(owner)) {
					clearCommands();
					if (owner.vars[3] == 17)
						owner.vars[3] = 16;
					else if (owner.vars[3] == 32)
						startGame();
					else
						owner.vars[3] = 4;
					ScrollableText.scrollPos = 0;
					Pacman.setCurrentCommand(owner, null);
				} else
					ScrollableText.handleKey(owner.vars[7]);
				break;

			// Active play. Pause (single player only) opens menu 3 in state 11. Otherwise the
			// phase advances, ghost preferences are re-rolled, and vars[87] logic steps run,
			// followed by the per-frame checks.
			case 10:
				if (playerCount == 1
						&& Pacman.getCurrentCommand(owner) == Pacman.getPauseCommand(owner)) {
					owner.sound.pause();
					clearCommands();
					OptionMenu.menuIndex = 3;
					OptionMenu.selectedIndex = 0;
					owner.vars[3] = 11;
					Pacman.setCurrentCommand(owner, null);
					break;
				}
				// stepState runs before the movement steps, so a phase change takes effect in the
				// same frame.
				if (pendingMove == Integer.MAX_VALUE)
					stepState();

				if (frameToggle == 0) {
					int first = playerCount - 1;
					int last = 3;
					if (playerCount > 1) {
						first += 5;
						last += 5;
					}

					while (first <= last)
						ghostTargets[first++] = Math.abs(random.nextInt()) & 3;
				}

				// Each logic step applies input (single player), moves the player, moves the
				// ghosts and checks contact, in that order.
				if (pendingMove == Integer.MAX_VALUE) {
					for (int i = 0; i < owner.vars[87]; i++) {
						if (playerCount <= 1)
							applyKeyDirection();
						advanceFrame();
						moveGhosts();
						checkPellets();
					}

					// One extra life when the score first reaches 1000 (10000 displayed), for a
					// single player only; vars[37] stops it repeating.
					if (playerCount == 1 && owner.vars[37] == 0
							&& owner.vars[11] >= 1000) {
						owner.vars[28]++;
						owner.vars[0] = 2;
						owner.vars[37]++;
						owner.sound.play(6, true);
					}
					// The bonus display ends when its timer runs out, and the ghost-eating pause
					// ends when vars[85] reaches 0.
					if (owner.vars[13] == 0) {
						if (owner.vars[88] != 0 && owner.vars[24] == 0)
							owner.vars[88] = 0;
					} else if (owner.vars[85] == 0) {
						owner.vars[13] = 0;
						owner.vars[0] = 2;
					}
					// in multiplayer the last dots are removed one by one
					int t;
					// Each time vars[97] reaches 0 the last dot left is removed and counted as
					// eaten. Until then it blinks via vars[6] & 3, unless it is a power pellet.
					if (playerCount > 1
							&& owner.vars[1] == 24
							&& owner.vars[4] > Pacman.dotCount - 16
							&& (t = findLastDot()) > 0)
						if (owner.vars[97] <= 0) {
							tileFlags[t] &= ~3;
							drawSprite(offscreen, 0, t
									% (Pacman.mazeCols + 2)
									* Pacman.tileSize, t
									/ (Pacman.mazeCols + 2) * Pacman.tileSize);
							owner.vars[4]++;
							owner.vars[5]++;
							owner.vars[52] = 1;
							owner.vars[97] = 1800;
						} else if ((tileFlags[t] & 3) != 2)
							if ((owner.vars[6] & 3) == 0)
								drawSprite(offscreen, 1, t
										% (Pacman.mazeCols + 2)
										* Pacman.tileSize, t
										/ (Pacman.mazeCols + 2) * Pacman.tileSize);
							else if ((owner.vars[6] & 3) == 2)
								drawSprite(offscreen, 0, t
										% (Pacman.mazeCols + 2)
										* Pacman.tileSize, t
										/ (Pacman.mazeCols + 2) * Pacman.tileSize);
					// All dots eaten during play or the catch freeze starts the level-clear
					// sequence.
					if ((owner.vars[1] == 13 || owner.vars[1] == 24)
							&& owner.vars[4] == Pacman.dotCount) {
						owner.vars[43] = 0;
						owner.vars[1] = 3;
					}
					// The next ghost is released when enough dots have been eaten since the last
					// release, or after the idle time limit: 4000 ms on levels 0–1, 3000 ms later,
					// and 200 ms while fewer ghosts are out than other players.
					if (owner.vars[12] < 3) {
						int limit;
						if (owner.vars[12] < playerCount - 1)
							limit = 200;
						else
							limit = owner.vars[25] < 2 ? 4000 : 3000;
						// After a lost life (vars[38] == 2) the thresholds come from row 10 rather
						// than the level's row.
						if (owner.vars[38] == 2) {
							if (owner.vars[5] >= owner.directionTables[10][owner.vars[12]]
									|| owner.vars[29] >= limit) {
								owner.ghosts[1 + owner.vars[12]++][11] = 1;
								owner.vars[29] = 0;
							}
						} else if (owner.vars[5] >= owner.directionTables[levelRow[7]][owner.vars[12]]
								|| owner.vars[29] >= limit) {
							owner.ghosts[1 + owner.vars[12]++][11] = 1;
							owner.vars[29] = 0;
						}
					}
					// The scatter/chase phase advances after difficultyTable[row + 4][phase]
					// seconds, up to phase 7. Roaming ghosts then switch mode and reverse.
					if (owner.vars[31] < 7
							&& owner.vars[32] >= owner.difficultyTable[levelRow[3] + 4][owner.vars[31]] * 1000) {
						owner.vars[31]++;
						for (int i = 0; i < 4; i++)
							if (owner.ghosts[i][8] == 1 || owner.ghosts[i][8] == 2)
								setGhostMode(i, true);
					}
					// vars[33] flags whether any ghost is edible; advanceFrame uses it to pick the
					// player speed column.
					int scared = 0;
					for (int i = 0; i < 4; i++)
						if (owner.ghosts[i][7] == 2)
							scared = 1;
					owner.vars[33] = scared;

					int waiting = 0;
					for (int i = 0; i < 4; i++)
						waiting += owner.ghosts[i][14];
					// In multiplayer, with no ghost inside the house, ghost 0 speeds up once the
					// dots left drop to levelRow[1] (value 1) or levelRow[2] (value 2).
					owner.vars[14] = 0;
					if (playerCount > 1 && waiting == 0)
						for (int i = 1; i < 3; i++)
							if (owner.vars[4] >= Pacman.dotCount - levelRow[i])
								owner.vars[14] = i;

					// vars[89] and vars[90] ease by one unit per frame toward 11 or 7 tiles,
					// depending on the focus ghost's state and bonus credit.
					if (focusGhost != 4) {
						int limit;
						if (owner.ghosts[focusGhost][8] == 1
								|| owner.ghosts[focusGhost][8] == 2
								|| owner.ghosts[focusGhost][8] == 3)
							limit = Pacman.tileSize * 11;
						else
							limit = Pacman.tileSize * 7;
						int speedA = owner.vars[89];
						if (speedA < limit)
							speedA++;
						else if (speedA > limit)
							speedA--;
						owner.vars[89] = speedA;
						int limitB;
						if (owner.ghosts[focusGhost][15] > 0)
							limitB = Pacman.tileSize * 11;
						else
							limitB = Pacman.tileSize * 7;
						int speedB = owner.vars[90];
						if (speedB < limitB)
							speedB++;
						else if (speedB > limitB)
							speedB--;
						owner.vars[90] = speedB;
					}
				}
				break;

			// Quit confirmation: yes saves the record and exits, no returns to the title.
			case 14:
				if (OptionMenu.handleKey(owner.vars[9]))
					if (OptionMenu.selectedIndex == 0) {
						saveScore();
						owner.destroyApp(true);
					} else
						startGame();
				break;

			// License menu: the selected item's index becomes the request kind, in mode 0.
			case 39:
				if (OptionMenu.handleKey(owner.vars[9]))
					launchUrl(OptionMenu.selectedIndex, 0);
				break;

			// Pause menu: item 0 resumes play with sound and the Pause key, and any other item
			// opens the options menu (state 16).
			case 11:
				if (playerCount > 1) {
					final int prevTimer = this.pendingMove;
					applyKeyDirectionSetup();
					if (isFinished()) {
						restartGame();
						break;
					}
					if (this.pendingMove != Integer.MAX_VALUE)
						break;
					if (prevTimer != Integer.MAX_VALUE)
						owner.vars[0] = 2;
					owner.vars[9] = findPressedKey();
				}
				if (OptionMenu.handleKey(owner.vars[9])) {
					if (OptionMenu.selectedIndex == 0) {
						waitingInput = false;
						owner.frameDelta = 0;
						if (playerCount > 1) {
							keyMask = selectedPlayer;
							selectedPlayer = -1;
						}
						owner.vars[3] = 10;
						addCommand(Pacman.getPauseCommand(owner));
						owner.vars[0] = 2;
						owner.sound.resume();
						Pacman.setCurrentCommand(owner, null);
					} else {
						clearCommands();
						OptionMenu.menuIndex = 2;
						OptionMenu.selectedIndex = 0;
						owner.vars[3] = 16;
					}
				}
				break;

			// Maze select and replay. Back returns to the title; while vars[85] is above 2000 the
			// keys move the choice, and fire starts the 2000 ms countdown; at 0 the chosen maze
			// starts.
			case 12:
				if (playerCount > 1) {
					applyKeyDirectionSetup();
					if (isFinished()) {
						restartGame();
						break;
					}
					if (pendingMove != Integer.MAX_VALUE)
						break;
					owner.vars[9] = findPressedKey();
				}
				if (Pacman.getCurrentCommand(owner) == Pacman.getBackCommand(owner)) {
					scoreImage = null;
					scoreSheet = null;
					titleImage = null;
					System.gc();
					startGame();
				} else if (owner.vars[85] > 2000) {
					int keys = owner.vars[9];
					// The mazes form a 2×2 grid numbered 0 1 / 2 3: up and down move by 2, left
					// and right by 1, never off the grid. A change reloads that maze's best score.
					int oldMaze = this.selectedMaze;
					if ((keys & FIRE_PRESSED) != 0) {
						clearCommands();
						owner.vars[85] = 2000;
					} else if ((keys & UP_PRESSED) != 0) {
						if (this.selectedMaze > 1)
							this.selectedMaze -= 2;
					} else if ((keys & DOWN_PRESSED) != 0) {
						if (this.selectedMaze < 2)
							this.selectedMaze += 2;
					} else if ((keys & LEFT_PRESSED) != 0) {
						if ((this.selectedMaze & 1) != 0)
							this.selectedMaze -= 1;
					} else if ((keys & RIGHT_PRESSED) != 0 && (this.selectedMaze & 1) == 0)
						this.selectedMaze++;
					if (oldMaze != this.selectedMaze)
						owner.vars[47] = readBigEndian(Pacman.saveData, 1 + (this.selectedMaze << 2), 4);
				} else if (owner.vars[85] == 0) {
					// The selection images are released once play starts, since state 12 was their
					// only user.
					resetLevel(this.selectedMaze);
					if (playerCount > 1) {
						waitingInput = false;
						nextPlayer();
					} else
						addCommand(Pacman.getPauseCommand(owner));
					scoreImage = null;
					scoreSheet = null;
					titleImage = null;
					System.gc();
				}
				break;

			// Intermission: only the phase advances here; painting draws the animation.
			case 13:
				if (pendingMove == Integer.MAX_VALUE)
					stepState();
				if (playerCount > 1) {
					final int prevTimer = this.pendingMove;
					applyKeyDirectionSetup();
					if (isFinished()) {
						restartGame();
						break;
					}
					if (pendingMove == Integer.MAX_VALUE && prevTimer != Integer.MAX_VALUE)
						owner.vars[0] = 2;
				}
				break;

			// Options: item 0 back to the pause menu, items 1–5 help pages (state 17), and any
			// later item the quit confirmation (state 18).
			case 16:
				if (playerCount > 1) {
					applyKeyDirectionSetup();
					if (isFinished()) {
						restartGame();
						break;
					}
					if (pendingMove != Integer.MAX_VALUE)
						break;
					owner.vars[9] = findPressedKey();
				}
				if (OptionMenu.handleKey(owner.vars[9])) {
					if (OptionMenu.selectedIndex == 0) {
						OptionMenu.menuIndex = 3;
						OptionMenu.selectedIndex = 0;
						owner.vars[3] = 11;
						owner.vars[0] = 2;
					} else if (OptionMenu.selectedIndex <= 5) {
						ScrollableText.pageIndex = OptionMenu.selectedIndex - 1;
						owner.vars[3] = 17;
						addCommand(Pacman.getBackCommand(owner));
					} else {
						OptionMenu.menuIndex = 4;
						OptionMenu.selectedIndex = 0;
						owner.vars[3] = 18;
					}
				}
				break;

			// Quit confirmation during play: yes returns to the title, no goes back to the options
			// on item 6.
			case 18:
				if (playerCount > 1) {
					applyKeyDirectionSetup();
					if (isFinished()) {
						restartGame();
						break;
					}
					if (pendingMove != Integer.MAX_VALUE)
						break;
					owner.vars[9] = findPressedKey();
				}
				if (OptionMenu.handleKey(owner.vars[9]))
					if (OptionMenu.selectedIndex == 0) {
						if (playerCount > 1) {
							stopLink();
							releaseLink();
						}
						startGame();
					} else {
						OptionMenu.menuIndex = 2;
						OptionMenu.selectedIndex = 6;
						owner.vars[3] = 16;
					}
				break;

			default:
				break;
			}
		}

		/**
		 * Copies the saved name into the name-entry item's char buffer, then opens menu 6 in state
		 * 23.
		 */
		private void startNameEntry() {
			readChars(Pacman.saveData, 27, (char[]) OptionMenu.items[6][0], 0);
			OptionMenu.menuIndex = 6;
			OptionMenu.selectedIndex = 0;
			MultiTapField.resetState();
			owner.vars[3] = 23;
		}

		/**
		 * Seven characters, each stored as two big-endian bytes, so offset 27 covers bytes 27–40.
		 */
		private void readChars(byte[] bs, int offset, char[] cs, int start) {
			for (int i = 6; i >= 0; i--)
				cs[start + i] = (char) readBigEndian(bs, offset + (i << 1), 2);
		}

		private void writeChars(char[] cs, int start, byte[] bs, int offset) {
			for (int i = 6; i >= 0; i--)
				writeBigEndian(cs[start + i], bs, offset + (i << 1), 2);
		}

		/**
		 * A 180×20 outline centred on screen, filled up to 176 pixels: 65 % gives 114. The two
		 * text lines sit above it, each 6 pixels higher than the one below.
		 */
		void drawLoadingBar(Graphics graphics) {
			int barFill = owner.vars[42] * 176 / 100;
			int barY = owner.vars[60] - 20 >> 1;
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, owner.vars[59], owner.vars[60]);
			graphics.setColor(-1);
			int barX = owner.vars[59] - 180 >> 1;
			graphics.drawRect(barX, barY, 180, 20);
			barY += 2;
			barX += 2;
			graphics.fillRect(barX, barY, barFill, 17);
			int textY = barY - (6 + owner.vars[92]);
			graphics.setFont(smallFont);
			graphics.drawString(owner.localStrings.pleaseWait, owner.vars[59] >> 1,
					textY, Graphics.TOP | Graphics.HCENTER);
			int titleY = textY - (6 + largeFont.getHeight());
			graphics.setFont(largeFont);
			graphics.drawString(owner.localStrings.loading, owner.vars[59] >> 1,
					titleY, Graphics.TOP | Graphics.HCENTER);
		}

		/**
		 * Swaps the current player's index with slot 4 and leaves the rest alone: with
		 * currentPlayer 2, 2 gives 4, 4 gives 2 and 1 gives 1.
		 */
		private int mapPlayer(int i) {
			if (i == currentPlayer)
				i = 4;
			else if (i >= 4)
				i = currentPlayer;
			return i;
		}

		/**
		 * Player slot for ghost i, or -1 when no player drives it. Slot 4 maps to the current
		 * player, and the current player's own index maps to slot 4 only with four or more
		 * players.
		 */
		private int findPlayerSlot(int i) {
			int slot = -1;
			if (i == 4)
				slot = currentPlayer;
			else if (i == currentPlayer) {
				if (playerCount >= 4)
					slot = 4;
			} else if (i < playerCount)
				slot = i;
			return slot;
		}

		/**
		 * Recomputes which ghost follows this player's input and which ghosts the computer moves,
		 * after the current player changes.
		 */
		private void updateFocus() {
			focusGhost = mapPlayer(playerIndex);
			for (int i = 3; i >= 0; i--)
				ghostIdle[i] = findPlayerSlot(i) == -1;
		}

		void onSpeedChange(int speed) {
		}

		/**
		 * The painting flag skips a nested call instead of drawing twice. flushGraphics runs in
		 * finally, so even a failed paint flushes and clears the flag.
		 */
		public void repaintSafe() {
			if (painting)
				return;
			painting = true;
			try {
				paintScene(canvasGraphics);
			} catch (Exception e) {
				return;
			} finally {
				flushGraphics();
				painting = false;
			}
		}

		/**
		 * Draws the screen chosen by vars[3], then the score, sound icon and soft-key bar.
		 * Translation and clip are reset first because a previous paint may have left them moved.
		 */
		public void paintScene(Graphics g) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, getWidth(), getHeight());
			g.setFont(smallFont);
			currentGraphics = g;
			switch (owner.vars[3]) {
			// Two lines centred with a 6-pixel gap. - binds before >>, so titleY = (height −
			// (2·fontHeight + 6)) / 2.
			case -1: {
				g.setColor(-16777216);
				g.fillRect(0, 0, owner.vars[59], owner.vars[60]);
				g.setColor(-1);
				int titleY = owner.vars[60] - ((owner.vars[92] << 1) + 6) >> 1;
				g.drawString(titleLine, owner.vars[59] >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
				int subtitleY = titleY + (owner.vars[92] + 6);
				g.drawString(subtitleLine, owner.vars[59] >> 1, subtitleY, Graphics.TOP | Graphics.HCENTER);
				drawCommandBar(g);
				return;
			}

			case 0:
				OptionMenu.paint(g, smallFont, owner.vars[59], owner.vars[60],
						false);
				return;

			case 1:
				drawLoadingBar(currentGraphics);
				break;

			// Splash: the picture is centred with 48 pixels reserved below, over a white 27-pixel
			// band 83 pixels below its top.
			case 2: {
				currentGraphics.setColor(-16777216);
				currentGraphics.fillRect(0, 0, owner.vars[59], owner.vars[60]);
				int imgX = owner.vars[59] - splashImages[splashFrame].getWidth() >> 1;
				int imgY = owner.vars[60] - (splashImages[splashFrame].getHeight() + 48) >> 1;
				currentGraphics.setColor(-1);
				currentGraphics.fillRect(0, imgY + 83, owner.vars[59], 27);
				currentGraphics.drawImage(splashImages[splashFrame], imgX, imgY, Graphics.TOP | Graphics.LEFT);
				break;
			}

			case 3:
			case 4:
			case 6:
			case 14:
			case 22:
			case 23:
			case 24:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				{currentGraphics.setColor(-16777216);
				currentGraphics.fillRect(0, 0, owner.vars[59], owner.vars[60]);
				int y1 = 14;
				drawLogoSprite(currentGraphics, 0, (owner.vars[59] - Pacman.logoRects[2]) >> 1, y1);
				int y2 = y1 + (Pacman.logoRects[3] + 14);
				SpriteFont.selectSet(8);
				currentGraphics.setColor(-16711681);
				String m1 = owner.localStrings.soundOnOff;
				int x3 = Pacman.logoRects[10] + 2;
				int x4 = owner.vars[59] - smallFont.stringWidth(m1) - x3 >> 1;
				currentGraphics.drawString(m1, x4 + x3, y2, Graphics.TOP | Graphics.LEFT);
				if (owner.vars[40] == 2)
					drawLogoSprite(currentGraphics, 2, x4, y2 + (owner.vars[92] - Pacman.logoRects[11] >> 1));
				int y5 = y2 + smallFont.getHeight();
				y5 += 8;
				currentGraphics.setColor(-1);
				currentGraphics.drawString((new StringBuffer())
						.append(owner.localStrings.hiScore).append(" ")
						.append(owner.vars[47] * 10).toString(),
						owner.vars[59] >> 1, y5, Graphics.TOP | Graphics.HCENTER);
				int y6 = y5 + (smallFont.getHeight() + 8);
				currentGraphics.setColor(-65536);
				// The prompt is centred in the gap between the score line and the bottom block,
				// whose height includes the demo line only while the limit flag is clear.
				int y7 = y6
						+ (owner.vars[60]
								- (25
										+ Pacman.logoRects[7] + (Pacman.saveData[41] == 0 ? 8 + smallFont.getHeight()
										: 0)) - y6 >> 1)
						- (smallFont.getHeight() >> 1);
				// On the title the prompt shows for 50 of every 64 frames.
				if (owner.vars[3] == 3 && (owner.vars[6] & 0x3f) < 50)
					currentGraphics.drawString(owner.localStrings.pressCenter,
							owner.vars[59] >> 1, y7, Graphics.TOP | Graphics.HCENTER);
				currentGraphics.setColor(-1);
				int y8 = owner.vars[60] - 14 - 8;
				SpriteFont.drawText(currentGraphics, "\u00a91980-2007 Example Games",
						owner.vars[59] >> 1, y8, Graphics.TOP | Graphics.HCENTER);
				int y9 = y8 - (3 + Pacman.logoRects[7]);
				drawLogoSprite(currentGraphics, 1, (owner.vars[59] - Pacman.logoRects[6]) >> 1, y9);
				if (Pacman.saveData[41] == 0) {
					currentGraphics.setColor(-82434);
					int y10 = y9 - (owner.vars[92] + 8);
					currentGraphics.drawString(owner.localStrings.demoPlayEnabled,
							owner.vars[59] >> 1, y10, Graphics.TOP | Graphics.HCENTER);
				}
				// Menus, name entry and license screens draw their overlay over this background;
				// the last argument is false only in name entry opened from the main menu.
				if (owner.vars[3] != 3)
					MultiTapField.paint(currentGraphics, smallFont,
							owner.vars[59], owner.vars[60],
							owner.vars[3] != 23 || owner.vars[15] != 4);
				break;}
			case 5:
			case 7:
			case 17:
			case 25:
			case 26:
			case 29:
			case 31:
			case 32:
				ScrollableText.paint(currentGraphics, owner.vars[59],
						owner.vars[60]);
				break;

			// In play and pause, vars[0] asks for what to redraw: 2 the whole screen and maze,
			// 0x10 the HUD, 10 HUD and maze, 4 and 5 the maze flash frames.
			case 10:
			case 11:
				{if (owner.vars[0] == 2) {
					drawScoreboard(currentGraphics);
					drawMaze(offscreen, 2);
					drawLevelIcons(currentGraphics);
					drawLives(currentGraphics, currentPlayer);
					owner.vars[52] = 1;
					owner.vars[96] = 1;
				}
				if ((owner.vars[0] & 0x10) != 0) {
					drawScoreboard(currentGraphics);
					drawLives(currentGraphics, currentPlayer);
					drawLevelIcons(currentGraphics);
					owner.vars[52] = 1;
					owner.vars[96] = 1;
				}

				if (owner.vars[0] == 10) {
					drawScoreboard(currentGraphics);
					drawLevelIcons(currentGraphics);
					drawMaze(offscreen, 2);
					drawLives(currentGraphics, currentPlayer);
					owner.vars[52] = 1;
					owner.vars[96] = 1;
				}
				if (owner.vars[0] == 4)
					drawMaze(offscreen, 1);
				if (owner.vars[0] == 5)
					drawMaze(offscreen, 0);

				// Moves drawing to the maze origin (vars[70], vars[71]) and clips to the maze, so
				// the sprites below use maze coordinates.
				currentGraphics.translate(owner.vars[70] - currentGraphics.getTranslateX(), owner.vars[71] - currentGraphics.getTranslateY());
				currentGraphics.setClip(0, 0, Pacman.mazePixelWidth, Pacman.mazePixelHeight);
				currentGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				if (owner.vars[73] == 1) {
					Object label;
					int labelStart;
					int labelEnd;
					if (playerCount <= 1) {
						label = "PLAYER ONE";
						labelStart = 0;
						labelEnd = 10;
					} else {
						label = playerNames;
						// A player's name is seven characters from their offset in playerNames,
						// with trailing spaces trimmed by scanning back from the end.
						labelStart = labelEnd = currentPlayer * 7;
						labelEnd += 7;
						while (playerNames[--labelEnd] == ' ');
						labelEnd++;
					}
					g.setColor(playerCount <= 1 ? -16711681 : ghostColors[currentPlayer]);
					SpriteFont.selectSet(Pacman.spriteOffsets[11]);
					SpriteFont.drawTextRange(g, label, labelStart, labelEnd - labelStart,
							Pacman.mazePixelWidth >> 1, Pacman.mazeLayout[5][0] * Pacman.tileSize - 1, Graphics.TOP | Graphics.HCENTER);
					SpriteFont.selectSet(8);
				}
				if (owner.vars[72] == 1) {
					g.setColor(playerCount <= 1 ? -256 : ghostColors[currentPlayer]);
					SpriteFont.selectSet(Pacman.spriteOffsets[11]);
					SpriteFont.drawText(g, "READY!", Pacman.mazePixelWidth >> 1,
							Pacman.mazeLayout[5][1] * Pacman.tileSize - 1, Graphics.TOP | Graphics.HCENTER);
					SpriteFont.selectSet(8);
				}
				drawPowerPellets(currentGraphics, Pacman.mazeLayout[6][0], Pacman.mazeLayout[6][2],
						Pacman.mazeLayout[6][1], Pacman.mazeLayout[6][3]);
				if (owner.vars[75] == 1)
					drawGameOver(currentGraphics);

				// The bonus item shows its points sprite (83 + kind) when collected, or the item
				// itself (75 + kind) while it waits, centred on the maze width at layer 1's row.
				if (owner.vars[88] == 1) {
					int sprite = 83 + levelRow[0];
					drawSprite(currentGraphics, sprite, Pacman.mazePixelWidth
							- Pacman.spriteRegions[(sprite << 2) + 2] >> 1,
							Pacman.mazeLayout[1][1] * Pacman.tileSize + Pacman.spriteOffsets[2]);
				} else if (owner.vars[88] == 2)
					drawSprite(currentGraphics, 75 + levelRow[0],
							Pacman.mazePixelWidth
									- Pacman.spriteOffsets[0] >> 1,
							Pacman.mazeLayout[1][1] * Pacman.tileSize
									+ Pacman.spriteOffsets[1]);
				// Positions are scaled from eighths of a tile to pixels: x·tileSize >> 3, so 116
				// becomes 87 at tile size 6.
				if (owner.vars[27] != 0) {
					for (int i = 0; i < 4; i++) {
						int[] ghost = owner.ghosts[i];
						ghost[3] = ghost[2];
						ghost[4] = ghost[1];
						ghostScreenX[i] = (ghost[3] * Pacman.tileSize >> 3)
								+ Pacman.spriteOffsets[5];
						ghostScreenY[i] = (ghost[4] * Pacman.tileSize >> 3)
								+ Pacman.spriteOffsets[6];
						// Edible and returning ghosts are drawn before the player and normal
						// ghosts after it, so a normal ghost covers the player.
						if (owner.ghosts[i][7] > 1)
							drawSprite(currentGraphics, 23 + ghost[6],
									ghostScreenX[i], ghostScreenY[i]);
					}

					// During the ghost-eating pause the points sprite 91 + chain − 1 replaces the
					// player, centred on its last drawn spot.
					if (owner.vars[13] != 0) {
						int sprite = owner.vars[30] + 91 - 1;
						drawSprite(currentGraphics, sprite, (owner.vars[18]
								* Pacman.tileSize >> 3)
								- (Pacman.spriteRegions[(sprite << 2) + 2] >> 1),
								(owner.vars[19] * Pacman.tileSize >> 3)
										- (Pacman.spriteRegions[(sprite << 2) + 3] >> 1));
					} else {
						// Before play the player shows row 3's first frame. In play the mouth
						// frame vars[61] cycles through four entries of row 3 + direction,
						// stopping at 2 against a wall, every frame when vars[87] is above 3 and
						// otherwise every other frame.
						if (owner.vars[27] == 1) {
							owner.vars[21] = owner.directionTables[3][0];
						} else if (owner.vars[1] == 24 && owner.vars[3] == 10) {
							if (owner.vars[63] >= 3) {
								if (owner.vars[61] == 0)
									owner.vars[61] = 2;
							} else if (owner.vars[6] % (owner.vars[87] > 3 ? 1
									: 2) == 0)
								owner.vars[61] = owner.vars[61] + 1 & 3;
							owner.vars[21] = owner.directionTables[owner.vars[20] + 3][owner.vars[61]];
						}

						owner.vars[18] = owner.vars[22];
						owner.vars[19] = owner.vars[17];
						drawSprite(currentGraphics, 3 + owner.vars[21],
								(owner.vars[18] * Pacman.tileSize >> 3)
										+ Pacman.spriteOffsets[3],
								(owner.vars[19] * Pacman.tileSize >> 3)
										+ Pacman.spriteOffsets[4]);
					}

					for (int i = 0; i < 4; i++) {
						int[] ghost = owner.ghosts[i];
						if (ghost[7] == 1)
							drawSprite(currentGraphics, 23 + ghost[6],
									ghostScreenX[i], ghostScreenY[i]);
					}

				}
				currentGraphics.translate(-currentGraphics.getTranslateX(), -currentGraphics.getTranslateY());
				currentGraphics.setClip(0, 0, owner.vars[59], owner.vars[60]);
				if (currentPlayer != playerIndex && owner.vars[1] == 24) {
					int pulse = Pacman.dotCount - owner.vars[4] <= 15 ? owner.vars[95] - 32
							: 255;
					if (pulse < 0)
						pulse = 0;
					if (pulse != 0 && pulse != owner.vars[95])
						onSpeedChange(pulse);
				}

				// During the wait phase the label logic uses the phase being waited for, so labels
				// stay on through the catch and death phases.
				int state = owner.vars[1];
				if (state == 23)
					state = owner.vars[15];
				// name labels over the players' ghosts
				if (playerCount > 1
						&& (state == 24 || state >= 13 && state <= 19)) {
					SpriteFont.selectSet(Pacman.spriteOffsets[11]);
					for (int i = 3; i >= 0; i--) {
						int[] ghost = owner.ghosts[i];
						int st = owner.vars[1];
						if (st == 23)
							st = owner.vars[15];
						// While play is stopped, only the ghost involved in the catch
						// (activeGhost) keeps its label; while playing, edible ghosts and player
						// ghosts are labelled.
						int notPlaying = st != 24 ? 1 : 0;
						int show = 0;
						if (ghost[7] == 2) {
							if (notPlaying == 0)
								show = 1;
						} else if (ghost[7] == 1) {
							if (ghostIdle[i]) {
								if (notPlaying != 0 && activeGhost == i)
									show = 1;
							} else if (notPlaying == 0 || activeGhost == i)
								show = 1;
						}
						if (show != 0) {
							currentGraphics.setColor(ghostColors[playerCount != 1
									&& i == currentPlayer ? 4 : i]);
							int focused = notPlaying & (activeGhost == i ? 1 : 0);
							char[] text;
							int textStart;
							int textLength;
							if (ghostIdle[i]) {
								text = comLabel;
								textStart = 0;
								textLength = comLabel.length;
							} else {
								text = playerNames;
								textStart = i * 7;
								for (textLength = 6; playerNames[textStart
										+ textLength] == ' '; textLength--)
									;
								textLength++;
							}
							int textWidth = textLength
									* SpriteFont.getTileSize() >> 1;
							// Labels are centred a tile right of the sprite but pushed to the
							// right or left edge when they would leave the maze.
							int labelX = ghostScreenX[i] + Pacman.tileSize;
							int align = Graphics.HCENTER;
							if (focused == 0) {
								if (labelX + textWidth >= Pacman.mazePixelWidth) {
									labelX = Pacman.mazePixelWidth;
									align = Graphics.RIGHT;
								} else if (labelX - textWidth < 0) {
									labelX = 0;
									align = Graphics.LEFT;
								}
							} else
								SpriteFont.monochrome = true;
							// A label that would run off the top is moved below the sprite; the
							// catching ghost's label also gets the bonus message under it.
							int labelY = ghostScreenY[i] - 1;
							if (focused == 0
									&& labelY < SpriteFont.getTileSize())
								labelY += 1 + (Pacman.tileSize << 1)
										+ SpriteFont.getTileSize();
							int drawX = labelX + owner.vars[70];
							int drawY = labelY + owner.vars[71];
							SpriteFont.drawTextRange(currentGraphics, text, textStart,
									textLength, drawX, drawY, align | Graphics.BOTTOM);
							if (focused != 0) {
								int extraY = drawY
										+ ((Pacman.tileSize << 1) + SpriteFont.getTileSize());
								SpriteFont.drawText(currentGraphics, messageA, drawX,
										extraY, Graphics.BOTTOM | Graphics.HCENTER);
								extraY++;
								SpriteFont.drawText(currentGraphics, messageB, drawX,
										extraY, Graphics.TOP | Graphics.HCENTER);
							}
							SpriteFont.monochrome = false;
						}
					}

					SpriteFont.selectSet(8);
				}
				// The pause menu is painted over the frozen play screen.
				if (owner.vars[3] == 11)
					OptionMenu.paint(currentGraphics, smallFont,
							owner.vars[59], owner.vars[60], true);
				break;}

			// Maze select: the title, the grid picture, then the selected cell copied from
			// scoreSheet with a 3-pixel gap per grid step.
			case 12:
			case 34:
				{currentGraphics.setColor(ScrollableText.backgroundColor);
				currentGraphics.fillRect(0, 0, owner.vars[59], getHeight());
				currentGraphics.setColor(ScrollableText.titleColor);
				SpriteFont.selectSet(8);
				int titleY = owner.vars[60]
						- (smallFont.getHeight()
								+ 10 + titleImage.getHeight() + (playerCount <= 1 ? 9 : 0)) >> 1;
				String s = owner.vars[85] <= 2000 ? owner.localStrings.selectMaze
						: owner.localStrings.playAgain;
				currentGraphics.drawString(s, owner.vars[59] >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
				int bodyY = titleY + (smallFont.getHeight() + 10);
				int bodyX = owner.vars[59] - titleImage.getWidth() >> 1;
				currentGraphics.drawImage(titleImage, bodyX, bodyY, Graphics.TOP | Graphics.LEFT);
				int offY = 0;
				int offX = 0;
				if (selectedMaze > 1)
					offY += scoreImage.getHeight() + 3;
				if ((selectedMaze & 1) != 0)
					offX += scoreImage.getWidth() + 3;
				currentGraphics.drawRegion(scoreSheet, offX, offY, scoreImage
						.getWidth(), scoreImage.getHeight(), Sprite.TRANS_NONE, bodyX + offX,
						bodyY + offY, Graphics.TOP | Graphics.LEFT);
				// After fire the selected cell blinks, shown for 4 of every 8 frames.
				if (owner.vars[85] <= 2000 && (owner.vars[6] & 7) < 4)
					currentGraphics.drawImage(scoreImage, bodyX + offX, bodyY
							+ offY, Graphics.TOP | Graphics.LEFT);
				if (playerCount <= 1) {
					currentGraphics.setColor(scoreColors[selectedMaze]);
					int nameY = bodyY + (titleImage.getHeight() + 1);
					SpriteFont.drawText(currentGraphics,
							owner.localStrings.hiScore, bodyX, nameY, Graphics.TOP | Graphics.LEFT);
					int scoreX = bodyX
							+ (owner.localStrings.hiScore.length() + 9) * 8;
					drawNumber(currentGraphics, owner.vars[47] * 10, scoreX,
							nameY);
				}
				break;}

			// Intermission: a 32-pixel band across the middle of the offscreen maze is cleared and
			// redrawn each frame.
			case 13:
				if (owner.vars[0] == 2) {
					drawScoreboard(currentGraphics);
					offscreen.setColor(-16777216);
					offscreen.fillRect(0, 0, Pacman.mazePixelWidth,
							Pacman.mazePixelHeight);
					drawLevelIcons(currentGraphics);
					owner.vars[52] = 1;
					owner.vars[96] = 1;
					owner.vars[0] = 0;
				}
				offscreen.translate(owner.vars[68] - offscreen.getTranslateX(), owner.vars[69] - offscreen.getTranslateY());
				offscreen.setColor(-16777216);
				offscreen.fillRect(0, Pacman.mazePixelHeight / 2 - 16,
						Pacman.mazePixelWidth, 32);
				// intermission animation
				cutscene:
				switch (owner.vars[76]) {
				// Sprite x positions are kept ×16 and drawn at x >> 4, so a step of 92 moves 5.75
				// pixels per frame. An inner break falls through to the shared leftward chase
				// below it, while break cutscene skips it.
				case 1:
					switch (owner.vars[77]) {
					case 0:
						// Step 0 places the chaser at the right maze edge and the chased sprite 50
						// pixels further right, then moves on to the shared chase.
						owner.vars[78] = Pacman.mazePixelWidth << 4;
						owner.vars[79] = Pacman.mazePixelHeight / 2;
						owner.vars[80] = 0;
						owner.vars[81] = Pacman.mazePixelWidth
								+ 50 << 4;
						owner.vars[82] = Pacman.mazePixelHeight / 2;
						owner.vars[83] = 8;
						owner.vars[77]++;
						break;

					case 1:
						break;

					// Step 2 restarts them off the left edge (−1952 >> 4 = −122 and −896 >> 4 =
					// −56 pixels) with other frames and falls into step 3, moving right.
					case 2:
						owner.vars[78] = -1952;
						owner.vars[79] = Pacman.mazePixelHeight / 2 - 16;
						owner.vars[80] = 4;
						owner.vars[81] = -896;
						owner.vars[82] = Pacman.mazePixelHeight / 2;
						owner.vars[83] = 10;
						owner.vars[77]++;
						// fall through
					case 3:
						drawCutsceneSprite(offscreen, owner.vars[83],
								owner.vars[81] >> 4, owner.vars[82]);
						drawCutsceneSprite(offscreen, owner.vars[80],
								owner.vars[78] >> 4, owner.vars[79]);
						owner.vars[78] += 110;
						owner.vars[81] += 97;
						owner.vars[80]++;
						if (owner.vars[80] == 8)
							owner.vars[80] = 4;
						owner.vars[83]++;
						if (owner.vars[83] == 12)
							owner.vars[83] = 10;
						break cutscene;

					default:
						break cutscene;
					}
					drawCutsceneSprite(offscreen, owner.vars[80],
							owner.vars[78] >> 4, owner.vars[79]);
					drawCutsceneSprite(offscreen, owner.vars[83],
							owner.vars[81] >> 4, owner.vars[82]);
					owner.vars[78] -= 92;
					owner.vars[81] -= 105;
					owner.vars[80]++;
					if (owner.vars[80] == 4)
						owner.vars[80] = 0;
					owner.vars[83]++;
					if (owner.vars[83] == 10)
						owner.vars[83] = 8;
					// Once the chased sprite passes x < −16 pixels (−256 >> 4), the next step
					// begins.
					if (owner.vars[81] < -256)
						owner.vars[77]++;
					break;

				// The second intermission adds a fixed sprite in the middle and stops the chaser
				// there, then plays frame counts of 23, 16 and 13 through the later steps.
				case 2:
					switch (owner.vars[77]) {
					case 0:
						owner.vars[78] = Pacman.mazePixelWidth << 4;
						owner.vars[79] = Pacman.mazePixelHeight / 2;
						owner.vars[80] = 0;
						owner.vars[81] = Pacman.mazePixelWidth
								+ (owner.vars[59] >> 1) << 4;
						owner.vars[82] = Pacman.mazePixelHeight / 2;
						owner.vars[83] = 8;
						owner.vars[77]++;
						break;

					case 1:
						break;

					case 2:
						drawCutsceneSprite(offscreen, owner.vars[80],
								owner.vars[78] >> 4, owner.vars[79]);
						drawCutsceneSprite(offscreen, owner.vars[84] / 6 + 18,
								(owner.vars[59] >> 1) + 8,
								Pacman.mazePixelHeight / 2 + 6);
						drawCutsceneSprite(offscreen, owner.vars[83],
								owner.vars[81] >> 4, owner.vars[82]);
						owner.vars[78] -= 63;
						owner.vars[81] -= 12;
						owner.vars[80]++;
						if (owner.vars[80] == 4)
							owner.vars[80] = 0;
						if ((owner.vars[84] & 1) == 0)
							owner.vars[83]++;
						if (owner.vars[83] == 10)
							owner.vars[83] = 8;
						owner.vars[84]++;
						if (owner.vars[84] == 23) {
							owner.vars[77]++;
							owner.vars[84] = 0;
						}
						break cutscene;

					case 3:
						drawCutsceneSprite(offscreen, 22,
								(owner.vars[59] >> 1) + 8,
								Pacman.mazePixelHeight / 2 + 6);
						drawCutsceneSprite(offscreen, owner.vars[83],
								owner.vars[81] >> 4, owner.vars[82]);
						owner.vars[84]++;
						if (owner.vars[84] == 16) {
							owner.vars[77]++;
							owner.vars[84] = 0;
						}
						break cutscene;

					case 4:
						drawCutsceneSprite(offscreen, 23,
								(owner.vars[59] >> 1) + 8,
								Pacman.mazePixelHeight / 2 + 6);
						drawCutsceneSprite(offscreen, 12,
								owner.vars[81] >> 4, owner.vars[82]);
						owner.vars[84]++;
						if (owner.vars[84] == 13) {
							owner.vars[77]++;
							owner.vars[84] = 0;
						}
						break cutscene;

					case 5:
						drawCutsceneSprite(offscreen, 23,
								(owner.vars[59] >> 1) + 8,
								Pacman.mazePixelHeight / 2 + 6);
						drawCutsceneSprite(offscreen, 13,
								owner.vars[81] >> 4, owner.vars[82]);
						break cutscene;

					default:
						break cutscene;
					}

					drawCutsceneSprite(offscreen, 18,
							(owner.vars[59] >> 1) + 8,
							Pacman.mazePixelHeight / 2 + 6);
					drawCutsceneSprite(offscreen, owner.vars[80],
							owner.vars[78] >> 4, owner.vars[79]);
					drawCutsceneSprite(offscreen, owner.vars[83],
							owner.vars[81] >> 4, owner.vars[82]);
					owner.vars[78] -= 63;
					owner.vars[81] -= 78;
					owner.vars[80]++;
					if (owner.vars[80] == 4)
						owner.vars[80] = 0;
					owner.vars[83]++;
					if (owner.vars[83] == 10)
						owner.vars[83] = 8;
					// The chaser is clamped at the centre sprite's x, and the next step starts
					// with its counter at 6.
					if (owner.vars[81] >> 4 <= (owner.vars[59] >> 1) + 8) {
						owner.vars[81] = ((owner.vars[59] >> 1) + 8) << 4;
						owner.vars[77]++;
						owner.vars[84] = 6;
					}
					break;

				// The third intermission's return run moves by 130 and 66 on alternate frames, an
				// average of 6 pixels per frame.
				case 3:
					switch (owner.vars[77]) {
					case 0:
						owner.vars[78] = Pacman.mazePixelWidth << 4;
						owner.vars[79] = Pacman.mazePixelHeight / 2;
						owner.vars[80] = 0;
						owner.vars[81] = Pacman.mazePixelWidth
								+ 50 << 4;
						owner.vars[82] = Pacman.mazePixelHeight / 2;
						owner.vars[83] = 8;
						owner.vars[77]++;
						break;

					case 1:
						break;

					case 2:
						owner.vars[81] = -896;
						owner.vars[82] = Pacman.mazePixelHeight / 2;
						owner.vars[83] = 10;
						owner.vars[77]++;
						owner.vars[84] = 0;
						// fall through
					case 3:
						drawCutsceneSprite(offscreen, owner.vars[83],
								owner.vars[81] >> 4, owner.vars[82]);
						if ((owner.vars[84] & 1) == 0)
							owner.vars[81] += 130;
						else
							owner.vars[81] += 66;
						owner.vars[83]++;
						if (owner.vars[83] == 18)
							owner.vars[83] = 16;
						owner.vars[84]++;
						break cutscene;

					default:
						break cutscene;
					}
					drawCutsceneSprite(offscreen, owner.vars[80],
							owner.vars[78] >> 4, owner.vars[79]);
					drawCutsceneSprite(offscreen, owner.vars[83],
							owner.vars[81] >> 4, owner.vars[82]);
					owner.vars[78] -= 105;
					owner.vars[81] -= 105;
					owner.vars[80]++;
					if (owner.vars[80] == 4)
						owner.vars[80] = 0;
					owner.vars[83]++;
					if (owner.vars[83] == 16)
						owner.vars[83] = 14;
					if (owner.vars[81] < -256)
						owner.vars[77]++;
					break;

				default:
					break;
				}
				// The finished maze buffer, including the band, is copied to the screen at the
				// maze offset.
				currentGraphics.drawImage(frameImage, owner.vars[70], owner.vars[71], Graphics.TOP | Graphics.LEFT);
				offscreen.translate(-owner.vars[68], -owner.vars[69]);
				break;

			case 16:
			case 18:
			case 27:
			case 28:
			case 30:
			case 38:
				SpriteFont.selectSet(8);
				OptionMenu.paint(currentGraphics, smallFont, owner.vars[59], owner.vars[60], false);
				break;

			case 19: {
				currentGraphics.setColor(-16777216);
				currentGraphics.fillRect(0, 0, owner.vars[59], owner.vars[60]);
				currentGraphics.setColor(-1);
				int titleY = owner.vars[60] - ((owner.vars[92] << 1) + 6) >> 1;
				currentGraphics.drawString(titleLine, owner.vars[59] >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
				int subtitleY = titleY + (owner.vars[92] + 6);
				currentGraphics.drawString(subtitleLine, owner.vars[59] >> 1, subtitleY, Graphics.TOP | Graphics.HCENTER);
				break;
			}

			default:
				break;
			}
			// vars[52] requests a score redraw at the top right of the maze; it is cleared once
			// drawn.
			if (owner.vars[52] == 1) {
				SpriteFont.selectSet(8);
				int hudY = owner.vars[71] - 8 - 1;
				currentGraphics.setColor(ghostColors[currentPlayer]);
				drawNumber(currentGraphics, owner.vars[11] * 10, owner.vars[70]
						+ Pacman.mazePixelWidth - 9, hudY);
				owner.vars[52] = 0;
			}

			// Except on the loading, splash and check screens, the sound icon is drawn when sound
			// is on. When it is off, vars[0] == 6 blanks it, and vars[0] is reset after every such
			// paint.
			if (owner.vars[3] != 0 && owner.vars[3] != -1 && owner.vars[3] != 1 && owner.vars[3] != 2) {
				if (owner.vars[40] == 2)
					drawLogoSprite(currentGraphics, 2, 1, 1);
				else if (owner.vars[0] == 6) {
					currentGraphics.setColor(-16777216);
					currentGraphics.fillRect(1, 1, Pacman.logoRects[10],
							Pacman.logoRects[11]);
				}
				owner.vars[0] = 0;
			}

			drawCommandBar(currentGraphics);
			if (playerCount > 1 && pendingMove != Integer.MAX_VALUE
					&& owner.vars[3] != 7 && owner.vars[3] != 31) {
				int savedMenu = OptionMenu.menuIndex;
				OptionMenu.menuIndex = 12;
				OptionMenu.paint(currentGraphics, smallFont, owner.vars[59], owner.vars[60], true);
				OptionMenu.menuIndex = savedMenu;
			}
		}

		/**
		 * Region n is four shorts starting at index n·4 (x, y, width, height), so sprite 3 reads
		 * spriteRegions[12..15]. drawCutsceneSprite, drawLogoSprite, drawMainSprite and
		 * drawMazeSprite below follow the same pattern with their own sheets and tables.
		 */
		void drawSprite(Graphics graphics, int index, int x, int y) {
			int base = index << 2;
			graphics
					.drawRegion(spriteSheet, Pacman.spriteRegions[base++], Pacman.spriteRegions[base++],
							Pacman.spriteRegions[base++], Pacman.spriteRegions[base], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}

		void drawCutsceneSprite(Graphics graphics, int index, int x, int y) {
			int base = index << 2;
			graphics
					.drawRegion(cutsceneSheet, Pacman.cutsceneRects[base++], Pacman.cutsceneRects[base++], Pacman.cutsceneRects[base++],
							Pacman.cutsceneRects[base], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}

		void drawLogoSprite(Graphics graphics, int index, int x, int y) {
			int base = index << 2;
			graphics
					.drawRegion(logoSheet, Pacman.logoRects[base++], Pacman.logoRects[base++],
							Pacman.logoRects[base++], Pacman.logoRects[base], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}

		void drawMainSprite(Graphics graphics, int index, int x, int y) {
			int base = index << 2;
			graphics
					.drawRegion(mainSheet, Pacman.iconRects[base++], Pacman.iconRects[base++],
							Pacman.iconRects[base++], Pacman.iconRects[base], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}

		void drawMazeSprite(Graphics graphics, int index, int x, int y) {
			int base = index << 2;
			graphics
					.drawRegion(mazeImage, Pacman.mazeRects[base++], Pacman.mazeRects[base++], Pacman.mazeRects[base++],
							Pacman.mazeRects[base], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Draws digits right to left, 8 pixels apart, ending at x. 120 puts 0 at x, 2 at x − 8 and
		 * 1 at x − 16; 0 still draws one digit.
		 */
		public void drawNumber(Graphics graphics, int value, int x, int y) {
			SpriteFont.monochrome = true;
			do {
				int digit = value % 10;
				value /= 10;
				SpriteFont.drawTile(graphics, x, y, digit);
				x -= 8;
			} while (value != 0);
			SpriteFont.monochrome = false;
		}

		/**
		 * Bit 0 picks maze frame 1 instead of 0, and bit 1 also repaints every remaining dot or
		 * pellet and the door rectangle.
		 */
		public void drawMaze(Graphics graphics, int mode) {
			if ((mode & 1) == 0)
				drawMazeSprite(graphics, 0, 0, 0);
			else
				drawMazeSprite(graphics, 1, 0, 0);
			if ((mode & 2) == 2) {
				int index = 0;
				for (int row = 0; row < Pacman.mazeRows; row++) {
					for (int col = 0; col < Pacman.mazeCols; col++) {
						if ((tileFlags[index] & 0xf) < 3)
							drawSprite(graphics, tileFlags[index] & 0xf, col
									* Pacman.tileSize, row * Pacman.tileSize);
						index++;
					}

					// Skips the two wrap cells at the end of each row, which are never drawn.
					index += 2;
				}

				graphics.setColor(-82434);
				graphics.fillRect(Pacman.mazeLayout[2][0] * Pacman.tileSize
						+ Pacman.spriteOffsets[7], Pacman.mazeLayout[2][1]
						* Pacman.tileSize + Pacman.spriteOffsets[8], Pacman.spriteOffsets[9], Pacman.spriteOffsets[10]);
			}
		}

		/**
		 * Clears the whole screen, then draws the score line: 1UP with one score for one player,
		 * or each of five slots for several players (score and lives when used, a placeholder
		 * glyph otherwise).
		 */
		public void drawScoreboard(Graphics graphics) {
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, owner.vars[59], owner.vars[60]);
			SpriteFont.selectSet(8);
			for (int i = playerCount == 1 ? 0 : 4; i >= 0; i--) {
				int y = owner.vars[71] - 8 - 1;
				int color = ghostColors[i];
				graphics.setColor(color);
				if (i < playerCount) {
					drawNumber(graphics, readBigEndian(playerStates[i], 6, 3) * 10,
							owner.vars[70] + Pacman.mazePixelWidth - 9, y);
					drawLives(graphics, i);
				} else
					SpriteFont.drawTile(graphics, owner.vars[70] + Pacman.mazePixelWidth - 9, y,
							SpriteFont.lessThanGlyph);
				int nameX = Pacman.logoRects[10] + 1;
				if (nameX < owner.vars[70])
					nameX = owner.vars[70];
				char[] name;
				int nameStart, nameLength;

				if (playerCount == 1) {
					name = Pacman.oneUpLabel;
					nameStart = 0;
					nameLength = 3;
				} else {
					name = playerNames;
					nameStart = i * 7;
					nameLength = 7;
					drawMainSprite(graphics, i == currentPlayer ? 5 : i, nameX, y + 1);
					nameX += 8;
				}
				graphics.setColor(color);
				SpriteFont.drawTextRange(graphics, name, nameStart, nameLength,
						nameX, y, Graphics.TOP | Graphics.LEFT);
			}
			SpriteFont.selectSet(8);
		}

		public void drawGameOver(Graphics graphics) {
			graphics.setColor(playerCount < 2 ? -65536 : ghostColors[currentPlayer]);
			SpriteFont.selectSet(Pacman.spriteOffsets[11]);
			SpriteFont.drawText(graphics, "GAME OVER", Pacman.mazePixelWidth >> 1,
					Pacman.mazeLayout[5][1] * Pacman.tileSize - 1, Graphics.TOP | Graphics.HCENTER);
			SpriteFont.selectSet(8);
		}

		/**
		 * Lives for the current player come from vars[28]. Other players' come from their packed
		 * state plus one unless their phase is 0 or 26. At most 3 icons are drawn leftward after
		 * the 24×8 area is cleared.
		 */
		public void drawLives(Graphics graphics, int player) {
			if (player < playerCount) {
				int x = owner.vars[70] + 16 + 1, lives;
				if (player == currentPlayer)
					lives = owner.vars[28];
				else {
					lives = playerStates[player][9] >> 2 & 3;
					byte first = playerStates[player][0];
					if (first != 26 && first != 0)
						lives++;
				}
				if (lives > 3)
					lives = 3;
				int y = owner.vars[71] + Pacman.mazePixelHeight + 1;
				graphics.setColor(-16777216);
				graphics.fillRect(x - 16, y, 24, 8);
				for (; lives > 0; lives--) {
					drawMainSprite(graphics, 25, x, y);
					x -= 8;
				}
			}
		}

		/**
		 * Shows the current level and up to six before it, the oldest nearest the right edge.
		 * Level 9 shows levels 3–9, and levels past 20 use row 20's icon.
		 */
		public void drawLevelIcons(Graphics graphics) {
			int start = owner.vars[25] - 6;
			if (start < 0)
				start = 0;
			for (int i = start; i <= owner.vars[25]; i++) {
				int level = i;
				if (level > 20)
					level = 20;
				drawMainSprite(graphics, 17 + owner.levelTable[level][0],
						owner.vars[70] + Pacman.mazePixelWidth
								- (Pacman.iconRects[70] + 1)
								* (1 + (i - start)), owner.vars[71] + Pacman.mazePixelHeight + 1);
			}
		}

		/**
		 * The four power pellets are drawn over the maze only while their cells still hold type 2.
		 * During play they blink by drawing sprite 0 in alternate 256 ms windows.
		 */
		public void drawPowerPellets(Graphics graphics, int x1, int y1, int x2, int y2) {
			int flashing;
			if (((int) System.currentTimeMillis() & 0x100) == 0
					|| owner.vars[27] < 2 || owner.vars[3] != 10)
				flashing = 2;
			else
				flashing = 0;
			if ((tileFlags[y1 * (Pacman.mazeCols + 2) + x1] & 0xf) == 2)
				drawSprite(graphics, flashing, x1 * Pacman.tileSize, y1
						* Pacman.tileSize);
			if ((tileFlags[y1 * (Pacman.mazeCols + 2) + x2] & 0xf) == 2)
				drawSprite(graphics, flashing, x2 * Pacman.tileSize, y1
						* Pacman.tileSize);
			if ((tileFlags[y2 * (Pacman.mazeCols + 2) + x1] & 0xf) == 2)
				drawSprite(graphics, flashing, x1 * Pacman.tileSize, y2
						* Pacman.tileSize);
			if ((tileFlags[y2 * (Pacman.mazeCols + 2) + x2] & 0xf) == 2)
				drawSprite(graphics, flashing, x2 * Pacman.tileSize, y2
						* Pacman.tileSize);
		}

		/**
		 * Keypad 2, 4, 6 and 8 always act as up, left, right and down, whatever the device maps
		 * them to.
		 */
		public int getGameAction(int keyCode) {
			int gameAction = super.getGameAction(keyCode);
			if (keyCode == KEY_NUM2)
				gameAction = UP;
			else if (keyCode == KEY_NUM6)
				gameAction = RIGHT;
			else if (keyCode == KEY_NUM8)
				gameAction = DOWN;
			else if (keyCode == KEY_NUM4)
				gameAction = LEFT;
			return gameAction;
		}

		public void keyPressed(int keyCode) {
			Command command = null;
			try {
				// Codes -6 and -7 pick the first and last command, the same ones drawCommandBar
				// draws at the left and right. The right one needs at least two commands.
				if (keyCode == -6)
					command = (Command) commands.firstElement();
				else if (commands.size() > 1 && keyCode == -7)
					command = (Command) commands.lastElement();

				// The blank space command is never handled, and in multiplayer play or help the
				// keys stay game input.
				if (command != null && command != Pacman.getSpaceCommand(owner)
						&& (playerCount < 2
						|| (owner.vars[3] != 10 && owner.vars[3] != 17))) {
					handleCommand(command, null);
					return;
				}
			} catch (NoSuchElementException e) {
			}

			int action = 0;
			try {
				action = getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
			}

			// Only the middle bits of keyState are kept between presses; name entry then adds the
			// multi-tap encoding for this key.
			keyState &= 0x1fffffe;
			if (owner.vars[3] == 23)
				keyState |= MultiTapField.encodeKey(keyCode, action);

			// '*' toggles sound
			if (keyCode == KEY_STAR) {
				// The new setting goes into saveData[0] but is written to storage only at the next
				// saveScore. vars[0] = 6 blanks the icon unless a full redraw is already pending.
				if (owner.vars[40] == 1) {
					owner.vars[40] = 2;
					owner.sound.unmute();
				} else {
					owner.vars[40] = 1;
					owner.sound.mute();
					if (owner.vars[0] != 2 && owner.vars[0] != 10)
						owner.vars[0] = 6;
				}
				Pacman.saveData[0] = (byte) owner.vars[40];
			}

			// The last direction pressed wins. Fire counts only outside multiplayer play.
			if (action == LEFT)
				keyMask = 4;
			else if (action == RIGHT)
				keyMask = 8;
			else if (action == UP)
				keyMask = 1;
			else if (action == DOWN)
				keyMask = 2;
			else if (action == FIRE
					&& (playerCount < 2 || (owner.vars[3] != 10 && owner.vars[3] != 17)))
				keyMask = 16;
			else if (keyCode == -6
					&& playerCount > 1
					&& (owner.vars[3] == 10 || owner.vars[3] == 17)) {
				// In multiplayer play the left soft key remembers the direction held and marks
				// input as waiting.
				if (owner.vars[3] == 10)
					selectedPlayer = keyMask;
				waitingInput = true;
				keyMask = 16;
			}
		}

		public void keyRepeated(int keyCode) {
		}

		/**
		 * In name entry a released key's bits come off keyState, so held multi-tap keys are
		 * tracked.
		 */
		public void keyReleased(int keyCode) {
			int action = 0;
			try {
				action = getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
			}
			if (owner.vars[3] == 23)
				keyState &= ~MultiTapField.encodeKey(keyCode, action);
		}

		/**
		 * Turns keyMask into a direction code for the focus ghost's slot: right 0, left 2, down 1,
		 * up 3. Fire gives 4 only while input is waiting, and the priority follows that order.
		 */
		public void applyKeyDirection() {
			int dir = -1;
			if (waitingInput && (keyMask & 0x10) != 0)
				dir = 4;
			else if ((keyMask & 8) != 0)
				dir = 0;
			else if ((keyMask & 4) != 0)
				dir = 2;
			else if ((keyMask & 2) != 0)
				dir = 1;
			else if ((keyMask & 1) != 0)
				dir = 3;
			if (dir != -1) {
				// A waiting press is tagged with 8 and the mask cleared, so it is used once.
				if (waitingInput) {
					dir |= 8;
					keyMask = 0;
				}
				ghostTargets[focusGhost + (playerCount > 1 ? 5 : 0)] = dir;
			}
		}

		private int findPressedKey() {
			int result = 0;
			for (int i = playerCount - 1; i >= 0; i--) {
				switch (getKeyForPlayer(i)) {
				case 0:
					result = RIGHT_PRESSED;
					break;
				case 1:
					result = DOWN_PRESSED;
					break;
				case 2:
					result = LEFT_PRESSED;
					break;
				case 3:
					result = UP_PRESSED;
					break;
				case 4:
					result = FIRE_PRESSED;
					break;
				default:
					break;
				}
				if (result != 0)
					break;
			}
			return result;
		}

		private int getKeyForPlayer(int player) {
			int key = -1;
			byte[] bits = frameToggle == 0 ? keyBits : altKeyBits;
			int slot = mapPlayer(player);
			if ((bits[0] & 4 << slot) != 0) {
				if ((bits[0] & 0x80) != 0)
					key = 4;
				else
					key = ghostTargets[slot];
			}
			return key;
		}

		/**
		 * Only one command is queued at a time; the code that handles it sets currentCommand back
		 * to null. End exits at once except on the title, where it opens the quit confirmation.
		 */
		public void handleCommand(Command command, Displayable displayable) {
			if (Pacman.getCurrentCommand(owner) == null && command != Pacman.getSpaceCommand(owner)) {
				if (command == Pacman.getEndCommand(owner) && owner.vars[3] != 3)
					owner.destroyApp(true);
				else
					Pacman.setCurrentCommand(owner, command);
			}
		}

		/**
		 * Removes all six commands, so callers add back exactly the ones for the next screen.
		 */
		public void clearCommands() {
			removeCommand(Pacman.getBackCommand(owner));
			removeCommand(Pacman.getPauseCommand(owner));
			removeCommand(Pacman.getEndCommand(owner));
			removeCommand(Pacman.getMenuCommand(owner));
			removeCommand(Pacman.getSpaceCommand(owner));
			removeCommand(Pacman.getCancelCommand(owner));
		}

		/**
		 * Order matters: the first command added is the left soft key and the last the right.
		 */
		public void addCommand(Command command) {
			commands.addElement(command);
		}

		public void removeCommand(Command command) {
			commands.removeElement(command);
		}

		/**
		 * A bar vars[92] + 1 pixels high below the playfield, with the clip widened to cover it,
		 * shows the first label at the left and the last at the right.
		 */
		private void drawCommandBar(Graphics graphics) {
			int size = commands.size();
			graphics.setFont(smallFont);
			graphics.setClip(0, 0, owner.vars[59], owner.vars[60] + owner.vars[92]);
			graphics.setColor(16777215);
			graphics.fillRect(0, owner.vars[60], owner.vars[59], owner.vars[92] + 1);
			if (size > 0) {
				int barY = owner.vars[60];
				graphics.setColor(0);
				graphics
						.drawString(((Command) commands.firstElement())
								.getLabel(), 1, barY, Graphics.TOP | Graphics.LEFT);
				if (size > 1) {
					String label = ((Command) commands.lastElement())
							.getLabel();
					graphics.drawString(label, owner.vars[59]
							- (smallFont.stringWidth(label) + 1), barY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		/**
		 * Runs before any strings exist. It lists the available languages by name and polls keys
		 * itself, repainting, until one is chosen; the choice is kept in saveData[26].
		 */
		void selectLanguage() {
			if (owner.localStrings == null) {
				String appProperty = owner
						.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
				if (appProperty == null) {
					owner.localStrings = new LocalStrings("en");
				} else {
					String[] pairs = { "en", "ENGLISH", "de", "DEUTSCH",
							"es", "ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it",
							"ITALIANO", "nl", "NEDERLANDS", "da", "DANSK", "zh",
							"\u4e2d\u6587", "ja",
							"\u65e5\u672c\u8a9e" };
					// Codes sit every three characters (two letters and a separator): "en,de,fr"
					// has length 8, giving 8 / 3 + 1 = 3 codes.
					String[] codes = new String[appProperty.length() / 3 + 1];
					OptionMenu.items[0] = new String[codes.length];
					for (int i = 0; i < codes.length; i++) {
						codes[i] = appProperty.substring(i * 3, 2 + i * 3);
						int p;
						// Names are looked up in the code/name pairs table two entries at a time.
						for (p = 0; !pairs[p].equals(codes[i]); p += 2)
							;
						OptionMenu.items[0][i] = pairs[p + 1];
					}

					// The last chosen language is preselected only when its stored index is inside
					// the list.
					if (Pacman.saveData[26] < codes.length) {
						OptionMenu.selectedIndex = Pacman.saveData[26];
					}
					while (owner.localStrings == null) {
						owner.vars[8] = owner.vars[7];
						int latched = getKeyStates();
						owner.vars[7] = latched | getKeyStates() | keyState;
						owner.vars[9] = (owner.vars[7] ^ owner.vars[8])
								& owner.vars[7];
						if (OptionMenu.handleKey(owner.vars[9])) {
							if (Pacman.saveData[26] != OptionMenu.selectedIndex)
								Pacman.saveData[26] = (byte) OptionMenu.selectedIndex;
							owner.localStrings = new LocalStrings(
									codes[OptionMenu.selectedIndex]);
						}
						Pacman.screen.repaintSafe();
					}
					// The temporary language list is dropped once a language is chosen.
					OptionMenu.items[0] = null;
				}
			}
		}

		private void applyKeyDirectionSetup() {
		}

		private void stopLink() {
		}

		private void releaseLink() {
		}

		private boolean isFinished() {
			return false;
		}

		void stopAll(GameScreen screen) {
			screen.stopLink();
		}

		void releaseAll(GameScreen screen) {
			screen.releaseLink();
		}
	}
}
