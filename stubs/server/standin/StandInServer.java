/*
 * Stand-in for the app's server and the YouTube Data API, for local runs and tests.
 * It is reached only through the JVM proxy settings: plain http arrives in absolute form on the
 * http proxy port, https arrives as CONNECT host:443 and is terminated here with the given key store.
 *
 * Usage: java standin.StandInServer <httpPort> <httpsPort> <pkcs12KeystorePath> <keystorePassword> [<dataDir>]
 * (dataDir defaults to stubs/server/data under the current directory, else data/ next to the classes).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {
    static final String DATA_FILE = "standin-data.txt";
    static final PrintStream LOG = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    private final Api api;
    private final SSLContext ssl;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    StandInServer(Api api, SSLContext ssl) {
        this.api = api;
        this.ssl = ssl;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4 || args.length > 5) {
            System.err.println("usage: java standin.StandInServer <httpPort> <httpsPort> <pkcs12KeystorePath> <keystorePassword> [<dataDir>]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Path data = dataFile(args.length == 5 ? args[4] : null);
        StandInServer server = new StandInServer(new Api(Data.load(data)), sslContext(args[2], args[3].toCharArray()));
        server.listen(Integer.parseInt(args[0]));
        server.listen(Integer.parseInt(args[1]));
        LOG.println("stand-in server: http proxy 127.0.0.1:" + args[0] + ", https proxy 127.0.0.1:" + args[1] + ", data " + data);
    }

    private static Path dataFile(String dir) throws IOException, URISyntaxException {
        List<Path> candidates = new ArrayList<>();
        if (dir != null) {
            candidates.add(Paths.get(dir));
        } else {
            candidates.add(Paths.get("stubs", "server", "data"));
            Path classes = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add(classes.resolve("data"));
            candidates.add(classes.resolveSibling("data"));
        }
        for (Path p : candidates) {
            if (Files.isRegularFile(p.resolve(DATA_FILE))) return p.resolve(DATA_FILE).toAbsolutePath();
        }
        throw new IOException(DATA_FILE + " not found in " + candidates);
    }

    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Listens on the loopback address; a thread per connection. Both ports accept both kinds of request. */
    private void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "standin-conn").start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "standin-accept-" + port);
        acceptor.start();
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            // Read unbuffered, so no TLS bytes after a CONNECT are swallowed.
            InputStream in = socket.getInputStream();
            String[] request = readRequest(in);
            if (request == null) return;
            String client = socket.getInetAddress().getHostAddress();
            if (!request[0].equals("CONNECT")) {
                answer(socket.getOutputStream(), request[0], request[1], request[1], client);
                return;
            }
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            LOG.println("CONNECT " + request[1] + " 200");
            String authority = request[1];
            int colon = authority.lastIndexOf(':');
            String host = colon < 0 ? authority : authority.substring(0, colon);
            int port = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
            try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, host, port, true)) {
                tls.setUseClientMode(false);
                String[] inner = readRequest(tls.getInputStream());
                if (inner == null) return;
                String target = inner[1].startsWith("/") ? "https://" + host + inner[1] : inner[1];
                answer(tls.getOutputStream(), inner[0], inner[1], target, client);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("stand-in: " + e);
        }
    }

    /** Reads the request line and the headers; gives {method, target, version} or null. */
    private static String[] readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isBlank()) return null;
        String header;
        do {
            header = readLine(in);
        } while (header != null && !header.isEmpty());
        // Lenient: method = first token, version = last token, target = everything between.
        line = line.trim();
        int first = line.indexOf(' '), last = line.lastIndexOf(' ');
        if (first < 0) return new String[] {line, "/", "HTTP/1.0"};
        if (first == last) return new String[] {line.substring(0, first), line.substring(first + 1).trim(), "HTTP/1.0"};
        return new String[] {line.substring(0, first), line.substring(first + 1, last).trim(), line.substring(last + 1)};
    }

    /** One line as UTF-8 without the CR LF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (b.size() > 65536) throw new IOException("line too long");
            b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private void answer(OutputStream out, String method, String target, String logTarget, String client) throws IOException {
        String rest = target;
        int scheme = rest.indexOf("://");
        if (!rest.startsWith("/") && scheme >= 0) {   // absolute form: drop scheme and authority
            int slash = rest.indexOf('/', scheme + 3);
            rest = slash < 0 ? "/" : rest.substring(slash);
        }
        int mark = rest.indexOf('?');
        String path = mark < 0 ? rest : rest.substring(0, mark);
        String query = mark < 0 ? "" : rest.substring(mark + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);

        int status;
        String type;
        byte[] body;
        // Only GET and HEAD are answered here, and any other method gets a 405 with a JSON error
        // body, whereas the YouTube Data API also takes POST, PUT and DELETE requests for its
        // insert, update and delete calls.
        if (!method.equals("GET") && !method.equals("HEAD")) {
            status = 405; type = Api.JSON; body = bytes(Api.error("only GET"));
        } else if (isImage(path)) {
            // Any path ending in an image extension gets a generated 64x64 PNG of one colour, sent
            // as image/png even for a .jpg or .gif path, rather than a stored picture. The same
            // path always gives the same bytes, because each path's image is built once and cached
            // in the images map.
            status = 200; type = "image/png"; body = images.computeIfAbsent(path, StandInServer::png);
        } else {
            Api.Reply r;
            try {
                r = api.handle(path, Api.parseQuery(query), client);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Api.Reply(500, Api.JSON, Api.error("internal: " + e));
            }
            if (r == null) r = new Api.Reply(404, Api.JSON, Api.error("not found"));
            status = r.status(); type = r.type(); body = bytes(r.body());
        }
        String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        if (!method.equals("HEAD")) out.write(body);
        out.flush();
        LOG.println(method + " " + logTarget + " " + status);
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            default -> "Internal Server Error";
        };
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static boolean isImage(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        for (String ext : new String[] {".png", ".jpg", ".jpeg", ".webp", ".gif"}) if (p.endsWith(ext)) return true;
        return false;
    }

    /** A 64x64 PNG of one colour computed from a hash of the path (whatever the extension says). */
    private static byte[] png(String path) {
        int h = path.hashCode();
        h ^= h >>> 16;
        int rgb = (h * 0x9E3779B1) >>> 8 | 0x202020;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }
}
