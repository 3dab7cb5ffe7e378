package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import ixteza.AppMidlet;

/**
 * The canvas that shows the windows: it builds them from the pages the server sends, keeps
 * them in a stack, paints them, hands them the keys and the pointer, and passes their results
 * to AppMidlet.
 *
 * <PRE>
 * A page is lines separated by '\n':
 *   res=records            resource records for ResourceIndex.saveEntries
 *   key=value TAB key=value ...   one window, with the keys
 *     type     window type: 1 item list, 3 contacts, 4 location, 2 5 6 11 15 25 MenuScreen,
 *              23 24 30 31 32 34 35 ListScreen
 *     target   window the result goes to; -41 is the connection, which reconnects
 *     code     result code sent on fire (0 closes the window)
 *     seps     record, field and prefix separators and the text key, default ";,:%"
 *     caption  title, encoded with the text key      data     the window's parameters
 *     ok, cancel  bottom buttons   left, right  title L and R buttons   close  close button,
 *              a key without a value
 *     layout, align, theme   chrome layout, text alignment and colour theme
 *     icon     title image        background, placement  background image and its mode
 * A page with windows replaces the windows shown; the binary payload goes to its windows.
 * </PRE>
 */
public final class CanvasController extends Canvas implements Runnable {
    /** Time between animation frames */
    private static final long FRAME = 125L;

    /** Window types that take no keys */
    private static final String PASSIVE = ",23,24,32,";

    /** The shown controller, for refresh() */
    static CanvasController instance;

    public boolean running = true;
    /** A foreground load is running: keys wait */
    public boolean suspended;
    /** A hidden load is running */
    public boolean hidden;
    /** The windows changed and are not painted yet */
    public boolean repaintNeeded;
    /** An error window is shown: no hidden load starts */
    public boolean inDialog;
    /** Binary payload for the next page's windows */
    public Object pendingData;

    final AppMidlet midlet;
    final Vector screens = new Vector();
    final Vector progress = new Vector();
    private String requestedNames;
    /** A page came through the loader: hidden loads may use it */
    private boolean online;
    /** Held while a load is started, so that two never start at once */
    private final Object loads = new Object();
    /** The window that sent the last result */
    private BaseScreen sender;

    public CanvasController(Display display, String[] labels, AppMidlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        screens.addElement(createWindow("type=25\ttarget=-41\tcode=1\tdata=splash,FFFFFF,logo,"
                + "E0E8F0," + StringUtil.encodeText(labels[0], '%') + ",203050,"
                + StringUtil.encodeText(labels[1], '%') + ",607080"));
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Lays the windows out again and repaints them, after an image arrived.
     */
    public static void refresh() {
        if (instance != null) {
            instance.sizeChanged(instance.getWidth(), instance.getHeight());
        }
    }

    /**
     * A window asks for its next animation frame: the frame loop paints every FRAME anyway.
     */
    public void refresh(BaseScreen screen, int speed, boolean advance) {
    }

    /**
     * Advances the windows' frame counters and repaints them every frame, and asks the server
     * for resources that windows are waiting for.
     */
    public void run() {
        while (running) {
            try {
                Thread.sleep(FRAME);
            } catch (InterruptedException e) {
            }
            Vector shown = shown();
            for (int i = 0; i < shown.size(); i++) {
                BaseScreen s = (BaseScreen) shown.elementAt(i);
                s.animPhase++;
                s.scrollTick++;
                s.animTick++;
            }
            repaint();
            requestResources();
        }
    }

    /**
     * Starts a hidden load of the resources that windows wait for, and waits until its thread
     * has taken the load's parameters, which AppMidlet keeps in fields that the next load
     * overwrites.
     */
    private void requestResources() {
        synchronized (loads) {
            String names = ResourceIndex.getPendingNames();
            if (online && !hidden && !suspended && !inDialog && midlet.getLoader() != null
                    && names != null && !names.equals(requestedNames)) {
                requestedNames = names;
                midlet.startLoad("2|" + names, null, 110, 0);
                for (int i = 0; i < 200 && !hidden; i++) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    private Vector shown() {
        Vector all = new Vector();
        synchronized (screens) {
            for (int i = 0; i < screens.size(); i++) {
                all.addElement(screens.elementAt(i));
            }
            for (int i = 0; i < progress.size(); i++) {
                all.addElement(progress.elementAt(i));
            }
        }
        return all;
    }

    protected void paint(Graphics g) {
        repaintNeeded = false;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x708090);
        g.fillRect(0, 0, getWidth(), getHeight());
        Vector shown = shown();
        for (int i = 0; i < shown.size(); i++) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            try {
                ((BaseScreen) shown.elementAt(i)).paint(g);
            } catch (Exception e) {
            }
        }
    }

    /**
     * @return the window that takes keys: the topmost one that is not a ticker, progress
     *         bar or status line
     */
    public BaseScreen getActiveScreen() {
        synchronized (screens) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                BaseScreen s = (BaseScreen) screens.elementAt(i);
                if (PASSIVE.indexOf("," + s.screenType + ",") < 0) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Turns a device key into a window key: soft keys, clear, 0, * and #, then the game keys.
     */
    protected void keyPressed(int keyCode) {
        int key;
        switch (keyCode) {
            case -6:
                key = BaseScreen.KEY_SOFT_LEFT;
                break;
            case -7:
                key = BaseScreen.KEY_SOFT_RIGHT;
                break;
            case -8:
                key = BaseScreen.KEY_BACK;
                break;
            case KEY_NUM0:
                key = BaseScreen.KEY_MENU;
                break;
            case KEY_STAR:
                key = BaseScreen.KEY_PREVIOUS;
                break;
            case KEY_POUND:
                key = BaseScreen.KEY_NEXT;
                break;
            default:
                key = gameKey(keyCode);
        }
        BaseScreen s = getActiveScreen();
        if (key != 0 && s != null && !suspended) {
            s.handleKey(key);
            repaint();
        }
    }

    private int gameKey(int keyCode) {
        try {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    return BaseScreen.KEY_LEFT;
                case RIGHT:
                    return BaseScreen.KEY_RIGHT;
                case UP:
                    return BaseScreen.KEY_UP;
                case DOWN:
                    return BaseScreen.KEY_DOWN;
                case FIRE:
                    return BaseScreen.KEY_FIRE;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        BaseScreen s = getActiveScreen();
        if (s != null && !suspended) {
            s.pointerPressed(x, y);
            repaint();
        }
    }

    protected void sizeChanged(int w, int h) {
        Vector shown = shown();
        for (int i = 0; i < shown.size(); i++) {
            BaseScreen s = (BaseScreen) shown.elementAt(i);
            place(s, w, h);
            s.resize(false);
        }
        repaint();
    }

    /**
     * Shows the progress bar for a load that takes about ms milliseconds.
     */
    public void showTimerItem(long ms, String caption) {
        BaseScreen s = createWindow("type=24\tdata=" + Math.max(1L, Math.min(ms, 600000L)));
        s.caption = caption;
        synchronized (screens) {
            progress.addElement(s);
        }
        changed();
    }

    /**
     * Removes the progress bar that showTimerItem showed last.
     */
    public void popScreen() {
        synchronized (screens) {
            if (progress.size() > 0) {
                progress.removeElementAt(progress.size() - 1);
            }
        }
        changed();
    }

    /**
     * Removes the topmost window.
     */
    public void dismissTop() {
        synchronized (screens) {
            if (screens.size() > 0) {
                screens.removeElementAt(screens.size() - 1);
            }
        }
        changed();
    }

    /**
     * Command -1 closes the progress bars before an error is shown.
     */
    public void dispatchCommand(int command, String arg) {
        if (command == -1) {
            synchronized (screens) {
                progress.removeAllElements();
            }
            changed();
        }
    }

    /**
     * Builds the windows of a page and shows them.
     *
     * @param replace the page's windows replace those shown
     * @param parent  unused; AppMidlet passes null
     * @param page    the page text
     */
    public void loadScreen(boolean replace, BaseScreen parent, String page) {
        online = true;
        String[] lines = StringUtil.split(page, '\n');
        Vector windows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("res=")) {
                ResourceIndex.saveEntries(lines[i].substring(4));
            } else if (lines[i].length() > 0) {
                try {
                    windows.addElement(createWindow(lines[i]));
                } catch (Exception e) {
                }
            }
        }
        pendingData = null;
        synchronized (screens) {
            if (replace && windows.size() > 0) {
                screens.removeAllElements();
            }
            for (int i = 0; i < windows.size(); i++) {
                screens.addElement(windows.elementAt(i));
            }
        }
        changed();
    }

    private void changed() {
        repaintNeeded = true;
        repaint();
    }

    /**
     * Handles a window's result: -200 repaints; a window sends one other result, which closes
     * it, then 0 does nothing more, a result for target -41 reconnects with the code as status
     * and the text as page, and any other goes to the server as "target|text".
     */
    public void showMessage(int target, int code, String text, byte[] data, BaseScreen source) {
        if (text == null) {
            text = "";
        }
        if (source != null) {
            inDialog = false;
            if (code == -200) {
                repaint();
                return;
            }
            if (source == sender) {
                return;
            }
            sender = source;
            synchronized (screens) {
                screens.removeElement(source);
            }
            changed();
            if (code == 0) {
                return;
            }
        }
        synchronized (loads) {
            if (source != null && target == -41) {
                suspended = true;
                midlet.requestPage(text, code);
            } else {
                midlet.sendResult(code, target + "|" + text, data);
            }
        }
    }

    /**
     * Creates a window from its page line and lays it out.
     */
    private BaseScreen createWindow(String line) {
        Hashtable p = new Hashtable();
        String[] fields = StringUtil.split(line, '\t');
        for (int i = 0; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq < 0) {
                p.put(fields[i], "");
            } else {
                p.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
        }
        int type = number(p, "type");
        BaseScreen s;
        if (type == 1) {
            s = new ItemListPanel();
        } else if (type == 3) {
            s = new ContactScanner();
        } else if (type == 4) {
            s = new LocationFetcher();
        } else if (type >= 23 && type != 25) {
            s = new ListScreen();
        } else {
            s = new MenuScreen();
        }
        s.screenType = type;
        s.navigator = this;
        s.target = number(p, "target");
        s.bottomMode = number(p, "code");
        String seps = text(p, "seps", ";,:%");
        s.separator = seps.charAt(0);
        s.fieldSeparator = seps.charAt(1);
        s.prefixSeparator = seps.charAt(2);
        s.textKey = seps.charAt(3);
        s.caption = StringUtil.decodeText(text(p, "caption", ""), s.textKey);
        s.leftLabel = (String) p.get("left");
        s.rightLabel = (String) p.get("right");
        s.okLabel = text(p, "ok", "");
        s.cancelLabel = text(p, "cancel", "");
        s.twoButtons = p.containsKey("cancel") ? 1 : 0;
        s.showClose = p.containsKey("close");
        s.layoutMode = number(p, "layout");
        s.align = number(p, "align");
        s.themeIndex = number(p, "theme");
        s.fastMode = midlet.fastMode;
        if (p.containsKey("icon")) {
            s.headerImage = CachedImage.load(text(p, "icon", ""));
        }
        if (p.containsKey("background")) {
            s.background = CachedImage.load(text(p, "background", ""));
            s.backgroundMode = number(p, "placement");
        }
        s.dataText = text(p, "data", "");
        s.rawData = pendingData;
        place(s, getWidth(), getHeight());
        s.initNavTargets();
        s.layout();
        return s;
    }

    private static String text(Hashtable p, String key, String otherwise) {
        String value = (String) p.get(key);
        return value == null ? otherwise : value;
    }

    private static int number(Hashtable p, String key) {
        return Integer.parseInt(text(p, key, "0"));
    }

    /**
     * Sets a window's bounds for its type: lines at the bottom or top, full-screen windows, or
     * a dialog.
     */
    private static void place(BaseScreen s, int w, int h) {
        s.screenWidth = w;
        s.screenHeight = h;
        int fh = s.fontHeight;
        switch (s.screenType) {
            case 23:
                bounds(s, 0, h - 2 * fh - 2, w, fh);
                break;
            case 24:
                bounds(s, 0, h - fh, w, fh);
                break;
            case 32:
                bounds(s, 0, 0, w, fh);
                break;
            case 25:
            case 30:
            case 31:
            case 34:
            case 35:
                bounds(s, 0, 0, w, h);
                break;
            default:
                s.checkResize(true);
        }
    }

    private static void bounds(BaseScreen s, int x, int y, int w, int h) {
        s.posX = x;
        s.posY = y;
        s.width = w;
        s.height = h;
        s.maxHeight = h;
    }
}
