// Stand-in for the VK API server (api.vk.com: its methods, its long poll, its upload URLs and images),
// used by the tests and the start command. It runs in the caller's JVM; the unchanged VK SDK and the
// app reach it through JVM settings: https.proxyHost/Port and http.proxyHost/Port point at a small
// proxy here, which sends CONNECT tunnels to an HTTPS server holding a self-signed certificate for
// api.vk.com (made with keytool at start) and plain requests to an HTTP server; the JVM's default
// SSLContext and HttpsURLConnection trust exactly that certificate. Upload URLs are plain
// http://localhost:<port>/upload/... of the HTTP server (loopj ignores the JVM proxy).
package standin.vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class VkApiStandIn {

    private static VkApiStandIn running;
    private static final char[] PASS = "stand-in".toCharArray();

    private final VkApi api = new VkApi();
    private final File dataFile = new File(System.getProperty("vkapi.data", "stubs/vk-api/data.json"));
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private int httpPort, httpsPort;

    /** Starts the stand-in once per class loader and points the JVM at it; returns the running one. */
    public static synchronized VkApiStandIn start() {
        if (running != null) return running;
        try {
            VkApiStandIn s = new VkApiStandIn();
            s.api.load(s.dataFile);
            s.listen();
            running = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("VK API stand-in failed to start", e);
        }
    }

    /** Reloads data.json and forgets every write, upload and long-poll event (long-poll keys stay valid). */
    public static synchronized void reset() {
        try {
            start().api.load(running.dataFile);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id of the user signed in by default (data.json "me"). */
    public static int me() { return start().api.me; }

    /** The access token the sign-in page would hand the SDK for this user. */
    public static String tokenFor(int userId) { return VkApi.tokenFor(userId); }

    /** The live data (users, groups, photos, videos, audio, docs, notes, polls, posts, comments, chats, messages). */
    public static JSONObject data() { return start().api.db; }

    /** A message from another user (chatId 0) or in a chat: stored, and long-poll events 4 and 80. Returns its id. */
    public static int sendToUser(int fromId, int chatId, String text) {
        try {
            VkApi a = start().api;
            return a.send(fromId, chatId > 0 ? 2000000000 + chatId : a.me, text, null, null, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another user starts typing to the signed-in user (chatId 0, event 61) or in a chat (event 62). */
    public static void typing(int fromId, int chatId) {
        try {
            VkApi a = start().api;
            a.setActivity(fromId, chatId > 0 ? 2000000000 + chatId : a.me, "typing");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user reads what the signed-in user sent him: read_state 1, and long-poll event 7. */
    public static void readByPeer(int userId) {
        try {
            VkApi a = start().api;
            a.markAsRead(userId, VkApi.ids(""), a.me);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next call of this method ("lp": the next long-poll check, "upload": the next upload) answers HTTP status 500. */
    public static void failNext(String method) { start().api.failNext(method); }

    /** Long-poll checks answer {failed: n} (2: key expired, 3: information lost) until the app asks for a new key. */
    public static void failPolls(int failed) { start().api.failPolls(failed); }

    private void listen() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        SSLContext[] tls = tls();
        https.setHttpsConfigurator(new HttpsConfigurator(tls[0]));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "vk-api-stand-in"); t.setDaemon(true); return t; }));
        }
        // started from a daemon thread, whose daemon status their dispatcher threads inherit: they don't keep the JVM alive
        Thread starter = new Thread(() -> { http.start(); https.start(); });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        httpPort = http.getAddress().getPort();
        httpsPort = https.getAddress().getPort();
        api.uploadBase = "http://localhost:" + httpPort + "/upload/";
        ServerSocket proxy = new ServerSocket(0, 50, lo);
        daemon(() -> { while (true) { Socket c = proxy.accept(); daemon(() -> tunnel(c)); } });
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getLocalPort()));
        }
        // The real server's certificate chains to a public authority, but this one is self-signed.
        // From here on, the default `SSLContext` and `HttpsURLConnection` factory accept only this
        // certificate. Any client in this JVM using the defaults therefore fails the TLS handshake
        // with every real HTTPS host.
        SSLContext.setDefault(tls[1]);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls[1].getSocketFactory());
    }

    /**
     * {server context holding the api.vk.com key, client context trusting exactly that certificate}. Both
     * come from the default TLS provider: Conscrypt in Robolectric's sandbox (where the JDK's own TLS
     * classes fail to initialise under Conscrypt), the JDK's elsewhere.
     */
    private static SSLContext[] tls() throws Exception {
        File dir = Files.createTempDirectory("vk-api-stand-in").toFile(), store = new File(dir, "api.vk.com.p12");
        dir.deleteOnExit();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=api.vk.com",
                "-ext", "SAN=dns:api.vk.com,dns:localhost", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASS), "-keypass", new String(PASS)).redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        X509Certificate cert = (X509Certificate) keys.getCertificate("api");
        X509TrustManager onlyStandIn = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                throw new CertificateException("no client certificates here");
            }
            public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                if (chain.length == 0 || !chain[0].equals(cert)) throw new CertificateException("not the stand-in's api.vk.com certificate");
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{cert}; }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{onlyStandIn}, null);
        return new SSLContext[]{server, client};
    }

    private interface Job { void run() throws Exception; }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception ignored) {} }, "vk-api-stand-in-proxy");
        t.setDaemon(true);
        t.start();
    }

    /** One proxy connection: CONNECT goes to the HTTPS server, anything else (absolute-URI requests) to the HTTP one. */
    private void tunnel(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b, crlf = 0; crlf < 4 && (b = in.read()) != -1; crlf = b == '\r' || b == '\n' ? crlf + 1 : 0) head.write(b);
        boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
        Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort);
        if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        else server.getOutputStream().write(head.toByteArray());
        daemon(() -> pipe(server.getInputStream(), client.getOutputStream(), client, server));
        pipe(in, server.getOutputStream(), client, server);
    }

    private static void pipe(InputStream in, OutputStream out, Socket a, Socket b) {
        try {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) != -1; ) { out.write(buf, 0, n); out.flush(); }
        } catch (Exception ignored) {
        } finally {
            try { a.close(); b.close(); } catch (Exception ignored) {}
        }
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            if (path.startsWith("/method/")) {
                String type = x.getRequestHeaders().getFirst("Content-Type");
                if (type == null || type.startsWith("application/x-www-form-urlencoded")) q.putAll(params(new String(body, StandardCharsets.UTF_8)));
                send(x, api.reply(path.substring("/method/".length()), q));
            } else if (path.equals("/lp")) {
                send(x, api.poll(q));
            } else if (path.startsWith("/upload/")) {
                send(x, api.upload(path.substring("/upload/".length()), q, filePart(x.getRequestHeaders().getFirst("Content-Type"), body)));
            } else if (path.startsWith("/img/")) {
                String name = path.substring("/img/".length());
                byte[] img = images.computeIfAbsent(name, VkApiStandIn::image);
                x.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
                x.sendResponseHeaders(200, img.length);
                x.getResponseBody().write(img);
            } else {
                x.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, JSONObject json) throws Exception {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
    }

    private static Map<String, String> params(String s) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    /** {file name, size} of the first multipart part that carries a file, or null. */
    private static String[] filePart(String type, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) return null;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (f.find()) {
                String name = new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // The byte count skips the blank line after the part headers and the line break
                // before the next boundary. A 10-byte file in a 150-character part whose headers
                // end at `h` = 100 gives 150 − 100 − 6 = 44 only if the part also holds other
                // trailing bytes. In the plain case the part is `h` + 4 + 10 + 2 long, which gives
                // 10.
                return new String[]{name, String.valueOf(Math.max(0, part.length() - h - 6))};
            }
        }
        return null;
    }

    /** A solid-colour picture for an image URL: colour from the name, side from its "_<size>" (at most 320). */
    private static byte[] image(String name) {
        try {
            Matcher m = Pattern.compile("_(\\d+)\\.\\w+$").matcher(name);
            int side = Math.max(16, Math.min(320, m.find() ? Integer.parseInt(m.group(1)) : 100));
            BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
            // Every camera-named image shares one grey. For other names, the hue comes from the
            // low 8 bits of the name's hash with any `_<size>.<ext>` tail removed. So the 100 and
            // 320 sizes of one photo get the same colour.
            int rgb = name.startsWith("camera") ? 0xB0B8C4 : Color.HSBtoRGB((name.replaceAll("_\\d+\\.\\w+$", "").hashCode() & 0xFF) / 255f, 0.5f, 0.85f);
            for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, name.endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
