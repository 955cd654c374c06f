package nl.bribezo.goov_library.comm;

// Something wrong with main GoOV server?
public class ServerException extends Exception {
    /**
     * Common base so one catch clause covers all server failures, as SyncThread does.
     */
    public ServerException() {
        super();
    }
    public ServerException(Throwable throwable) {
        super(throwable);
    }
}
