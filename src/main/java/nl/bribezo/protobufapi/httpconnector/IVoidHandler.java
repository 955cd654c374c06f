package nl.bribezo.protobufapi.httpconnector;

/**
 * VoidHandler defines an interface for
 * delivering the asynchronous result
 * if no typed result to generate
 */
public interface IVoidHandler {
    /**
     * Called on successful completion of an action
     * where the action produces no results.
     */
    public void onSuccess();

    /**
     * Accepts an exception resulting from an action.
     * @param e the exception raised by an action.
     */
    public void onError(Exception e);
}
