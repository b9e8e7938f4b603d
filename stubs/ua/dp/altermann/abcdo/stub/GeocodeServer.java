// Stand-in for the web geocoding service the map screen asks for addresses: a small local HTTPS
// proxy that looks addresses up in places.tsv and answers in the same JSON shape. Not the real
// service. The app reaches it through the JVM proxy properties (https.proxyHost=127.0.0.1,
// https.proxyPort=<port>): it takes the app's CONNECT, answers over TLS with its own self-signed
// certificate for the service's host name (geocode.p12, password "geocode"), and start() makes
// this JVM's HTTPS connections trust that certificate.
package ua.dp.altermann.abcdo.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class GeocodeServer implements Runnable {
    public static final int DEFAULT_PORT = 8089;
    private static final char[] PASSWORD = "geocode".toCharArray();

    /** Rows of name, formatted address, lat, lng. */
    private final List<String[]> places = new ArrayList<String[]>();
    private final ServerSocket server;
    private final SSLContext tls;

    private GeocodeServer(int port) throws IOException, GeneralSecurityException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                GeocodeServer.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("#")) {
                places.add(line.split("\t"));
            }
        }
        reader.close();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(GeocodeServer.class.getResourceAsStream("geocode.p12"), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Starts a server on 127.0.0.1 at the port, or a free one for 0, and makes this JVM's HTTPS
     * trust its certificate. Its port is getPort(); stop it with stop().
     */
    public static GeocodeServer start(int port) throws IOException, GeneralSecurityException {
        GeocodeServer geocode = new GeocodeServer(port);
        HttpsURLConnection.setDefaultSSLSocketFactory(geocode.tls.getSocketFactory());
        Thread thread = new Thread(geocode, "GeocodeServer");
        thread.setDaemon(true);
        thread.start();
        return geocode;
    }

    public static GeocodeServer start() throws IOException, GeneralSecurityException {
        return start(0);
    }

    public static void main(String[] args) throws Exception {
        GeocodeServer geocode = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("GeocodeServer listening on 127.0.0.1:" + geocode.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                serve(client);
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    /** One proxy connection: "CONNECT host:port", then a GET over TLS inside the tunnel. */
    private void serve(Socket client) throws IOException {
        String[] connect = readHead(client.getInputStream()).split(" ");
        OutputStream out = client.getOutputStream();
        if (!connect[0].equals("CONNECT")) {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
        try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, host, client.getPort(), false)) {
            ssl.setUseClientMode(false);
            String target = readHead(ssl.getInputStream()).split(" ")[1];
            String address = "";
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            for (String pair : query.split("&")) {
                if (pair.startsWith("address=")) {
                    address = URLDecoder.decode(pair.substring(8), "UTF-8");
                }
            }
            byte[] body = lookup(address.trim().toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8);
            OutputStream tlsOut = ssl.getOutputStream();
            tlsOut.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\n"
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            tlsOut.write(body);
            tlsOut.flush();
        }
    }

    /** Reads a request head up to its empty line and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        String first = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\n') {
                if (c != '\r') line.write(c);
                continue;
            }
            if (line.size() == 0) break;
            if (first == null) first = line.toString("US-ASCII");
            line.reset();
        }
        if (first == null) throw new IOException("no request");
        return first;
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
