package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreensTest {
    private static String send(int... keys) {
        return Emulator.received(() -> Emulator.keys(keys));
    }

    private static String click(int x, int y) {
        return Emulator.received(() -> Emulator.active().pointerPressed(x, y));
    }

    /** @return the screen after painting it with the others, as the controller paints */
    private static Image frame() {
        CanvasController c = Emulator.start();
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static BaseScreen window(int type) {
        CanvasController c = Emulator.start();
        for (int i = 0; i < c.screens.size(); i++) {
            if (((BaseScreen) c.screens.elementAt(i)).screenType == type) {
                return (BaseScreen) c.screens.elementAt(i);
            }
        }
        return (BaseScreen) c.progress.lastElement();
    }

    @Test
    public void itemListSelectsByKeyAndClick() {
        BaseScreen s = Emulator.open("list", 1);
        Emulator.keys(104);
        assertEquals(1, s.selectedIndex);
        int y = s.posY + s.headerHeight + 7;
        s.pointerPressed(s.posX + 10, y);
        assertEquals(0, s.selectedIndex);
        assertTrue(click(s.posX + 10, y).endsWith("from window 0:\ra"));
        s.dataText = "a,One,";
        s.layout();
        assertEquals(1, s.itemCount);
    }

    @Test
    public void deviceKeysReachTheWindowAsKeyCodes() {
        BaseScreen s = Emulator.open("list", 1);
        CanvasController c = Emulator.start();
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        assertEquals(1, s.selectedIndex);
        assertTrue(Emulator.received(() -> c.keyPressed(javax.microedition.lcdui.Canvas.KEY_STAR))
                .endsWith("code 116 from window 0:\rb"));
        assertTrue(Emulator.after(() -> c.keyPressed(-8)).caption.startsWith("Menu"));
    }

    @Test
    public void buttonsTakeFocusKeysAndClicks() {
        BaseScreen s = Emulator.open("list", 1);
        Emulator.keys(102);
        assertEquals(2, s.navTargets[s.navIndex]);
        BaseScreen home = Emulator.open("", 1);
        assertTrue(home.caption.startsWith("Menu"));
        assertTrue(Emulator.after(() -> Emulator.keys(102, 105)).caption.startsWith("Menu"));
        s = Emulator.open("list", 1);
        frame();
        int[] ok = s.footerRects[0];
        assertTrue(click(ok[0] + 1, ok[1] + 1).endsWith("code 10 from window 0:\ra"));
    }

    @Test
    public void layoutModeAndFastModeReachTheDrawing() {
        CanvasController c = Emulator.start();
        c.midlet.fastMode = true;
        c.loadScreen(true, null, "type=2\tclose\tlayout=1\tdata=hello,x");
        BaseScreen s = Emulator.active();
        frame();
        assertEquals(s.posX + 1, s.hitAreas[0][0]);
        assertTrue(s.fastMode);
        c.midlet.fastMode = false;
        c.loadScreen(true, null, "type=2\tclose\tdata=hello,x");
        s = Emulator.active();
        frame();
        assertEquals(s.posX + s.width - s.fontHeight - 4, s.hitAreas[0][0]);
    }

    @Test
    public void tickerSlidesItsEntriesIn() {
        Emulator.open("ticker", 2);
        BaseScreen t = window(23);
        int y = t.posY + t.fontHeight / 2;
        int x = t.width - 20;
        int before = pixel(frame(), x, y);
        for (int i = 0; i < 8; i++) {
            frame();
        }
        assertNotEquals(before, pixel(frame(), x, y));
    }

    @Test
    public void progressBarFillsFromTheLeft() throws Exception {
        CanvasController c = Emulator.start();
        c.showTimerItem(1000, "Wait");
        BaseScreen p = window(24);
        for (int i = 0; i < 4; i++) {
            frame();
            Thread.sleep(150);
        }
        assertEquals(p.palette[10][0], pixel(frame(), 1, p.posY + 1));
        c.popScreen();
        assertEquals(0, c.progress.size());
    }

    @Test
    public void statusLineShowsTwoLabels() {
        Emulator.open("status", 2);
        BaseScreen s = window(32);
        Image image = frame();
        assertEquals(s.palette[33][0], pixel(image, s.posX + 1, 0));
        assertEquals(s.palette[34][0], pixel(image, s.screenWidth - 4, 0));
    }

    @Test
    public void entriesSendTheNameWithItsCode() {
        Emulator.open("entries", 30);
        assertTrue(send(102).endsWith("code -20 from window 0:\rb"));
        Emulator.open("entries", 30);
        assertTrue(send(103, 102).endsWith("code 320 from window 0:\r-a"));
        Emulator.open("entries", 30);
        assertTrue(send(114).contains("code -210"));
        CanvasController c = Emulator.idle();
        c.loadScreen(true, null, "type=30\tdata=h");
        assertTrue(send(102).endsWith("code -20 from window 0:\r"));
        c.loadScreen(true, null, "type=30\tdata=h;c,3A5A9A,,Cleo,six fields,FF0000");
        assertTrue(send(102).endsWith("code -20 from window 0:\rc"));
    }

    @Test
    public void iconBarAtTopMovesWithLeftRight() {
        BaseScreen s = Emulator.open("bar-top", 31);
        Emulator.keys(102);
        assertEquals(1, s.selectedIndex);
        Emulator.keys(105);
        Emulator.waitFor(() -> Emulator.type() == 1 && "Three columns".equals(Emulator.caption()));
    }

    @Test
    public void iconBarsAtTheSidesMoveWithUpDownAndClicks() {
        BaseScreen s = Emulator.open("bar-left", 34);
        Emulator.keys(104, 104, 103);
        assertEquals(1, s.selectedIndex);
        s = Emulator.open("bar-right", 35);
        frame();
        int y = (s.height - 56) / 2 + 25;
        s.pointerPressed(s.width - 5, y);
        assertEquals(1, s.selectedIndex);
        s.pointerPressed(s.width - 5, y);
        Emulator.waitFor(() -> "Three columns".equals(Emulator.caption()));
    }

    @Test
    public void textScrollsAndGoesHome() {
        BaseScreen s = Emulator.open("text", 2);
        assertTrue(s.itemCount > 1);
        Emulator.keys(104);
        assertEquals(1, s.selectedIndex);
        Emulator.keys(105);
        Emulator.waitFor(() -> Emulator.caption().startsWith("Menu"));
    }

    @Test
    public void recordsMoveByRecordAndSendTheHeader() {
        BaseScreen s = Emulator.open("records", 5);
        int last = s.selectedIndex;
        Emulator.keys(103);
        assertTrue(s.selectedIndex < last);
        assertTrue(send(105).endsWith("\rheader"));
    }

    @Test
    public void colourSliderChangesTheColourSent() {
        Emulator.open("colour", 6);
        assertTrue(send(102, 103, 105).endsWith("\r425a9a,note"));
    }

    @Test
    public void radioSelectsByKeyAndClick() {
        BaseScreen s = Emulator.open("radio", 11);
        Emulator.keys(104);
        assertEquals(1, s.selectedIndex);
        frame();
        int y = s.posY + s.headerHeight + 5 + 2 * (2 * s.fontHeight + 7);
        s.pointerPressed(s.posX + 10, y);
        assertEquals(2, s.selectedIndex);
        assertTrue(click(s.posX + 10, y).endsWith("\rgreen"));
        String radios = "r0,Radio,sub";
        for (int i = 1; i < 9; i++) {
            radios += ";r" + i + ",Radio,sub";
        }
        Emulator.idle().loadScreen(true, null, "type=11\tcode=10\tdata=" + radios);
        s = Emulator.active();
        int x = s.posX + 4;
        int top = s.posY + s.headerHeight + 5;
        int selected = pixel(frame(), x, top);
        Emulator.keys(104, 104, 104, 104, 104, 104, 104, 104);
        Image image = frame();
        for (y = s.footerRects[0][1] - 1; y > top && pixel(image, x, y) != selected; y--) {
        }
        assertTrue(y > top);
        assertTrue(click(x, y).endsWith("\rr8"));
    }

    @Test
    public void picturesFromPayloadAddressAndTheirErrors() {
        Emulator.open("picture", 15);
        assertTrue(send(105).endsWith("\rpic1"));
        BaseScreen s = Emulator.open("picture-url", 15);
        Emulator.waitFor(() -> s.width == 108);
        BaseScreen big = Emulator.open("picture-big", 15);
        frame();
        assertTrue(click(big.posX + big.fontHeight + 5, big.fontHeight + 10).contains("code 110 from window 0:\rpic3"));
        assertTrue(Emulator.sentBy("picture-bad").contains("code -115"));
    }

    @Test
    public void splashFromThePageEndsWithItsResult() {
        Emulator.open("splash", 25);
        Emulator.waitFor(() -> Emulator.type() == 1 && Emulator.caption().startsWith("Menu"));
    }
}
