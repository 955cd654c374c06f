/*
 * Turns a ServerException into a user message and posts a non-cancelable OK dialog to the
 * activity's UI thread, so handle may be called from background threads. Connection problems get
 * the no-internet text: a ConnectionException, or an UnknownHostException as the cause.
 * Route-server errors and timeouts each get their own text. Anything else gets the generic error
 * text and also starts an error-log upload.
 */
package nl.bribezo.goov_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

import java.net.UnknownHostException;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_library.comm.ConnectionException;
import nl.bribezo.goov_library.comm.RouteServerException;
import nl.bribezo.goov_library.comm.ServerException;
import nl.bribezo.goov_library.comm.TimeoutException;

/**
 * Holds only static methods and is never instantiated.
 */
public abstract class ServerExceptionDialog {

    public static void handle(final Activity activity, ServerException e) {
        e.printStackTrace();
        String message;
        if (e instanceof ConnectionException) {
            message = activity.getResources().getString(R.string.noInternet);
        } else if (e instanceof RouteServerException) {
            message = activity.getResources().getString(R.string.route_server_error);
        } else if (e instanceof TimeoutException) {
            message = activity.getResources().getString(R.string.timeoutRouteServer);
        } else {
            // The cause is checked only here. An UnknownHostException wrapped in one of the
            // subclasses above still gets that subclass's message.
            Throwable exc = e.getCause();
            if(exc instanceof UnknownHostException){
                message = activity.getResources().getString(R.string.noInternet);
            } else {
                message = activity.getResources().getString(R.string.error);
                sendErrorLogTask(activity);
            }
        }
        final String passMessage = message;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped for a finishing activity, so no dialog is attached to a window that is
                // going away.
                if (!activity.isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(passMessage)
                            .setPositiveButton(R.string.ok, null)
                            .setCancelable(false);
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Reads the version name on the caller's thread, using placeholder text if the lookup fails,
     * and sends it as an ErrorLog from a new thread. The activity must be a BaseActivity, because
     * its httpConnector is reached through a cast. Send failures are only printed.
     */
    private static void sendErrorLogTask(final Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "NameNotFoundException";
        }
        final String passVersion = version;
        new Thread("Send error log thread"){
            @Override
            public void run() {
                TravelerService ts = new TravelerService(((BaseActivity)activity).httpConnector);
                TravelerService.Logging logging = ts.new Logging();
                try {
                    logging.sendErrorLog(Messages.ErrorLog.newBuilder()
                            .setErlVersion(passVersion)
                            .build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
