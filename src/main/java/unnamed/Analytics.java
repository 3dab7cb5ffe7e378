package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound player behind AppMidlet.playSound: plays a sound resource kept in the record store
 * through the Mobile Media API.
 */
public class Analytics {

    /** A WAV file of 64 silent samples, to try the audio device with; shorter ones open no line */
    private static final byte[] SILENCE = new byte[44 + 64];

    static {
        byte[] header = {
            'R', 'I', 'F', 'F', 100, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
            1, 0, 1, 0, 64, 31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', 64, 0, 0, 0
        };
        for (int i = 0; i < SILENCE.length; i++) {
            SILENCE[i] = i < header.length ? header[i] : (byte) 128;
        }
    }

    /**
     * Tells whether sound can play here: the Mobile Media API is there and opens a player.
     */
    public boolean isAvailable() {
        try {
            Manager.createPlayer(new ByteArrayInputStream(SILENCE), "audio/x-wav").close();
            return true;
        } catch (Throwable e) {
            return false;
        }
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
    public boolean play(String name, String type, int count, byte[] data) {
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
        } catch (Throwable e) {
            return false;
        }
    }
}
