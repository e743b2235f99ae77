// Stand-in for the speed-test web page that the status page's speed test loads into its WebView
// (the site is an outside server that can't be had here, and the host's WebView loads no page and
// runs no script). A Robolectric shadow of WebView, listed in src/test/resources/robolectric.properties.
// Once the test page's address is loaded it measures for real on this machine, as the page does:
// a download and then an upload, each timed over a local socket. It keeps each rate in the page's
// elements as value and unit (speed-value/speed-units, upload-value/upload-units), and a value's
// class gains "succeeded" when its phase ends. evaluateJavascript answers the app's element reads
// from them through the callback on the main looper; before the page is loaded, or with another
// address, the elements don't exist and a script gives null.
package speedstub;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class SpeedTestPage extends ShadowWebView {
    /** The speed-test page's address, as the app loads it. */
    static final String PAGE = "https://fast.com/";
    /** How long each phase sends data, and how often its figure is renewed. */
    static final long PHASE_MS = 3000, SHOW_MS = 200;
    /** An element read in the app's scripts: document.getElementById('id').innerText or .className. */
    private static final Pattern READ = Pattern.compile("document\\.getElementById\\('([^']*)'\\)\\.(innerText|className)");

    /** The page's elements: id to {innerText, className}. */
    private final Map<String, String[]> elements = new HashMap<>();
    /** Counts the loads; a measurement runs only while the load that started it is the page shown. */
    private int loads;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        int load;
        synchronized (this) {
            load = ++loads;
            elements.clear();
            if (!url.startsWith(PAGE)) return;
            for (String id : new String[] {"speed-value", "speed-units", "upload-value", "upload-units"}) elements.put(id, new String[] {"", ""});
        }
        Thread test = new Thread(() -> measure(load), "speed-test-page");
        test.setDaemon(true);
        test.start();
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String result = run(script);
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
    }

    /**
     * Runs a script of element reads and string literals joined by '+', and gives its value as
     * evaluateJavascript does: a JSON string, or null when the script fails on a missing element.
     */
    private synchronized String run(String script) {
        StringBuilder value = new StringBuilder();
        for (String term : script.replaceFirst("^javascript:", "").split("\\+")) {
            term = term.trim();
            Matcher read = READ.matcher(term);
            if (read.matches()) {
                String[] element = elements.get(read.group(1));
                if (element == null) return "null";
                value.append(read.group(2).equals("innerText") ? element[0] : element[1]);
            } else if (term.length() >= 2 && term.startsWith("'") && term.endsWith("'")) {
                value.append(term, 1, term.length() - 1);
            } else {
                return "null";
            }
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void measure(int load) {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            if (phase(server, load, true, "speed")) phase(server, load, false, "upload");
        } catch (IOException ignored) {
        }
    }

    /**
     * One phase: data flows from the far end to the page (download) or from the page to the far
     * end (upload) for PHASE_MS, and the receiving side's rate is shown while it runs. Returns
     * whether the phase ended, rather than the page being left.
     */
    private boolean phase(ServerSocket server, int load, boolean download, String name) throws IOException {
        try (Socket page = new Socket(server.getInetAddress(), server.getLocalPort()); Socket far = server.accept()) {
            OutputStream out = (download ? far : page).getOutputStream();
            Thread sender = new Thread(() -> {
                byte[] chunk = new byte[65536];
                try {
                    while (true) out.write(chunk);
                } catch (IOException closed) {
                }
            }, "speed-test-sender");
            sender.setDaemon(true);
            sender.start();
            InputStream in = (download ? page : far).getInputStream();
            byte[] buffer = new byte[65536];
            long start = System.nanoTime(), shown = start, bytes = 0;
            for (int n; (n = in.read(buffer)) >= 0; ) {
                bytes += n;
                long now = System.nanoTime();
                boolean done = now - start >= PHASE_MS * 1000000L;
                if (done || now - shown >= SHOW_MS * 1000000L) {
                    shown = now;
                    if (!show(load, name, bytes * 8e3 / (now - start), done)) return false;
                }
                if (done) return true;
            }
            return false;
        }
    }

    /** Shows a rate in Mbps (Kbps below 1) as the page's value and unit; false once the page is left. */
    private synchronized boolean show(int load, String name, double mbps, boolean done) {
        if (load != loads) return false;
        boolean kilo = mbps < 1;
        double rate = kilo ? mbps * 1000 : mbps;
        elements.get(name + "-value")[0] = String.format(Locale.ROOT, rate >= 10 ? "%.0f" : "%.1f", rate);
        elements.get(name + "-units")[0] = kilo ? "Kbps" : "Mbps";
        if (done) elements.get(name + "-value")[1] = "succeeded";
        return true;
    }
}
