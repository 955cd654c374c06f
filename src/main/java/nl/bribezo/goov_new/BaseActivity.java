/*
 * Base for the app's screens. On creation it takes the shared HTTP connector from the application
 * and replaces it when the server URL changes. It runs the fine-location permission flow, in which
 * PermissionHandler callbacks queue up and run once permission is granted. It also shows one alert
 * at a time with optional shortcuts into system settings, and loads button images from external
 * storage, queuing a download when one is missing. SyncThread fetches the traveler, synchronizes
 * local data, downloads missing images and stores two flags in preferences; SyncBroadcastReceiver
 * keeps at most one sync running per receiver.
 */
package nl.bribezo.goov_new;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_library.comm.ServerException;
import nl.bribezo.goov_library.comm.UnknownTravelerException;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DownloadQueueThread;
import nl.bribezo.goov_new.util.PermissionHandler;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Button images are stored as files named by their image id under IMAGES_DIRECTORY on external
     * storage.
     */
    public static final File BASE = new File(Environment.getExternalStorageDirectory() + "/GoOV3/");
    public static final String IMAGES_DIRECTORY = BASE + "/ButtonImages/";
    public static final File BASE_IMAGE = new File(IMAGES_DIRECTORY);

    public BaseApplication baseApp;
    /**
     * A copy of the application's connector reference; setServerUrl refreshes it after rebuilding
     * the application's connector.
     */
    public HTTPConnector httpConnector;
    public boolean isShowingResolution = false;
    /**
     * Set while a system permission request is open so that a second request is not started;
     * cleared when its result arrives.
     */
    protected boolean requestingPermissions = false;
    protected ArrayList<PermissionHandler> permissionHandlers = new ArrayList<>();
    /**
     * The last alert shown; checking isShowing on it blocks both a second alert and a permission
     * request while it is visible.
     */
    protected AlertDialog dialog;
    boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is attached, hence before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        baseApp = (BaseApplication) getApplication();
        httpConnector = baseApp.httpConnector;
        getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        // The hardware volume keys adjust the music stream on these screens.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1: when a child screen finishes with RESULT_OK, this screen also returns RESULT_OK
        // and closes, passing success back up the stack. Code 2: a resolution screen has returned,
        // and the queued permission handlers are run or denied.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }

                break;
            case 2:
                isShowingResolution = false;
                if (resultCode == RESULT_OK) {
                    grantPermission();
                } else {
                    denyPermission();
                }
                break;
        }
    }

    protected void setServerUrl(String serverURL) {
        SharedPreferences.Editor preferencesEditor = getSharedPreferences ("GoOVPreferences", Context.MODE_PRIVATE).edit();
        preferencesEditor.putString("ServerURL", serverURL);
        // commit writes synchronously and returns false on failure; the failure is only logged,
        // and the connector is still rebuilt for the new URL.
        if (! preferencesEditor.commit()) {
            Log.w("BaseActivity", "failed to write server URL to prefs");
        }

        baseApp.makeHttpConnector(serverURL);
        // Re-read because the field holds the old object after makeHttpConnector replaces the
        // application's connector.
        httpConnector = baseApp.httpConnector;
    }

    // Can throw security exception
    protected void call4Help() throws SecurityException {
        // ACTION_CALL dials at once and needs the CALL_PHONE permission; without it startActivity
        // throws the SecurityException declared above.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "000-0000000", null));
        startActivity(intent);

    }

    /**
     * A null or empty id returns the fallback. A missing file queues a download and returns the
     * fallback for now, so a later call can show the image. A file that fails to decode also
     * returns the fallback but queues nothing.
     */
    public Drawable getDrawable(String buttonImageId, int fallback) {
        Drawable drawable;
        if (buttonImageId != null
                && buttonImageId.length() != 0) {
            File image = new File(BASE_IMAGE, buttonImageId);
            if (image.exists()) {
                drawable = Drawable.createFromPath(image.getAbsolutePath());
                if (drawable != null) {
                    return drawable;
                }
            } else {
                DownloadQueueThread.downloadButtonImage(buttonImageId, this);
            }
        }
        //default picture
        drawable = getResources().getDrawable(fallback);

        return drawable;
    }

    public static void createFolders() {
        File folderPath = BASE_IMAGE;
        // The mkdirs result is ignored; a failure appears later as images never being found.
        if (!folderPath.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folderPath.mkdirs();
        }
    }

    public void checkLocationPermissions(PermissionHandler permissionHandler) {
        // Handlers with the identifier "dummy" are never queued, so the re-request in
        // onRequestPermissionsResult does not displace real handlers.
        if (!permissionHandler.identifier.equals("dummy"))
            addPermissionHandler(permissionHandler);
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // When a request is already open or an alert is showing, nothing is asked now; the
            // handler stays queued for the next grant.
            if (!requestingPermissions && (dialog == null || !dialog.isShowing())) {
                requestingPermissions = true;
                // Request code 20 must match the case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 20);
            }
        } else {
            // Already granted: all queued handlers run at once, including ones added by earlier
            // calls.
            grantPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 20: {
                requestingPermissions = false;
                // An empty result array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grantPermission();
                } else {
                    boolean showRequestPermissionRationale = false;
                    // The rationale check exists only from API 23; below that it stays false and
                    // the settings alert is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRequestPermissionRationale =
                                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    // After a denial, a false rationale means the system will not ask again, so
                    // the user is sent to app settings. Otherwise the permission is requested
                    // again at once. Neither branch calls denyPermission, so queued handlers keep
                    // waiting.
                    if (!showRequestPermissionRationale) {
                        showErrorAlert(R.string.no_location_permission_title,
                                R.string.no_location_permission_text, SettingAction.LOCATIONPERMISSION);
                    } else {
                        checkLocationPermissions(new PermissionHandler("dummy") {
                            @Override
                            public void onPermissionGranted() {
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    protected void grantPermission() {
        // Iterates over a copy because removePermissionHandler changes permissionHandlers while
        // the loop runs.
        ArrayList<PermissionHandler> handlers = new ArrayList<>(permissionHandlers);
        for (PermissionHandler permissionHandler : handlers) {
            // Removed before it runs: a handler may start a thread that asks again at once.
            removePermissionHandler(permissionHandler);
            permissionHandler.onPermissionGranted();
        }
    }

    private void denyPermission() {
        ArrayList<PermissionHandler> handlers = new ArrayList<>(permissionHandlers);
        for (PermissionHandler permissionHandler : handlers) {
            // Unlike grantPermission, each handler runs before it is removed.
            permissionHandler.onPermissionDenied();
            removePermissionHandler(permissionHandler);
        }
    }

    public void addPermissionHandler(PermissionHandler newHandler) {
        // Keeps one handler per identifier: with [A "map", B "sync"], adding C "map" leaves [B,
        // C]. The break is needed because the loop cannot go on after removing from the list it
        // iterates.
        for (PermissionHandler handler : permissionHandlers)
            if (handler.identifier.equals(newHandler.identifier)) {
                removePermissionHandler(handler);
                break;
            }
        permissionHandlers.add(newHandler);
    }

    public void removePermissionHandler(PermissionHandler handler) {
        // remove(Object) matches by equals, so only the first equal entry is dropped.
        if (permissionHandlers.contains(handler))
            permissionHandlers.remove(handler);
    }

    public void showErrorAlert(@StringRes final int rTitle, @StringRes final int rMessage, final SettingAction settingAction) {
        // While an alert is visible, further alerts are dropped rather than queued. runOnUiThread
        // lets worker threads call this method.
        if (dialog == null || !dialog.isShowing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dialogBuilder =
                            new AlertDialog.Builder(BaseActivity.this, R.style.AlertDialog);
                    dialogBuilder.setTitle(rTitle);
                    String message = getString(rMessage);

                    DialogInterface.OnClickListener listener;
                    // LOCATIONMODE opens the device location settings, and LOCATIONPERMISSION
                    // opens this app's details page. Both make the dialog non-cancelable, so it is
                    // closed only through its button. NONE adds an OK button and stays cancelable.
                    switch (settingAction) {
                        case LOCATIONMODE:
                            message += getString(R.string.location_settings_hint);
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            };
                            dialogBuilder.setPositiveButton(R.string.settings, listener);
                            dialogBuilder.setCancelable(false);
                            break;
                        case LOCATIONPERMISSION:
                            message += getString(R.string.location_settings_hint);
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            };
                            dialogBuilder.setPositiveButton(R.string.settings, listener);
                            dialogBuilder.setCancelable(false);
                            break;
                        case NONE:
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            };
                            dialogBuilder.setPositiveButton(R.string.ok, listener);
                            break;
                    }
                    dialogBuilder.setMessage(message);
                    // show() returns the dialog, which is stored so the isShowing checks see it.
                    dialog = dialogBuilder.show();
                }
            });
        }
    }

    /**
     * Inner class, so it uses the activity's preferences, context and error dialog; onDone runs
     * whatever the outcome.
     */
    protected class SyncThread extends Thread {
        final TravelerService travelerService;
        final Runnable onDone;

        public SyncThread(TravelerService travelerService, Runnable onDone) {
            super("Sync thread");
            this.travelerService = travelerService;
            this.onDone = onDone;
        }

        @Override
        public void run() {
            try {
                // Inner service classes need the outer instance, hence travelerService.new.
                TravelerService.Traveler travelerSrv = travelerService.new Traveler();
                Messages.TravelerSync user = travelerSrv.getTraveler();
                // A null traveler is reported as UnknownTravelerException, so it reaches the
                // ServerException dialog path.
                if (user == null) {
                    throw new UnknownTravelerException();
                }

                // DataManager returns the ids of button images it needs; each is downloaded one
                // after another on this thread before the flags are stored.
                List<String> missingImages = DataManager.synchronize(user, getApplicationContext());
                if (!missingImages.isEmpty()) {
                    TravelerService.ButtonImage imageSrv = travelerService.new ButtonImage();
                    for (String id : missingImages) {
                        DownloadQueueThread.downloadButtonImageBlocking(imageSrv, id);
                    }
                }

                Messages.Traveler traveler = user.getTraveler();
                SharedPreferences prefs = getSharedPreferences(
                        "GoOVPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("usr_show_checkin", traveler.getTraCheckinReminder());
                editor.putBoolean("user_show_chat_button", traveler.getTraShowChatButton());
                // apply writes in the background; the two flags come from the Traveler inside the
                // sync result.
                editor.apply();

            } catch (ServerException e) {
                // Server errors go to the shared dialog handler; any other exception is only
                // printed.
                ServerExceptionDialog.handle(BaseActivity.this, e);
            }
            catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the receiver's guard is always released.
                if(onDone != null) {
                    onDone.run();
                }
            }
        }
    }

    protected class SyncBroadcastReceiver extends BroadcastReceiver {
        /**
         * volatile because the sync thread clears it while onReceive reads it on the main thread.
         */
        volatile Thread syncThread = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only start a sync when none is running
            if (syncThread == null) {
                // A new TravelerService is made for each sync from the current connector, so a
                // server URL change applies to the next sync. The onDone callback resets the field
                // so a later broadcast can start another sync.
                syncThread = new SyncThread(new TravelerService(httpConnector), new Runnable() {
                    @Override
                    public void run() {
                        syncThread = null;
                    }
                });
                syncThread.start();
            }
        }
    }

    /**
     * Chooses which settings shortcut, if any, showErrorAlert puts on its button.
     */
    public enum SettingAction {
        LOCATIONMODE, LOCATIONPERMISSION, NONE
    }
}
