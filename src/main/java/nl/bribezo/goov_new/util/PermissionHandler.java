/*
 * Callback pair for a permission check, labelled by an identifier; denial does nothing unless
 * overridden.
 */
package nl.bribezo.goov_new.util;

public abstract class PermissionHandler {
    public String identifier;

    public PermissionHandler(String identifier) {
        this.identifier = identifier;
    }

    public abstract void onPermissionGranted();
    public void onPermissionDenied() {};
}
