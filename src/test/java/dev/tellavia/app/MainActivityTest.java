/*
 * Drives MainActivity under Robolectric against a local HttpServer acting as the relay, and checks
 * the Relay bridge end to end. startRelay runs once and sets relay.host before launch builds a
 * fresh activity for each test and pulls out its WebView and Relay. Tests send calls through call,
 * which idles the main looper until the WebView evaluates a window.__shukReply script with the
 * same id, and compare that script with the string built by reply. The server thread writes got
 * and gotBody, and the test thread reads them after a reply arrives.
 */
package dev.tellavia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.DefaultAuthenticator;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

/**
 * The relay host stands in as the JDK's HttpServer: "?s=N" gives status N (3xx with a Location), and
 * it echoes the body, or "METHOD uri". Relay reads relay.host once, so its tests all stay here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String host;
    private static volatile String got; // method, uri and Content-Type of the last call
    private static volatile byte[] gotBody;

    private MainActivity activity;
    private WebView view;
    private ShadowWebView web;
    private Relay bridge;

    @BeforeClass
    public static void startRelay() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back when building host.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", x -> {
            String q = x.getRequestURI().getQuery(), method = x.getRequestMethod();
            // "?s=302" yields 302, and any other query or none yields 200.
            int status = q != null && q.startsWith("s=") ? Integer.parseInt(q.substring(2)) : 200;
            got = method + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type");
            gotBody = x.getRequestBody().readAllBytes();
            // An empty body echoes "METHOD uri", so "GET /gone?s=404" answers with exactly that
            // text, which reply() then expects.
            byte[] out = gotBody.length > 0 ? gotBody : (method + " " + x.getRequestURI()).getBytes("UTF-8");
            if (status / 100 == 3) x.getResponseHeaders().add("Location", "/elsewhere");
            x.sendResponseHeaders(status, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        relay.start();
        host = "http://127.0.0.1:" + relay.getAddress().getPort();
        // This must be set before any activity exists, because Relay reads relay.host only once.
        System.setProperty("relay.host", host);
    }

    @Before
    public void launch() {
        // setup() runs onCreate, so the page is loaded and the bridge added by the time this
        // returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(view);
        bridge = (Relay) web.getJavascriptInterface("Relay");
    }

    @Test
    public void launchShowsThePageWithTheBridge() throws Exception {
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("Relay") instanceof Relay);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8").contains("__shukReply"));
        assertEquals(0xFF1B1B1B, activity.getResources().getColor(R.color.ink, activity.getTheme()));
    }

    @Test
    public void envReportsTheNativeSide() throws Exception {
        JSONObject env = new JSONObject(bridge.env());
        assertEquals(host, env.getString("host"));
        assertTrue(env.getBoolean("native") && env.getBoolean("pinned"));
        assertFalse(env.getBoolean("tor"));
    }

    @Test
    public void torRoutesCallsOnlyWhileItsPortAnswers() throws Exception {
        // Nothing listens on 9050 yet, so turning Tor on must fail.
        assertFalse(bridge.setTor(true));
        AtomicInteger handshakes = new AtomicInteger();
        // Counting handshakes shows whether a call actually passed through the SOCKS proxy.
        SocksServer tor = new SocksServer(9050).setAuthenticator(new DefaultAuthenticator() {
            @Override public byte accept(byte[] methods) {
                handshakes.incrementAndGet();
                return super.accept(methods);
            }
        });
        tor.start();
        try {
            // The server starts asynchronously, so setTor is retried for up to ten seconds until
            // the port answers.
            for (long end = System.currentTimeMillis() + 10000; !bridge.setTor(true); Thread.sleep(50))
                assertTrue("no SOCKS port", System.currentTimeMillis() < end);
            assertTrue(new JSONObject(bridge.env()).getBoolean("tor"));
            assertEquals(reply("t1", 200, "GET /via-tor"), call("t1", "GET", "/via-tor", null));
            assertEquals(1, handshakes.get());
        } finally {
            tor.stop();
        }
        while (new JSONObject(bridge.env()).getBoolean("torAvailable")) Thread.sleep(50);
        // Status 0 marks a failed call, and the handshake count staying at 1 shows this call made
        // no new SOCKS handshake.
        assertTrue(call("t2", "GET", "/direct", null).startsWith("window.__shukReply(\"t2\",0,"));
        assertEquals(1, handshakes.get());
    }

    @Test
    public void requestSendsTheCallAndRepliesWithTheRelaysAnswer() throws Exception {
        // The non-ASCII character checks that the body is sent as UTF-8 bytes and returned intact.
        String json = "{\"name\":\"é\"}";
        String reply = call("p1", "POST", "/notes?s=201", json);
        assertEquals("POST /notes?s=201 application/json", got);
        assertArrayEquals(json.getBytes("UTF-8"), gotBody);
        assertEquals("window.__shukReply(\"p1\",201,\"{\\\"name\\\":\\\"é\\\"}\")", reply);
    }

    @Test
    public void errorsComeBackAsReplies() throws Exception {
        // Sending an empty body leaves the server to echo the request line, and the 404 comes back
        // as an ordinary reply.
        assertEquals(reply("e1", 404, "GET /gone?s=404"), call("e1", "GET", "/gone?s=404", ""));
        assertEquals(reply("e2", 302, "GET /moved?s=302"), call("e2", "GET", "/moved?s=302", null));
        // A path without a leading slash cannot be sent, so the reply has status 0 and a body
        // holding an error object.
        String reply = call("e3", "GET", "no-slash", null), start = "window.__shukReply(\"e3\",0,";
        assertTrue(reply, reply.startsWith(start));
        // JSONTokener decodes the quoted third argument back into the plain body string.
        String body = (String) new JSONTokener(reply.substring(start.length())).nextValue();
        assertTrue(new JSONObject(body).has("error"));
    }

    /** Sends one call through the bridge and idles the main looper until its reply is evaluated. */
    private String call(String id, String method, String path, String body) throws Exception {
        bridge.request(id, method, path, body);
        // Idling runs the main-thread tasks that evaluate replies, and polling stops after twenty
        // seconds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            // Matching the id skips any earlier reply that is still the last evaluated script.
            if (js != null && js.startsWith("window.__shukReply(\"" + id + "\",")) return js;
        }
        throw new AssertionError("no reply to " + id);
    }

    private static String reply(String id, int status, String body) {
        // JSONObject.quote escapes the body the same way the bridge's script is expected to, for
        // example turning quotes into \".
        return "window.__shukReply(\"" + id + "\"," + status + "," + JSONObject.quote(body) + ")";
    }
}
