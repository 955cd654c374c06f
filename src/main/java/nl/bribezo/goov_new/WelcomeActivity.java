/*
 * Shows the home screen and sends clicks on its preferences, travel, contact and help buttons to
 * other screens. On creation it makes sure the base directory exists and, depending on the launch
 * extras, offers a certificate or update dialog; the positive button of either dialog opens the
 * preferences with a download request. Each resume rebuilds the toolbar greeting and the travel
 * button from the stored "ActualRoute". A route that ended long ago is deleted, reported as
 * EXPIRED and the preferences cleared, while a live route sets routeRunning so a travel click
 * resumes it. A local sync receiver is registered in onStart and unregistered in onStop,
 * interrupting its sync thread if one is still set.
 */
package nl.bribezo.goov_new;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_new.ui.new_layout.ButtonSquareBuilder;
import nl.bribezo.goov_new.util.CustomDialog;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DateUtil;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.goov_new.util.PermissionHandler;
import nl.bribezo.protobufapi.httpconnector.TimeUtil;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout travel;
    private RelativeLayout contact;
    private RelativeLayout help;

    private Button preferences;
    private TextView toolbarTitle;

    /**
     * Recomputed on every onResume: true only when a stored route exists that has not ended more
     * than two hours ago. It decides whether a travel click resumes RouteActivity or opens the
     * address menu.
     */
    private boolean routeRunning;

    /**
     * Holds the most recently built dialog so that StartDownload and the quit listener can dismiss
     * it; each new dialog replaces the previous reference.
     */
    private CustomDialog dialog;
    /**
     * Non-null only between onStart and onStop.
     */
    private SyncBroadcastReceiver receiver;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        preferences = findViewById(R.id.buttonPreferences);
        preferences.setOnClickListener(this);
        travel = findViewById(R.id.buttonTravel);
        travel.setOnClickListener(this);
        contact = findViewById(R.id.buttonContact);
        contact.setOnClickListener(this);
        help = findViewById(R.id.buttonHelp);
        help.setOnClickListener(this);

        // Sets the initial background, label and icon of each tile; onResume later overwrites the
        // travel tile's label and image.
        this.setViews();

        // create the base dir (if it doesn't exist yet)
        if (!BASE.exists()) {
            if (!BASE.mkdir()) {
                Log.w("WelcomeActivity", "Failed to create " + BASE.getAbsolutePath());
            }
        }

        // alert to notify user to update if needed
        boolean certProblem = getIntent().getBooleanExtra("certProblem", false);
        // A certificate problem takes precedence: the update dialog is considered only when that
        // flag is absent, so at most one of the two dialogs opens per creation.
        if (certProblem) {
            showCertificateDialog();
        } else {
            boolean download = getIntent().getBooleanExtra("download", false);
            if (download) {
                showUpdateDialog();
            }
        }
    }

    private void showUpdateDialog() {
        boolean force;
        // Any nonzero FORCE_UPDATES value selects the forced-update message; the buttons and the
        // StartDownload action are the same either way.
        if (DataManager.getSetting(this, "FORCE_UPDATES").getTrsInteger() != 0) {
            force = true;
        } else {
            force = false;
        }
        // The "no" button gets a null listener and "yes" runs StartDownload.
        dialog = new CustomDialog(this, getResources().getString(R.string.update_dialog_title), getResources().getString((force ? R.string.update_dialog_msg_force : R.string.update_dialog_msg_allow)), true, true, R.string.no, R.string.yes, null, new StartDownload());
        dialog.setDefaultPositive();
        dialog.show();
    }

    private void showCertificateDialog() {
        dialog = new CustomDialog(this, getResources().getString(R.string.cert_dialog_title),
                getResources().getString(R.string.cert_expired_dialog_msg_allow), true,
                true, R.string.no, R.string.yes, null, new StartDownload());
        dialog.setDefaultPositive();
        dialog.show();
    }

    @Override
    public void onResume() {
        // The "UserName" extra wins; the stored traveler's full name is used only when the extra
        // is absent, and the title is set only if one of them yields a name.
        String username = null;

        super.onResume();
        Intent receivedIntent = this.getIntent();
        Bundle extras = receivedIntent.getExtras();
        if (extras != null) {
            username = extras.getString("UserName");
        }
        if (username == null) {
            username = DataManager.getTraveler(getApplicationContext()).getTraveler().getTraNameFull();
        }
        if (username != null) {
            toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(String.format(getResources().getString(R.string.WARN_TITLE_PERS_WELCOME), username));
        }

        String travelButtonLabel;
        // Default travel image, kept unless a live route supplies the image of the button that
        // started it.
        Drawable btnDefBackground = getResources().getDrawable(R.drawable.button_def_border_drawable);
        Messages.Route actualRoute = DataManager.restoreRoute("ActualRoute", getApplicationContext());
        if (actualRoute != null) {
            long endRouteLeg = 0;
            try {
                // Uses the end time of the last leg. A route with no legs or an unparseable time
                // leaves endRouteLeg at 0, which the check below treats as not expired.
                endRouteLeg = DateUtil.parse(actualRoute.getLegs(actualRoute.getLegsCount() - 1).getRlgEndtime()).getTime();
            } catch (ParseException | IndexOutOfBoundsException pe) {
                pe.printStackTrace();
            }
            Date currentDate = new Date();
            // a route that ended more than two hours ago has expired
            if (endRouteLeg != 0 && ((currentDate.getTime() - endRouteLeg) > 7200000L)) {
                DataManager.deleteRoute("ActualRoute", getApplicationContext());

                //  send notification to server (if possible)
                TravelerService travelerService = new TravelerService(httpConnector);
                TravelerService.Route srvRoute = travelerService.new Route();
                // The status is built, reading the current leg and place ids from DataManager,
                // before clearPreferences runs two statements later.
                Messages.RouteStatusUpdate status = Messages.RouteStatusUpdate.newBuilder()
                        .setRstStatus("EXPIRED")
                        .setRstRouId(actualRoute.getRouId())
                        .setRstChangedAt(TimeUtil.now())
                        .setRstRlgId(DataManager.getCurrentRouteLegId(getApplicationContext()))
                        .setRslPlcId(DataManager.getCurrentPlaceId(getApplicationContext()))
                        .build();
                DataManager.clearPreferences(getApplicationContext()); // remove route history
                // Does not wait for the server; the outcome goes to a DefaultResultHandler tagged
                // with this method's name.
                srvRoute.sendRouteUpdateNonBlocking(status, new DefaultResultHandler("WelcomeActivity.onResume"));

                travelButtonLabel = getResources().getString(R.string.button_traveler_labels_6);
                routeRunning = false;
            } else {
                // For a live route the tile shows the destination address name and the image of
                // the button saved as "clickedButton", with the default border drawable passed as
                // the alternative.
                Messages.Button button = DataManager.restoreButton("clickedButton", getApplicationContext());
                travelButtonLabel = actualRoute.getAddressTo().getAdrName();
                btnDefBackground = getDrawable(button.getButImageId(), R.drawable.button_def_border_drawable);
                routeRunning = true;
            }
        } else {
            travelButtonLabel = getResources().getString(R.string.button_traveler_labels_6);
            routeRunning = false;
        }

        ButtonSquareBuilder.updateLabel(travel, travelButtonLabel);
        ButtonSquareBuilder.updateImage(travel, btnDefBackground);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listens only for the XSYNC_SYNC action, and only on local broadcasts within the app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nl.bribezo.goov_new.XSYNC_SYNC");
        this.receiver = new SyncBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
    }

    @Override
    public void onStop() {
        // The sync thread is interrupted before unregistering so that no sync keeps running after
        // the screen stops; nulling the receiver makes a repeated onStop do nothing.
        if (this.receiver != null) {
            if (this.receiver.syncThread != null) {
                // sync still running -> stop it!
                this.receiver.syncThread.interrupt();
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Every button plays the same fade animation before acting.
        Animation animButtonIn = AnimationUtils.loadAnimation(this, R.anim.alpha_button);
        if (v == preferences) {
            preferences.startAnimation(animButtonIn);
            intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        } else if (v == travel) {
            travel.startAnimation(animButtonIn);
            if (routeRunning) {
                // Resuming needs location permission; RouteActivity is started only from the
                // granted callback.
                checkLocationPermissions(new PermissionHandler("resumeRoute") {
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(WelcomeActivity.this, RouteActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                // First check update requirement
                if (DataManager.getSetting(this, "FORCE_UPDATES").getTrsInteger() != 0) {
                    // Update gate: it applies only when FORCE_UPDATES is nonzero and a lastVersion
                    // above 0 is stored. For example, with lastVersion 42 and installed
                    // versionCode 40, the update dialog opens and the address menu does not; with
                    // 42 installed the menu opens. A failed package lookup also falls through to
                    // the menu.
                    int lastVersion = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE).getInt("lastVersion", 0);

                    if (lastVersion > 0) {
                        try {
                            int currVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                            if (currVersion < lastVersion) {
                                showUpdateDialog();
                                return;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                intent = new Intent(this, AddressMenuActivity.class);
                startActivity(intent);
            }
        } else if (v == contact) {
            contact.startAnimation(animButtonIn);
            intent = new Intent(this, ContactMenuActivity.class);
            startActivity(intent);
        } else if (v == help) {
            help.startAnimation(animButtonIn);
            intent = new Intent(this, HelpMenuActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Confirming dismisses the dialog and returns to StartActivity with CLEAR_TOP and the EXIT
        // extra; the negative button has no listener.
        dialog = new CustomDialog(this, getResources().getString(R.string.DIALOG_QUIT_TITLE), null, true, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(WelcomeActivity.this, StartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }
        }, null);
        dialog.show();
    }

    /**
     * Declares its own locals with the same names as the fields; the fields set in onCreate are
     * not changed here.
     */
    public void setViews() {
        RelativeLayout travel = findViewById(R.id.buttonTravel);
        ButtonSquareBuilder.setValues(getApplicationContext(), travel, R.drawable.button_background_drawable, R.string.button_traveler_labels_6, R.drawable.button_def_border_drawable, true);

        RelativeLayout contact = findViewById(R.id.buttonContact);
        ButtonSquareBuilder.setValues(getApplicationContext(), contact, R.drawable.button_background_c_drawable, R.string.button_traveler_labels_1, R.drawable.button_help_border_drawable, true);

        RelativeLayout help = findViewById(R.id.buttonHelp);
        ButtonSquareBuilder.setValues(getApplicationContext(), help, R.drawable.button_help_background_drawable, R.string.button_traveler_labels_3, R.drawable.button_help_fill_drawable, true);
    }

    // opens the preferences with a download request and closes the popup dialog
    private class StartDownload implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WelcomeActivity.this, PreferencesActivity.class);
            intent.putExtra("download", true);
            startActivity(intent);
            // Dismisses whichever dialog the field holds at click time, which is the one owning
            // this listener because each show assigns the field first.
            dialog.dismiss();
        }
    }
}
