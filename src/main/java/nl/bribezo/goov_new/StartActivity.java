/*
 * Entry screen that checks the device against the server every time it resumes. Without a
 * connector it first lets the user pick a server. Otherwise a single background thread fetches the
 * traveler. An unknown device (null traveler, HTTP 401 or 403) gets a registration dialog showing
 * its grouped device id. A known device has its data synchronized, missing button images queued
 * and preferences saved, then moves on to WelcomeActivity. Resuming also uploads and deletes crash
 * log files left by SendCrashLog.
 */
package nl.bribezo.goov_new;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_library.comm.ConnectionException;
import nl.bribezo.goov_library.comm.ServerException;
import nl.bribezo.goov_library.comm.StreamUtil;
import nl.bribezo.goov_new.demomode.ServerOptions;
import nl.bribezo.goov_new.util.CustomDialog;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DownloadQueueThread;
import nl.bribezo.protobufapi.MethodOptions;
import nl.bribezo.protobufapi.httpconnector.HTTPException;

public class StartActivity extends BaseActivity {

    /**
     * Shared between the UI thread and the verification thread, and both of them dismiss it.
     */
    ProgressDialog progress;
    /**
     * Kept so that verify starts no second run while one is still alive.
     */
    Thread verificationThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published so ToFrontActivity can tell the app is running and launch from this activity.
        BaseApplication.appRootActivity = this;

        Intent intent = getIntent();
        // An EXIT extra finishes the activity at once without setting a layout. Android then skips
        // onStart and onResume, so no verification runs.
        boolean exit = intent.getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
        } else {
            setContentView(R.layout.activity_start);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen re-verifies. The alive check in verify
        // keeps runs from overlapping.
        verify();
        sendErrorLogTask();
    }

    /**
     * Click handler; it triggers the same verification as a resume.
     */
    public void connect(View view) {
        verify();
    }

    private void verify() {
        if (httpConnector != null) {
            // Reuses a dialog that is still showing, so repeated calls do not stack progress
            // dialogs.
            if(progress == null || !progress.isShowing()) {
                progress = new ProgressDialog(StartActivity.this, R.style.ProgressDialog);
                progress.setMessage(getResources().getString(R.string.progressDialogConnect));
                progress.setCancelable(false);
                progress.show();
            }

            final TravelerService travelerService = new TravelerService(httpConnector);
            final TravelerService.Traveler travelerSvc = travelerService.new Traveler();

            //Run in a separate thread
            if(verificationThread == null || !verificationThread.isAlive()) {
                verificationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Messages.TravelerSync user = travelerSvc.getTraveler();
                            // A null traveler is handled like an unknown device: the progress
                            // dialog closes and registration is shown.
                            if (user == null) {
                                progress.dismiss();
                                registerDevice();
                            } else {
                                // Each id returned by synchronize is handed to
                                // DownloadQueueThread.
                                List<String> missingImages = DataManager.synchronize(user, getApplicationContext());

                                for(String id : missingImages){
                                    DownloadQueueThread.downloadButtonImage(id, StartActivity.this);
                                }

                                SharedPreferences prefs = StartActivity.this.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                Messages.Traveler traveler = user.getTraveler();
                                editor.putBoolean("usr_show_checkin", traveler.getTraCheckinReminder());
                                editor.putBoolean("user_show_chat_button", traveler.getTraShowChatButton());

                                Intent intent = new Intent(StartActivity.this, WelcomeActivity.class);
                                intent.putExtra("UserName", user.getTraveler().getTraNameFull());

                                try {
                                    // Any failure in the lookup or the update request is swallowed
                                    // so WelcomeActivity still opens, and lastVersion is then left
                                    // unchanged. Example: installed 11 and server 12 sets the
                                    // download extra, while 12 and 12 does not.
                                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                                    int serverVersionCode;

                                    TravelerService.Update update = travelerService.new Update();
                                    serverVersionCode = update.getLastestVersion(getResources().getString(R.string.appID)).getVersionNumber();

                                    editor.putInt("lastVersion", serverVersionCode);

                                    if (serverVersionCode > versionCode) {
                                        intent.putExtra("download", true);
                                    }
                                } catch (Exception e) {

                                }
                                // commit writes synchronously, before WelcomeActivity is started,
                                // so that screen can read the new values.
                                editor.commit();

                                boolean certProblem = DataManager.checkCertificateProblem(StartActivity.this);
                                if (certProblem)
                                    intent.putExtra("certProblem", true);

                                startActivity(intent);
                                progress.dismiss();
                            }
                        } catch (URISyntaxException e) {
                            // Only printed; the finally block still closes the progress dialog.
                            e.printStackTrace();
                        } catch (MethodOptions.RpcException e) {
                            // RPC failures are wrapped as ConnectionException, so the user sees
                            // the no-internet message.
                            ServerExceptionDialog.handle(StartActivity.this, new ConnectionException(e));
                        } catch (HTTPException e) {
                            // 401 and 403 mean the device is unknown to the server, so
                            // registration is shown. Other codes show the server error dialog.
                            if(e.getResponseCode() == 403 || e.getResponseCode() == 401) {
                                registerDevice();
                                progress.dismiss();
                            } else {
                                Log.e("StartActivity", "Http "+e.getResponseCode()+": "+e.getReason());
                                ServerExceptionDialog.handle(StartActivity.this, new ServerException(e));
                            }
                        } finally {
                            // Runs after every outcome, including exceptions not caught above.
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                    }
                });
                verificationThread.start();
            }
        } else {
            // Without a connector the user picks a server from ServerOptions. Choosing one calls
            // setServerUrl and reruns verify, which comes back here while httpConnector is still
            // null.
            AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this, R.style.ProgressDialog);
            builder.setTitle("Select server");
            builder.setCancelable(false);
            final String[] servers = ServerOptions.getOptions(this);
            builder.setItems(servers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setServerUrl(servers[which]);
                    dialog.dismiss();
                    verify();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Called from the verification thread, so it builds the text here and posts the dialog to the
     * UI thread. getDeviceId must return at least 12 characters, or substring throws. Example:
     * 0123456789abcdef becomes 0123-4567-89AB-CDEF.
     */
    private void registerDevice(){
        createFolders();

        final String message = getResources().getString(R.string.registerDevice);
        String devkey = DataManager.getDeviceId(this);
        String sub1 = devkey.substring(0, 4).toUpperCase(Locale.US);
        String sub2 = devkey.substring(4, 8).toUpperCase(Locale.US);
        String sub3 = devkey.substring(8, 12).toUpperCase(Locale.US);
        String sub4 = devkey.substring(12, devkey.length()).toUpperCase(Locale.US);
        final String devkeyTotal = sub1 + "-" + sub2 + "-" + sub3 + "-" + sub4;
        final String formatMessage = String.format(message, "");

        runOnUiThread(new Runnable() {
            public void run() {
                // The positive button retries verify. The negative button calls for help, first
                // asking for CALL_PHONE with request code 31, which onRequestPermissionsResult
                // answers.
                final CustomDialog alert = new CustomDialog(StartActivity.this, getResources().getString(R.string.unregisteredDevice), formatMessage + devkeyTotal, true, true, R.string.startAgain, R.string.call_center, null, null);
                alert.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        verify();
                    }
                });
                alert.setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        if (ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 31);
                        } else {
                            try {
                                call4Help();
                            } catch (SecurityException e) { }
                        }
                    }
                });
                alert.setCancelable(true); //pressing back will now finish()
                alert.setCanceledOnTouchOutside(false); //pressing outside the dialog will not finish()
                alert.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles request 31 from the registration dialog. Both outcomes call call4Help, but only
        // the not-granted path catches a SecurityException from it.
        switch (requestCode) {
            case 31: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call4Help();
                } else {
                    try{
                        call4Help();
                    } catch (SecurityException e) { }
                }
                break;
            }
        }
    }

    /**
     * Sends the crash reports that SendCrashLog left in files, off the UI thread, and deletes each
     * file once the server has it.
     */
    private void sendErrorLogTask() {
        // Resolved on the calling thread; these are the two places SendCrashLog writes to.
        final File[] dirs = {Environment.getExternalStorageDirectory(), getFilesDir()};
        new Thread("Send crash logs thread") {
            @Override
            public void run() {
                TravelerService.Logging logging = new TravelerService(httpConnector).new Logging();
                for (File dir : dirs) {
                    File[] files = dir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File d, String name) {
                            // Matches the names SendCrashLog gives its files.
                            return name.startsWith("GoOV_crashlog") && name.endsWith(".txt");
                        }
                    });
                    // listFiles returns null when the directory is missing or unreadable, so that
                    // directory is skipped.
                    if (files == null) continue;
                    for (File file : files) {
                        try (FileInputStream in = new FileInputStream(file)) {
                            // The version is looked up for each file, so a lookup failure skips
                            // only that file.
                            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            logging.sendErrorLog(Messages.ErrorLog.newBuilder()
                                    .setErlVersion(version)
                                    .setErlError(StreamUtil.readStream(in))
                                    .build());
                            // Reached only when sendErrorLog returns normally. A file that fails
                            // stays on disk and is tried again on the next resume.
                            file.delete();
                        } catch (Exception e) {
                            Log.w("StartActivity", "crash log " + file + " not sent", e);
                        }
                    }
                }
            }
        }.start();
    }
}
