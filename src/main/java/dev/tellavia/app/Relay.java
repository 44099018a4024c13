package dev.tellavia.app;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The Java half of the bridge. The page calls request(); this runs the call
 * against HOST off the WebView thread, optionally through a local Tor SOCKS
 * port, and reports back through window.__shukReply.
 */
public class Relay {

    private static final String HOST = System.getProperty("relay.host", "https://relay-host.example");
    private static final int[] TOR_PORTS = {9050, 9150}; // local Tor SOCKS ports
    private static final int TIMEOUT = 20000;

    private final Activity activity;
    private final WebView web;
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private volatile boolean useTor = false;

    Relay(Activity a, WebView w) {
        this.activity = a;
        this.web = w;
    }

    @JavascriptInterface
    public String env() {
        try {
            JSONObject o = new JSONObject();
            o.put("native", true);
            o.put("host", HOST);
            o.put("pinned", true);
            o.put("tor", useTor);
            o.put("torAvailable", torPort() > 0);
            return o.toString();
        } catch (Exception e) {
            return "{\"native\":true}";
        }
    }

    @JavascriptInterface
    public boolean setTor(boolean on) {
        useTor = on && torPort() > 0;
        return useTor;
    }

    /**
     * Run one call off the WebView thread and hand the JSON back.
     * Failure is returned as a JSON error with status 0 rather than thrown
     * across the bridge.
     */
    @JavascriptInterface
    public void request(final String id, final String method,
                        final String path, final String body) {
        // With two worker threads, at most two calls run at once and the rest queue, so replies
        // can arrive out of order; the page matches them by id.
        pool.execute(new Runnable() {
            @Override public void run() {
                String json; int status;
                try {
                    String[] r = call(method, path, body);
                    status = Integer.parseInt(r[0]);
                    json = r[1];
                } catch (Exception e) {
                    status = 0;
                    json = "{\"error\":" + JSONObject.quote(reason(e)) + "}";
                }
                reply(id, status, json);
            }
        });
    }

    /** Execute one request; returns {status, body}. */
    private String[] call(String method, String path, String body) throws Exception {
        // The path is appended as is, so it must begin with "/": "/x" gives HOST + "/x", while "x"
        // would run into the host name.
        URL url = new URL(HOST + path);
        // Tor is probed again on every call; if no port answers now, the call fails.
        int tp = useTor ? torPort() : 0;
        if (useTor && tp == 0) throw new java.net.ConnectException("Tor port not answering");
        HttpURLConnection c = (HttpURLConnection) (tp > 0
                ? url.openConnection(new java.net.Proxy(
                java.net.Proxy.Type.SOCKS,
                new java.net.InetSocketAddress("127.0.0.1", tp)))
                : url.openConnection());
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        // Never follow a redirect off the host, and never let a cache keep a copy.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Accept-Language", "en");
        c.setRequestProperty("Cache-Control", "no-store");

        if (body != null && !body.isEmpty()) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] b = body.getBytes("UTF-8");
            // The length is in UTF-8 bytes, not chars: "é" counts as 2.
            c.setFixedLengthStreamingMode(b.length);
            OutputStream os = c.getOutputStream();
            os.write(b); os.flush(); os.close();
        }

        int status = c.getResponseCode();
        // getInputStream throws for 4xx/5xx, so the error stream is read there instead; it may be
        // null, which gives an empty body.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String out = in == null ? "" : drain(in);
        c.disconnect();
        return new String[]{String.valueOf(status), out};
    }

    private static String drain(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    private static String reason(Exception e) {
        String msg = e.getMessage() == null ? "" : e.getMessage();
        String c = e.getClass().getSimpleName();
        // The pin check comes first because a pin failure may also be an SSL exception and would
        // otherwise get the generic TLS message.
        if (msg.contains("Pin verification") || msg.contains("pin"))
            return "certificate pin rejected - refusing to connect";
        if (c.contains("SSL") || c.contains("Certificate"))
            return "TLS rejected: " + msg;
        return c + (msg.isEmpty() ? "" : ": " + msg);
    }

    private void reply(String id, int status, String json) {
        // Both id and body are passed as quoted JS strings, so the page receives the body as text,
        // not as a parsed object.
        final String js = "window.__shukReply("
                + JSONObject.quote(id) + "," + status + "," + JSONObject.quote(json) + ")";
        // evaluateJavascript must run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (web != null) web.evaluateJavascript(js, null);
            }
        });
    }

    /** Returns the first local Tor SOCKS port that accepts a connection, or 0. */
    private static int torPort() {
        for (int p : TOR_PORTS) {
            java.net.Socket s = new java.net.Socket();
            // Each probe waits up to 250 ms, so the check can take about 500 ms when no port
            // answers.
            try { s.connect(new java.net.InetSocketAddress("127.0.0.1", p), 250); s.close(); return p; }
            catch (Exception e) { try { s.close(); } catch (Exception e2) {} }
        }
        return 0;
    }
}
