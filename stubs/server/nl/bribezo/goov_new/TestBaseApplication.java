/*
 * Stand-in for the phone's provisioning of the device: every phone has an ANDROID_ID, which
 * Robolectric leaves empty. Robolectric runs this in place of BaseApplication (the name is its
 * convention), so the id is there before BaseApplication.onCreate reads it.
 */
package nl.bribezo.goov_new;

import android.provider.Settings;

public class TestBaseApplication extends BaseApplication {

    /** The id of this phone; the server stand-in's data registers it. */
    public static final String ANDROID_ID = "5e1f0c7a9b2d4c36";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        super.onCreate();
    }
}
