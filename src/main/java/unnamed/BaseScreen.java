package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A window that the server describes: its geometry, font, colours, separators, text key and
 * buttons, with the default key and pointer handling. CanvasController sets the fields from
 * the page, calls layout() and paints it; the window sends its result through navigator.
 */
public class BaseScreen {
    /** Key codes that CanvasController hands to the windows */
    public static final int KEY_LEFT = 101, KEY_RIGHT = 102, KEY_UP = 103, KEY_DOWN = 104,
            KEY_FIRE = 105, KEY_SOFT_LEFT = 110, KEY_SOFT_RIGHT = 111, KEY_BACK = 114,
            KEY_MENU = 115, KEY_PREVIOUS = 116, KEY_NEXT = 117;

    /** Colour rows of the first theme; the others are derived from it in palette() */
    private static final int[] COLOURS = {
        0xF4F6FA, 0x606060, 0xFFFFFF, 0x8090A8, 0x203050, 0xFFFFFF, 0x3A5A9A, 0xFFFFFF,
        0x101010, 0xFFFFFF, 0x3A5A9A, 0xFFFFFF, 0x203050, 0xFFFFFF, 0xD0D8E8, 0x3A5A9A,
        0xD0D8E8, 0x101010, 0xFFFFFF, 0xFFFFFF, 0x3A5A9A, 0x404060, 0xF0F0F8, 0xFFFFFF,
        0x5A7ABA, 0x406040, 0xF0F8F0, 0xFFFFFF, 0x5A9A5A, 0xC0C8D8, 0x8090B0, 0x3A5A9A,
        0xFFFFFF, 0x3A5A9A, 0xD0D8E8, 0xFFFFFF, 0x203050
    };

    /** Window bounds, the height it may grow back to, and the title bar */
    public int posX, posY, width, height, maxHeight, headerHeight;
    public CachedImage headerImage;
    public int screenWidth, screenHeight;
    public Font font;
    public int fontHeight;

    /** Parameters and data of the window, as the page gives them */
    public String dataText = "";
    /** Binary payload that came with the page */
    public Object rawData;
    /** Record, field and prefix separators, and the key of the text codec */
    public char separator = ';', fieldSeparator = ',', prefixSeparator = ':', textKey = '%';
    /** Window type, the window its result goes to, and the code of that result */
    public int screenType, target, bottomMode;
    public String caption = "";

    /** Focusable buttons: 1 and 2 bottom buttons, -1 close, 10 L, 11 R */
    public int[] navTargets = new int[8];
    public int navIndex, navCount;
    /** Close button shown, focused button pressed, flat drawing */
    public boolean showClose, pressed, fastMode;
    /** Chrome layout (0 buttons at the right, else mirrored), text alignment, two bottom buttons */
    public int layoutMode, align, twoButtons;
    /** Labels of the bottom buttons */
    public String okLabel = "", cancelLabel = "";
    /** Title-bar L and R buttons, shown when not null */
    public String leftLabel, rightLabel;
    /** Bounds of the title buttons (close, L, R) and bottom buttons, from the last paint */
    public int[][] hitAreas, footerRects;
    /** Shrink the window to its content */
    public boolean shrinkToContent = true;

    public int itemCount, selectedIndex;
    public int[] scrollLimit = new int[1];
    /** Background image and its placement mode */
    public CachedImage background;
    public int backgroundMode;
    /** Frame counters that the controller advances, and the scroll speed */
    public int animPhase, scrollTick, animTick, scale = 1;
    public int pointerX, pointerY;
    public boolean dragging;
    /** Takes keys and animates */
    public boolean animating = true;
    public boolean resetScroll = true;
    public int themeIndex;
    public int[][] palette = palette();
    public CanvasController navigator;

    public long lastInput;
    /** 1 when the left key opened the menu: fire then sends the L code */
    public int menuSource;
    public boolean dimmed, dataLoaded;
    public int listStyle, displayMode;

    public BaseScreen() {
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        headerHeight = fontHeight;
    }

    /**
     * Parses dataText and lays the window out.
     */
    public void layout() {
    }

    /**
     * Lays the window out again after the screen size changed.
     */
    protected void resize(boolean full) {
    }

    /**
     * Resets the window to the dialog bounds of the screen when asked to, or when it no longer
     * fits.
     *
     * @return true if the bounds were reset
     */
    protected boolean checkResize(boolean full) {
        if (!full && posX >= 0 && posY >= 0 && posX + width <= screenWidth
                && posY + height <= screenHeight) {
            return false;
        }
        posX = 2;
        posY = 2;
        width = screenWidth - 4;
        height = screenHeight - 4;
        maxHeight = height;
        return true;
    }

    public void paint(Graphics g) {
    }

    /**
     * Default keys: left and right move the focus among the buttons, up and down the selection,
     * fire and the soft, back and page keys send the window's result.
     */
    public void handleKey(int key) {
        switch (key) {
            case KEY_LEFT:
            case KEY_RIGHT:
                if (navCount > 1) {
                    navIndex = (navIndex + (key == KEY_LEFT ? navCount - 1 : 1)) % navCount;
                    scrollTick = 0;
                }
                break;
            case KEY_UP:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    animTick = 0;
                }
                break;
            case KEY_DOWN:
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                    animTick = 0;
                }
                break;
            case KEY_FIRE:
                int focused = navCount > 0 ? navTargets[navIndex] : 1;
                if (focused == -1 || focused == 2) {
                    sendResult(KEY_BACK);
                } else if (focused == 10 || focused == 11) {
                    sendResult(focused + 100);
                } else {
                    sendResult(menuSource == 1 ? KEY_SOFT_LEFT : bottomMode);
                }
                break;
            case KEY_SOFT_LEFT:
            case KEY_SOFT_RIGHT:
                if ((key == KEY_SOFT_LEFT ? leftLabel : rightLabel) != null) {
                    sendResult(key);
                }
                break;
            case KEY_BACK:
            case KEY_MENU:
            case KEY_PREVIOUS:
            case KEY_NEXT:
                sendResult(key);
                break;
            default:
                break;
        }
    }

    private void sendResult(int code) {
        navigator.showMessage(target, code, code == KEY_BACK ? "" : getSelectedName(), null, this);
    }

    /**
     * Presses the title or bottom button under the pointer.
     *
     * @return true if a button was hit
     */
    public boolean pointerPressed(int px, int py) {
        final int[] keys = {KEY_BACK, KEY_SOFT_LEFT, KEY_SOFT_RIGHT};
        for (int i = 0; hitAreas != null && i < hitAreas.length; i++) {
            if (inside(hitAreas[i], px, py)) {
                handleKey(keys[i]);
                return true;
            }
        }
        for (int i = 0; footerRects != null && i < footerRects.length; i++) {
            if (inside(footerRects[i], px, py)) {
                sendResult(i == 0 ? bottomMode : KEY_BACK);
                return true;
            }
        }
        return false;
    }

    private static boolean inside(int[] r, int px, int py) {
        return r != null && px >= r[0] && px < r[0] + r[2] && py >= r[1] && py < r[1] + r[3];
    }

    /**
     * @return the window's result text
     */
    public String getSelectedName() {
        return "";
    }

    /**
     * Lists the buttons that the focus moves among: bottom buttons, close, L and R.
     */
    public void initNavTargets() {
        navCount = 0;
        addNavTarget(bottomMode != 0, 1);
        addNavTarget(twoButtons != 0, 2);
        addNavTarget(showClose, -1);
        addNavTarget(leftLabel != null, 10);
        addNavTarget(rightLabel != null, 11);
        navIndex = 0;
    }

    private void addNavTarget(boolean shown, int id) {
        if (shown) {
            navTargets[navCount++] = id;
        }
    }

    /**
     * @return a new colour table, palette[row][theme], for three themes
     */
    private static int[][] palette() {
        int[][] colours = new int[COLOURS.length][3];
        for (int row = 0; row < COLOURS.length; row++) {
            int c = COLOURS[row];
            colours[row][0] = c;
            colours[row][1] = c ^ 0xFFFFFF;
            colours[row][2] = (c & 0xFF) | ((c >> 8) & 0xFF) << 16 | ((c >> 16) & 0xFF) << 8;
        }
        return colours;
    }
}
