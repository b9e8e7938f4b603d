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

    /** Rows of name, formatted address, lat, lng. */
    private final List<String[]> places = new ArrayList<String[]>();

    private GeocodeServer() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                GeocodeServer.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("#")) {
                places.add(line.split("\t"));
            }
        }
        reader.close();
    }

    /**
     * Starts a server on 127.0.0.1 at the port, or a free one for 0. Its port is
     * getAddress().getPort(); stop it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GeocodeServer());
        server.start();
        return server;
    }

    public static HttpServer start() throws IOException {
        return start(0);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("GeocodeServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String address = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("address=")) {
                address = URLDecoder.decode(pair.substring(8), "UTF-8");
            }
        }
        byte[] body = lookup(address.trim().toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Places whose name equals the address, or whose formatted address contains it.
     */
    private String lookup(String address) {
        StringBuilder results = new StringBuilder();
        for (String[] place : places) {
            if (!address.isEmpty() && (place[0].toLowerCase(Locale.ROOT).equals(address)
                    || place[1].toLowerCase(Locale.ROOT).contains(address))) {
                results.append(results.length() > 0 ? "," : "")
                        .append("{\"formatted_address\":\"").append(place[1])
                        .append("\",\"geometry\":{\"location\":{\"lat\":").append(place[2])
                        .append(",\"lng\":").append(place[3]).append("}}}");
            }
        }
        String status = results.length() > 0 ? "OK" : "ZERO_RESULTS";
        return "{\"status\":\"" + status + "\",\"results\":[" + results + "]}";
    }
}
