package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixteza.AppMidlet;

import org.junit.Test;

public class TransportTest {
    private static AppMidlet midlet() {
        return Emulator.idle().midlet;
    }

    @Test
    public void resultGoesOverTheSocketAndItsAnswerIsPushed() {
        assertEquals(Downloader.class, midlet().getLoader().getClass());
        assertTrue(Emulator.received(() -> midlet().sendResult(42, "7|hello", null))
                .endsWith("code 42 from window 7:\rhello"));
    }

    @Test
    public void fallbackServesPagesAndResults() {
        midlet().offlineMode = true;
        midlet().requestPage("list", 1);
        Emulator.waitFor(() -> "Three columns".equals(Emulator.caption()));
        assertEquals(FallbackDownloader.class, midlet().getLoader().getClass());
        assertTrue(Emulator.received(() -> midlet().sendResult(42, "7|over http", new byte[] {1, 2}))
                .endsWith("code 42 from window 7:\rover http\r+2 bytes"));
        socketAgain();
    }

    @Test
    public void serverDownShowsErrorThenRetryReconnects() {
        CanvasController c = Emulator.idle();
        Emulator.server.stop();
        c.midlet.requestPage("", 1);
        Emulator.waitFor(() -> Emulator.type() == 2 && Emulator.active().target == -41);
        Emulator.idle();
        assertTrue(StringUtil.decodeText(Emulator.active().dataText, '%')
                .startsWith("No connection to the server (501)"));
        assertTrue(c.inDialog);
        Emulator.startServer(5050);
        assertTrue(Emulator.received(() -> Emulator.keys(105)).contains("code 511 from window -41"));
        socketAgain();
    }

    private static void socketAgain() {
        midlet().offlineMode = false;
        midlet().requestPage("", 1);
        Emulator.waitFor(() -> Emulator.type() == 1 && midlet().getLoader().getClass() == Downloader.class);
    }

    @Test
    public void serverErrorAnswerShowsErrorWindow() {
        String text = StringUtil.decodeText(Emulator.open("broken", 2).dataText, '%');
        assertTrue(text, text.startsWith("The server answered with an error (500): this page is broken"));
    }

    @Test
    public void reconnectWithStatusFiveSends533() {
        Emulator.open("reconnect", 2);
        assertTrue(Emulator.received(() -> Emulator.keys(105)).contains("code 533 from window -41"));
    }

    @Test
    public void settingsAndSessionLogSurviveRestart() {
        assertFalse(AppMidlet.fullVersion);
        assertEquals(3, midlet().maxRetries);
        midlet().fastMode = true;
        String log = midlet().sessionLog.toString();
        assertTrue(log, log.startsWith("id=1001,visits="));
        int visits = Integer.parseInt(log.substring(15, log.length() - 1));
        midlet().destroyApp(true);
        Emulator.restart();
        assertTrue(midlet().fastMode);
        Emulator.waitFor(() -> Emulator.caption().startsWith("Menu, session 1001 visit ")
                && Integer.parseInt(Emulator.caption().substring(25)) > visits);
    }
}
