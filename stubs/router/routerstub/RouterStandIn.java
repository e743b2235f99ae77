// Stand-in for the Huawei LTE/5G router that the app controls over its HTTP XML API (no router
// exists here). It serves the paths the app calls, with the element names the app reads, keeps a
// state that the app's writes change, and grows its traffic counters while it runs. Its starting
// state comes from a plain text file (see sample.txt beside it).
// Start: java stubs/router/routerstub/RouterStandIn.java [state file] [address] [port]
//        (defaults: stubs/router/sample.txt 127.0.0.1 80)
package routerstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouterStandIn {
    /** The state: "key=value" lines of the state file; "sms" and "host" lines are lists. */
    private final Map<String, String> state = new LinkedHashMap<>();
    private final List<String[]> sms = new ArrayList<>();    // index, phone, date, read (1/0), text
    private final List<String[]> hosts = new ArrayList<>();  // name, ip, mac
    /** Session id to the tokens handed to it; logged holds the ids that logged in. */
    private final Map<String, Set<String>> sessions = new HashMap<>();
    private final Set<String> logged = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server;
    private long connectedAt = System.currentTimeMillis();
    private int wrongLogins;
    private int restarts;
    /** Requests seen so far, as "METHOD path". */
    private final List<String> requests = new ArrayList<>();

    public RouterStandIn(Path stateFile, String address, int port) throws IOException {
        for (String line : Files.readAllLines(stateFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals("sms")) sms.add(value.split("\\|", 5));
            else if (key.equals("host")) hosts.add(value.split("\\|", 3));
            else state.put(key, value);
        }
        server = new ServerSocket(port, 50, InetAddress.getByName(address));
        Thread t = new Thread(this::serve, "router-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/router/sample.txt");
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        RouterStandIn router = new RouterStandIn(file, address, port);
        System.out.println("Router stand-in '" + router.get("devicename") + "' on http://" + address + ":" + router.getPort());
        Thread.currentThread().join();
    }

    public int getPort() { return server.getLocalPort(); }
    public synchronized String get(String key) { return state.getOrDefault(key, ""); }
    public synchronized List<String[]> getSms() { return new ArrayList<>(sms); }
    public synchronized int getRestarts() { return restarts; }
    /** How many requests so far were the given one, e.g. "GET /api/monitoring/status". */
    public synchronized int count(String request) { return (int) requests.stream().filter(request::equals).count(); }
    public void stop() throws IOException { server.close(); }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> handle(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] first = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) {
                int r = in.read(body, n, length - n);
                if (r < 0) break;
                n += r;
            }
            String path = first[1].split("\\?")[0];
            Map<String, String> extra = new LinkedHashMap<>();
            String reply;
            synchronized (this) {
                requests.add(first[0] + " " + path);
                reply = answer(first[0], path, headers, new String(body, StandardCharsets.UTF_8), extra);
            }
            byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + reply).getBytes(StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\n");
            for (Map.Entry<String, String> e : extra.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            OutputStream os = socket.getOutputStream();
            if (get("chunked").equals("1")) {
                // as some firmware answers: no length, the body in two chunks sent apart
                os.write(sb.append("Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                for (int from = 0, half = out.length / 2; from < out.length; from = half, half = out.length) {
                    os.write((Integer.toHexString(half - from) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    os.write(out, from, half - from);
                    os.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    os.flush();
                    Thread.sleep(30);
                }
                os.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                os.flush();
                return;
            }
            sb.append("Content-Length: ").append(out.length).append("\r\nConnection: close\r\n\r\n");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            all.write(out);
            os.write(all.toByteArray());
            os.flush();
        } catch (Exception ignored) {
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, matched = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            matched = (c == "\r\n\r\n".charAt(matched)) ? matched + 1 : (c == '\r' ? 1 : 0);
            if (matched == 4) return b.toString("ISO-8859-1");
        }
        return null;
    }

    private String answer(String method, String path, Map<String, String> headers, String body, Map<String, String> extra) throws Exception {
        String session = sessionOf(headers.get("cookie"));
        String token = headers.getOrDefault("__requestverificationtoken", "");
        boolean post = method.equals("POST");
        switch (path) {
            case "/api/webserver/SesTokInfo": {
                String id = newToken(), tok = newToken();
                sessions.computeIfAbsent(id, k -> new HashSet<>()).add(tok);
                return "<response><SesInfo>SessionID=" + id + "</SesInfo><TokInfo>" + tok + "</TokInfo></response>";
            }
            case "/api/device/basic_information":
                return "<response><productfamily>LTE</productfamily><devicename>" + get("devicename") + "</devicename><SoftwareVersion>"
                        + get("software") + "</SoftwareVersion><WebUIVersion>" + get("webui") + "</WebUIVersion><spreadname_en>"
                        + get("devicename") + "</spreadname_en></response>";
            case "/api/net/current-plmn":
                return "<response><State>0</State><FullName>" + get("isp") + "</FullName><ShortName>" + get("isp") + "</ShortName><Numeric>"
                        + get("plmn") + "</Numeric><Rat>" + get("rat") + "</Rat></response>";
            case "/api/user/login":
                return login(session, token, body, extra);
        }
        if (session == null || !logged.contains(session)) return error("100003");
        if (post && !sessions.get(session).contains(token)) return error("125002");
        switch (path) {
            case "/api/user/logout":
                logged.remove(session);
                return ok();
            case "/api/user/session":
                return ok();
            // Control 1 here only clears the logged-in sessions and restarts the connection clock;
            // a real router reboots and stops answering for a while, which never happens in this
            // stub.
            case "/api/device/control":
                if (field("Control", body).equals("1")) {
                    restarts++;
                    System.out.println("control: restart " + restarts);
                    logged.clear();
                    connectedAt = System.currentTimeMillis();
                }
                return ok();
            case "/api/net/net-mode":
                if (post) {
                    state.put("networkmode", field("NetworkMode", body));
                    state.put("lteband", field("LTEBand", body).toUpperCase(Locale.ROOT));
                    return ok();
                }
                // NetworkBand is fixed at 3FFFFFFF, and a posted NetworkBand is ignored, where a
                // real router keeps and reports the band it was given.
                return "<response><NetworkMode>" + get("networkmode") + "</NetworkMode><NetworkBand>3FFFFFFF</NetworkBand><LTEBand>"
                        + get("lteband") + "</LTEBand></response>";
            case "/api/device/antenna_set_type":
                if (post) {
                    state.put("antenna", field("antennasettype", body));
                    return ok();
                }
                return "<response><antennasettype>" + get("antenna") + "</antennasettype></response>";
            case "/api/monitoring/status":
                // ConnectionStatus is always 901 here, so the app never sees the other connection
                // states a real router reports.
                return "<response><ConnectionStatus>901</ConnectionStatus><SignalIcon>" + get("signalicon") + "</SignalIcon>"
                        + opt("SignalIconNr", "signaliconnr") + "<CurrentNetworkType>" + get("networktype") + "</CurrentNetworkType>"
                        + "<CurrentNetworkTypeEx>" + get("networktypeex") + "</CurrentNetworkTypeEx><SimStatus>" + get("simstatus")
                        + "</SimStatus><WanIPAddress>" + get("wanip") + "</WanIPAddress><PrimaryDns>" + get("dns1")
                        + "</PrimaryDns><SecondaryDns>" + get("dns2") + "</SecondaryDns></response>";
            case "/api/monitoring/start_date":
                // StartDay is fixed at 1 here, where a real router reports the billing start day
                // set on it.
                return "<response><StartDay>1</StartDay><DataLimit>" + get("datalimit") + "</DataLimit><SetMonthData>"
                        + get("setmonthdata") + "</SetMonthData><trafficmaxlimit>" + get("trafficmaxlimit") + "</trafficmaxlimit></response>";
            case "/api/monitoring/month_statistics":
                return "<response><CurrentMonthDownload>" + grown("monthdownload", "downloadrate") + "</CurrentMonthDownload><CurrentMonthUpload>"
                        + grown("monthupload", "uploadrate") + "</CurrentMonthUpload><CurrentDayUsed>" + get("dayused") + "</CurrentDayUsed></response>";
            case "/api/monitoring/traffic-statistics": {
                long up = (System.currentTimeMillis() - connectedAt) / 1000;
                return "<response><CurrentConnectTime>" + up + "</CurrentConnectTime><CurrentUpload>" + grown("sessionupload", "uploadrate")
                        + "</CurrentUpload><CurrentDownload>" + grown("sessiondownload", "downloadrate") + "</CurrentDownload><CurrentDownloadRate>"
                        + get("downloadrate") + "</CurrentDownloadRate><CurrentUploadRate>" + get("uploadrate") + "</CurrentUploadRate><TotalUpload>"
                        + grown("totalupload", "uploadrate") + "</TotalUpload><TotalDownload>" + grown("totaldownload", "downloadrate")
                        + "</TotalDownload><TotalConnectTime>" + (Long.parseLong(get("totalconnecttime")) + up) + "</TotalConnectTime></response>";
            }
            case "/api/device/signal":
                return "<response><pci>" + get("pci") + "</pci><cell_id>" + get("cellid") + "</cell_id><rssi>" + get("rssi") + "</rssi><rsrp>"
                        + get("rsrp") + "</rsrp><rsrq>" + get("rsrq") + "</rsrq><sinr>" + get("sinr") + "</sinr><dlbandwidth>"
                        + get("dlbandwidth") + "</dlbandwidth><ulbandwidth>" + get("ulbandwidth") + "</ulbandwidth><band>" + get("band")
                        + "</band><tac>" + get("tac") + "</tac><plmn>" + get("plmn") + "</plmn>" + opt("nrrsrp", "nrrsrp") + opt("nrrsrq", "nrrsrq")
                        + opt("nrsinr", "nrsinr") + opt("nrdlbandwidth", "nrdlbandwidth") + "</response>";
            case "/api/device/information":
                return "<response><DeviceName>" + get("devicename") + "</DeviceName><Imei>" + get("imei") + "</Imei><SoftwareVersion>"
                        + get("software") + "</SoftwareVersion><WebUIVersion>" + get("webui") + "</WebUIVersion><MacAddress1>" + get("mac")
                        + "</MacAddress1><WanIPAddress>" + get("wanip") + "</WanIPAddress><wan_dns_address>" + get("dns1") + ","
                        + get("dns2") + "</wan_dns_address></response>";
            case "/api/sms/sms-count": {
                int unread = 0;
                for (String[] m : sms) if (m[3].equals("0")) unread++;
                // LocalOutbox is always 0 here, since this stub keeps no sent messages, unlike a
                // real router.
                return "<response><LocalUnread>" + unread + "</LocalUnread><LocalInbox>" + sms.size() + "</LocalInbox><LocalOutbox>0</LocalOutbox></response>";
            }
            case "/api/sms/sms-list": {
                int page = Integer.parseInt(field("PageIndex", body)), count = Integer.parseInt(field("ReadCount", body));
                StringBuilder sb = new StringBuilder("<response><Count>" + sms.size() + "</Count><Messages>");
                for (int i = (page - 1) * count; i < Math.min(sms.size(), page * count); i++) {
                    String[] m = sms.get(i);
                    sb.append("<Message><Smstat>").append(m[3]).append("</Smstat><Index>").append(m[0]).append("</Index><Phone>").append(m[1])
                            .append("</Phone><Content>").append(m[4]).append("</Content><Date>").append(m[2]).append("</Date></Message>");
                }
                return sb.append("</Messages></response>").toString();
            }
            case "/api/sms/delete-sms":
                sms.removeIf(m -> m[0].equals(field("Index", body)));
                return ok();
            case "/api/sms/set-read":
                for (String[] m : sms) if (m[0].equals(field("Index", body))) m[3] = "1";
                return ok();
            case "/api/wlan/host-list": {
                if (hosts.isEmpty()) return "<response><Hosts/></response>";
                StringBuilder sb = new StringBuilder("<response><Hosts>");
                int id = 0;
                for (String[] h : hosts) {
                    sb.append("<Host><ID>").append(++id).append("</ID><MacAddress>").append(h[2]).append("</MacAddress><IpAddress>").append(h[1])
                            .append("</IpAddress><HostName>").append(h[0]).append("</HostName></Host>");
                }
                return sb.append("</Hosts></response>").toString();
            }
        }
        return error("100002");
    }

    /**
     * password_type 4: the password field is Base64(SHA-256 hex of user + Base64(SHA-256 hex of the
     * password) + the token that SesTokInfo gave this session).
     */
    private String login(String session, String token, String body, Map<String, String> extra) throws Exception {
        if (session == null || !sessions.containsKey(session) || !sessions.get(session).contains(token)) return error("125002");
        String user = field("Username", body);
        String expected = b64(sha256Hex(get("user") + b64(sha256Hex(get("password"))) + token));
        if (!user.equals(get("user")) || !field("Password", body).equals(expected)) {
            wrongLogins++;
            return error(wrongLogins > Integer.parseInt(get("maxwrongtries")) ? "108007" : "108006");
        }
        wrongLogins = 0;
        String id = newToken(), one = newToken(), two = newToken();
        Set<String> tokens = new HashSet<>();
        tokens.add(one);
        tokens.add(two);
        sessions.put(id, tokens);
        logged.add(id);
        extra.put("Set-Cookie", "SessionID=" + id + ";path=/;HttpOnly;");
        extra.put("__RequestVerificationTokenone", one);
        extra.put("__RequestVerificationTokentwo", two);
        return ok();
    }

    /** A counter that grows by its rate (bytes a second) for every second since connecting. */
    private long grown(String key, String rateKey) {
        return Long.parseLong(get(key)) + Long.parseLong(get(rateKey)) * ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    private String opt(String element, String key) {
        return get(key).isEmpty() ? "" : "<" + element + ">" + get(key) + "</" + element + ">";
    }

    private static String field(String name, String xml) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String sessionOf(String cookie) {
        if (cookie == null) return null;
        Matcher m = Pattern.compile("SessionID=([^;\\s]+)").matcher(cookie);
        return m.find() ? m.group(1) : null;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String sha256Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String ok() {
        return "<response>OK</response>";
    }

    private static String error(String code) {
        return "<error><code>" + code + "</code><message></message></error>";
    }
}
