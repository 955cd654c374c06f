/*
 * Reads the demo server address from the string resources and returns it as the only entry of an
 * options array.
 */
package nl.bribezo.goov_new.demomode;

import android.content.Context;

import nl.bribezo.goov_new.R;

public class ServerOptions {

    public static String getServer(Context context) {
        return context.getResources().getString(R.string.demo_server);
    }

    public static String[] getOptions(Context context) {
        return new String[]{getServer(context)};
    }
}
