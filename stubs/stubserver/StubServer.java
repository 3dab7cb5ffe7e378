/*
 * Stand-in for the server, which cannot be had: plain JDK, loopback only. It speaks the
 * client's two transports (a socket, and frames POSTed over HTTP), serves a page for every
 * window type, resource records (images, an animated image, a sound) and http images, and
 * answers each result with a page that shows what it received. See README.md, "Stand-ins".
 *
 * Usage: java stubserver.StubServer [socketPort|0 for closed] [httpPort]   (5050 5051)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public final class StubServer {
    static final int OK = 111, PUSH = 1, CONNECT = 1, SEND = 3;

    /** A frame: result or op, session log, text and data */
    static final class Frame {
        final int code;
        final String log;
        final String text;
        final byte[] data;

        Frame(int code, String log, String text, byte[] data) {
            this.code = code;
            this.log = log;
            this.text = text;
            this.data = data == null ? new byte[0] : data;
        }

        static Frame read(DataInputStream in) throws IOException {
            int code = in.readInt();
            return new Frame(code, string(in), string(in), bytes(in));
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(code);
            for (byte[] part : new byte[][] {log.getBytes(StandardCharsets.UTF_8),
                    text.getBytes(StandardCharsets.UTF_8), data}) {
                out.writeInt(part.length);
                out.write(part);
            }
            out.flush();
        }

        private static byte[] bytes(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        }

        private static String string(DataInputStream in) throws IOException {
            return new String(bytes(in), StandardCharsets.UTF_8);
        }
    }

    /** Delivers a page pushed later, where the transport can */
    interface Pusher {
        void push(Frame frame) throws IOException;
    }

    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final Map<String, Integer> visits = new ConcurrentHashMap<>();
    private final int httpPort;
    private ServerSocket socketServer;
    private HttpServer httpServer;

    public StubServer(int socketPort, int httpPort) throws IOException {
        this.httpPort = httpPort;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (socketPort > 0) {
            socketServer = new ServerSocket(socketPort, 10, loopback);
            Thread t = new Thread(this::acceptLoop, "stub-socket");
            t.setDaemon(true);
            t.start();
        }
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 10);
        httpServer.createContext("/", this::http);
        httpServer.start();
    }

    public static void main(String[] args) throws IOException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5051;
        new StubServer(socketPort, httpPort);
        System.out.println("stub server: socket " + (socketPort > 0 ? socketPort : "closed")
                + ", http " + httpPort);
    }

    public void stop() {
        try {
            if (socketServer != null) {
                socketServer.close();
            }
        } catch (IOException e) {
        }
        httpServer.stop(0);
    }

    private void acceptLoop() {
        while (!socketServer.isClosed()) {
            try {
                Socket s = socketServer.accept();
                Thread t = new Thread(() -> serve(s), "stub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Pusher pusher = frame -> {
                synchronized (out) {
                    frame.write(out);
                }
            };
            while (true) {
                Frame request = Frame.read(in);
                Frame answer = answer(request, pusher);
                pusher.push(request.code == SEND && answer.code == OK
                        ? new Frame(PUSH, answer.log, answer.text, answer.data) : answer);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private void http(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/img/")) {
            String name = path.substring(5).replace(".png", "");
            body = png(name.equals("big") ? 600 : 100, name.equals("big") ? 500 : 60, Color.ORANGE, 1);
        } else {
            Frame answer = answer(Frame.read(new DataInputStream(exchange.getRequestBody())), null);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            answer.write(new DataOutputStream(buffer));
            body = buffer.toByteArray();
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Answers one frame: connect, a page ("1|name"), resources ("2|$a$,$b$") or a window's
     * result ("code|target|text").
     */
    Frame answer(Frame request, Pusher pusher) {
        System.out.println("stub server: op " + request.code + " log [" + request.log + "] "
                + request.text + (request.data.length > 0 ? " +" + request.data.length + " bytes" : ""));
        String id = logValue(request.log, "id");
        if (request.code == CONNECT) {
            boolean known = id != null && visits.containsKey(id);
            if (!known) {
                id = id != null ? id : String.valueOf(nextId.incrementAndGet());
            }
            int count = visits.merge(id, 1, Integer::sum);
            return new Frame(OK, "id=" + (known ? "2" : id) + ",visits=" + count + "^", "", null);
        }
        String[] f = request.text.split("\\|", 3);
        if (f[0].equals("2")) {
            return new Frame(OK, "", "res=" + resources(f.length > 1 ? f[1] : ""), null);
        }
        String page = f[0].equals("1") ? (f.length > 1 ? f[1] : "") : null;
        if (page == null && f.length == 3 && (f[0].equals("10") || f[0].equals("114"))) {
            page = f[0].equals("10") ? f[2] : "";
        }
        Frame shown = page == null ? null : page(page, id, pusher);
        if (shown == null && f[0].equals("1")) {
            return new Frame(404, "", "no page " + page, null);
        }
        if (shown == null) {
            return page(text("Received code " + f[0] + " from window " + (f.length > 1 ? f[1] : "")
                    + ":\r" + decode(f.length > 2 ? f[2] : "") + (request.data.length > 0
                    ? "\r+" + request.data.length + " bytes" : "")));
        }
        return shown;
    }

    private Frame page(String name, String id, Pusher pusher) {
        switch (name) {
            case "":
            case "home":
                return page(win(1, "Menu, session " + id + " visit " + visits.getOrDefault(id, 0),
                        "ok=Open", "close", "data=" + menu()));
            case "list":
                return page(win(1, "Three columns", "ok=Send", "cancel=Back", "data=a,_"
                        + encode("Marked item") + ",12,kg,$dot$;b,Second,7,pcs,$anim$;c,"
                        + encode("Third (no icon)") + ",3,m,"));
            case "text":
                return page(text("Wrapped text with an icon $dot$ and an animated one $anim$.\r"
                        + "Up and down scroll it.\rA long line follows, long enough to wrap over"
                        + " several lines of the window,\rand then some more words,\rand more lines"
                        + "\rso that\rthe text\ris longer\rthan the\rwindow\rand scrolls."));
            case "records":
                return page(win(5, "Records", "ok=OK", "data=header;1,3A5A9A,$dot$,"
                        + encode("Anna: ") + "," + encode("first record, with some text") + ";2,"
                        + "9A3A3A,," + encode("Bert: ") + "," + encode("second record") + ";3,3A9A3A,$anim$,"
                        + encode("Cleo: ") + "," + encode("third one") + ",000000,0"));
            case "colour":
                return page(win(6, "Colour", "ok=OK", "data=3A5A9A,note"));
            case "radio":
                return page(win(11, "Radios", "ok=Choose", "data=red," + encode("*Red") + ",FF0000;plain,"
                        + "Plain," + encode("a subtitle") + ";green," + encode("*Green") + ",00A000"));
            case "picture":
                return new Frame(OK, "", win(15, "Picture", "ok=OK", "data=pic1"), png(60, 40, Color.BLUE, 3));
            case "picture-url":
                return new Frame(OK, "", win(15, "Http picture", "ok=OK", "data=pic2"),
                        ("http://localhost:" + httpPort + "/img/photo.png").getBytes(StandardCharsets.UTF_8));
            case "picture-big":
                return new Frame(OK, "", win(15, "Big picture", "ok=OK", "left=L", "right=R", "data=pic3"),
                        png(600, 500, Color.GREEN, 4));
            case "picture-bad":
                return new Frame(OK, "", win(15, "Bad picture", "ok=OK", "data=pic4"), new byte[] {1, 2, 3});
            case "splash":
                return page(win(25, "", "data=splash,FFFFFF,logo,E0E8F0,Splash,203050,"
                        + encode("from the page") + ",607080"));
            case "entries":
                return page(win(30, "", "left=L", "right=R", "data=h;-a,3A5A9A,$dot$," + encode("Anna: ")
                        + "," + encode("a name with a minus sends 320") + ";b,9A3A3A,$anim$," + encode("Bert: ")
                        + "," + encode("others send -20; this text wraps over more than one line")));
            case "bar-top":
            case "bar-left":
            case "bar-right":
                return page(win(name.equals("bar-top") ? 31 : name.equals("bar-left") ? 34 : 35, "",
                        "data=text,Text,$dot$;list,List,$anim$;home,Home,$dot$"));
            case "ticker":
                return page(text("A ticker runs at the bottom."), win(23, "", "data="
                        + encode("News: entries slide across") + ",FFFFFF,3A5A9A,0,$dot$;"
                        + encode("one after another") + ",203050,D0D8E8,0,"));
            case "status":
                return page(win(32, "", "data=Online;session " + id), text("A status line at the top."));
            case "progress":
                return page(text("A progress bar at the bottom."), win(24, "Progress", "data=4000"));
            case "contacts":
                return page(win(3, "Contacts", "ok=Choose", "data=1,tel"));
            case "contacts-all":
                return page(win(3, "Contacts", "data=0,all"));
            case "location":
                return page(win(4, "", "data=here,0,0,0"));
            case "sound":
                return page(text("A sound resource $beep$ plays as it arrives, when sound is on."));
            case "reconnect":
                return page(win(2, "Reconnect", "target=-41", "code=5", "ok=Reconnect",
                        "data=" + encode("Reconnects, then the server gets 533.")));
            case "push":
                if (pusher != null) {
                    new Thread(() -> {
                        try {
                            Thread.sleep(2000);
                            pusher.push(new Frame(PUSH, "", text("This page was pushed by the server."), null));
                        } catch (Exception e) {
                        }
                    }).start();
                }
                return page(text(pusher != null ? "A page will be pushed in two seconds."
                        : "Over http the server cannot push."));
            case "broken":
                return new Frame(500, "", "this page is broken", null);
            default:
                return null;
        }
    }

    private static String menu() {
        String[] pages = {"list", "text", "records", "colour", "radio", "picture", "picture-url",
            "picture-big", "picture-bad", "splash", "entries", "bar-top", "bar-left", "bar-right",
            "ticker", "status", "progress", "contacts", "contacts-all", "location", "push",
            "sound", "reconnect", "broken"};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            b.append(i > 0 ? ";" : "").append(pages[i]).append(',').append(encode(pages[i]))
                    .append(',').append(i % 3 == 0 ? "$dot$" : "");
        }
        return b.toString();
    }

    private static Frame page(String... windows) {
        return new Frame(OK, "", String.join("\n", windows), null);
    }

    private static String text(String text) {
        return win(2, "Page", "ok=Home", "data=" + encode(text) + ",home");
    }

    private static String win(int type, String caption, String... more) {
        StringBuilder b = new StringBuilder("type=" + type + "\tcaption=" + encode(caption));
        boolean hasCode = false;
        for (String m : more) {
            b.append('\t').append(m);
            hasCode |= m.startsWith("code=");
        }
        return b + (hasCode ? "" : "\tcode=10");
    }

    /**
     * Resource records "key=type=timeout=sequence=loops=bytes" for the names asked for; a sound
     * comes after the $sound$ icon that shows it.
     */
    public static String resources(String names) {
        StringBuilder b = new StringBuilder();
        for (String name : names.replace("$beep$", "$sound$,$beep$").split(",")) {
            String record;
            switch (name) {
                case "$dot$":
                    record = "1=3600=0=0=" + bytes(png(12, 12, Color.RED, 1));
                    break;
                case "$anim$":
                    record = "1=11=0,1,2=0=" + bytes(png(12, 36, Color.MAGENTA, 3));
                    break;
                case "$sound$":
                    record = "1=3600=0=0=" + bytes(png(12, 12, Color.DARK_GRAY, 1));
                    break;
                case "$beep$":
                    record = "2=3600=0=0=" + bytes(wav());
                    break;
                default:
                    continue;
            }
            b.append(b.length() > 0 ? "^" : "").append(name).append('=').append(record);
        }
        return b.toString();
    }

    private static String bytes(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (byte x : data) {
            b.append('~').append(x & 0xFF);
        }
        return b.toString();
    }

    /** A PNG of the given size, in frames stacked vertically that each have another shade */
    public static byte[] png(int w, int h, Color colour, int frames) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < frames; i++) {
            g.setColor(i % 2 == 0 ? colour : colour.darker());
            g.fillRect(0, i * h / frames, w, h / frames);
            g.setColor(Color.WHITE);
            g.drawRect(i, i * h / frames + i, w - 1 - 2 * i, h / frames - 1 - 2 * i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A short 880 Hz beep as 8 kHz 8-bit mono WAV */
    public static byte[] wav() {
        int n = 2400;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + n));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n; i++) {
                d.writeByte((int) (128 + 100 * Math.sin(2 * Math.PI * 880 * i / 8000)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The client's text codec with key '%': anything but letters, digits and " .-_" */
    static String encode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128 || " .-_".indexOf(c) >= 0) {
                b.append(c);
            } else {
                b.append('%').append(String.format("%04x", (int) c));
            }
        }
        return b.toString();
    }

    static String decode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String logValue(String log, String key) {
        for (String item : log.split("[,^]")) {
            if (item.startsWith(key + "=")) {
                return item.substring(key.length() + 1);
            }
        }
        return null;
    }
}
