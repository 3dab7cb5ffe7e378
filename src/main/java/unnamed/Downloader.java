package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import ixteza.AppMidlet;

/**
 * The primary transport: one socket connection kept open, over which the server answers the
 * requests and may push a page at any time.
 * <PRE>
 * Both ways a frame is: int op or result, the session log, the text, then the binary data;
 * each of the last three as an int length and its bytes (strings in UTF-8).
 * Client ops: 1 connect (text "version|user"), 2 request, 3 send (answered by a push).
 * Server results: 111 an answer, 1 a push, any other an error code with its message.
 * </PRE>
 */
public class Downloader implements Runnable {
    /** Result of a successful exchange */
    public static final int OK = 111;
    /** Errors of the transport itself */
    public static final int NO_CONNECTION = 501, TIMED_OUT = 502;
    protected static final int CONNECT = 1, REQUEST = 2, SEND = 3, PUSH = 1;
    protected static final long TIMEOUT = 20000L;

    /** Expected time of an upload, for the progress bar */
    public long estimatedTime = 3000L;

    protected AppMidlet midlet;
    protected String[] labels;
    private StringBuffer sessionLog = new StringBuffer();
    private Object payload;

    private StreamConnection connection;
    private DataOutputStream out;
    private DataInputStream in;
    /** The answer the reader thread got for the waiting exchange, and its code */
    private String answer;
    private int answerCode;
    private boolean waiting;

    public void init(AppMidlet midlet, String[] labels) {
        this.midlet = midlet;
        this.labels = labels;
    }

    /**
     * Sets the session log that goes with every request.
     */
    public void setSessionLog(StringBuffer log, boolean offlineMode) {
        sessionLog = log;
    }

    /**
     * Connects and logs in; the answer is the page to show.
     *
     * @return OK, or an error code with its message in response
     */
    public int connect(String user, String version, StringBuffer response, String serverUrl,
            boolean interactive) {
        long start = System.currentTimeMillis();
        close();
        try {
            open(serverUrl);
        } catch (Exception e) {
            return NO_CONNECTION;
        }
        int result = exchange(CONNECT, version + "|" + user, null, response);
        midlet.recordTiming(0, System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Sends a request and replaces it in the buffer by the answer.
     */
    public int request(int kind, StringBuffer requestAndResponse, byte[] data) {
        long start = System.currentTimeMillis();
        int result = exchange(REQUEST, requestAndResponse.toString(), data, requestAndResponse);
        midlet.recordTiming(1, System.currentTimeMillis() - start);
        estimatedTime = 2 * midlet.getTiming(1) + 1000L;
        return result;
    }

    /**
     * Sends a result without waiting; the server pushes its answer.
     */
    public int send(int kind, String text, byte[] data) {
        try {
            write(SEND, text, data);
            return OK;
        } catch (Exception e) {
            close();
            return NO_CONNECTION;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (Exception e) {
        }
        connection = null;
        out = null;
    }

    /**
     * Shows an error window whose button reconnects.
     */
    public void showError(int code, String text) {
        String message = labels[code == NO_CONNECTION ? 38 : code == TIMED_OUT ? 39 : 37]
                + " (" + code + ")" + (text.length() > 0 ? ": " + text : "");
        midlet.submitData("type=2\ttarget=-41\tcode=7\tok=" + labels[40] + "\tcaption="
                + StringUtil.encodeText(labels[36], '%') + "\tdata="
                + StringUtil.encodeText(message, '%'), null);
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Opens the socket and starts reading frames.
     */
    protected void open(String serverUrl) throws IOException {
        connection = (StreamConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
        in = connection.openDataInputStream();
        out = connection.openDataOutputStream();
        new Thread(this).start();
    }

    /**
     * Sends a frame and waits for its answer.
     *
     * @return the answer's result code
     */
    protected synchronized int exchange(int op, String text, byte[] data, StringBuffer response) {
        answer = null;
        waiting = true;
        try {
            write(op, text, data);
            long end = System.currentTimeMillis() + TIMEOUT;
            while (answer == null && connection != null && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
        } catch (Exception e) {
        }
        waiting = false;
        if (answer == null) {
            int code = connection == null ? NO_CONNECTION : TIMED_OUT;
            close();
            return code;
        }
        response.delete(0, response.length());
        response.append(answer);
        return answerCode;
    }

    private synchronized void write(int op, String text, byte[] data) throws IOException {
        writeFrame(out, op, sessionLog.toString(), text, data);
    }

    /**
     * Reads the frames of the socket: pushes are shown, answers handed to the waiting exchange,
     * and an error that no exchange waits for, the answer to a send, is reported.
     */
    public void run() {
        DataInputStream input = in;
        try {
            while (true) {
                int code = input.readInt();
                String text = readAnswer(input);
                if (code == PUSH) {
                    show(text);
                } else {
                    synchronized (this) {
                        if (waiting) {
                            answerCode = code;
                            answer = text;
                            notifyAll();
                        } else if (code != OK) {
                            midlet.reportError(code, text);
                        }
                    }
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (in == input) {
                    close();
                }
                notifyAll();
            }
        }
    }

    /**
     * Reads the rest of a frame after its code: merges the session log, keeps the data as
     * payload and returns the text.
     */
    protected String readAnswer(DataInputStream input) throws IOException {
        String log = new String(readBytes(input), "UTF-8");
        String text = new String(readBytes(input), "UTF-8");
        byte[] data = readBytes(input);
        if (log.length() > 0) {
            midlet.mergeSessionLog(log);
        }
        setPayload(data.length > 0 ? data : null);
        return text;
    }

    /**
     * Shows a page that no request waits for, with the payload that came with it.
     */
    protected void show(String page) {
        midlet.submitData(page, (byte[]) getPayload());
        setPayload(null);
    }

    protected static void writeFrame(DataOutputStream output, int op, String log, String text,
            byte[] data) throws IOException {
        byte[][] parts = {log.getBytes("UTF-8"), text.getBytes("UTF-8"),
            data == null ? new byte[0] : data};
        output.writeInt(op);
        for (int i = 0; i < parts.length; i++) {
            output.writeInt(parts[i].length);
            output.write(parts[i]);
        }
        output.flush();
    }

    private static byte[] readBytes(DataInputStream input) throws IOException {
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        return data;
    }

    protected String sessionLog() {
        return sessionLog.toString();
    }
}
