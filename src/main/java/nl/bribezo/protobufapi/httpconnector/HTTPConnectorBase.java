/*
 * Sends GET, POST and PUT calls to one base URL through HttpURLConnection, writes an optional
 * protobuf message as the body, and returns the response stream. doHttp builds the URL with
 * makeURI, then prepareRequest applies the stored headers, timeouts and cookies. doHttp then
 * checks the status and stores any Set-Cookie values for later calls. Headers and cookies persist
 * between calls. The Authorization header is only sent while needToSendAuth is set.
 */
package nl.bribezo.protobufapi.httpconnector;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTPConnectorBase allows GET, POST and PUT requests to a server API.
 * You can add an account name and a password to it as an Authorization header with addHeader.
 * Since Username and Password are sent completely unencrypted if you just use http, SSL is recommended.
 */
public class HTTPConnectorBase implements IHTTPConnector {
    protected String url;
    /**
     * Sent on every request, except that the Authorization entry is gated by needToSendAuth.
     */
    protected HashMap<String, String> headers;
    protected HttpURLConnection client;
    protected CookieManager cookieManager;
    /**
     * Set by adding an Authorization header or by a 401 retry, and reset to alwaysSendAuth after
     * each answered request.
     */
    protected boolean needToSendAuth;
    protected boolean alwaysSendAuth;
    public HTTPConnectorBase(String uri) {
        this(uri, false);
    }
    public HTTPConnectorBase(String uri, boolean alwaysSendAuth) {
        this.url = uri;
        headers = new HashMap<String, String>();

        cookieManager = new CookieManager();
        needToSendAuth = alwaysSendAuth;
        this.alwaysSendAuth = alwaysSendAuth;
    }

    /**
     * Synchronized because every call shares the client field that checkResponse reads. The loop
     * repeats at most once, for a 401 received without credentials while an Authorization header
     * is stored. The caller owns the returned open stream.
     */
    synchronized public InputStream doHttp(String call, final String requestMethod, Map<String, String> params, MessageLite msg) throws IOException, HTTPException, URISyntaxException  {
        URL url;
        if (params != null) {
            url = makeURI(this.url, call, params);
        } else {
            url = makeURI(this.url, call);
        }

        while (true) {
            client = (HttpURLConnection) url.openConnection();

            if (msg != null) {
                client.setDoOutput(true);
            }
            client.setRequestMethod(requestMethod);
            // Headers must be set before getOutputStream opens the connection, so the body is
            // written only after prepareRequest.
            client = prepareRequest(client, url);
            if (msg != null) {
                OutputStream os = client.getOutputStream();
                msg.writeTo(os);
                os.close();
            }
            // getResponseCode sends the request if it has not been sent yet. Example: a call after
            // a successful one goes out without credentials and gets 401, so the flag becomes true
            // and the loop resends with the header. A second 401 falls through to checkResponse,
            // which throws.
            if (client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !needToSendAuth && headers.containsKey("Authorization")) {
                needToSendAuth = true;
                client.disconnect();
                continue;
            }
            // The following call omits credentials again unless alwaysSendAuth is set, relying on
            // stored cookies instead.
            needToSendAuth = this.alwaysSendAuth;
            checkResponse();

            // Reached only after checkResponse accepts the status, so cookies from rejected
            // responses are never stored.
            cloneCookies(client.getHeaderFields().get("Set-Cookie"));

            return client.getInputStream();
        }
    }


    public InputStream doGet(String call, Map<String, String> params) throws IOException, HTTPException, URISyntaxException {
        return this.doHttp(call, "GET", params, null);
    }

    public InputStream doGet(String call) throws IOException, HTTPException, URISyntaxException {

        return this.doGet(call, null);
    }

    public InputStream doPost(String call, MessageLite msg) throws IOException, HTTPException, URISyntaxException {
        return this.doHttp(call, "POST", null, msg);
    }

    public void doPut(String call, MessageLite msg) throws IOException, HTTPException, URISyntaxException {
        doHttp(call, "PUT", null, msg).close();
    }

    public void addHeader(IHTTPHeaderHandler handler) {
        HashMap<String, String> header = handler.makeHeader();
        for (Map.Entry<String, String> entry: header.entrySet()) {
            // Adding credentials makes the next request send them at once instead of waiting for a
            // 401.
            if (!needToSendAuth && "Authorization".equals(entry.getKey())) {
                needToSendAuth = true;
            }
            headers.put(entry.getKey(), entry.getValue());
        }
    }

    public void addHeader(String key, String value) {
        if (!needToSendAuth && "Authorization".equals(key)) {
            needToSendAuth = true;
        }
        headers.put(key, value);
    }
    protected void cloneCookies(List<String> cookies) {
        if (cookies != null) {
            // Only the first cookie parsed from each Set-Cookie value is kept. Because it is
            // stored under a null URI, getCookies returns it for every later request.
            for (String cookie : cookies)
                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
        }
    }


    protected HttpURLConnection setCookies(HttpURLConnection conn) {

        // All stored cookies go into one Cookie header, joined by "; ". No header is set when the
        // store is empty.
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        boolean first = true;
        if (cookies.size() > 0) {
            StringBuilder cookiesStr = new StringBuilder();
            for (HttpCookie cookie : cookies) {
                if (first) {
                    first = false;
                } else {
                    cookiesStr.append("; ");
                }
                cookiesStr.append(cookie);
            }
            conn.setRequestProperty("Cookie", cookiesStr.toString());
        }
        return conn;
    }

    protected HttpURLConnection prepareRequest(HttpURLConnection con, URL url) throws HTTPException {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (needToSendAuth || !"Authorization".equals(entry.getKey()))
                    con.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Connecting and reading each give up after 60 seconds, which surfaces from doHttp as an
        // IOException.
        con.setConnectTimeout(60 * 1000);
        con.setReadTimeout(60 * 1000);
        con = setCookies(con);
        return con;
    }

    protected URL makeURI(String serverUrl, String call, Map<String, String> params) throws URISyntaxException {
        StringBuilder url = new StringBuilder();
        int pos = serverUrl.indexOf("://");
        if (pos < 0 || pos > 6)
            url.append("http://");
        url.append(serverUrl);
        if (!serverUrl.endsWith("/")) {
            url.append('/');
        }
        url.append(call);
        boolean first = true;
        // Keys are added as is, and values are URL-encoded as UTF-8, in the map's iteration order.
        // The first pair gets '?' and later pairs get '&', so an empty map adds no query. Example:
        // {q="a b"} gives call?q=a+b.
        for (Map.Entry<String, String> entry: params.entrySet()) {
            if (first) {
                first = false;
                url.append('?');
            } else {
                url.append('&');
            }
            url.append(entry.getKey()).append('=');
            try {
                url.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                url.append(entry.getValue());
            }

        }

        try {
            return new URL(url.toString());
        } catch (MalformedURLException e) {
            throw new URISyntaxException(url.toString(), e.getMessage());
        }
    }


    protected URL makeURI(String url, String call) throws URISyntaxException {
        StringBuilder urlBuilder = new StringBuilder();
        int pos = url.indexOf("://");
        if (pos < 0 || pos > 6)
            urlBuilder.append("http://");
        urlBuilder.append(url);
        if (!url.endsWith("/")) {
            urlBuilder.append('/');
        }
        urlBuilder.append(call);

        try {
            return new URL(urlBuilder.toString());
        } catch (MalformedURLException e) {
            throw new URISyntaxException(urlBuilder.toString(), e.getMessage());
        }
    }

    protected void checkResponse() throws HTTPException, IOException {
        int code = client.getResponseCode();
        // Codes up to and including 300 pass. For the exception message, a Status response header
        // is preferred over the standard reason phrase.
        if (code > 300) {
            String message = client.getHeaderField("Status");
            if (message == null) {
                message = client.getResponseMessage();
            }
            throw new HTTPException(code, message);
        }
    }

}
