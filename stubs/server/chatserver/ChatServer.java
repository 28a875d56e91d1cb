/*
 * Stand-in for the app's chat server (a stand-in, not the real back end). It listens at the base
 * URL of the app's one setting, string chat_server_url in src/main/res/values/server.xml, and
 * answers the functions of Chat under that URL's path, plus the media URLs its replies give.
 * Start: java -cp <classes> -Dchat.root=<project root> chatserver.ChatServer
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ChatServer {

    private static ChatServer running;

    private final String baseUrl;
    private final String basePath;
    private final Path root;
    private final HttpServer server;
    private final ExecutorService pool;
    private volatile Chat chat;

    private ChatServer() throws Exception {
        root = Path.of(System.getProperty("chat.root", "."));
        baseUrl = readBaseUrl(root.resolve("src/main/res/values/server.xml"));
        URI uri = URI.create(baseUrl);
        basePath = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        chat = newChat();
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext(basePath, this::handle);
        server.start();
    }

    /** Reads the setting, starts the server and returns it; returns the running one if any. */
    public static synchronized ChatServer start() {
        if (running == null) {
            try {
                running = new ChatServer();
            } catch (Exception e) {
                throw new IllegalStateException("chat server stand-in did not start", e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (ChatServer.class) {
            server.stop(0);
            pool.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    /** Drops every change: the state is the seed data again. */
    public void reset() {
        chat = newChat();
    }

    /** The state, for a test that checks what was stored (mails, reports, ad tracking...). */
    public Chat state() {
        return chat;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws InterruptedException {
        ChatServer s = start();
        System.out.println("chat server stand-in listening at " + s.baseUrl);
        Thread.currentThread().join();
    }

    private Chat newChat() {
        long ttl = Long.getLong("chat.sessionTtl", 1800L) * 1000L;
        return new Chat(root.resolve("stubs/server/seed.txt"), baseUrl, ttl);
    }

    private static String readBaseUrl(Path xml) throws Exception {
        NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile())
                .getElementsByTagName("string");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            if ("chat_server_url".equals(e.getAttribute("name"))) {
                String u = e.getTextContent().trim();
                return u.endsWith("/") ? u : u + "/";
            }
        }
        throw new IllegalStateException("no chat_server_url in " + xml);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String fn = ex.getRequestURI().getPath().substring(basePath.length()).replaceAll("^/+|/+$", "")
                    .toLowerCase(Locale.ROOT);
            Req r = new Req();
            r.address = ex.getRemoteAddress().getAddress().getHostAddress();
            r.form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String header = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), type = header.toLowerCase(Locale.ROOT);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                r.form(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/")) {
                // the boundary is case-sensitive
                r.multipart(body, header.replaceAll("(?i).*boundary=\"?([^\";]+).*", "$1"));
            } else if (body.length > 0) {
                r.file = body;
            }
            if (fn.equals("media")) {
                media(ex, r);
                return;
            }
            Chat c = chat;
            String root = fn.equals("configuration/get") ? "configuration" : "response";
            Chat.Xml x = new Chat.Xml();
            int code = 0;
            synchronized (c) {
                try {
                    if (!c.call(fn, r, x)) {
                        send(ex, 404, "text/plain", ("no function " + fn).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                } catch (Chat.Fail f) {
                    code = f.code;
                    x = new Chat.Xml();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    code = Chat.FAILURE;
                    x = new Chat.Xml();
                }
            }
            String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><errorCode>" + code + "</errorCode>"
                    + x + "</" + root + ">";
            send(ex, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Serves a kept upload as sent, or a seeded picture as a solid-colour PNG of the asked size. */
    private void media(HttpExchange ex, Req r) throws IOException {
        Chat c = chat;
        Chat.Media m;
        synchronized (c) {
            m = c.media.get(r.i("id", 0));
        }
        if (m == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (m.data != null) {
            send(ex, 200, m.mime, m.data);
        } else {
            int w = Math.max(1, Math.min(1024, r.i("w", 200))), h = Math.max(1, Math.min(1024, r.i("h", 200)));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), m.colour);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            send(ex, 200, "image/png", o.toByteArray());
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** A request's arguments (names case-insensitive, repeatable), its uploaded file, if any, and the caller's IP address. */
    public static final class Req {
        final Map<String, List<String>> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] file;
        String fileType, address;

        String get(String k) {
            List<String> l = args.get(k);
            return l == null ? null : l.get(0);
        }

        /** Every value of a repeated argument, also split at commas. */
        List<String> all(String k) {
            List<String> out = new ArrayList<>();
            for (String v : args.getOrDefault(k, List.of())) {
                for (String s : v.split(",")) {
                    if (!s.isBlank()) {
                        out.add(s.trim());
                    }
                }
            }
            return out;
        }

        int i(String k, int d) {
            try {
                return Integer.parseInt(get(k).trim());
            } catch (RuntimeException e) {
                return d;
            }
        }

        boolean b(String k) {
            return "true".equalsIgnoreCase(get(k));
        }

        void add(String k, String v) {
            args.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        void form(String s) {
            if (s == null) {
                return;
            }
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                if (!kv.isEmpty()) {
                    add(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
                }
            }
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** multipart/form-data: the part with a file name (or named "file") is the file. */
        void multipart(byte[] body, String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, sep, 0);
            while (at >= 0) {
                int start = at + sep.length + 2, next = indexOf(body, sep, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd > 0 && headEnd < next) {
                    String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                    byte[] value = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                    String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                    if (head.contains("filename=") || name.equals("file")) {
                        file = value;
                        String h = head.toLowerCase(Locale.ROOT);
                        fileType = h.contains("content-type:") ? h.replaceAll("(?s).*content-type:\\s*([^\\r\\n;]+).*", "$1") : null;
                    } else {
                        add(name, new String(value, StandardCharsets.UTF_8));
                    }
                }
                at = next;
            }
        }

        private static int indexOf(byte[] a, byte[] n, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - n.length; i++) {
                for (int j = 0; j < n.length; j++) {
                    if (a[i + j] != n[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
