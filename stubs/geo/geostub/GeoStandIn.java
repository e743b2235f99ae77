// Stand-in for the cell-geolocation service (https://www.googleapis.com/geolocation/v1/geolocate),
// which can't be had here. An HTTPS server on this machine that reads the app's request body (keys
// unquoted, as the app writes them), looks its first cell tower up by MCC, MNC, LAC and cell id in
// a cell table (see cells.txt beside it), and answers the tower's position, or HTTP 404 for a
// cell it does not know. On its first start it makes its certificate (for www.googleapis.com)
// with the JDK's keytool, and a trust store holding it (stubs/geo/geo-trust.p12) for the app's
// JVM; stubs/geo/hosts points the name at 127.0.0.1.
// Start: java stubs/geo/geostub/GeoStandIn.java [cell table] [port]   (defaults: stubs/geo/cells.txt 443)
package geostub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeoStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;

    public GeoStandIn(Path cellTable, Path dir, int port) throws Exception {
        File keys = dir.resolve("geo-keys.p12").toFile(), trust = dir.resolve("geo-trust.p12").toFile();
        if (!keys.exists() || !trust.exists()) makeCertificate(keys, trust);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/geolocation/v1/geolocate", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = locate(Files.readAllLines(cellTable, StandardCharsets.UTF_8), body);
            int status = reply == null ? 404 : 200;
            if (reply == null) reply = "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Path table = Paths.get(args.length > 0 ? args[0] : "stubs/geo/cells.txt");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new GeoStandIn(table, table.toAbsolutePath().getParent(), port);
        System.out.println("Geolocation stand-in on https://127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The table's "mcc mnc lac cellid lat lng accuracy" row of the request's first tower, as JSON, or null. */
    static String locate(List<String> table, String body) {
        int towers = body.indexOf("cellTowers");
        if (towers < 0) return null;
        String tower = body.substring(towers);
        String key = number("mobileCountryCode", tower) + " " + number("mobileNetworkCode", tower) + " "
                + number("locationAreaCode", tower) + " " + number("cellId", tower);
        for (String line : table) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 7 && !f[0].startsWith("#") && (f[0] + " " + f[1] + " " + f[2] + " " + f[3]).equals(key)) {
                return "{\"location\":{\"lat\":" + f[4] + ",\"lng\":" + f[5] + "},\"accuracy\":" + f[6] + "}";
            }
        }
        return null;
    }

    private static String number(String name, String text) {
        Matcher m = Pattern.compile("\"?" + name + "\"?\\s*:\\s*(-?\\d+)").matcher(text);
        return m.find() ? String.valueOf(Long.parseLong(m.group(1))) : "?";
    }

    private static void makeCertificate(File keys, File trust) throws Exception {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        File cert = new File(keys.getParentFile(), "geo.cer");
        run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "geo",
                "-dname", "CN=www.googleapis.com", "-ext", "san=dns:www.googleapis.com", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        run(keytool, "-exportcert", "-alias", "geo", "-keystore", keys.getPath(), "-storepass", "changeit", "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "geo", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", "changeit");
        cert.delete();
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", command));
    }
}
