/*
 * Sets up the app process: on start it installs a crash handler and, if a server URL is
 * configured, builds the shared HTTP connector that other code reads through the public fields.
 * makeHttpConnector also fills the static context, attaches an authentication header built from
 * the device id and adds app name, version and no-cache headers. Until a URL is available,
 * httpConnector and context both stay null.
 */
package nl.bribezo.goov_new;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import nl.bribezo.goov_library.Device;
import nl.bribezo.goov_new.demomode.ServerOptions;
import nl.bribezo.goov_new.util.ListeningHttpConnector;
import nl.bribezo.protobufapi.httpconnector.HTTPAuthenticationHeaderHandler;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public class BaseApplication extends Application {

    public static Context context;
    public HTTPConnector httpConnector;
    public static Process logcatProcess = null;

    static StartActivity appRootActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The current default handler is captured before it is replaced, so the new SendCrashLog
        // handler receives it.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new SendCrashLog(oldHandler, this));
        String server_url = ServerOptions.getServer(getApplicationContext());
        Log.d("BaseApplication","Server URL: "+ server_url); 
        // With no configured server no connector is made here; makeHttpConnector is public and can
        // be called later with a URL.
        if (server_url != null) {
            makeHttpConnector(server_url);
        }
    }

    public void makeHttpConnector(String serverUrl ) {
        // The static context is assigned here rather than in onCreate, so it is only set once a
        // connector has been built.
        context = getApplicationContext();
        httpConnector = new ListeningHttpConnector(serverUrl, context);
        httpConnector.addHeader(new HTTPAuthenticationHeaderHandler(
                Device.getDeviceId(context),
                ""));
        httpConnector.addHeader("X-App-Name", getPackageName());
        // If the package lookup fails, only the version header is left out and the remaining
        // headers are still added.
        try {
            httpConnector.addHeader("X-App-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        httpConnector.addHeader("Cache-Control", "private, no-store, no-cache, must-revalidate");
        httpConnector.addHeader("Pragma", "no-cache");
    }
}
