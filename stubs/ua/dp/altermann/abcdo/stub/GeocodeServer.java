// Stand-in for the web geocoding service the map screen asks for addresses: a small local HTTP
// server that looks addresses up in places.tsv and answers in the same JSON shape. Not the real
// service. The app reaches it through the JVM proxy properties (http.proxyHost=127.0.0.1,
// http.proxyPort=<port>), so requests arrive with the absolute URL as request target.
package ua.dp.altermann.abcdo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeServer implements HttpHandler {
    public static final int DEFAULT_PORT = 8089;

    private final List<String[]> places;

    private GeocodeServer(List<String[]> places) {
        this.places = places;
    }

    /**
     * Starts a server on 127.0.0.1 at a free port. Its port is start().getAddress().getPort();
     * stop it with stop(0).
     */
    public static HttpServer start() throws IOException {
        return start(0);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GeocodeServer(loadPlaces()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("GeocodeServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Rows of name, formatted address, lat, lng. Blank lines and lines starting with # are skipped.
     */
    static List<String[]> loadPlaces() throws IOException {
        InputStream in = GeocodeServer.class.getResourceAsStream("places.tsv");
        if (in == null) {
            throw new IOException("places.tsv not found beside GeocodeServer");
        }
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split("\t");
                if (row.length != 4) {
                    throw new IOException("bad places.tsv line: " + line);
                }
                Double.parseDouble(row[2]);
                Double.parseDouble(row[3]);
                rows.add(row);
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // getPath/getRawQuery work for both "/maps/..." and "http://host/maps/..." targets.
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"status\":\"INVALID_REQUEST\",\"results\":[]}");
            } else if (path == null || !path.endsWith("/geocode/json")) {
                send(exchange, 404, "{\"status\":\"NOT_FOUND\",\"results\":[]}");
            } else {
                String address = queryParam(exchange.getRequestURI().getRawQuery(), "address");
                send(exchange, 200, lookup(address));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The URL-decoded value of a query parameter, or null when it is absent.
     */
    static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Places whose name equals the address, or whose formatted address contains it, ignoring
     * case and surrounding spaces.
     */
    String lookup(String address) {
        String query = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
        StringBuilder results = new StringBuilder();
        for (String[] place : places) {
            if (place[0].toLowerCase(Locale.ROOT).equals(query) || place[1].toLowerCase(Locale.ROOT).contains(query)) {
                if (results.length() > 0) {
                    results.append(',');
                }
                results.append("{\"formatted_address\":").append(quote(place[1]))
                        .append(",\"geometry\":{\"location\":{\"lat\":").append(Double.parseDouble(place[2]))
                        .append(",\"lng\":").append(Double.parseDouble(place[3])).append("}}}");
            }
        }
        String status = results.length() > 0 ? "OK" : "ZERO_RESULTS";
        return "{\"results\":[" + results + "],\"status\":\"" + status + "\"}";
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
