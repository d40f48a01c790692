import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Looks up the game's texts in the selected language.
 * The texts are read from local.txt, a UTF-8 file of lines of the form
 * key=text. Whitespace around keys and values is dropped. Lines beginning
 * with '#' or '!' are comments. A '\' at the end of a line continues the
 * text on the next line, joined by a newline.
 * A key may be of the form keyPrefix_xx or keyPrefix_xx_YY, where xx is the
 * language code and YY the variant. Such keys are kept only if they match the
 * selected locale, and a lookup prefers language+variant, then language, then
 * the plain key.
 * If all else fails, it returns null.
 */
public class LocalStrings {
	/** The language string selected by the client. */
	protected String language;
	/** The variant (country) string selected by the client. This value
	 * is applied only if the client requested a variant.  If the user
	 * requested "en", this value is null.
	 */
	protected String variant;
	public String pressCenter;
	public String soundOnOff;
	public String loading;
	public String softkeyPause;
	public String softkeyBack;
	public String softkeyEnd;
	public String softkeyMenu;
	public String softkeyCancel;

	public String hiScore;
	public String newRecord;
	public String sendHiScore;

	public String checkSubscription1;
	public String checkSubscription2;
	public String errNReg1;
	public String errNReg2;
	public String errNet1;
	public String errNet2;
	public String errHttp1;
	public String errHttp2;
	public String newVersion1;
	public String newVersion2;
	public String noDataCommunicationsInProgress;
	public String pleaseWait;
	public String congratulations;
	public String isTheWinner;
	public String playAgain;

	public String starring;
	public String and;
	public String nextPac;
	public String theGhosts;
	public String bonus;
	public String noBonus1;
	public String noBonus2;
	public String youAre;
	public String getPacmanPre;
	public String getPacmanPost;
	public String eatDotsPre;
	public String eatDotsPost;
	public String selectMaze;
	public String mazeIsSelected;

	public String[] myPlayerIntros = new String[6];

	String chargeAmountHeader;
	String buyChargeAmountFooter;
	String rentChargeAmountFooter;
	String networkErrorMessage;
	String demoPlayEnabled;

	/** Help text arrays for the various help screens. */
	public String[][] helpText = new String[14][];

	/** Returns true if the supplied language string matches the language
	 * selected by the client. The case and any country code are ignored.
	 */
	public boolean matchesLanguage(String target) {
		// language is stored lowercased, so only the case of target is folded here; a null
		// language never matches.
		return target.toLowerCase().equals(language);
	}

	/** Splits a string into lines at '\n'; returns null for null. */
	static String[] splitLines(String s) {
		if (s == null) return null;
		// k newlines give k+1 pieces: "a\nb\n" gives {"a", "b", ""}.
		int n=1;
		int off = -1;
		for(;;) {
			// Starting from -1, the first search begins at 0 and each later one just past the
			// previous newline.
			off++;
			off = s.indexOf('\n', off);
			if (off == -1) break;
			n++;
		}
		String[] sa = new String[n];
		int current=0, next;
		for(int i=0; i < n-1; i++) {
			next = s.indexOf('\n', current);
			sa[i] = s.substring(current, next);
			current = next+1;
		}
		// The text after the last newline, which may be empty.
		sa[n-1] = s.substring(current);
		return sa;
	}

	/** scriptMode determines how wrapText() breaks lines:
	 * 0: at spaces.
	 * any other value (set for Chinese and Japanese): between any characters.
	 */
	static int scriptMode = 0;
	/** wrapText takes a list of strings, returns an array of strings
	 * that fit into screenWidth less a margin of 8. A leading "%C%" is
	 * repeated on every piece, and each leading "%I%" becomes one space
	 * of indent on every piece.
	 */
	public static String[] wrapText(String[] sa, Font smallProportionalFont, int screenWidth,
		int screenHeight) {
		Vector v;
		int i;
		v = new Vector(0, 1);

		// The 8-pixel margin is taken off once, for every line.
		screenWidth -= 8; 
		for(i=0; i < sa.length; i++) {
			boolean split = false;
			// Aha OK now the batch of sa that will fit has to be
			// broken into segments that will fit, too. And as far
			// as possible those segments are formed of whole words.
			String tmp;

			// The "%C%" marker is left out of the measured text and put back in front of every
			// piece.
			if (!sa[i].startsWith("%C%")) {
				tmp = sa[i];
			} else {
				tmp = sa[i].substring("%C%".length());
			}

			String indent = "";
			// Spaces before the first "%I%" are dropped, but spaces after the markers are kept.
			tmp=tmp.trim();
			while (tmp.startsWith("%I%")) {
				tmp = tmp.substring(
					"%I%".length());
				indent += " ";
			}
			// The indent is measured as part of the line, so it counts towards the width.
			tmp = indent + tmp;
			while (!split) {
				int breakPos = -1;
				if (scriptMode == 0) {
					if (smallProportionalFont.stringWidth(
						tmp) > screenWidth && tmp.indexOf(" ", 0) != -1) {
						boolean done = false;
						int current = 0;
						while (!done) {
							// prev is the position of the last space whose prefix fit; -1 before
							// any space is found.
							int prev = current-1;
							current = tmp.indexOf(" ", current);
							if (current == -1 ||
							  smallProportionalFont.stringWidth(tmp.substring(0, current)) > screenWidth) {
								done = true;
								// Spaces inside the indent are not break points. If even the first
								// word is too wide, the break falls at the space after it, so the
								// word gets a line of its own. Example: "ab cd ef", where "ab"
								// fits but "ab cd" does not, gives "ab" and then "cd ef".
								breakPos = prev >= indent.length() ? prev : current;
							} else {
								current++;
							}
						}
					}
				} else {
					if (smallProportionalFont.stringWidth(
						tmp) > screenWidth) {
						boolean done = false;
						int current = 0;
						while (!done) {
							current++;
							if (current > tmp.length() ||
							  smallProportionalFont.stringWidth(tmp.substring(0, current)) > screenWidth) {
								done = true;
								// current-1 is the length of the longest prefix that fits.
								breakPos = (current > tmp.length()) ? -1 : current-1;
							}
						}
					}
				}
				if (breakPos == -1) {
					v.addElement((sa[i].startsWith("%C%") ? "%C%" : "")+tmp);
					split = true;
				} else {
					v.addElement((sa[i].startsWith("%C%") ? "%C%" : "")+tmp.substring(0, breakPos));
					if (scriptMode == 0) {
						// The space at breakPos is dropped. In the other mode the character at
						// breakPos is the first one that did not fit, so it is kept.
						tmp = indent + tmp.substring(breakPos+1);
					} else {
						tmp = indent + tmp.substring(breakPos);
					}
				}
			}
		}

		String sa2[] = new String[v.size()];
		for(i=0; i < v.size(); i++) {
			sa2[i] = (String)v.elementAt(i);
		}
		v = null;
		// v is cleared first so its storage can be reclaimed by this collection.
		System.gc();
		return sa2;
	}

	/** Constructor:  sets all members to the current
	 * locale translation, or null if there are none.
	 * @param clientLanguage A String code used to represent the selected language,
	 * such as "en-GB".
	 */
	public LocalStrings(String clientLanguage) {
		if (clientLanguage != null) {
			// "en-GB" gives language "en" and variant "GB". With three parts, only the text after
			// the second '-' becomes the variant. The variant keeps its case, and with no '-' it
			// stays null.
			int i = clientLanguage.indexOf('-');
			if (i != -1) {
				int j;
				language =
					clientLanguage.substring(0, i).toLowerCase();
				clientLanguage = clientLanguage.substring(i+1);
				j = clientLanguage.indexOf('-');
				if (j == -1) {
					variant = clientLanguage;
				} else {
					variant = clientLanguage.substring(j+1);
				}
			} else {
				language = clientLanguage.toLowerCase();
			}
		}

		class StringTable {
			Hashtable table = null;

			public String lookup(String key) {
				Object s;
				// A null variant builds a "_null" suffix. load() never stores such a key, so the
				// lookup falls through to the next probe.
				if ((s = table.get(key + "_" + language + "_" + variant)) != null) return (String)s;
				if ((s = table.get(key + "_" + language)) != null) return (String)s;
				return (String)table.get(key);
			}

			/** load() reads local.txt (UTF-8) into the table, keeping
			 * only keys that suit the selected locale.
			 */
			public void load() {
				table = new Hashtable();
				int buffer_position = -1;
				int key_length = -1;
				// scriptMode is static, so this also changes how every later wrapText() call
				// breaks lines.
				scriptMode = (matchesLanguage("zh") || matchesLanguage("ja")) ? 2 : (0);

				// local.txt
				try {
					// read the file in bytes
					InputStream istream = getClass().getResourceAsStream("/local.txt");
					// store the data here, then use .toString()
					StringBuffer sb = new StringBuffer();
					int ch;
					do {
						ch = istream.read();
						// ch = currently read char, possibly UTF8
						if (ch > 127 && ch != -1) {
							int char_high = 0;
							// A 1110xxxx lead byte starts a 3-byte sequence; any other byte above
							// 127 is taken as a 2-byte lead. Example: 0xC3 0xA9 gives
							// (0x03<<6)|0x29 = 0xE9.
							if ((ch & (0xF0)) == (0xE0)) {
								// ## if we have a 3-byte sequence
								char_high = ((ch & 0x0F)<<12 | ((istream.read() & 0x3F)<<6));
							} else {
								// ## else, 2 byte sequence
								char_high = ((ch & 0x1F)<<6);
							}
							ch = char_high | (istream.read() & 0x3F);
						}
						if (ch == -1 || (char)ch == '\n') {
							// A continuation only applies once an '=' has been seen.
							// buffer_position is the index of the last character kept that is not
							// whitespace.
							if (buffer_position >= 0 && key_length >= 0 && sb.
								charAt(buffer_position) == '\\') {
								// a trailing '\' continues the text on the
								// next line; it becomes a newline
								sb.setCharAt(buffer_position, '\n');
								// Whitespace after the '\' is cut off, and leading whitespace on
								// the next line is skipped because the last kept character is then
								// '\n'.
								sb.setLength(buffer_position+1);
							} else {
								if (key_length == -1) {
									// a line without '=' is dropped
									buffer_position = -1;
									sb.setLength(0);
								} else {
									// Cuts trailing whitespace off the value.
									sb.setLength(buffer_position+1);
									String buf = sb.toString();
									String key = buf.substring(0, key_length).trim();
									int i;
									// keys with a locale suffix are kept
									// only if it is the selected locale
									if ((i=key.indexOf('_')) != -1) {
										String tmp = key.
											substring(i+1);

										if (tmp.indexOf('_') != -1
											? (variant == null || !tmp.equals(language + "_" + variant))
											: !tmp.equals(language)) {
											buffer_position = -1;
											key_length = -1;
											sb.setLength(0);
											// In a do-while, continue jumps to the loop test; at
											// end of file ch is -1 and reading stops.
											continue;
										}
									}

									// The '=' is stored at key_length, so the value starts just
									// after it. Any later '=' belongs to the value.
									buf = buf.substring(key_length+1);
									table.put(key, buf);
									sb.setLength(0);
									buffer_position = -1;
									key_length = -1;
								}
							}
						} else {
							switch ((char)ch) {
							case '=':
								// Only the first '=' on a line splits key from value.
								if (key_length == -1) key_length = sb.length();
								break;
							case '#':
							case '!':
								// at the start of a line these begin a
								// comment, which is skipped
								if (sb.length() != 0 && sb.charAt(buffer_position) != '\n') {
									buffer_position = sb.length();
									sb.append((char)ch);
									continue;
								}
								// This skip consumes the '\n' itself, so the end-of-line handling
								// does not run for comment lines.
								while ((ch = istream.read()) != -1 && (char)ch != '\n') {}
								continue;
							case ' ':
							case '\t':
							case '\r':
								// whitespace is kept only inside keys and
								// values, never at their ends
								if (sb.length() > 0 && buffer_position > key_length && sb.charAt(buffer_position) != '\n') {
									sb.append((char)ch);
								}
								continue;
							}
							buffer_position = sb.length();
							sb.append((char)ch);
						}
					} while (ch != -1);
					istream.close();
				} catch (Exception e) { }
				return;
			}
		}

		StringTable loader = new StringTable();
		loader.load();
		pressCenter = loader.lookup("PressCenter");
		soundOnOff = loader.lookup("SoundOnOff");
		loading = loader.lookup("Loading");
		softkeyPause = loader.lookup("SoftkeyPause");
		softkeyBack = loader.lookup("SoftkeyBack");
		softkeyEnd = loader.lookup("SoftkeyEnd");
		hiScore = loader.lookup("HiScore");
		newRecord = loader.lookup("NewRecord");
		softkeyMenu = loader.lookup("SoftkeyMenu");
		softkeyCancel = loader.lookup("SoftkeyCancel");

		sendHiScore = loader.lookup("SendHiScore");

		checkSubscription1 = loader.lookup("CheckSubscription1");
		checkSubscription2 = loader.lookup("CheckSubscription2");
		errNReg1 = loader.lookup("ErrNReg1");
		errNReg2 = loader.lookup("ErrNReg2");
		errNet1 = loader.lookup("ErrNet1");
		errNet2 = loader.lookup("ErrNet2");
		errHttp1 = loader.lookup("ErrHttp1");
		errHttp2 = loader.lookup("ErrHttp2");
		newVersion1 = loader.lookup("NewVersion1");
		newVersion2 = loader.lookup("NewVersion2");
		noDataCommunicationsInProgress = loader.lookup("NoDataCommunicationsInProgress");
		pleaseWait = loader.lookup("PleaseWait");
		congratulations = loader.lookup("Congratulations");
		isTheWinner = loader.lookup("IsTheWinner");
		playAgain = loader.lookup("PlayAgain");
		starring = loader.lookup("Starring");
		and = loader.lookup("And");
		nextPac = loader.lookup("NextPac");
		theGhosts = loader.lookup("TheGhosts");
		bonus = loader.lookup("Bonus");
		noBonus1 = loader.lookup("NoBonus1");
		noBonus2 = loader.lookup("NoBonus2");
		youAre = loader.lookup("YouAre");
		
		getPacmanPre = loader.lookup("GetPacmanPre");
		getPacmanPost = loader.lookup("GetPacmanPost");
		eatDotsPre = loader.lookup("EatDotsPre");
		eatDotsPost = loader.lookup("EatDotsPost");
		selectMaze = loader.lookup("SelectMaze");
		mazeIsSelected = loader.lookup("MazeIsSelected");
		
		// Reads keys MyPlayerIntro0 to MyPlayerIntro5.
		for(int i=5; i >= 0; i--) {
			myPlayerIntros[i] = loader.lookup(
				"MyPlayerIntro" + i);
		}

		String menuItemYes = loader.lookup("MenuItemYes");
		String menuItemNo = loader.lookup("MenuItemNo");
		chargeAmountHeader = loader.lookup("ChargeAmountHeader");
		buyChargeAmountFooter = loader.lookup("BuyChargeAmountFooter");
		rentChargeAmountFooter = loader.lookup("RentChargeAmountFooter");
		networkErrorMessage = loader.lookup("NetworkErrorMessage");
		demoPlayEnabled = loader.lookup("DemoPlayEnabled");

		// Menus 1 and 2 share one heading array.
		OptionMenu.headerLines[1] = OptionMenu.headerLines[2] =
			new String[] {loader.lookup("MenuHeading") };
		OptionMenu.headerLines[3] = new String[] {loader.lookup("PauseScreenHeading") };
		OptionMenu.headerLines[4] = splitLines(loader.lookup("TitleReturnConfirmScreenHeading"));

		OptionMenu.headerLines[5] = new String[] {
			loader.lookup("GameMode")
		};
		OptionMenu.headerLines[6] = splitLines(loader.lookup("NameEdit"));
		OptionMenu.headerLines[7] = splitLines(loader.lookup("PlayerType"));
		OptionMenu.headerLines[8] = splitLines(loader.lookup("NoPlayersFound"));
		OptionMenu.headerLines[9] = splitLines(loader.lookup("NoHostFound"));
		OptionMenu.headerLines[10] = new String[] {loader.lookup("SelectPlayers") };
		OptionMenu.headerLines[11] = splitLines(loader.lookup("PlayAgain"));
		OptionMenu.headerLines[12] = splitLines(loader.lookup("NetworkDelayPause"));
		OptionMenu.headerLines[13] = splitLines(loader.lookup("GameExitConfirmScreenHeading"));
		OptionMenu.headerLines[14] = splitLines(loader.lookup("BuyRentPrompt"));
		OptionMenu.headerLines[15] = splitLines(loader.lookup("DemoOverPrompt"));
		OptionMenu.headerLines[16] = splitLines(loader.lookup("ReadingInfo"));
		OptionMenu.items[16] = new String[] { "" };

		OptionMenu.items[1] = new String [] {
			loader.lookup("MenuItemReturnToTitle"),
			loader.lookup("MenuItemHelpAim"),
			loader.lookup("MenuItemHelpHowTo"),
			loader.lookup("MenuItemHelpOperation"),
			loader.lookup("MenuItemHelpKnack"),
			loader.lookup("About"),
			loader.lookup("MenuItemNameEdit")
		};
		// These are the same strings as menu 1, with "Return to Game" first and "return to title"
		// last. The name edit item is left out.
		OptionMenu.items[2] = new Object [] {
		// in pause mode, "Return to Game" is
		// the first option
			loader.lookup("MenuItemReturnToGame"),
			OptionMenu.items[1][1],
			OptionMenu.items[1][2],
			OptionMenu.items[1][3],
			OptionMenu.items[1][4],
			OptionMenu.items[1][5],
			OptionMenu.items[1][0]	// return to title
		};
		OptionMenu.items[3] = new String[] { // pause screen options
			loader.lookup("MenuItemContinueGame"), loader.lookup("MenuItemMenu")
		};
		String[] yesNoOptions = new String[] { menuItemYes, menuItemNo };
		// title return confirmation and game exit confirmation
		OptionMenu.items[4] = OptionMenu.items[11] =
			OptionMenu.items[13] =
			yesNoOptions;
		OptionMenu.items[5] = new String[] {
			loader.lookup("1PMode"),
			loader.lookup("MultiplayerMode")
		};

		// A 7-character buffer, followed by the OK item.
		OptionMenu.items[6] = new Object[] {
			new char[7],
			loader.lookup("OK")
		};
		OptionMenu.items[7] = new String[] {
			loader.lookup("Host"),
			loader.lookup("Client")
		};
		OptionMenu.items[9] = OptionMenu.items[8] =
			new String[] {
				loader.lookup("SearchAgain")
			};
		OptionMenu.items[15] = OptionMenu.items[14] =
			new String[] {
				loader.lookup("RentOption"),
				loader.lookup("BuyOption")
			};
		OptionMenu.items[17] = new String[] {
			loader.lookup("AcceptOption"),
			loader.lookup("DeclineOption")
		};
		OptionMenu.items[18] = new String[] {
			loader.lookup("RetryOption"),
			loader.lookup("ExitOption")
		};

		// helpText[4] stays null; pages 8 and 9 are set below.
		for(int i=13; i >= 0; i--) {
			// help pages 4, 8 and 9 have no text of their own
			if (i != 4 && i != 9 && i != 8) {
				helpText[i] = splitLines(
					loader.lookup("HelpText" + i));
			}
		}

		// pages 5, 6 and 10 are padded with blank lines
		int[] paddedPages = new int[] { 5, 6, 10 };
		// for each page: the first line of its text, then the total
		// number of lines
		int[] insertPoints = new int[] {
			0, 0 + helpText[5].length + 1 + 8,
			3, 3 + helpText[6].length + 2,
			3, 3 + helpText[10].length
		};

		for(int i=paddedPages.length-1; i >= 0; i--) {
			String[] paddedPage =
				new String[insertPoints[i*2+1]];

			for(int j=paddedPage.length-1; j >= 0; j--) {
				paddedPage[j] = "";
			}

			System.arraycopy(helpText[paddedPages[i]],
				0, paddedPage,
				insertPoints[i*2], helpText[paddedPages[i]].length);
			helpText[paddedPages[i]] = paddedPage;
		}
 
		// pages 8 and 9 show a single blank line
		helpText[9] = helpText[8] = new String[] {"" };


		// ScrollableText now holds the help pages, and this object no longer refers to them.
		ScrollableText.lines = helpText;
		helpText = null;
		// Only titles 0 to 4, 11 and 13 are set; the rest stay null. Titles 0 to 4 reuse the help
		// menu items.
		ScrollableText.titles = new String[14];
		ScrollableText.titles[0] = (String)OptionMenu.items[1][1];
		ScrollableText.titles[1] = (String)OptionMenu.items[1][2];
		ScrollableText.titles[2] = (String)OptionMenu.items[1][3];
		ScrollableText.titles[3] = (String)OptionMenu.items[1][4];
		ScrollableText.titles[4] = (String)OptionMenu.items[1][5];
		ScrollableText.titles[11] = loader.lookup("BluetoothOff");
		ScrollableText.titles[13] = loader.lookup("BluetoothError");
		loader = null;
		return;
	}
}
