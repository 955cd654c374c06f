/*
 * Builds an HTTP Basic Authorization header from the stored username and password, returning a new
 * single-entry map on each call.
 */
package nl.bribezo.protobufapi.httpconnector;

import android.util.Base64;

import java.util.HashMap;

/**
 * Handles authentication headers.
 */
public class HTTPAuthenticationHeaderHandler implements IHTTPHeaderHandler {
    private String username;
    private String password;

    /**
     * Taking name and password.
     *
     * @param username name
     * @param password password
     */
    public HTTPAuthenticationHeaderHandler(String username, String password) {
        this.username = username;
        this.password = password;
        makeHeader();
    }

    @Override
    public HashMap<String, String> makeHeader() {
        // Joins the two values with a colon and Base64-encodes the bytes with NO_WRAP, so no line
        // break lands inside the header value; getBytes uses the platform default charset.
        String encoding = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Authorization", "Basic " + encoding);
        return header;
    }
}
