/*
 * ServerException subtype with only a no-argument constructor, so no cause is attached.
 */
package nl.bribezo.goov_library.comm;

public class TimeoutException extends ServerException {
    public TimeoutException() {
        super();
    }
}
