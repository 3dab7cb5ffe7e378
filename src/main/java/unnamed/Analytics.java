package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound player behind AppMidlet.logEvent: plays a sound resource kept in the record store
 * through the Mobile Media API.
 */
public class Analytics {

    /**
     * Tells whether this device can play sampled sound.
     */
    public boolean isAvailable() {
        try {
            String[] types = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < types.length; i++) {
                if ("audio/x-wav".equals(types[i])) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Plays the sound stored under the given key.
     *
     * @param name  resource key, such as $beep$
     * @param type  unused event type
     * @param count unused count
     * @param data  the sound bytes, or null to read them from the record store
     * @return true if the sound started
     */
    public boolean send(String name, String type, int count, byte[] data) {
        try {
            if (data == null) {
                ResourceEntry entry = ResourceIndex.load(name);
                if (entry == null) {
                    return false;
                }
                data = entry.getData();
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
