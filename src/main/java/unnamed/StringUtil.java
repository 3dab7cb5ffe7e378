package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * String, byte and resource helpers for CLDC, which has no String.split.
 */
public final class StringUtil {

    /** Characters that pass through the text codec unchanged, besides letters and digits */
    private static final String PLAIN = " .-_";

    /**
     * Splits a string on one character, keeping empty tokens, a trailing one included.
     *
     * @return n+1 tokens for n separators, or no token for an empty or null string
     */
    public static String[] split(String s, char sep) {
        if (s == null || s.length() == 0) {
            return new String[0];
        }
        Vector tokens = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) >= 0) {
            tokens.addElement(s.substring(start, end));
            start = end + 1;
        }
        tokens.addElement(s.substring(start));
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Encodes text so that it holds no separator: every character but letters, digits and
     * " .-_" becomes the key followed by four hex digits of its code.
     */
    public static String encodeText(String s, char key) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != key && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                    || ch >= '0' && ch <= '9' || PLAIN.indexOf(ch) >= 0)) {
                out.append(ch);
            } else {
                String hex = Integer.toHexString(0x10000 | ch);
                out.append(key).append(hex.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * Decodes what encodeText made; a key not followed by four hex digits stays as it is.
     */
    public static String decodeText(String s, char key) {
        if (s == null || s.indexOf(key) < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == key && i + 4 < s.length()) {
                try {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            out.append(ch);
        }
        return out.toString();
    }

    public static String escape(String s, char key) {
        return encodeText(s, key);
    }

    public static String normalize(String s, char key) {
        return decodeText(s, key);
    }

    public static String unmask(String s, char key) {
        return decodeText(s, key);
    }

    /**
     * Parses byte values written in decimal and separated by sep; empty tokens are skipped.
     */
    public static byte[] parseBytes(String s, char sep) {
        String[] tokens = split(s, sep);
        ByteArrayOutputStream out = new ByteArrayOutputStream(tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].length() > 0) {
                out.write(Integer.parseInt(tokens[i]));
            }
        }
        return out.toByteArray();
    }

    public static byte[] decodeBytes(String s, char sep) {
        return parseBytes(s, sep);
    }

    /**
     * Finds the content of a binary payload: from a PNG signature or an http address on.
     *
     * @return offset and length of the content
     */
    public static int[] locate(byte[] data) {
        for (int i = 0; i + 3 < data.length; i++) {
            if ((data[i] == (byte) 0x89 && data[i + 1] == 'P' && data[i + 2] == 'N')
                    || (data[i] == 'h' && data[i + 1] == 't' && data[i + 2] == 't')) {
                return new int[]{i, data.length - i};
            }
        }
        return new int[]{0, data.length};
    }

    /**
     * Loads a PNG from the JAR.
     *
     * @return the image, or null if there is none
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads /strings.txt: the socket address, the http address, then one label a line.
     *
     * @param pageUrl    receives the server's socket address
     * @param pageParams receives the server's http address
     * @return count labels, "" where the file has none
     */
    public static String[] loadStrings(Class c, StringBuffer pageUrl, StringBuffer pageParams, int count) {
        String[] labels = new String[count];
        String[] lines = new String[0];
        try {
            InputStream in = c.getResourceAsStream("/strings.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != '\r') {
                    out.write(b);
                }
            }
            in.close();
            lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
        } catch (Exception e) {
        }
        for (int i = 0; i < lines.length && i < 2; i++) {
            (i == 0 ? pageUrl : pageParams).append(lines[i]);
        }
        for (int i = 0; i < count; i++) {
            labels[i] = i + 2 < lines.length ? lines[i + 2] : "";
        }
        return labels;
    }

    /**
     * Creates the socket transport, or returns null where the device has no sockets.
     */
    public static Downloader createDownloader() {
        try {
            Class.forName("javax.microedition.io.SocketConnection");
            return new Downloader();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Creates the sound player; its isAvailable() tells whether sound can play.
     */
    public static Analytics createAnalytics() {
        return new Analytics();
    }
}
