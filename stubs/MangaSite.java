/*
 * Stand-in for a manga website, for the README's walk-through and the tests: the real sites that
 * the templates read cannot be reached here. It serves the pages and images kept under stubs/site
 * on 127.0.0.1 only, and a login:
 *
 *   java stubs/MangaSite.java <port> <user> <password> [site folder, default stubs/site]
 *
 * POST /login with the form fields user and password answers with a "session" cookie when both
 * are right, and clears that cookie otherwise. The chapter and page pages of Iron Harbor answer 403
 * without a valid session cookie; images stay public. Unknown paths answer 404.
 *
 * It speaks plain HTTP/1.1 over a socket, one request a connection, so that its header names are
 * written as real sites write them ("Set-Cookie").
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MangaSite {
    static final String[] PROTECTED = {"/chapter/iron-harbor/", "/page/iron-harbor/"};
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static String user, password;
    static Path root;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        user = args[1];
        password = args[2];
        root = Paths.get(args.length > 3 ? args[3] : "stubs/site").toAbsolutePath().normalize();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Manga site stand-in on http://127.0.0.1:" + port + "/ serving " + root);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket) {
                    handle(socket);
                } catch (IOException e) {
                    System.err.println("Stand-in: " + e);
                }
            }).start();
        }
    }

    static void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        if (requestLine.length < 2)
            return;
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = requestLine[0], path = requestLine[1].split("\\?")[0];
        OutputStream out = socket.getOutputStream();

        if (path.equals("/login") && method.equals("POST")) {
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            if (user.equals(form.get("user")) && password.equals(form.get("password"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                send(out, "200 OK", "Set-Cookie: session=" + session + "; Path=/\r\n", "text/html; charset=utf-8", html("Welcome, " + user));
            } else {
                send(out, "200 OK", "Set-Cookie: session=; Max-Age=0; Path=/\r\n", "text/html; charset=utf-8", html("Wrong user or password"));
            }
            return;
        }
        Path file = root.resolve(URLDecoder.decode(path, StandardCharsets.UTF_8).substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(out, "404 Not Found", "", "text/html; charset=utf-8", html("Not found"));
            return;
        }
        for (String prefix : PROTECTED) {
            String session = cookie(headers.get("cookie"), "session");
            if (path.startsWith(prefix) && (session == null || !sessions.contains(session))) {
                send(out, "403 Forbidden", "", "text/html; charset=utf-8", html("Log in first"));
                return;
            }
        }
        send(out, "200 OK", "", path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file));
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            if (c != '\r')
                line.write(c);
        return line.toString(StandardCharsets.UTF_8);
    }

    static byte[] html(String text) {
        return ("<p>" + text + "</p>").getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static String cookie(String header, String name) {
        if (header != null)
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name))
                    return kv[1];
            }
        return null;
    }

    static void send(OutputStream out, String status, String extraHeaders, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + extraHeaders + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
