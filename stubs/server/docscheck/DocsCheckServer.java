/*
 * Stand-in for the document-check server (https://docs-check.example/api/), written from the app's
 * callers: CaptchaTask, the two send tasks and the two request classes.
 *
 * GET api/info-patent and api/info-passport issue a fresh cookie and captcha; GET api/captcha?cookie=
 * serves that captcha's code as a PNG; POST to the form paths checks the captcha answer against the
 * cookie, the required fields, and looks the document or person up in a tab-separated data file.
 *
 * It serves HTTPS with the key of javax.net.ssl.keyStore, behind a proxy on the given port that
 * tunnels each CONNECT to it: the client's https.proxyHost and https.proxyPort name that proxy.
 *
 * Run alone: java -Djavax.net.ssl.keyStore=target/docs-check.p12 -Djavax.net.ssl.keyStorePassword=docscheck
 *     stubs/server/docscheck/DocsCheckServer.java [port] [data file]
 */
package docscheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts an HTTPS server on a free loopback port and a plain listener on the given port, where
 * each connection gets a daemon thread that answers a CONNECT head with 200 and then copies bytes
 * both ways, so TLS runs end to end to the HTTPS server. A GET of a form path stores a random hex
 * cookie with a five-digit code in the shared concurrent captcha map. The picture path and the
 * form POST both look that cookie up. The constructor loads the records once, keyed by form, a
 * tab, then the required field values joined by | and upper-cased.
 */
public class DocsCheckServer {
    /** The required fields of each form; joined by | in this order they make a data file key. */
    private static final Map<String, String[]> REQUIRED = Map.of(
            "info-patent", new String[] {"RESPONSE_TYPE", "DOC_SERIES", "DOC_NUMBER", "BLANK_SERIES", "BLANK_NUMBER", "PASSPORT_NUMBER"},
            "info-passport", new String[] {"LASTNAME", "NAME", "SEX", "BIRTHDAY", "CITIZENSHIP", "DOC_TYPE", "DOC_NUMBER", "DOC_ISSUER"});
    /** Segments a to g of each digit's seven-segment shape, bit 0 being a. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private HttpsServer server;
    private ServerSocket proxy;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> records = new HashMap<>();
    private volatile String lastCode;

    private DocsCheckServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (cells.length == 3 && !line.startsWith("#")) {
                records.put(cells[0] + "\t" + cells[1].toUpperCase(), cells[2]);
            }
        }
    }

    /** Serves through the proxy on 127.0.0.1:port until stopped. */
    public static DocsCheckServer start(int port, String dataFile) throws Exception {
        DocsCheckServer stub = new DocsCheckServer(dataFile);
        stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        stub.server.createContext("/api/", stub::handle);
        stub.server.start();
        stub.proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(stub::accept);
        return stub;
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers a CONNECT and then passes the bytes both ways; plain HTTP is refused. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            boolean connect = head.toString().startsWith("CONNECT ");
            c.getOutputStream().write((connect ? "HTTP/1.1 200 Connection established\r\n\r\n"
                    : "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (connect) {
                daemon(() -> {
                    try (c) {
                        upstream.getInputStream().transferTo(c.getOutputStream());
                    } catch (IOException ignored) {
                    }
                });
                in.transferTo(upstream.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, args.length > 1 ? args[1] : "stubs/server/documents.tsv");
        System.out.println("docs-check stand-in on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getPath().substring("/api/".length());
        String method = exchange.getRequestMethod();
        if (form.equals("captcha") && method.equals("GET")) {
            String code = captchas.get(String.valueOf(query(exchange.getRequestURI().getRawQuery()).get("cookie")));
            if (code == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                reply(exchange, 200, "image/png", draw(code));
            }
        } else if (!REQUIRED.containsKey(form)) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else if (method.equals("GET")) {
            String cookie = Long.toHexString(random.nextLong());
            lastCode = String.format("%05d", random.nextInt(100000));
            captchas.put(cookie, lastCode);
            json(exchange, "{\"data\":{\"form\":[{\"name\":\"cookie\",\"value\":\"" + cookie + "\"},"
                    + "{\"name\":\"captcha-input\",\"url\":\"api/captcha?cookie=" + cookie + "\"}]}}");
        } else {
            json(exchange, check(form, query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        }
    }

    /** The JSON answer to a posted form: an error message, or the title and messages of a result. */
    private String check(String form, Map<String, String> params) {
        String code = captchas.get(String.valueOf(params.get("cookie")));
        if (code == null || !code.equals(params.get("captcha-input"))) {
            return failure("The code from the picture is wrong.");
        }
        List<String> empty = new ArrayList<>();
        List<String> key = new ArrayList<>();
        for (String field : REQUIRED.get(form)) {
            String value = params.getOrDefault(field, "").trim();
            key.add(value);
            if (value.isEmpty()) {
                empty.add(field);
            }
        }
        if (!empty.isEmpty()) {
            return failure("Required fields are empty: " + String.join(", ", empty));
        }
        String found = records.get(form + "\t" + String.join("|", key).toUpperCase());
        String title;
        String message;
        if (form.equals("info-patent")) {
            String document = "Document " + params.get("DOC_SERIES") + " " + params.get("DOC_NUMBER")
                    + " (blank " + params.get("BLANK_SERIES") + " " + params.get("BLANK_NUMBER") + ")";
            title = found == null ? "Document not found" : "Document is valid";
            message = found == null ? document + " is not in the register." : document + " is valid " + found + ".";
        } else {
            String person = params.get("LASTNAME") + " " + params.get("NAME") + ", born " + params.get("BIRTHDAY")
                    + ", document " + params.get("DOC_NUMBER");
            title = found == null ? "No ban on entry" : "Entry is banned";
            message = found == null ? "No ban on entry was found for " + person + "." : "Entry is banned for " + person + " " + found + ".";
        }
        return "{\"status\":true,\"message\":{\"title\":" + quote(title) + ",\"messages\":[" + quote(message) + "]}}";
    }

    private static String failure(String message) {
        return "{\"status\":false,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Draws the code's digits as seven-segment shapes, each a little higher or lower. */
    private byte[] draw(String code) throws IOException {
        int w = 20, h = 36, t = 4;
        BufferedImage image = new BufferedImage(code.length() * (w + 8) + 8, h + 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x20, 0x30, 0x60));
        for (int i = 0; i < code.length(); i++) {
            int s = SEGMENTS[code.charAt(i) - '0'];
            int x = 8 + i * (w + 8);
            int y = 4 + random.nextInt(9);
            int[][] rects = {
                    {x + t, y, w - 2 * t, t}, {x + w - t, y + t, t, h / 2 - t}, {x + w - t, y + h / 2, t, h / 2 - t},
                    {x + t, y + h - t, w - 2 * t, t}, {x, y + h / 2, t, h / 2 - t}, {x, y + t, t, h / 2 - t},
                    {x + t, y + h / 2 - t / 2, w - 2 * t, t}};
            for (int seg = 0; seg < 7; seg++) {
                if ((s & (1 << seg)) != 0) {
                    g.fillRect(rects[seg][0], rects[seg][1], rects[seg][2], rects[seg][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The code of the latest captcha, for a test that reads the picture as a person would. */
    public String lastCaptchaCode() {
        return lastCode;
    }
}
