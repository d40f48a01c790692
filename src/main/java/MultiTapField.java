/*
 * A multi-tap text entry field layered over OptionMenu, where item 0 of a flagged menu holds a
 * fixed-length char[] edited in place. encodeKey packs a keypad digit or navigation action into
 * one int, and handleKey decodes it. Digit presses cycle letters at the cursor, while left and
 * right move it. Other keys go to OptionMenu. paint draws the menu, then underlines each slot and
 * the cursor character. All state is static and shared, so resetState runs whenever focus reaches
 * the field.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MultiTapField extends OptionMenu {
    /**
     * Indexed by menuIndex; a true entry makes item 0 of that menu an editable char[] buffer.
     */
    static boolean[]   activeSlots;

    static int  cursor;
    static int  cursorBgColor = 0x707070;
    static boolean cursorVisible;
    /**
     * Blink time is only advanced inside handleKey, so the cursor toggles on key events, not on a
     * timer.
     */
    static long blinkElapsed;
    static long lastTickTime;

    /**
     * Row index is the decoded key minus one: rows 0 to 9 are digits 0 to 9, and row 10 (space)
     * comes from '#'.
     */
    static final char[][] multiTapChars = {
        {'0'}, {'1'}, {'A','B','C','2'}, {'D','E','F','3'}, {'G','H','I','4'},
        {'J','K','L','5'}, {'M','N','O','6'}, {'P','Q','R','S','7'},
        {'T','U','V','8'}, {'W','X','Y','Z','9'}, {' '}
    };

    static int  currentKey;
    static int  charIndex;


    /**
     * charIndex and currentKey at -1 mean no key is pending, so the next press starts at the first
     * letter of its row.
     */
    public static void resetState() {
        blinkElapsed = 0;
        lastTickTime = 0;
        cursorVisible = true;
        cursor = 0;
        charIndex = -1;
        currentKey = -1;
    }

    public static void allocate(int slots) {
        OptionMenu.allocate(slots);
        // One flag per slot, sized to match the arrays OptionMenu allocates.
        activeSlots = new boolean[slots];
    }

    private static void nextPosition() {
        int c = cursor;
        // The cursor wraps around the buffer length. Moving always ends the pending multi-tap
        // sequence.
        if (++c >= ((char[])items[menuIndex][0]).length) {
            c = 0;
        }
        cursor = c;
        charIndex = -1;
        currentKey = -1;
    }

    private static void previousPosition() {
        int c = cursor;
        if (--c < 0) {
            c = ((char[])items[menuIndex][0]).length - 1;
        }
        cursor = c;
        charIndex = -1;
        currentKey = -1;
    }

    public static int encodeKey(int key, int gameAction) {
        if (key == '#') {
            key = ':';
        }
        // '#' becomes ':' (0x3A), so digits map to 1..10 and '#' to 11. For example, '5' (0x35)
        // gives 6.
        key -= 0x2F;
        if (key > 0 && key < 12) {
            // Bits 1 to 3 go to the top nibble and bit 0 stays at bit 0, avoiding the GameCanvas
            // flag bits. For 6 the result is 0x60000000.
            return (key & 0xFE) << 28 | (key & 0x1);
        }
        // Caso: tecla de navegación mapeada vía gameAction
        int val = 0;
        switch (gameAction) {
        case Canvas.UP:
            val = GameCanvas.UP_PRESSED;
            break;
        case Canvas.LEFT:
            val = GameCanvas.LEFT_PRESSED;
            break;
        case Canvas.RIGHT:
            val = GameCanvas.RIGHT_PRESSED;
            break;
        case Canvas.DOWN:
            val = GameCanvas.DOWN_PRESSED;
            break;
        case Canvas.FIRE:
            val = GameCanvas.FIRE_PRESSED;
            break;
        }
        return val;
    }

    public static boolean handleKey(int keyCode) {
        boolean handled = false;

        if (activeSlots[menuIndex] && selectedIndex == 0) {
            // modo edición de texto
            long now = System.currentTimeMillis();
            // The first call after a reset has no previous time, so it adds nothing to the blink
            // timer.
            long dt = lastTickTime == 0 ? 0 : now - lastTickTime;
            lastTickTime = now;
            if (dt > 0) blinkElapsed += dt;

            if (blinkElapsed >= 500) {
                cursorVisible = !cursorVisible;
                blinkElapsed = 0;
            }

            char[] val = (char[])items[menuIndex][0];
            // This reverses encodeKey. 0x60000000 gives 6, and any GameCanvas flag value gives 0.
            int code = (keyCode >>> 28 | keyCode & 0x1);

            if (code != 0) {
                int key = (code)-1;

                // Pressing a different key commits the current character by advancing first.
                if (key != currentKey && currentKey != -1) {
                    nextPosition();
                }
                currentKey = key;
                charIndex++;

                // Pressing '2' three times gives charIndex 0, 1, 2, which shows 'A', 'B', 'C'. The
                // fifth press wraps back to 'A'.
                if (charIndex >= multiTapChars[currentKey].length) {
                    charIndex = 0;
                }

                val[cursor] = multiTapChars[currentKey][charIndex];

                // A space is committed right away, so '#' acts as a one-press space.
                if (val[cursor] == ' ') {
                    nextPosition();
                }
            } else if ((keyCode & (GameCanvas.RIGHT_PRESSED | GameCanvas.LEFT_PRESSED)) != 0) {
                if ((keyCode & GameCanvas.RIGHT_PRESSED) != 0) {
                    nextPosition();
                } else if ((keyCode & GameCanvas.LEFT_PRESSED) != 0) {
                    previousPosition();
                }
            } else {
                // teclas no manejadas por el textbox => pasar a OptionMenu la key
                handled = OptionMenu.handleKey(keyCode);
            }
        } else {
            // no estamos editando campo de texto: delegar a OptionMenu
            handled = OptionMenu.handleKey(keyCode);
            // si tras delegar estamos en el campo de texto, reiniciamos su estado
            if (activeSlots[menuIndex] && selectedIndex == 0) {
                // Focus has just moved onto the text field, so stale cursor and multi-tap state
                // are cleared.
                resetState();
            }
        }

        return handled;
    }

    public static void paint(Graphics g, Font f, int width, int height,
                             boolean framed) {
        OptionMenu.paint(g, f, width, height, framed);
        if (activeSlots[menuIndex]) {
            char[] val = (char[])items[menuIndex][0];
            int charHeight = f.getHeight();
            int headerLines = OptionMenu.headerLines[menuIndex] !=
                              null ? OptionMenu.headerLines[menuIndex].length : 0;
            // The text row is placed below the vertically centred block and its header lines,
            // which are spaced 1 pixel apart plus an 8-pixel gap.
            int y =
                (height - computeHeight(f) >> 1) +
                headerLines * charHeight +
                (headerLines > 0 ? (headerLines - 1) * 1 + 8 : 0);

            int textX = (width -
                         maxItemWidth(f) >>
                         1) +
                        OptionMenu.srcWidth +
                        5;
            int x = textX;
            y += charHeight+1;

            g.setColor(itemColor);
            for (int i = 0; i < val.length; i++) {
                // Each slot is one 'M' width wide, with a 1-pixel underline inset by 1 pixel on
                // each side.
                g.fillRect(x + 1, y - 1, f.charWidth('M') - 2, 1);
                x += f.charWidth('M');
            }

            if (selectedIndex == 0) {
                y -= charHeight+1;
                int color;
                x = (textX + f.charWidth('M') * cursor);
                if (cursorVisible) {
                    color = selectedColor;
                } else {
                    // When hidden, the cursor is shown as a grey box with the character drawn in
                    // white.
                    color = 0xFFFFFFFF;
                    g.setColor(cursorBgColor);
                    g.fillRect(x + 1, y, f.charWidth('M') - 2, charHeight);
                }
                g.setColor(color);
                //centramos los caracteres respecto al ancho de la M
                char ch = val[cursor];
                if (ch != ' ') {
                    // The character is centred inside its 'M'-wide slot.
                    g.drawChar(ch, x + (f.charWidth('M') - f.charWidth(ch) >> 1), y,
                               Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

}
