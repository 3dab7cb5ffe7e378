package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Settings kept in the record store: session log, page timings, flags and the saved login.
 */
public final class Preferences {
    /** Record ids of the stored values */
    private static final int SESSION_LOG = 1;
    private static final int TIMINGS = 2;
    private static final int FLAGS = 3;
    private static final int LOGIN = 4;
    private static final int PASSWORD = 5;

    /** Values used before anything was saved */
    private static final String[] DEFAULTS = {
        "", "^", "0|0", "false|true|3|60|false|false|true", "", ""
    };

    private static RecordStore store = null;

    /**
     * Opens the store, creating its records on the first run.
     */
    public static void open() {
        try {
            store = RecordStore.openRecordStore("Preferences", true);
            while (store.getNumRecords() < PASSWORD) {
                store.addRecord(null, 0, 0);
            }
        } catch (Exception e) {
            store = null;
        }
    }

    public static void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    private static String load(int id) {
        try {
            byte[] data = store.getRecord(id);
            if (data != null && data.length > 0) {
                return new String(data, "UTF-8");
            }
        } catch (Exception e) {
        }
        return DEFAULTS[id];
    }

    private static void save(int id, String value) {
        try {
            byte[] data = value.getBytes("UTF-8");
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    public static String loadSessionLog() {
        return load(SESSION_LOG);
    }

    public static void saveSessionLog(String log) {
        save(SESSION_LOG, log);
    }

    public static String loadTimings() {
        return load(TIMINGS);
    }

    public static void saveTimings(String timings) {
        save(TIMINGS, timings);
    }

    /**
     * @return fastMode|soundOn|maxRetries|interval|offlineMode|fullVersion|hintsEnabled
     */
    public static String loadFlags() {
        return load(FLAGS);
    }

    public static void saveFlags(String flags) {
        save(FLAGS, flags);
    }

    public static String getSavedLogin() {
        return load(LOGIN);
    }

    public static String getSavedPassword() {
        return load(PASSWORD);
    }
}
