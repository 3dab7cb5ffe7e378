package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ixteza.AppMidlet;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import stubserver.StubServer;

public class ResourcesTest {
    private static boolean pending(String key) {
        String names = ResourceIndex.getPendingNames();
        return names != null && names.contains(key);
    }

    @Test
    public void pendingIconShowsThePlaceholderUntilItArrives() {
        Emulator.idle();
        CachedImage icon = CachedImage.load("$anim$");
        assertTrue(icon.isPlaceholder());
        assertTrue(pending("$anim$"));
        Emulator.waitFor(() -> !icon.isPlaceholder());
        assertEquals(12, icon.getHeight());
    }

    @Test
    public void keptIconsSurviveRestartAndExpiredOnesAreAskedAgain() throws Exception {
        Emulator.idle();
        CachedImage kept = CachedImage.load("$dot$");
        CachedImage.load("$anim$");
        Emulator.waitFor(() -> ResourceIndex.load("$anim$") != null && !kept.isPlaceholder());
        long saved = System.currentTimeMillis();
        Emulator.idle().midlet.destroyApp(true);
        Emulator.restart();
        Thread.sleep(Math.max(0, saved + 11500 - System.currentTimeMillis()));
        assertNotNull(ResourceIndex.load("$dot$"));
        assertNotNull(ResourceIndex.load("$dot$.png"));
        assertTrue(!pending("$dot$"));
        assertNull(ResourceIndex.load("$anim$"));
        assertTrue(pending("$anim$"));
        Emulator.waitFor(() -> ResourceIndex.load("$anim$") != null);
    }

    /** The tests' JVMs get ALSA's null device (src/test/resources/asound.conf), on which sound plays. */
    @Test
    public void soundPlaysWhenSoundIsOnOnly() throws Exception {
        Emulator.idle();
        Field field = org.microemu.MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List<?> players = (List<?>) field.get(null);
        int before = players.size();
        AppMidlet.soundOn = true;
        CachedImage.load("$beep$");
        Emulator.waitFor(() -> players.size() == before + 1);
        assertNotNull(ResourceIndex.load("$beep$"));
        AppMidlet.soundOn = false;
        ResourceIndex.saveEntries(StubServer.resources("$beep$"));
        assertEquals(before + 1, players.size());
    }

    @Test
    public void inlineAndHttpImagesAreShown() {
        Emulator.idle();
        StringBuffer inline = new StringBuffer();
        byte[] png = StubServer.png(30, 20, java.awt.Color.RED, 1);
        for (int i = 0; i < png.length; i++) {
            inline.append('~').append(png[i] & 0xFF);
        }
        assertEquals(30, CachedImage.load(inline.toString()).getWidth());
        CachedImage photo = CachedImage.load("http://localhost:5051/img/photo.png");
        assertTrue(photo.isPlaceholder());
        Emulator.waitFor(() -> photo.getWidth() == 100);
    }
}
