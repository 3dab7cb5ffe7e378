package ixteza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Analytics;
import unnamed.CanvasController;
import unnamed.Downloader;
import unnamed.FallbackDownloader;
import unnamed.Preferences;
import unnamed.ResourceIndex;
import unnamed.StringUtil;

public class AppMidlet extends MIDlet implements Runnable {

    public static boolean hintsEnabled = true;
    public static boolean cacheEnabled = true;

    public boolean fastMode = false;
    public boolean offlineMode = false;
    private boolean savedFlag = false;

    private boolean toggleState = true;

    public static boolean fullVersion = false;
    private boolean initialized = false;

    public StringBuffer sessionLog;
    public static boolean soundOn;

    private long[] timings;
    private long lastTiming = 8000L;


    private Display display;
    private Downloader loader;

    public StringBuffer pageUrl;
    public StringBuffer pageParams;

    private String[] labels;
    public String version = "2.2.1";

    private static Analytics player;
    public static boolean soundAvailable = true;

    private CanvasController controller;

    public int maxRetries;
    public int interval;

    private String pendingUrl;
    private int pendingMode;
    private int pendingStatus;

    private byte[] pendingData;
    private Object savedPayload;

    private String savedMessage;

    private void loadSettings() {
        // Load session log
        String preserved = Preferences.loadSessionLog();
        sessionLog.append(preserved);

        // Load page timings
        String packed = Preferences.loadTimings();
        String[] encoded = StringUtil.split(packed, '|');
        timings = new long[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            timings[i] = Long.parseLong(encoded[i]);
        }

        // Load boolean and numeric settings
        String flags = Preferences.loadFlags();
        String[] tokens = StringUtil.split(flags, '|');
        fastMode = (tokens[0].compareTo("true") == 0);
        soundOn = (tokens[1].compareTo("true") == 0);
        offlineMode = (tokens[4].compareTo("true") == 0);
        fullVersion =  (tokens[5].compareTo("true") == 0);

        if (soundAvailable == false) {
            soundOn = false;
        }
        maxRetries = Integer.parseInt(tokens[2]);
        interval = Integer.parseInt(tokens[3]);

        if(tokens.length > 6){
            hintsEnabled = (tokens[6].compareTo("true") == 0);
        }

    }

    public void startApp() {
        if (!initialized) {
            display = Display.getDisplay(this);
            Preferences.open();

            sessionLog = new StringBuffer();
            pageUrl = new StringBuffer();
            pageParams = new StringBuffer();
            timings = new long[0];
            labels = StringUtil.loadStrings(getClass(), pageUrl, pageParams, 150);

            loadSettings();

            controller = new CanvasController(display, labels, this);

            initialized = true;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        controller.running = false;

        // Save session log
        Preferences.saveSessionLog(sessionLog.toString());

        // Save page timings
        StringBuffer packed = new StringBuffer();
        for (int i = 0; i < timings.length; i++) {
            packed.append('|').append(timings[i]);
        }
        packed.deleteCharAt(0);
        Preferences.saveTimings(packed.toString());

        // Save boolean and numeric settings
        String flags = (fastMode ? "true" : "false");
        flags = flags
                + '|'
                + (soundOn ? "true" : "false")
                + '|'
                + maxRetries
                + '|'
                + interval
                + '|'
                + (offlineMode ? "true" : "false")
                + '|'
                +(fullVersion ? "true" : "false")
                + '|'
                + (hintsEnabled ? "true" : "false")

                ;

        Preferences.saveFlags(flags);

        Preferences.close();

        ResourceIndex.close();

        initialized = false;
        notifyDestroyed();
    }

    public final void recordTiming(final int id, final long time) {
        final int count = timings.length;
        if (id >= count) {
            final long[] temp = new long[id + 1];
            System.arraycopy(timings, 0, temp, 0, count);
            timings = temp;
        }
        timings[id] = (timings[id] * 4 + time) / 5;
        lastTiming = timings[id];
    }

    public final void resetTimings() {
        timings = new long[2];
    }

    public final long getTiming(final int id) {
        if (id >= timings.length) {
            return 0L;
        } else {
            return timings[id];
        }
    }

    private long getTimeout() {
        return lastTiming + 100L;
    }

    /**
     * Starts loading the given page, creating the downloader first if needed.
     */
    public final void requestPage(final String url, final int pageId) {
        if ((pageId == 1) && (loader != null)) {
            loader.close();
            loader = null;
        }
        if (loader == null) {
            if (offlineMode == false) {
                loader = StringUtil.createDownloader();
            }
            if (loader == null) {
                offlineMode = true;
                loader = new FallbackDownloader();
            }
            loader.init(this, labels);
            loader.setSessionLog(sessionLog, offlineMode);
        }

        startLoad(url, null, (pageId == 6 ? 400 : 10), pageId);
    }

    public final void startLoad(String url, final byte[] data, final int mode, final int status) {
        pendingUrl = url;
        pendingMode = mode;
        pendingStatus = status;
        pendingData = data;
        new Thread(this).start();
    }

    public final void sendResult(final int code, final String message, final byte[] data) {
        controller.suspended = true;
        savedPayload = null;
        savedMessage = null;
        if (loader != null) {
            startLoad(code + "|" + message, data, (offlineMode ? 100 : 120), 0);
        }
    }

    public void run() {
        try {
            final String url = pendingUrl;
            int mode = pendingMode;
            final int status = pendingStatus;
            boolean hiddenLoad = false;
            if (mode == 110) {
                controller.hidden = true;
                hiddenLoad = true;
            } else {
                controller.suspended = true;
            }
            int result = 0;
            StringBuffer response = new StringBuffer();
            boolean showProgress = true;
            boolean looping = true;

            while (looping) {
                if (mode != 500) {
                    response.delete(0, response.length());
                }

                switch (mode) {
                    case 10:
                        if (Preferences.getSavedLogin().length() > 2 && Preferences.getSavedPassword().length() > 1) {
                            showProgress = false;
                        }

                        mode = 15;
                        break;
                    case 15:
                        if (showProgress) {
                            controller.showTimerItem(getTimeout(), labels[32]);
                        }

                        result = loader.connect("", version, response, pageUrl.toString(), showProgress);
                        mode = 17;
                        if (showProgress) {
                            controller.popScreen();
                        }

                        if (result == 111) {
                            controller.loadScreen(true, null, response.toString());
                        } else {
                            if (showProgress) {
                                // Retry once with the other download mode
                                if (toggleState) {
                                    savedFlag = offlineMode;
                                    toggleState = false;
                                    offlineMode = !offlineMode;
                                    looping = false;
                                    requestPage(url, status);
                                } else {
                                    toggleState = true;
                                    offlineMode = savedFlag;
                                }
                            }

                            mode = 500;
                        }
                        break;
                    case 17:
                        if (status == 1) {
                            mode = 40;
                        }

                        if (status == 7) {
                            controller.showMessage(-41, 511, "", null, null);
                        }

                        if (status == 5) {
                            controller.showMessage(-41, 533, "", null, null);
                        }

                        if (status < 5) {
                            controller.showTimerItem(this.getTimeout(), this.labels[32]);
                        } else {
                            looping = false;
                        }
                        break;
                    case 40:
                        response.append("1|" + url);
                        result = loader.request(11, response, null);
                        controller.popScreen();
                        if (result == 111) {
                            controller.dismissTop();
                            controller.loadScreen(true, null, response.toString());
                            looping = false;
                        } else {
                            mode = 500;
                        }
                        break;
                    case 100:
                        mode = 102;

                        controller.showTimerItem(pendingData == null ? getTimeout() : loader.estimatedTime, labels[35]);
                        break;
                    case 102:
                        if (!controller.hidden && !controller.repaintNeeded) {
                            mode = 105;
                        } else {
                            mode = 102;
                        }
                        break;
                    case 105:
                        response.append(url);
                        result = loader.request(11, response, pendingData);
                        controller.popScreen();
                        if (result == 111) {
                            controller.pendingData = loader.getPayload();
                            loader.setPayload(null);
                            controller.loadScreen(true, null, response.toString());
                            if (savedMessage != null) {
                                controller.pendingData = savedPayload;
                                savedPayload = null;
                                controller.loadScreen(true, null, savedMessage);
                                savedMessage = null;
                            }

                            looping = false;
                        } else {
                            mode = 500;
                        }
                        break;
                    case 110:
                        response.append(url);
                        result = loader.request(11, response, null);
                        if (result == 111) {
                            if (controller.suspended) {
                                savedPayload = loader.getPayload();
                                savedMessage = response.toString();
                            } else {
                                savedPayload = null;
                                savedMessage = null;
                                controller.pendingData = loader.getPayload();
                                controller.loadScreen(true, null, response.toString());
                            }

                            loader.setPayload(null);
                            looping = false;
                        } else {
                            mode = 500;
                        }
                        break;
                    case 120:
                        result = loader.send(11, url, pendingData);
                        if (result == 111) {
                            if (savedMessage != null) {
                                controller.pendingData = savedPayload;
                                savedPayload = null;
                                controller.loadScreen(true, null, savedMessage);
                                savedMessage = null;
                            }

                            looping = false;
                        } else {
                            mode = 500;
                        }
                        break;
                    case 500:
                        controller.dispatchCommand(-1, "0");
                        controller.inDialog = true;
                        looping = false;
                        reportError(result, response.toString());
                        break;
                    default:
                        break;
                }

                try {
                    Thread.sleep(25L);
                } catch (InterruptedException interrupted) {
                }
            }

            if (hiddenLoad) {
                controller.hidden = false;
            } else {
                controller.suspended = false;
            }
        } catch (Exception ignored) {
        }
    }

    public final void submitData(final String url, final byte[] data) {
        controller.pendingData = data;
        controller.loadScreen(true, null, url);
    }

    public final void reportError(final int code, final String error) {
        controller.dispatchCommand(-1, "0");
        controller.inDialog = true;
        loader.showError(code, error);
    }

    /**
     * Passes a sound resource to the player while sound is on.
     */
    public static void playSound(
            final String name,
            final String type,
            final int count,
            final byte[] data) {
        if (soundOn) {
            if (player == null) {
                player = StringUtil.createAnalytics();
                soundAvailable = player.isAvailable();
            }
            if (soundAvailable) {
                player.play(name, type, 1, data);
                return;
            }
            soundOn = false;
        }
    }

    /**
     * Merges a new session log into the stored one; entries marked 2 keep
     * the stored value when the keys match.
     */
    public final void mergeSessionLog(final String newLog) {
        final String[] left = StringUtil.split(newLog, '^');
        final String[] right = StringUtil.split(sessionLog.toString(), '^');
        final StringBuffer joined = new StringBuffer(24);
        if (left.length == 2) {
            for (int part = 0; part < 2; part++) {
                joined.append('^');
                final String[] leftItems = StringUtil.split(left[part], ',');
                final String[] rightItems = StringUtil.split(right[part], ',');
                int combine = 0;
                if (leftItems.length > 0) {
                    for (int idx = 0; idx < leftItems.length; idx++) {
                        if (combine++ > 0) {
                            joined.append(',');
                        }
                        final String[] leftKv = StringUtil.split(
                                leftItems[idx], '=');
                        String[] rightKv = null;
                        if (rightItems.length > idx) {
                            rightKv = StringUtil.split(rightItems[idx], '=');
                        }
                        joined.append(leftKv[0]).append('=');
                        final int value = Integer.parseInt(leftKv[1]);
                        if ((rightKv != null)
                                && (leftKv[0].compareTo(rightKv[0]) == 0)) {
                            if (value == 2) {
                                joined.append(rightKv[1]);
                            } else {
                                joined.append(leftKv[1]);
                            }
                        } else if (value == 2) {
                            joined.append("1");
                        } else {
                            joined.append(leftKv[1]);
                        }
                    }
                } else {
                    joined.append(right[part]);
                }
            }
            joined.deleteCharAt(0);
        } else {
            joined.append(sessionLog.toString());
        }
        sessionLog.delete(0, sessionLog.length());

        sessionLog.append(joined.toString());
        if (loader != null) {
            loader.setSessionLog(sessionLog, offlineMode);
        }
    }

    /**
     * Returns the page downloader object.
     *
     * @return the downloader, or null if none was created yet
     */
    public final Downloader getLoader() {
        return loader;
    }
}
