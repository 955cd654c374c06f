/*
 * Robolectric tests of HTTPConnectorBase and ListeningHttpConnector against an HttpStandIn on a
 * fixed local port. Each test queues response codes and headers, the handler consumes one of each
 * per request, and the test then checks the recorded request exchanges.
 */
package nl.bribezo.protobufapi.httpconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.bribezo.goov.stubs.HttpStandIn;
import nl.bribezo.goov_new.util.ListeningHttpConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP layer against a server whose answers the test scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {

    /**
     * Fixed port: every connector targets localhost on it, and stopServer frees it so the next
     * test can bind it again.
     */
    static final int PORT = 8098;
    private HttpStandIn server;
    /**
     * The handler runs on the server's thread while the test reads from its own, so all three
     * lists are synchronized; codes and headers are FIFO scripts.
     */
    private final List<HttpStandIn.Exchange> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> headers = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws IOException {
        server = new HttpStandIn(PORT);
        server.handle("/", ex -> {
            requests.add(ex);
            // An unscripted request is answered with 200.
            int code = codes.isEmpty() ? 200 : codes.remove(0);
            // Each request takes at most one scripted header, in the order they were queued.
            if (!headers.isEmpty()) {
                String[] header = headers.remove(0);
                ex.responseHeaders.put(header[0], header[1]);
            }
            ex.respond(code, new byte[0]);
        });
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    private HTTPConnectorBase connector() {
        HTTPConnectorBase connector = new HTTPConnectorBase("localhost:" + PORT);
        // The auth header handler is what makes doGet send an Authorization header; the test below
        // checks when it is sent.
        connector.addHeader(new HTTPAuthenticationHeaderHandler("dev1", ""));
        return connector;
    }

    @Test
    public void authorizationGoesOnceThenTheCookieAndAgainOnlyAfterA401() throws Exception {
        HTTPConnectorBase connector = connector();
        headers.add(new String[]{"Set-Cookie", "SESSION=abc; Path=/"});
        connector.doGet("first");
        // The first request sends the Authorization header built from the handler's credentials,
        // and its response sets SESSION.
        assertEquals("Basic ZGV2MTo=", requests.get(0).requestHeaders.get("Authorization"));
        headers.add(new String[]{"Set-Cookie", "LANG=nl"});
        connector.doGet("second");
        assertNull(requests.get(1).requestHeaders.get("Authorization"));
        // The cookie is sent back without its Path attribute, and no Authorization goes with it.
        assertEquals("SESSION=abc", requests.get(1).requestHeaders.get("Cookie"));
        codes.add(401);
        connector.doGet("third");
        // Four requests for three doGet calls: the 401 on the third causes exactly one retry.
        assertEquals(4, requests.size());
        assertNull(requests.get(2).requestHeaders.get("Authorization"));
        // The cookies received so far are joined with "; " in the order they were set.
        assertEquals("SESSION=abc; LANG=nl", requests.get(2).requestHeaders.get("Cookie"));
        // Only the retry after the 401 carries the Authorization header again.
        assertEquals("Basic ZGV2MTo=", requests.get(3).requestHeaders.get("Authorization"));
    }

    @Test
    public void queryValuesAreEncoded() throws Exception {
        // The query is form-encoded: space becomes +, & becomes %26, / becomes %2F and ë becomes
        // its UTF-8 bytes %C3%AB.
        connector().doGet("call", Collections.singletonMap("id", "a b&c/ë"));
        assertEquals("/call", requests.get(0).uri.getPath());
        assertEquals("id=a+b%26c%2F%C3%AB", requests.get(0).uri.getRawQuery());
    }

    @Test
    public void codesAbove300AreErrorsWithTheStatusHeaderAsReason() throws Exception {
        HTTPConnectorBase connector = connector();
        codes.add(300);
        // 300 itself raises no exception; only higher codes do.
        connector.doGet("multiple");
        codes.add(404);
        headers.add(new String[]{"Status", "no such image"});
        try {
            connector.doGet("missing");
            fail();
        } catch (HTTPException e) {
            assertEquals(404, e.getResponseCode());
            // The reason comes from the response's Status header, not from the status line.
            assertEquals("no such image", e.getReason());
        }
    }

    @Test
    public void xSyncTokensBecomeBroadcastsWithTheirHash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        // One receiver listens for both actions, and received keeps them in order of delivery.
        IntentFilter filter = new IntentFilter("nl.bribezo.goov_new.XSYNC_SYNC");
        filter.addAction("nl.bribezo.goov_new.XSYNC_routes");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Tokens are comma-separated; text after '#' is the token's hash, and SYNC has none.
        headers.add(new String[]{"X-Sync", "SYNC,routes#ab12"});
        // close is called on what doGet returns, so the response is finished before the broadcasts
        // are checked.
        new ListeningHttpConnector("localhost:" + PORT, context).doGet("call").close();
        // Running the main looper's pending tasks delivers the local broadcasts before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        assertEquals("nl.bribezo.goov_new.XSYNC_SYNC", received.get(0).getAction());
        assertNull(received.get(0).getStringExtra("hash"));
        assertEquals("nl.bribezo.goov_new.XSYNC_routes", received.get(1).getAction());
        // Broadcasts come in header order, and only the routes one carries a hash extra.
        assertEquals("ab12", received.get(1).getStringExtra("hash"));
    }
}
