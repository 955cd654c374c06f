/*
 * ServerException subtype that can carry a cause through its second constructor.
 */
package nl.bribezo.goov_library.comm;

public class ConnectionException extends ServerException {
    public ConnectionException() {
        super();
    }
    public ConnectionException(Throwable throwable) {
        super(throwable);
    }
}
