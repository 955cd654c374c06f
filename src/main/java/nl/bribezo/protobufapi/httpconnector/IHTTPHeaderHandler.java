package nl.bribezo.protobufapi.httpconnector;

import java.util.HashMap;

/**
 * Produces the entries of an HTTP header.
 */
public interface IHTTPHeaderHandler {


    /**
     * @return The HashMap with the key value pairs that will be written to an HTTP/HTTPS header
     */
    public HashMap<String, String> makeHeader();
}
