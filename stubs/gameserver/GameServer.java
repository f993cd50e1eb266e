package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's servers (store, push, privacy and payment-links hosts), which can't be
 * reached here. One in-process HTTP server on loopback; {@link gameserver.https.Handler} sends every
 * https:// request to it, with the original host in the Host header. Each family of hosts answers
 * in its own file (StoreRoutes, PushRoutes, PrivacyRoutes, PaymentLinksRoutes), from what the
 * request carries; anything unknown gets 404.
 */
public final class GameServer {
    /** System property that gives the https handler the port. */
    public static final String PORT_PROPERTY = "gameserver.port";

    /** One family of hosts: answers a request, or null when the host or path is not its own. */
    interface Routes {
        Response handle(Request request) throws Exception;
    }

    private static final Routes[] FAMILIES = {
            StoreRoutes::handle, PushRoutes::handle, PrivacyRoutes::handle, PaymentLinksRoutes::handle
    };

    private static HttpServer server;

    private GameServer() { }

    /** Starts the stand-in (once) and returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GameServer::exchange);
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty(PORT_PROPERTY);
        }
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            response = null;
            for (Routes family : FAMILIES) {
                response = family.handle(request);
                if (response != null) break;
            }
            if (response == null) {
                response = Response.error(404, "unknown path " + request.path);
            }
        } catch (Exception e) {
            response = Response.error(500, e.toString());
        }
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Reads the encrypted envelope the store and privacy hosts share: AES/CTR with the key made of
     * the secret XOR the Date header (repeated), in the key charset the caller's client uses; iv
     * and data in Base64.
     */
    static String decrypt(String secret, String date, Charset keyCharset, String iv, String data) throws Exception {
        char[] key = new char[secret.length()];
        for (int i = 0; i < key.length; i++) key[i] = (char) (secret.charAt(i) ^ date.charAt(i % date.length()));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new String(key).getBytes(keyCharset), "AES"),
                new IvParameterSpec(Base64.getMimeDecoder().decode(iv)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    /** What the routes read of a request. */
    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query;
        final Map<String, List<String>> headers;
        final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            query = parse(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                body = bytes.toString(StandardCharsets.UTF_8);
            }
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        /** The body read as a form (name=value&...). */
        Map<String, String> form() {
            return parse(body);
        }

        static Map<String, String> parse(String encoded) {
            Map<String, String> values = new LinkedHashMap<>();
            if (encoded == null || encoded.isEmpty()) return values;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            return values;
        }
    }

    /** A status, headers and a body. */
    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body == null ? "" : body;
        }

        static Response json(int status, String body) {
            return new Response(status, body).header("Content-Type", "application/json");
        }

        /** An error reply: {"message": message}. */
        static Response error(int status, String message) {
            return json(status, new JSONObject(Map.of("message", message)).toString());
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
