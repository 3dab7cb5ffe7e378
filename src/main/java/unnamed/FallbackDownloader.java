package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The request and response transport over HTTP, for when sockets are off or missing: every
 * exchange is one POST of a frame to the server's http address, answered by one frame.
 */
public class FallbackDownloader extends Downloader {

    protected void open(String serverUrl) {
    }

    public void close() {
    }

    /**
     * Sends a result and shows the answer, as the socket's push would.
     */
    public int send(int kind, String text, byte[] data) {
        StringBuffer response = new StringBuffer();
        int result = exchange(SEND, text, data, response);
        if (result == OK) {
            show(response.toString());
        }
        return result;
    }

    /**
     * POSTs a frame and reads the answer; a watchdog closes the connection after TIMEOUT.
     */
    protected synchronized int exchange(int op, String text, byte[] data, StringBuffer response) {
        long end = System.currentTimeMillis() + TIMEOUT;
        HttpConnection connection = null;
        Thread watchdog = null;
        try {
            final HttpConnection c = (HttpConnection) Connector.open(midlet.pageParams.toString(),
                    Connector.READ_WRITE, true);
            connection = c;
            watchdog = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(TIMEOUT);
                        c.close();
                    } catch (Exception e) {
                    }
                }
            };
            watchdog.start();
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream output = connection.openDataOutputStream();
            writeFrame(output, op, sessionLog(), text, data);
            output.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return NO_CONNECTION;
            }
            DataInputStream input = connection.openDataInputStream();
            int code = input.readInt();
            String answer = readAnswer(input);
            input.close();
            response.delete(0, response.length());
            response.append(answer);
            return code;
        } catch (Exception e) {
            return System.currentTimeMillis() >= end ? TIMED_OUT : NO_CONNECTION;
        } finally {
            if (watchdog != null) {
                watchdog.interrupt();
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }
}
