/*
 * Drives a settings screen with five actions: a manual sync with the server, a check for a newer
 * app build that downloads it and opens the package installer, clearing the stored active route
 * while telling the server it was aborted, a sample approaching-stop alert, and a fresh download
 * of every button image. onClick dispatches on the tapped view, and longer work runs on background
 * threads behind a cancellable progress dialog whose cancel interrupts that thread. Storage
 * permission requests use code 10 for images and 11 for the update download, and
 * onRequestPermissionsResult resumes the matching action once permission is granted. The update
 * flow shares checkUpdateThread and updateReadyListener between the activity, its UpdateThread and
 * a broadcast receiver. The current owner clears them when its flow ends, and onDestroy interrupts
 * and unregisters whatever is still held.
 */
package nl.bribezo.goov_new;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_library.comm.ServerException;
import nl.bribezo.goov_new.demomode.ServerOptions;
import nl.bribezo.goov_new.ui.new_layout.ButtonStandardImageBuilder;
import nl.bribezo.goov_new.util.ApproachingStopDialog;
import nl.bribezo.goov_new.util.CustomDialog;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.goov_new.util.DownloadQueueThread;
import nl.bribezo.protobufapi.httpconnector.TimeUtil;

public class PreferencesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built on the inherited httpConnector in onCreate and used by the sync thread, the route
     * abort notice and the image downloads; UpdateThread builds its own instance instead.
     */
    private TravelerService travelerService;
    /**
     * onClick matches the tapped view against these button layouts by reference, so each field
     * must hold the exact view that was given this activity as its click listener.
     */
    RelativeLayout preferencesButtonSynchronize;
    RelativeLayout preferencesButtonTestAlert;
    RelativeLayout preferencesButtonUpdateVersion;
    RelativeLayout preferencesButtonClearRoutes;
    RelativeLayout preferencesButtonGetImages;
    public Integer[] themes = {
            R.style.Theme_GoOV_Light,
            R.style.Theme_Holo_Hybrid_SubTab,
            R.style.Theme_GoOV_Dark,
    };
    /**
     * The update check the user is currently following, or null. Set when a check starts and
     * cleared when the check finds nothing newer, when closeDownloadDialog runs for this thread,
     * or in onDestroy. Callbacks compare it with their own thread before touching the download
     * dialog, so a replaced or destroyed check leaves the UI alone.
     */
    UpdateThread checkUpdateThread = null;
    /**
     * Receiver for download-complete and notification-click broadcasts. Only one is registered at
     * a time, on the UI thread, and it stays registered until closeDownloadDialog or onDestroy
     * removes it.
     */
    BroadcastReceiver updateReadyListener = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // Must exist before any click can arrive, because the sync, clear-routes and image
        // handlers all use it.
        travelerService = new TravelerService(httpConnector);

        preferencesButtonSynchronize = findViewById(R.id.preferences_button_synchronize);
        preferencesButtonSynchronize.setOnClickListener(this);
        // Gives the button layout its background, label and icon; the other four buttons below are
        // wired the same way.
        ButtonStandardImageBuilder.setValues(getApplicationContext(), preferencesButtonSynchronize, R.drawable.pref_button_background, R.string.pref_synchronize, R.drawable.pref_icon_synchronize);

        preferencesButtonUpdateVersion = findViewById(R.id.preferences_button_updateversion);
        preferencesButtonUpdateVersion.setOnClickListener(this);
        ButtonStandardImageBuilder.setValues(getApplicationContext(), preferencesButtonUpdateVersion,
                R.drawable.pref_button_background, R.string.pref_update_version,
                R.drawable.pref_icon_update);

        preferencesButtonClearRoutes = findViewById(R.id.preferences_button_clearRoutes);
        preferencesButtonClearRoutes.setOnClickListener(this);
        ButtonStandardImageBuilder.setValues(getApplicationContext(), preferencesButtonClearRoutes, R.drawable.pref_button_background, R.string.pref_clear_routes, R.drawable.pref_icon_clear_routes);

        preferencesButtonTestAlert = findViewById(R.id.preferences_button_testAlert);
        preferencesButtonTestAlert.setOnClickListener(this);
        ButtonStandardImageBuilder.setValues(getApplicationContext(), preferencesButtonTestAlert, R.drawable.pref_button_background, R.string.pref_test_alert, R.drawable.pref_icon_test_alert);

        preferencesButtonGetImages = findViewById(R.id.preferences_button_getImages);
        preferencesButtonGetImages.setOnClickListener(this);
        ButtonStandardImageBuilder.setValues(getApplicationContext(), preferencesButtonGetImages, R.drawable.pref_button_background, R.string.pref_get_images, R.drawable.pref_icon_get_images);

        // Fills in the version label, including any build flags, once the views exist.
        setVersionNumber();

        // A true "download" extra starts a forced check at once, which skips the version
        // comparison and downloads whatever build the server offers.
        boolean download = getIntent().getBooleanExtra("download", false);
        if(download) {
            checkUpdateThread = new UpdateThread(true);
            checkUpdateThread.start();
        }
    }

    @Override
    public void onDestroy() {
        // Interrupting lets run stop at its Thread.interrupted check before any download is
        // queued. Nulling the field makes later callbacks of that thread see that they are no
        // longer the current check.
        if(checkUpdateThread != null) {
            checkUpdateThread.interrupt();
            checkUpdateThread = null;
        }
        // The receiver was registered on this activity, so it has to be unregistered here, before
        // the activity goes away.
        if(updateReadyListener != null)
            unregisterReceiver(updateReadyListener);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        // Every tapped view gets the click animation before onClick decides which action it
        // triggers.
        Animation click = AnimationUtils.loadAnimation(this, R.anim.click);
        v.startAnimation(click);
        if (v == preferencesButtonSynchronize) {
            // Sync: SyncThread is given a runnable that dismisses the progress dialog, and
            // cancelling the dialog interrupts that thread.
            final ProgressDialog progress = new ProgressDialog(this, R.style.ProgressDialog);
            progress.setMessage(getResources().getString(R.string.busy));
            final SyncThread syncThread = new SyncThread(travelerService, new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    syncThread.interrupt();
                }
            });
            progress.show();
            syncThread.start();
        } else if (v == preferencesButtonUpdateVersion) {
            // Before a new check starts, every DownloadManager entry whose source URI equals the
            // update_url resource is inspected.
            DownloadManager dlManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = dlManager.query(new DownloadManager.Query());
            try {
                // A value of -1 means no blocking download was found. Otherwise it holds the
                // string resource to show; if several entries match, the last blocking one read
                // wins.
                int errorMessage = -1;
                int columnUri = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                String update_url = getResources().getString(R.string.update_url);
                while(cursor.moveToNext()) {
                    if(!update_url.equals(cursor.getString(columnUri)))
                        continue;
                    final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PENDING:
                            errorMessage = R.string.download_pending;
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            errorMessage = R.string.download_running;
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            errorMessage = R.string.download_paused;
                            break;
                        // Finished or failed downloads of the update URL are removed, so they
                        // neither block nor linger before a new attempt.
                        case DownloadManager.STATUS_SUCCESSFUL:
                        case DownloadManager.STATUS_FAILED:
                            dlManager.remove(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                            break;
                        default:
                            Log.w("PreferencesActivity", "Unknown download status: " + status);
                            break;
                    }
                }
                // A pending, running or paused download of the same URL ends the click here with a
                // message instead of starting a second check. The finally still closes the cursor
                // on this return.
                if(errorMessage != -1) {
                    CustomDialog dialog = new CustomDialog(this, getResources().getString(errorMessage), true, false, null, null);
                    dialog.setDefaultPositive();
                    dialog.show();
                    return;
                }
            } finally {
                cursor.close();
            }
            // This check is not forced, so it only downloads when the server reports a higher
            // version code than the installed one.
            checkUpdateThread = new UpdateThread(false);
            checkUpdateThread.start();
        } else if (v == preferencesButtonClearRoutes) {
            // The stored route is read before it is deleted, so its id is still available for the
            // abort notice.
            Messages.Route oldRoute = DataManager.restoreRoute("ActualRoute", getApplicationContext());
            boolean deleted = DataManager.deleteRoute("ActualRoute", getApplicationContext());
            // The server is told only when a route file was deleted and could also be read back as
            // a route. The dialog text below depends on deleted alone.
            if (deleted && oldRoute != null) {
                TravelerService.Route route = travelerService.new Route();
                // The builder reads the current leg and place ids from stored state before
                // clearPreferences runs on the next step.
                Messages.RouteStatusUpdate rsu = Messages.RouteStatusUpdate.newBuilder()
                        .setRstStatus("ABORTED")
                        .setRstRouId(oldRoute.getRouId())
                        .setRstChangedAt(TimeUtil.now())
                        .setRstRlgId(DataManager.getCurrentRouteLegId(getApplicationContext()))
                        .setRslPlcId(DataManager.getCurrentPlaceId(getApplicationContext()))
                        .build();
                DataManager.clearPreferences(getApplicationContext());
                // Sent without blocking the UI thread; the outcome goes to a DefaultResultHandler
                // tagged prefClearRoutes.
                route.sendRouteUpdateNonBlocking(rsu, new DefaultResultHandler("prefClearRoutes"));
            }
            String text = getString( deleted ? R.string.routes_cleared : R.string.no_route_to_clear );
            CustomDialog dialog = new CustomDialog(this, text, true, false, null, null);
            dialog.setDefaultPositive();
            dialog.show();
        } else if (v == preferencesButtonTestAlert) {
            // Shows the approaching-stop dialog with sample text, so the user can see what the
            // real alert looks like.
            final ApproachingStopDialog dialog = new ApproachingStopDialog(this, R.string.test_alert_text);
            dialog.show();
        } else if (v == preferencesButtonGetImages) {
            // The image refresh writes to external storage. Without that permission it first asks
            // with code 10, and onRequestPermissionsResult starts UpdateImages if the user grants
            // it.
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PreferencesActivity.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10);
            } else
                UpdateImages();
        } else
            finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Each request asks for the single WRITE_EXTERNAL_STORAGE permission, so only the first
        // result is checked. A denial, or an empty result from a cancelled request, does nothing.
        switch(requestCode) {
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    UpdateImages();
                break;
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 11 comes from startDownload. That check had already decided to download
                    // when the permission turned out to be missing, so the retry is forced rather
                    // than comparing versions again.
                    checkUpdateThread = new UpdateThread(true);
                    checkUpdateThread.start();
                }
                break;
        }
    }

    /**
     * Deletes the files in BASE_IMAGE, then downloads again every image id reachable from the
     * traveler's button menus. The work runs on a worker thread behind a cancellable progress
     * dialog.
     */
    private void UpdateImages() {
        final ProgressDialog progress = new ProgressDialog(this, R.style.ProgressDialog);
        progress.setMessage(getResources().getString(R.string.busy));
        final Thread imagesThread = new Thread("Images download thread") {
            @Override
            public void run() {
                try {
                    // listFiles returns null when the directory is missing or unreadable, which
                    // counts as nothing to delete. Subdirectories are skipped, and a single failed
                    // delete stops the whole refresh with an error.
                    File[] files = BASE_IMAGE.listFiles();
                    if(files != null) {
                        for (File file : files) {
                            if (file.isFile() && !file.delete()) {
                                errorDialog(R.string.images_delete_failed);
                                return;
                            }
                        }
                    }

                    Messages.TravelerSync travelerSync = DataManager.getTraveler(PreferencesActivity.this.getApplicationContext());
                    // A set, so that an image shared by several buttons is downloaded only once.
                    Set<String> images = new HashSet<>();
                    // Collects from the address, contact and help button lists of the stored
                    // traveler sync data.
                    gatherImages(travelerSync.getAdrButtonList(), images);
                    gatherImages(travelerSync.getContButtonList(), images);
                    gatherImages(travelerSync.getHelpButtonList(), images);
                    TravelerService.ButtonImage imageSrv = travelerService.new ButtonImage();
                    for(String id : images) {
                        // Images are downloaded one after another. The first failure shows an
                        // error and returns, leaving the remaining ids undownloaded.
                        if(!DownloadQueueThread.downloadButtonImageBlocking(imageSrv, id)) {
                            errorDialog(R.string.images_download_failed);
                            return;
                        }
                    }
                } catch (ServerException e) {
                    // Server errors from the image service go to the shared server-error dialog
                    // handler.
                    ServerExceptionDialog.handle(PreferencesActivity.this, e);
                } catch(FileNotFoundException e) {
                    // ErrnoException exists only from Lollipop on, hence the version guard. A
                    // FileNotFoundException caused by EACCES gets the storage-permission message;
                    // any other cause falls through to the generic images error.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Throwable cause = e.getCause();
                        if(cause instanceof ErrnoException) {
                            if(((ErrnoException) cause).errno == OsConstants.EACCES) { // Permission denied
                                errorDialog(R.string.storage_permission_denied);
                                return;
                            }
                        }
                    }
                    e.printStackTrace();
                    errorDialog(R.string.images_error);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorDialog(R.string.images_error);
                } finally {
                    // Runs on every exit, including the early returns after a failed delete or
                    // download, so the progress dialog never stays up.
                    progress.dismiss();
                }
            }

            // Recursive walk: a button with a menu target adds that menu's buttons as well, so
            // image ids are gathered from nested menus at any depth.
            private void gatherImages(List<Messages.Button> menu, Set<String> imageSet) {
                for(Messages.Button button : menu) {
                    if(button.hasButImageId())
                        imageSet.add(button.getButImageId());
                    if(button.hasButtonMenuTarget())
                        gatherImages(button.getButtonMenuTarget().getButtonList(), imageSet);
                }
            }

            // Called from the worker thread, so the error dialog is built and shown on the UI
            // thread instead.
            private void errorDialog(final int resString) {
                PreferencesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomDialog dialog = new CustomDialog(PreferencesActivity.this, getString(resString),
                                true, false, null, null);
                        dialog.setDefaultPositive();
                        dialog.show();
                    }
                });
            }
        };
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog interrupts the image worker thread.
                imagesThread.interrupt();
            }
        });
        progress.show();
        imagesThread.start();
    }

    /**
     * Sets the version name on the view, followed by flags for a non-release signature (c), a non-default
     * server (s) and an active logcat process (l).
     */
    public void setVersionNumber()
    {
        // The version label is expected in the activity_preferences layout set in onCreate.
        TextView versionText = findViewById(R.id.preferences_version_number);

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            String extra = "";
            // Compares the SHA-1 fingerprint of the certificate this build is signed with against
            // the release fingerprint; any mismatch adds c.
            if(!Arrays.equals(DataManager.RELEASE_FINGERPRINT, DataManager.getX509CertificateSHA1Fingerprint(this)))
                extra = extra+"c";
            // Adds s when the server chosen in ServerOptions differs from the default_server
            // resource.
            if(!getResources().getString(R.string.default_server).equals(ServerOptions.getServer(getApplicationContext())))
                extra = extra+"s";
            if(BaseApplication.logcatProcess != null)
                extra = extra+"l";
            // Example: version name 2.1, signed with another key and pointed at a non-default
            // server, shows as 2.1(cs). With no flags, the bare version name is shown.
            if(extra.length() == 0)
                versionText.setText(versionName);
            else
                versionText.setText(versionName + "(" + extra + ")");
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Without package info for this app, the label falls back to the no_version string.
            versionText.setText(R.string.no_version);
        }
    }

    /**
     * This Thread will be used to check the latest version number, provided by the GoOV server.
     * It will start showing an loading screen and finish it at the end of this thread. It will show
     * the result, whether your version is up-to-date or not.
     */
    private class UpdateThread extends Thread implements DialogInterface.OnCancelListener {
        /**
         * Created and shown by the constructor. run's finally dismisses it on the UI thread and
         * sets it to null.
         */
        ProgressDialog progress;
        /**
         * The downloading dialog, created on the UI thread once a download has been decided.
         * closeDownloadDialog dismisses it and clears this field.
         */
        CustomDialog dialog;
        /**
         * True skips the comparison with the installed version code, so whatever the server
         * reports is downloaded.
         */
        boolean force;
        /**
         * Id returned by DownloadManager.enqueue. The receiver ignores broadcasts for any other
         * id, and a restarted download overwrites it.
         */
        long downloadID;
        /**
         * Download source: the server's download URL when present and non-empty, otherwise the
         * update_url resource. startDownload reads it, including on restarts.
         */
        String url = null;

        /**
         * Shows the progress dialog at once, so it has to be constructed on the UI thread, as it
         * is in onCreate, onClick and onRequestPermissionsResult.
         */
        UpdateThread(boolean force) {
            super("Check updates");
            this.force = force;
            progress = new ProgressDialog(PreferencesActivity.this, R.style.ProgressDialog);
            progress.setMessage(getResources().getString(R.string.busy));
            progress.setOnCancelListener(this);
            progress.show();
        }
        /**
         * Called when the progress dialog is cancelled by the user; interrupts the check if it is still running.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (this.isAlive()) {
                this.interrupt();
            }
        }
        /**
         * Fetches the latest version number from the server. If it is newer than the installed version, or the
         * check is forced, the update is downloaded and the installer is opened once the download completes.
         */
        @Override
        public void run()
        {
            try
            {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Builds its own service instance from httpConnector for the calls made on this
                // thread.
                TravelerService travelerService = new TravelerService(httpConnector);
                TravelerService.Update update = travelerService.new Update();
                Messages.VersionData versionData;
                int version;
                try {
                    // Any failure while fetching the version, not only a server error, is wrapped
                    // in a ServerException for the shared handler and ends the check. The finally
                    // below still dismisses the progress dialog.
                    versionData = update.getLastestVersion(getResources().getString(R.string.app_module));
                    version = versionData.getVersionNumber();
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerExceptionDialog.handle(PreferencesActivity.this, new ServerException(e));
                    return;
                }
                // The latest version code is saved as lastVersion in GoOVPreferences whether or
                // not an update follows.
                SharedPreferences.Editor editor = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE).edit();
                editor.putInt("lastVersion", version);
                editor.apply();
                // Example: the server reports 42 and the installed versionCode is 42, so an
                // unforced check shows the up-to-date dialog. With 43, or with any value when
                // forced, it goes on to choose a download URL.
                if(!force && version <= pInfo.versionCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomDialog dialog = new CustomDialog(PreferencesActivity.this,
                                    PreferencesActivity.this.getResources().getString(R.string.version_up_to_date),
                                    true, false, null, null);
                            dialog.setDefaultPositive();
                            dialog.show();
                        }
                    });
                    // Releases the shared field only if no newer check has replaced this one.
                    if(checkUpdateThread == this)
                        checkUpdateThread = null;
                    return;
                } else if(versionData.hasDownloadUrl() && versionData.getDownloadUrl().length() > 0)
                    url = versionData.getDownloadUrl();
                else
                    url = getResources().getString(R.string.update_url);
                // Thread.interrupted clears the flag as it tests it. A cancel or onDestroy up to
                // this point ends the check before any dialog, receiver or download is set up.
                if(Thread.interrupted())
                    return;
                // The dialog and receiver are created on the UI thread, while startDownload below
                // runs on this worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A check that is no longer current, for instance after onDestroy nulled
                        // the field, sets up neither the dialog nor the receiver.
                        if(checkUpdateThread == UpdateThread.this) {
                            // The listener passed in calls closeDownloadDialog, which also
                            // unregisters the receiver, so a completion broadcast arriving
                            // afterwards is no longer handled.
                            dialog = new CustomDialog(PreferencesActivity.this,
                                    PreferencesActivity.this.getResources().getString(R.string.version_downloading),
                                    false, true,
                                    null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeDownloadDialog();
                                }
                            });
                            dialog.show();
                            // An already registered receiver is kept rather than registered a
                            // second time.
                            if(updateReadyListener == null) {
                                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                                filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                                updateReadyListener = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(final Context context, Intent intent) {
                                        // Broadcasts for other downloads, or without an id (which
                                        // defaults to -1 here), fail the comparison below and are
                                        // ignored.
                                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                                        if(id == downloadID) {
                                            String action = intent.getAction();
                                            if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                                                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                                // Looks up the finished download by its id. If no
                                                // row comes back, a failed download is reported and
                                                // the flow is closed.
                                                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
                                                if(!cursor.moveToFirst()) {
                                                    cursor.close();
                                                    Toast.makeText(PreferencesActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                                                    closeDownloadDialog();
                                                } else {
                                                    try {
                                                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                                        switch (status) {
                                                            // A completion broadcast that still shows an
                                                            // unfinished status is only logged; the dialog and
                                                            // receiver stay in place.
                                                            case DownloadManager.STATUS_PAUSED:
                                                            case DownloadManager.STATUS_PENDING:
                                                            case DownloadManager.STATUS_RUNNING:
                                                                Log.w("PreferencesActivity", "Unexpected download status: " + status);
                                                                return;
                                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                                // A successful download without a local file shows
                                                                // download_no_file and leaves the dialog open.
                                                                final String localuri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                                                if(localuri == null) {
                                                                    Toast.makeText(PreferencesActivity.this, R.string.download_no_file, Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                                try {
                                                                    // The dialog is closed and the receiver unregistered
                                                                    // before the installer opens. The platform package
                                                                    // installer is asked for first; if it is not found,
                                                                    // any app that can view an APK is tried.
                                                                    try {
                                                                        closeDownloadDialog();
                                                                        Intent openIntent = new Intent(Intent.ACTION_VIEW)
                                                                                .setDataAndType(Uri.parse(localuri), "application/vnd.android.package-archive")
                                                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                                .setPackage("com.android.packageinstaller");
                                                                        PreferencesActivity.this.startActivity(openIntent);
                                                                    } catch(ActivityNotFoundException e) {
                                                                        Log.w("PreferencesActivity", "ActivityNotFoundException when attempting install");
                                                                        Intent openIntent = new Intent(Intent.ACTION_VIEW)
                                                                                .setDataAndType(Uri.parse(localuri), "application/vnd.android.package-archive")
                                                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        PreferencesActivity.this.startActivity(openIntent);
                                                                    }
                                                                } catch(RuntimeException e) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(PreferencesActivity.this, R.string.install_failed, Toast.LENGTH_SHORT).show();
                                                                }
                                                                break;
                                                            case DownloadManager.STATUS_FAILED:
                                                                // For each failure reason, a reason-specific text is
                                                                // set on the dialog when this thread is still
                                                                // current, and closeDownloadDialog then runs.
                                                                final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                                                switch (reason) {
                                                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                                                        Log.e("PreferencesActivity", "Download failed (reason " + reason + ")");
                                                                        if(checkUpdateThread == UpdateThread.this)
                                                                            dialog.setText(R.string.download_error_http);
                                                                        closeDownloadDialog();
                                                                        break;
                                                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                                                        Log.e("PreferencesActivity", "Download failed (reason " + reason + ")");
                                                                        if(checkUpdateThread == UpdateThread.this)
                                                                            dialog.setText(R.string.download_error_space);
                                                                        closeDownloadDialog();
                                                                        break;
                                                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                                                        Log.e("PreferencesActivity", "Download failed (reason " + reason + ")");
                                                                        if(checkUpdateThread == UpdateThread.this)
                                                                            dialog.setText(R.string.download_error_no_storage);
                                                                        closeDownloadDialog();
                                                                        break;
                                                                    // The entry is removed and queued again, keeping the
                                                                    // dialog and receiver in place. startDownload stores
                                                                    // the new id, so the receiver matches the next
                                                                    // broadcast.
                                                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                                                        Log.w("PreferencesActivity", "Restarting download (reason " + reason + ")");
                                                                        // Restart the download
                                                                        downloadManager.remove(downloadID);
                                                                        boolean success = startDownload(downloadManager);
                                                                        // startDownload returns false when storage
                                                                        // permission is missing. It has then asked with code
                                                                        // 11, so the dialog is closed here, and a grant
                                                                        // starts a fresh forced check.
                                                                        if(!success)
                                                                            closeDownloadDialog();
                                                                        break;
                                                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                                                        Log.w("PreferencesActivity", "Restarting download (reason " + reason + ")");
                                                                        // Restart the download
                                                                        downloadManager.remove(downloadID);
                                                                        success = startDownload(downloadManager);
                                                                        if(!success)
                                                                            closeDownloadDialog();
                                                                        break;
                                                                    default:
                                                                        Log.e("PreferencesActivity", "Download failed (reason " + reason + ")");
                                                                        if(checkUpdateThread == UpdateThread.this)
                                                                            dialog.setText(R.string.download_failed);
                                                                        closeDownloadDialog();
                                                                }
                                                                break;
                                                            default:
                                                                Log.e("PreferencesActivity", "Unknown download status: " + status);
                                                                if(checkUpdateThread == UpdateThread.this)
                                                                    dialog.setText(R.string.download_failed);
                                                                closeDownloadDialog();
                                                                break;
                                                        }
                                                    } finally {
                                                        // Closes the cursor on every branch, including the
                                                        // early returns for unfinished status or a missing
                                                        // local file.
                                                        cursor.close();
                                                    }
                                                }
                                            } else if(action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                                                // A tap on the system download notification is only
                                                // logged.
                                                Log.w("PreferencesActivity", "Download clicked");
                                            }
                                        }
                                    }
                                };
                                registerReceiver(updateReadyListener, filter);
                            }
                        }
                    }
                });
                // Queues the download from this worker thread. Without storage permission it asks
                // for it with code 11 and returns false instead.
                boolean success = startDownload((DownloadManager) getSystemService(DOWNLOAD_SERVICE));
                // Closed on the UI thread, after the dialog and receiver that the post above sets up.
                if(!success)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeDownloadDialog();
                        }
                    });
            } catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit from run, including the early returns, and dismisses the
                // progress dialog on the UI thread. The null check guards against a second
                // dismiss.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                });
            }
        }

        /**
         * Ends the download flow: unregisters the shared receiver, releases checkUpdateThread if
         * this thread holds it, and dismisses this thread's dialog. It is called on the UI thread
         * from the receiver, the dialog listener and a posted runnable, and a repeated call finds
         * everything already cleared.
         */
        public void closeDownloadDialog() {
            if(updateReadyListener != null)
                unregisterReceiver(updateReadyListener);
            updateReadyListener = null;
            if(checkUpdateThread == this)
                checkUpdateThread = null;
            if(dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * Returns true only when a request was enqueued. The APK is written to a fixed file, and
         * downloadID is replaced with the new id.
         */
        private boolean startDownload(DownloadManager downloadManager) {
            boolean success = false;
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PreferencesActivity.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 11);
            } else {
                DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url))
                        .setMimeType("application/vnd.android.package-archive")
                        .setDestinationUri(getDestUri());
                downloadID = downloadManager.enqueue(downloadRequest);
                success = true;
            }
            return success;
        }

        private Uri getDestUri() {
            // Fixed destination under the public Downloads directory, so every update download
            // targets the same goov.apk path.
            return Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "goov.apk"));
        }
    }

}
