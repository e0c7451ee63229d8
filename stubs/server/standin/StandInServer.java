// Stand-in for the servers the app talks to, which can't be had here: one JDK-only HTTP server on
// 127.0.0.1, reached as the http proxy (http.proxyHost/http.proxyPort), that answers by host.
// graph.facebook.com goes to Graph, a small in-memory Graph API; www.blu.vendor.example is the
// vendor's subscription server, a billing stand-in: every email is unpaid (expired) unless a
// test's own call to pay() made it paid, and accounts are always refused.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class StandInServer implements HttpHandler {

    private static StandInServer instance;

    public final Graph graph = new Graph();
    private final Map<String, String> paid = new ConcurrentHashMap<>();

    /**
     * Starts the server on an ephemeral port once and points the http proxy at it; each call
     * starts from an empty Graph and no paid emails.
     */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", instance);
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        instance.graph.clear();
        instance.paid.clear();
        return instance;
    }

    /**
     * Makes the email paid until expiryDate.
     */
    public void pay(String email, String expiryDate) {
        paid.put(email, expiryDate);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String host = exchange.getRequestURI().getHost();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(body(exchange)));
            if ("graph.facebook.com".equals(host)) {
                answer = graph.answer(exchange.getRequestMethod(), path.replaceFirst("^/v[0-9.]+", ""), params);
                status = answer.has("error") ? 400 : 200;
            } else if ("www.blu.vendor.example".equals(host)) {
                answer = billing(path.replaceFirst("^/index.php/Subscriptions/", "").split("/"));
            } else {
                status = 502;
                answer = new JSONObject().put("error", "unknown host " + host);
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * get/{email} answers the subscription of the email, as Server.encode wrote it (".com" as
     * "_com"); getAccounts and addAccount refuse.
     */
    private JSONObject billing(String[] parts) throws Exception {
        if (parts[0].equals("get") && parts.length == 2) {
            String email = URLDecoder.decode(parts[1], "UTF-8").replace("_com", ".com");
            String expiry = paid.get(email);
            return new JSONObject().put("id", 1).put("user_id", email).put("subscr_id", expiry == null ? "" : "S-" + email)
                    .put("expiry_date", expiry == null ? "" : expiry).put("expired", expiry == null)
                    .put("payment_type", expiry == null ? "" : "Subscription");
        }
        return new JSONObject().put("success", false).put("message", "Accounts are not available for this subscription.");
    }

    /**
     * The SDK marks GET requests gzipped too, with no body at all.
     */
    private static String body(HttpExchange exchange) throws IOException {
        byte[] bytes = read(exchange.getRequestBody());
        if (bytes.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            bytes = read(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && query.length() > 0) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
