/*
 * Defines a checked exception, RpcException, which can carry an optional detail message.
 */
package nl.bribezo.protobufapi;

public final class MethodOptions {
    public static class RpcException extends Exception {
        public RpcException() {
            super();
        }

        public RpcException(String detailMessage) {
            super(detailMessage);
        }
    }
}
