package nl.bribezo.protobufapi.httpconnector;

/**
 * The server answered a call with an error status; the code and reason are kept for the caller.
 */
public class HTTPException extends Exception {
    private final int responseCode;
    private final String reason;

    public HTTPException(int responseCode, String reason) {
        super("HTTP " + responseCode + ": " + reason);
        this.responseCode = responseCode;
        this.reason = reason;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getReason() {
        return reason;
    }
}
