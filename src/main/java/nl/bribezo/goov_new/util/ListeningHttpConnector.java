/*
 * Turns X-Sync response headers into local broadcasts for each HTTP call of the base connector.
 * After the request returns, each comma-separated token of each X-Sync header value becomes one
 * intent. The intent's action is a fixed prefix plus the token's name part. The response stream is
 * returned unchanged.
 */
package nl.bribezo.goov_new.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import nl.bribezo.protobufapi.httpconnector.HTTPConnector;
import nl.bribezo.protobufapi.httpconnector.HTTPException;

public class ListeningHttpConnector extends HTTPConnector {

    public ListeningHttpConnector(String endpointUrl, Context context) {
        super(endpointUrl, context);
    }

    /**
     * Synchronized, so calls on one connector run one at a time from the request through the
     * header read.
     */
    @Override
    public synchronized InputStream doHttp(String call,
                                           String method, Map<String,String> urlParams,
                                           MessageLite postproto) throws IOException,
            HTTPException, URISyntaxException {
        InputStream is = super.doHttp(call, method, urlParams, postproto);

        List<String> syncHeaders = client.getHeaderFields().get("X-Sync");
        if (syncHeaders != null) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.
                    getInstance(context);

            for (String s : syncHeaders) {
                StringTokenizer st = new StringTokenizer(s, ",");
                // StringTokenizer drops empty tokens and keeps spaces. So "a,,b" sends two
                // broadcasts, and "a, b" sends the second action with a leading space.
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    // "routes#ab12" yields action nl.bribezo.goov_new.XSYNC_routes with extra hash
                    // "ab12". A token without '#' yields the action alone.
                    int iHash = tok.indexOf("#");
                    Intent intent;
                    if (iHash < 0) {
                        intent = new Intent("nl.bribezo.goov_new.XSYNC_" + tok);
                    } else {
                        intent = new Intent("nl.bribezo.goov_new.XSYNC_" +
                                tok.substring(0, iHash));
                        intent.putExtra("hash", tok.substring(iHash + 1));
                    }
                    broadcaster.sendBroadcast(intent);
                }
            }
        }

        return is;
    }

}
