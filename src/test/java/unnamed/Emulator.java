package unnamed;

import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import stubserver.StubServer;

/**
 * Starts the stand-in server and AppMidlet in headless MicroEmulator once a JVM, and drives
 * the windows as a user would.
 */
final class Emulator {
    static StubServer server;

    private Emulator() {
    }

    /**
     * @return the controller, once the first page is shown
     */
    static synchronized CanvasController start() {
        if (CanvasController.instance == null) {
            try {
                System.setProperty("user.home", Files.createTempDirectory("home").toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("stub.contacts", "stubs/contacts.txt");
            startServer(5050);
            restart();
        }
        return CanvasController.instance;
    }

    /**
     * Starts the MIDlet, with the record stores of the last run, and waits for the home page.
     */
    static void restart() {
        CanvasController.instance = null;
        org.microemu.MIDletBridge.clear();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "ixteza.AppMidlet"});
        waitFor(() -> type() == 1);
    }

    static void startServer(int socketPort) {
        try {
            server = new StubServer(socketPort, 5051);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                CanvasController c = CanvasController.instance;
                throw new AssertionError("timed out" + (c == null ? "" : ", suspended " + c.suspended
                        + ", hidden " + c.hidden + ", window " + type() + " " + caption() + " "
                        + (active() == null ? "" : StringUtil.decodeText(active().dataText, '%'))));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** @return the type of the window that takes keys, or 0 */
    static int type() {
        BaseScreen s = CanvasController.instance == null ? null : CanvasController.instance.getActiveScreen();
        return s == null ? 0 : s.screenType;
    }

    static BaseScreen active() {
        return CanvasController.instance.getActiveScreen();
    }

    /** Opens a page of the server, as the home menu does */
    static BaseScreen open(String page, int type) {
        CanvasController c = idle();
        BaseScreen s = after(() -> c.showMessage(0, 10, page, null, active()));
        if (s.screenType != type) {
            throw new AssertionError("page " + page + " shows type " + s.screenType);
        }
        return s;
    }

    /** @return what the server received from the window of a page that sends by itself */
    static String sentBy(String page) {
        CanvasController c = idle();
        return received(() -> c.showMessage(0, 10, page, null, active()));
    }

    /** @return the controller, once no load runs */
    static CanvasController idle() {
        CanvasController c = start();
        waitFor(() -> !c.suspended && !c.hidden && active() != null);
        return c;
    }

    static String caption() {
        BaseScreen s = active();
        return s == null ? "" : s.caption;
    }

    /** @return the window that takes keys once the action replaced the one before */
    static BaseScreen after(Runnable action) {
        BaseScreen before = active();
        action.run();
        waitFor(() -> active() != null && active() != before && !CanvasController.instance.suspended);
        return active();
    }

    static void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            active().handleKey(keys[i]);
        }
    }

    static void paint() {
        CanvasController c = CanvasController.instance;
        c.paint(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
    }

    /** @return the text of the window that shows what the server received after the action */
    static String received(Runnable action) {
        BaseScreen before = active();
        action.run();
        waitFor(() -> active() != null && active() != before && active().dataText.startsWith("Received"));
        return StringUtil.decodeText(StringUtil.split(active().dataText, ',')[0], '%');
    }
}
