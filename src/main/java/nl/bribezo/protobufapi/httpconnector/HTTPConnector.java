package nl.bribezo.protobufapi.httpconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

/**
 * Use HTTPConnector to make http calls to your server. It supports GET, PUT and POST calls.
 * In each call you can send Protobuf messages and receive an InputStream.
 */
public class HTTPConnector extends HTTPConnectorBase {
    protected Context context;

    /**
     * Takes an url and a context
     * The url has a host and a port, the context is an Activity or Service
     *
     * @param url host + port
     * @param context com.example.BarActivity.this
     */
    public HTTPConnector(String url, Context context) {
        super(url);
        this.context = context;
    }

    /*
        sometimes a captive portal (a page you need to sign into before you can use wide area
        networking) will intercept the request and redirect it to another host.

        In that case we use Context with a WifiManager to disconnect the wifi and try our call again.
        After three such captive portal hits it stops.
     */
    @Override
    synchronized public InputStream doHttp(String call, final String requestMethod, Map<String, String> params, MessageLite msg) throws IOException, HTTPException, URISyntaxException {
        URL url;
        if (params != null) {
            url = makeURI(this.url, call, params);
        } else {
            url = makeURI(this.url, call);
        }

        // Only captive-portal hits count toward the three tries. A 401 retry does not count, and
        // it happens at most once because needToSendAuth is then true.
        int tries = 0;
        while (tries < 3) {
            client = (HttpURLConnection) url.openConnection();

            if (msg != null) {
                client.setDoOutput(true);
            }
            client.setRequestMethod(requestMethod);
            client = prepareRequest(client, url);
            if (msg != null) {
                OutputStream os = client.getOutputStream();
                msg.writeTo(os);
                os.close();
            }
            // first we check if we got intercepted (The login page appeared)

            client.getHeaderFields();
            if (checkIfWifiLogIn(client, url)) {
                tries++;
                continue;
            }

            // A 401 came back while the Authorization header was held back, so the request is
            // repeated once with the header attached.
            if (client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !needToSendAuth && headers.containsKey("Authorization")) {
                needToSendAuth = true;
                client.disconnect();
                continue;
            }
            // Later calls start without the Authorization header again unless alwaysSendAuth is
            // set.
            needToSendAuth = this.alwaysSendAuth;
            checkResponse();

            cloneCookies(client.getHeaderFields().get("Set-Cookie"));

            return client.getInputStream();
        }
        throw new IOException("Too many captive portals.");
    }

    /**
     * Returns true after disconnecting wifi when the reply came from a different host than the one
     * requested (compared case-insensitively). Throws if wifi could not be disconnected.
     */
    private boolean checkIfWifiLogIn(HttpURLConnection conn, URL url) throws HTTPException {
        boolean badWifi = false;

        String urlHost = url.getHost();
        String realHost = conn.getURL().getHost();


        if (!urlHost.equalsIgnoreCase(realHost)) {
            badWifi = true;
            boolean success = false;
            try {
                success = disableWifiAndWait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!success) {
                throw new HTTPException(666, "couldn't disable WiFi");
            }
        }
        return badWifi;
    }

    /**
     * Returns true only when the permission is held, wifi is on, disconnect() is accepted and the
     * supplicant reaches DISCONNECTED, DORMANT or INACTIVE. In every other case it returns false,
     * including when no state change arrives within 3 seconds.
     */
    protected boolean disableWifiAndWait() throws InterruptedException {
        if (context.checkPermission("android.permission.CHANGE_WIFI_STATE",
                android.os.Process.myPid(), context.getApplicationInfo().uid) != PackageManager.PERMISSION_DENIED) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager.isWifiEnabled()) {
                WaitForStateChangeReceiver receiver = new WaitForStateChangeReceiver();
                // The receiver is registered before disconnect() so that state changes caused by
                // the disconnect are delivered to it.
                context.registerReceiver(receiver,
                        new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                try {
                    if (manager.disconnect()) {
                        synchronized (receiver) {
                            // keep waiting as long as state changes arrive within the timeout
                            for (;;) {
                                if (receiver.state == SupplicantState.DISCONNECTED
                                        || receiver.state == SupplicantState.DORMANT
                                        || receiver.state == SupplicantState.INACTIVE) {
                                    return true;
                                }
                                // Reset before each wait so that a timeout with no broadcast can
                                // be told apart from a wake-up by onReceive.
                                receiver.called = false;
                                // Each wait lasts up to 3000 ms. Every broadcast that arrives
                                // starts a fresh wait, so the loop runs as long as changes keep
                                // coming.
                                receiver.wait(3000);
                                if (!receiver.called) {
                                    break;
                                }

                            }
                        }
                    }
                } finally {
                    // Runs on every exit path, including the early return from inside the loop.
                    context.unregisterReceiver(receiver);
                }
            }
        }
        return false;
    }

    /**
     * Holds the latest supplicant state from the broadcasts. The fields are volatile because
     * onReceive writes them and the thread waiting in disableWifiAndWait reads them.
     */
    private static class WaitForStateChangeReceiver extends BroadcastReceiver {
        volatile boolean called;
        volatile SupplicantState state;

        public WaitForStateChangeReceiver() {
            // Stays null until the first broadcast, so the first state check never matches.
            this.state = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                this.called = true;
                this.state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Log.d("disableWifiAndWait", "received change: " + this.state);
                this.notifyAll();
            }
        }
    }

}
