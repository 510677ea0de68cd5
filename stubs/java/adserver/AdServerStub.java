package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server, which can't be had here: a small HTTP server on this machine that
 * answers the loaders' requests, each answer computed from the request. The words in a media code
 * choose its contents: "anim" gives animated GIF images instead of still PNGs, "effect" the paper
 * roll-up effect, "expand" a dialog image (r300x250), "noclick" a click.cgi without a landing URL,
 * "error" spot images that are not there. For mediation/CODE/a, each provider named in CODE gets weight 1
 * (all of them when none is named). The images are the files beside this folder in stubs/adserver.
 * An ad request's JSON posted to nend/ad gets an ad made of its app, device and user, or 403 when
 * its apiKey is "revoked"; html/NAME.html is a page that names NAME. A test can take the server down
 * for a number of requests with failNext, and count the requests that reached it.
 */
public class AdServerStub {
    private static final String[] PROVIDERS = {"ast", "gamefeat", "applipromotion"};
    private static HttpServer server;
    private static String base;
    private static final Map<String, Integer> failures = new HashMap<String, Integer>();
    private static final List<String> paths = new ArrayList<String>();

    /**
     * Starts the server on the port of BASE_URL in jp/maru/mrd/config.properties on the class
     * path, once per process; returns that base URL.
     */
    public static synchronized String start() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = AdServerStub.class.getClassLoader().getResourceAsStream("jp/maru/mrd/config.properties")) {
            properties.load(in);
        }
        base = properties.getProperty("BASE_URL");
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
            } catch (BindException e) {
                return base; // started already, by an earlier class loader of this process
            }
            server.createContext("/", AdServerStub::handle);
            server.start();
        }
        return base;
    }

    /** The next n requests whose path starts with prefix get 503. */
    public static synchronized void failNext(String prefix, int n) {
        failures.put(prefix, n);
    }

    /** How many requests whose path starts with prefix have come. */
    public static synchronized int count(String prefix) {
        int count = 0;
        for (String path : paths) {
            count += path.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    private static synchronized boolean countAndFail(String path) {
        boolean fail = false;
        for (String prefix : failures.keySet()) {
            if (path.startsWith(prefix) && failures.get(prefix) > 0) {
                failures.put(prefix, failures.get(prefix) - 1);
                fail = true;
            }
        }
        paths.add(path);
        return fail;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        String[] parts = path.split("/");
        try {
            if (countAndFail(path)) {
                send(exchange, 503, "text/plain", "down".getBytes());
            } else if (path.startsWith("getsess/g")) {
                // A session key of its own for each way the app asked.
                send(exchange, 200, "text/plain", ("sess" + Integer.toHexString(query.hashCode())).getBytes());
            } else if (path.startsWith("img/") && Files.isRegularFile(Paths.get("stubs", "adserver", parts[1]))) {
                Path file = Paths.get("stubs", "adserver", parts[1]);
                send(exchange, 200, parts[1].endsWith(".gif") ? "image/gif" : "image/png", Files.readAllBytes(file));
            } else if (parts.length == 3 && parts[0].equals("mediation")) {
                send(exchange, 200, "text/plain", mediation(parts[1]).getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && parts[1].equals("mbget.cgi")) {
                send(exchange, 200, "text/xml", bannerList(parts[0], params(query, "idx")).getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && parts[1].equals("click.cgi") && !parts[0].contains("noclick")) {
                int slot = Integer.parseInt(params(query, "idx").get(0)) % 50;
                exchange.getResponseHeaders().set("Location", base + "lp/" + parts[0] + "/" + slot);
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (parts.length == 2 && parts[1].equals("click2nd.cgi")) {
                send(exchange, 200, "text/plain", ("ok " + params(query, "key")).getBytes());
            } else if (parts.length == 2 && parts[1].equals("jump.cgi")) {
                send(exchange, 200, "text/plain", ("jump to " + params(query, "url").get(0)).getBytes());
            } else if (path.equals("nend/ad")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (request.optString("apiKey").equals("revoked")) {
                    send(exchange, 403, "application/json", new JSONObject().put("message", "apiKey revoked").toString().getBytes());
                } else {
                    JSONObject ad = new JSONObject()
                            .put("title", "Ad for " + request.getJSONObject("app").getString("packageName"))
                            .put("model", request.getJSONObject("device").getString("model"))
                            .put("uid", request.optString("uid"));
                    send(exchange, 200, "application/json", new JSONObject().put("ad", ad).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (parts.length == 2 && parts[0].equals("html") && parts[1].endsWith(".html")) {
                send(exchange, 200, "text/html", ("<html><body><h1>" + parts[1] + "</h1></body></html>").getBytes());
            } else {
                send(exchange, 404, "text/plain", ("no " + path).getBytes());
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes());
        }
    }

    /** One content per requested idx; the slot number names it. */
    static String bannerList(String media, List<String> indices) {
        String image = media.contains("anim") ? ".gif" : ".png";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contents>\n");
        xml.append("<imgbase href=\"").append(base).append("img/\"/>\n");
        for (String idx : indices) {
            int slot = Integer.parseInt(idx) % 50;
            xml.append("<content idx=\"").append(idx).append("\" key=\"").append(media).append('-').append(idx).append("\">\n");
            if (media.contains("effect")) {
                xml.append("<effect class=\"paper_rollup\" for=\"spot\"/>\n");
            }
            xml.append("<path name=\"imgSmall\">").append(media.contains("error") ? "missing" : "spot").append(image).append("</path>\n");
            if (media.contains("expand")) {
                xml.append("<path name=\"r300x250\">dialog").append(image).append("</path>\n");
            }
            xml.append("<text name=\"title\">Ad ").append(slot).append("</text>\n");
            xml.append("<text name=\"alt\">About ad ").append(slot).append("</text>\n");
            xml.append("</content>\n");
        }
        return xml.append("</contents>\n").toString();
    }

    static String mediation(String code) {
        boolean named = false;
        for (String provider : PROVIDERS) {
            named |= code.contains(provider);
        }
        StringBuilder lines = new StringBuilder();
        lines.append("ast\t").append(!named || code.contains("ast") ? 1 : 0).append('\n');
        lines.append("gamefeat\t").append(!named || code.contains("gamefeat") ? 1 : 0).append("\twall-").append(code).append('\n');
        lines.append("applipromotion\t").append(!named || code.contains("applipromotion") ? 1 : 0)
                .append("\t<html><body><a id=\"close\" href=\"mrdwall://closeview\">Close</a>")
                .append(" <a id=\"app\" href=\"market://details?id=").append(code).append("\">App</a></body></html>");
        return lines.toString();
    }

    static List<String> params(String query, String name) {
        List<String> values = new ArrayList<String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                values.add(URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
