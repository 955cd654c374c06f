/*
 * Guides a traveler through a saved route, one step screen at a time. On creation it restores the
 * route, registers local broadcasts, binds DestinationAlarmService and starts location updates. A
 * background thread then turns each leg into an ordered list of step fragments (walk, optional
 * check-in, clock, stops, optional check-out), with a parallel list of strip icons; the UI thread
 * builds the icon strip and opens the saved step. goToNextFragment is the hub: it swaps the
 * fragment, highlights and scrolls the icon strip, persists the step, sends a status, and starts
 * or resets the stop alarm. A 15-second timer posts the latest position, and broadcasts drive
 * check-in advances, syncs and delay reloads or recalculations.
 */
package nl.bribezo.goov_new;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_new.fragment.CheckInOutFragment;
import nl.bribezo.goov_new.fragment.ClockFragment;
import nl.bribezo.goov_new.fragment.RouteDestReachedFragment;
import nl.bribezo.goov_new.fragment.RouteMenuFragment;
import nl.bribezo.goov_new.fragment.RouteStepBaseFragment;
import nl.bribezo.goov_new.fragment.StopsFragment;
import nl.bribezo.goov_new.fragment.WalkFragment;
import nl.bribezo.goov_new.ui.new_layout.SquareRelativeLayout;
import nl.bribezo.goov_new.util.ApproachingStopDialog;
import nl.bribezo.goov_new.util.CustomDialog;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DateUtil;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.goov_new.util.DescriptionUtil;
import nl.bribezo.goov_new.util.LocationConnector;
import nl.bribezo.goov_new.util.MapModality;
import nl.bribezo.goov_new.util.PlaceUtil;
import nl.bribezo.goov_new.util.ProgressCalculator;
import nl.bribezo.goov_new.util.RouteUtils;
import nl.bribezo.protobufapi.httpconnector.IResultHandler;
import nl.bribezo.protobufapi.httpconnector.TimeUtil;

public class RouteActivity extends BaseActivity
        implements RouteStepBaseFragment.POnClickListener,
        LocationConnector.SimpleLocationListener
{
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy, so every
     * use below checks it for null first.
     */
    private DestinationAlarmService alarmService = null;
    /**
     * Result of bindService; onDestroy unbinds only when this is true, whether or not the
     * connection ever arrived.
     */
    private boolean bindSuccess = false;

    private Messages.Route route;          // this is a local (on the mobile) route
    /**
     * Position in fragmentsForStep of the step being shown. It is restored from the "current_step"
     * preference. A value equal to the list size means the destination-reached screen.
     */
    private int idxFragment = 0;
    /**
     * indexIcon of the fragment last activated. Because indexIcon advances once per leg, it serves
     * both as a leg index into route and as a child index into the icon strip.
     */
    private int idxIcon = 0;
    /**
     * Only updated when idxIcon is below the leg count; read through getIdxCurrentLeg.
     */
    private int idxCurrentLeg = 0;         // idx of RouteLeg in current step
    /**
     * Holds the one custom dialog at a time (recalculate, approaching stop, route adjusted,
     * GetRouteThread's dialog); closeDialog dismisses it before a new one is assigned.
     */
    private Dialog dialog = null;

    /**
     * Set only by showAdjustedDialog, kept apart from dialog so closeDialog can dismiss both.
     */
    private AlertDialog adjustedDialog = null;

    /**
     * Incremented before each fragment is created, so the first fragment gets 0 and every
     * fragment's index equals its position in fragmentsForStep.
     */
    private int index = - 1;               // counter for the fragments created so far
    /**
     * Incremented once per leg: at the WalkFragment for walking legs, and at the ClockFragment for
     * riding legs. It starts at -1 so the first leg gets icon 0.
     */
    private int indexIcon = - 1;
    private StepNavigation stepNavigation;
    private Toolbar toolbar;
    private HorizontalScrollView horizontalScroll;
    private SquareRelativeLayout toolbarLeftButton;
    private SquareRelativeLayout toolbarRightButton;
    private TextView toolbarTitle;
    /**
     * The two header lines above the fragment; goToNextFragment and goToOverview fill them from
     * the fragment's timeAndInformation and transportDestination.
     */
    TextView tabText1;
    TextView tabText2;

    /**
     * Toggled by the toolbar's left button to switch between the route menu and the current step.
     */
    boolean isMenuHidden = true;
    /**
     * True from onResume to onPause. Broadcast handling uses it to choose between acting at once
     * and deferring the work to onResume.
     */
    private boolean isInForeground = false;
    /**
     * Set when a check-in broadcast arrives while paused; onResume then advances one fragment and
     * clears it.
     */
    private boolean goToNextFragmentOnResume = false;
    /**
     * When non-null, onResume feeds this intent to broadcastReceiver as if it had just arrived.
     */
    private Intent intentOnResume = null;
    private boolean registeredReceivers = false;
    /**
     * Deferred work from XSYNC_DELAY handling. onResume runs it once on the UI thread, then clears
     * it.
     */
    private Runnable onResumeRunnable;
    private LocationConnector updatesLocations;
    /**
     * Latest position from onLocation, read by updateRunnable.
     */
    private Location currentLocation;
    private Handler updateHandler;
    /**
     * Compared by reference in updateRunnable, so the same Location object is never posted twice.
     */
    private Location lastSentLocation;
    /**
     * Blocks overlapping delay fetches. It is cleared only on a parse failure or a network error,
     * so after a successful fetch this instance ignores further delay broadcasts.
     */
    private boolean workingOnDelay = false;
    private TravelerService travelerService;

    /**
     * Flat, ordered list of every step screen for all legs, filled by getFragmentsForStep in leg
     * order. Each fragment's index equals its position here.
     */
    private ArrayList<RouteStepBaseFragment> fragmentsForStep = new ArrayList<>();

    /**
     * One entry per fragment in fragmentsForStep, in the same order. Only WalkFragment and
     * StopsFragment entries are non-null, so each leg contributes exactly one icon.
     */
    private ArrayList<StepNavigationData> iconsForRouteSteps = new ArrayList<>();

    private Thread heartBeatThread = null;

    /**
     * On connection it takes the service from its LocalBinder and hands it this activity.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            final DestinationAlarmService.LocalBinder binder = (DestinationAlarmService.LocalBinder) serviceBinder;
            alarmService = binder.getService();
            alarmService.giveRouteActivity(RouteActivity.this);
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            alarmService = null;
            Log.e("RouteActivity", "DestinationAlarmService disconnected");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // May be null when no route is stored. Then no fragments are built, and the first
        // goToNextFragment(0) lands on the destination-reached screen, since 0 >= the empty list
        // size.
        route = DataManager.restoreRoute("ActualRoute", this);
        setContentView(R.layout.route_activity_new);

        // Shared TravelerService used by finishTrip and delay handling; other paths create their
        // own from httpConnector.
        travelerService = new TravelerService(httpConnector);


        // Position updates are delivered to onLocation. onDestroy cancels them and nulls this
        // field.
        updatesLocations = new LocationConnector(20 * 1000, 30, this);
        updatesLocations.requestUpdates(this, getApplicationContext());

        // broadcastReceiver handles TO_FRONT, XSYNC_SYNC and XSYNC_DELAY by name; any other action
        // reaches its final logging branch.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("nl.bribezo.goov_new.TO_FRONT");
        filter.addAction("nl.bribezo.goov_new.XSYNC_SYNC");
        filter.addAction("nl.bribezo.goov_new.XSYNC_DELAY");
        filter.addAction("nl.bribezo.goov.RELOAD_ROUTE");
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
        // Lets onDestroy unregister exactly once.
        registeredReceivers = true;
        SharedPreferences preferences = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        // Resumes at the step last persisted by goToNextFragment, so a restarted or recreated
        // activity reopens the same screen.
        idxFragment = preferences.getInt("current_step", 0);
        AnimationUtils.loadAnimation(this, R.anim.listview_anim);
        toolbar = findViewById(R.id.toolbar);
        // Content insets are removed on API 21 and up so the square buttons and title can reach
        // the toolbar's edges.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarLeftButton = findViewById(R.id.toolbarLeftButton);
        toolbarLeftButton.setKeep(SquareRelativeLayout.KEEP_HEIGHT);
        toolbarLeftButton.setBackgroundResource(R.drawable.ic_close_box_64dp);
        // First press shows RouteMenuFragment. A second press re-shows the current step with
        // changeStep false, which only swaps the screen and leaves activation, preferences, status
        // and the alarm unchanged.
        toolbarLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isMenuHidden)
                {
                    isMenuHidden = false;
                    showMenu();
                } else
                {
                    isMenuHidden = true;
                    goToNextFragment(idxFragment, false, false);
                }
            }
        });
        toolbarRightButton = findViewById(R.id.toolbarRightButton);
        toolbarRightButton.setKeep(SquareRelativeLayout.KEEP_HEIGHT);
        toolbarRightButton.setBackgroundResource(R.drawable.ic_help_58px);
        // Opens the help menu without the UserName extra, unlike callHelp.
        toolbarRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), HelpMenuActivity.class);
                startActivity(intent);
            }
        });
        tabText1 = findViewById(R.id.timeAndInformation);
        tabText2 = findViewById(R.id.transportDestination);
        // BIND_AUTO_CREATE creates the service if needed; the alarmService field stays null until
        // onServiceConnected runs.
        bindSuccess = this.bindService(new Intent(this, DestinationAlarmService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bindSuccess)
        {
            Log.e("RouteActivity", "Binding to DestinationAlarmService failed");
        }
        // A non-null savedInstanceState marks a recreation. It is passed down as screenRotating,
        // so a recreated StopsFragment does not restart the stop watch.
        new LoadFragmentsThread(savedInstanceState != null).start();  // this creates the fragments and updates the display from that

        // The first location post happens 15 s after creation, then every 15 s until onDestroy.
        startUpdateTimer();


        String message;
        // Only the "ADJUSTED" value of the show_dialog extra triggers a dialog; any other value or
        // a missing extra is ignored.
        if ((message = this.getIntent().getStringExtra("show_dialog")) != null)
        {
            if (message.equals("ADJUSTED"))
            {
                showAdjustedDialog();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Open dialogs are dismissed so they do not outlive the activity's window.
        closeDialog();
        if (heartBeatThread != null)
        {
            heartBeatThread.interrupt();
        }
        if (registeredReceivers)
        {
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            registeredReceivers = false;
        }

        if (syncThread != null)
        {
            syncThread.interrupt();
        }

        // isFinishing separates a real exit from a configuration change. Pending alarm intents are
        // cancelled only on a real exit, so a rotation keeps them.
        if (isFinishing())
        {
            Log.d("RouteActivity", "finishing activity");
            DestinationAlarmService.cancelAnyPendingIntents(this);
        }


        if (updatesLocations != null)
        {
            updatesLocations.unRequestUpdates();
            updatesLocations = null;
        }

        // Unbinds whenever the binding was made, also when the service disconnected or never
        // connected.
        if (bindSuccess)
        {
            unbindService(serviceConnection);
            alarmService = null;
        }

        // updateHandler is always created in onCreate, so removing the pending location post
        // cannot meet a null handler here.
        stopUpdateTimer();

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // With no stored route there is nothing to expire.
        if (route == null)
        {
            return;
        }

        try
        {
            // A route expires when its last leg ended more than 7200 s (two hours) ago. Example:
            // last leg ends 10:00; at 12:01 the difference is 121 min, so the route is deleted,
            // EXPIRED is reported and the user returns to the welcome screen.
            final long now = new Date().getTime();
            Date lastTime = DateUtil.parse(route.getLegs(route.getLegsCount() - 1).getRlgEndtime());
            if (now - lastTime.getTime() > 7200 * 1000)
            {
                DataManager.deleteRoute("ActualRoute", this.getApplicationContext());
                TravelerService travelerService = new TravelerService(httpConnector);
                TravelerService.Route srvRoute = travelerService.new Route();
                // The status is built before clearPreferences, because it reads the current leg
                // and place ids that clearPreferences resets.
                Messages.RouteStatusUpdate status = Messages.RouteStatusUpdate.newBuilder()
                        .setRstStatus("EXPIRED")
                        .setRstRouId(route.getRouId())
                        .setRstChangedAt(TimeUtil.now())
                        .setRstRlgId(DataManager.getCurrentRouteLegId(this.getApplicationContext()))
                        .setRslPlcId(DataManager.getCurrentPlaceId(this.getApplicationContext()))
                        .build();
                //reset the static DataManager class for new actual trips
                DataManager.clearPreferences(this.getApplicationContext());
                srvRoute.sendRouteUpdateNonBlocking(status, new DefaultResultHandler("WelcomeActivity.onResume"));
                // Pending resume work is dropped because backToWelcome finishes this activity.
                goToNextFragmentOnResume = false;
                intentOnResume = null;

                backToWelcome();
            }
        }
        catch (ParseException e)
        {
            // An unparsable end time leaves the route in place.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isInForeground = true;
        // The title is refreshed on every resume, because the route may have been replaced by a
        // delay reload.
        if (route != null)
        {
            setStepTitle();
        }
        if (goToNextFragmentOnResume)
        {
            goToNextFragmentOnResume = false;
            // Completes a check-in advance that arrived while paused: the next fragment is
            // activated with changeStep true.
            goToNextFragment(idxFragment + 1, true, false);
        }
        if (intentOnResume != null)
        {
            // pretend we received the pending intent again
            broadcastReceiver.onReceive(this, intentOnResume);
        }
        if (onResumeRunnable != null)
        {
            // Deferred delay work (restart or recalculation) runs once, then is cleared so a later
            // resume does not repeat it.
            runOnUiThread(onResumeRunnable);
            onResumeRunnable = null;
        }
    }

    @Override
    public void onPause()
    {
        isInForeground = false;
        super.onPause();
    }

    private void setStepTitle()
    {
        // The title has two lines: the destination address name, then the last leg's end time. If
        // the time cannot be parsed, the raw string is shown instead.
        final String endTime = this.route.getLegs(this.route.getLegsCount() - 1).getRlgEndtime();
        this.toolbarTitle.setText(String.format(getResources().getString(R.string.route_destination_at), route.getAddressTo().getAdrName()));
        try
        {
            Date date = DateUtil.parse(endTime);
            this.toolbarTitle.append("\n" + getResources().getString(R.string.prompt_time) + ": " + TimeUtil.parseTime(date));
        }
        catch (ParseException e)
        {
            this.toolbarTitle.append("\n" + getResources().getString(R.string.prompt_time) + ": " + endTime);
            e.printStackTrace();
        }
    }

    /**
     * Dismisses both the custom dialog and the adjusted-route dialog; the references are kept, so
     * a later dismiss on them is repeated harmlessly.
     */
    private void closeDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
        if (adjustedDialog != null)
        {
            adjustedDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves the route flow for the welcome screen instead of popping fragments.
        backToWelcome();
    }


    /**
     * Appends the screens for leg idxStep to fragmentsForStep, and their icon entries to
     * iconsForRouteSteps, in lockstep. It must be called for legs in ascending order, because the
     * index counters run on across calls. Example, a walk then a bus with check-in before and
     * check-out: 0 Walk (icon 0), 1 CheckIn (icon 0), 2 Clock (icon 1), 3 Stops (icon 1), 4
     * CheckOut (icon 1, as it is the last leg).
     */
    private void getFragmentsForStep(int idxStep)
    {
        final Messages.RouteLeg currentleg = route.getLegs(idxStep);
        final Bundle stepBundle = new Bundle();
        // The serialized leg goes into one Bundle that is shared by all fragments of this leg.
        stepBundle.putByteArray("currentstep", currentleg.toByteArray());
        final String tmoToken = currentleg.getTravelModality().getTmoToken();

        Resources r = getResources();

        if (tmoToken.equals("WALK"))
        {
            index++;
            indexIcon++;
            // If a next leg exists and its boarding place has a platform code, the walk gets an
            // end label. A TRAIN next leg uses the with_platform text; any other modality uses
            // walk_to_stop.
            if (route.getLegsCount() > idxStep + 1)
            {
                Messages.RouteLeg nextRoute = route.getLegs(idxStep + 1);
                PlaceUtil placeUtil = new PlaceUtil(nextRoute.getPlaceFrom());
                PlaceUtil.HasGet<String> platform = placeUtil.bestPlatformcode();
                if (platform.has())
                {
                    boolean elevateToStation = !nextRoute.getTravelModality().getTmoToken().equals("TRAIN");
                    stepBundle.putString("endlabel", String.format(getString(elevateToStation ? R.string.walk_to_stop : R.string.with_platform), platform.get()));
                }
            }
            WalkFragment wf = new WalkFragment();
            wf.setArguments(stepBundle);
            wf.setIndex(index);
            wf.setIndexStep(idxStep);
            wf.setIndexIcon(indexIcon);
            wf.destination = currentleg.getPlaceTo().getPlcName();
            wf.transportDestination = DescriptionUtil.getWalkPrettyDescription(this, route, idxStep);
            wf.setIcon(R.drawable.ic_walk);
            // On a parse failure timeAndInformation stays unset for the walk.
            try
            {
                Date time = DateUtil.parse(currentleg.getRlgStarttime());
                wf.timeAndInformation = TimeUtil.parseTime(time);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            fragmentsForStep.add(wf);
            Drawable d = r.getDrawable(R.drawable.ic_walk);
            // Accessibility text is one-based: the first leg reads as step 1.
            String desc = r.getString(R.string.route_step) + " " + (indexIcon + 1) + " " + r.getString(R.string.map_type_on_foot);
            iconsForRouteSteps.add(new StepNavigationData(d, desc));
        }
        else
        //step is not walking
        {
            // The vehicle's headsign is preferred when present and non-empty; otherwise the leg's
            // destination place name is used.
            String stepRouteDest = currentleg.hasRlgHeadsign() && !currentleg.getRlgHeadsign().isEmpty() ? currentleg.getRlgHeadsign() : currentleg.getPlaceTo().getPlcName();
            // TRAM is grouped with TRAIN: both show a platform code and route short name instead
            // of a localized modality name.
            boolean isTrain = tmoToken.equals("TRAIN") || tmoToken.equals("TRAM");
            // Stays empty for rail legs whose boarding place has no platform code, so
            // timeAndInformation then starts directly with the time.
            String platform = "";
            if (isTrain)
            {
                if (new PlaceUtil(currentleg.getPlaceFrom()).bestPlatformcode().has())
                {
                    platform = String.format(getString(R.string.with_platform),
                            new PlaceUtil(currentleg.getPlaceFrom()).bestPlatformcode().get());
                }
            }
            else
            {
                platform = String.format(getString(R.string.with_bus),
                        currentleg.getRlgRouteShortname());
            }
            // Reads as "<boarding place>: <short name or modality> <direction word>
            // <destination>".
            String startLabel = currentleg.getPlaceFrom().getPlcName() + ": "
                    + (isTrain ?
                    currentleg.getRlgRouteShortname()
                    :
                    MapModality.transportTypeToLocalizedString(tmoToken, this))
                    + " " + getString(R.string.travel_direction)
                    + " " + stepRouteDest;

            // Either "<platform>\n<start time>" or just the start time. An unparsable time becomes
            // "xx:xx".
            String timeAndInformation = platform.isEmpty() ? "" : platform + "\n";
            try
            {
                Date date = DateUtil.parse(currentleg.getRlgStarttime());
                timeAndInformation += TimeUtil.parseTime(date);
            }
            catch (ParseException e)
            {
                timeAndInformation += "xx:xx";
                e.printStackTrace();
            }
            int iconDrawable = MapModality.matchTokenToImage(tmoToken);

            // beforeFirst chooses where the check-in screen goes: 1 before the ClockFragment, 2
            // after it, 0 none. The check-in fragment is only added for 1 or 2. With check-in/out
            // display turned off, it is always 0.
            boolean useCheckInOutFragments = DataManager.getShowCheckInOut(this);
            int beforeFirst = useCheckInOutFragments ?
                    RouteUtils.stepHasCheckInOut(route, idxStep, true) : 0;
            CheckInOutFragment checkInOutFragment = null;
            if (beforeFirst != 0)
            {
                checkInOutFragment = new CheckInOutFragment();
                checkInOutFragment.rTitle = R.string.check_in_label;
                checkInOutFragment.setIndexStep(idxStep);
                checkInOutFragment.setArguments(stepBundle);
                checkInOutFragment.destination = currentleg.getPlaceTo().getPlcName();
                checkInOutFragment.transportDestination = startLabel;
                checkInOutFragment.timeAndInformation = timeAndInformation;
                checkInOutFragment.setIcon(iconDrawable);
            }

            // A check-in placed before the clock takes the current indexIcon, which has not yet
            // advanced for this leg, so it highlights the previous leg's icon (or icon 0 when this
            // is the first leg and indexIcon is still -1).
            if (beforeFirst == 1)
            {
                index++;
                checkInOutFragment.setIndex(index);
                checkInOutFragment.setIndexIcon(indexIcon >= 0 ? indexIcon : 0);
                this.fragmentsForStep.add(checkInOutFragment);
                iconsForRouteSteps.add(null);
            }


            // The clock screen starts this leg's icon index.
            index++;
            indexIcon++;
            ClockFragment cf = new ClockFragment();
            cf.setArguments(stepBundle);
            cf.setIndex(index);
            cf.setIndexStep(idxStep);
            cf.setIndexIcon(indexIcon);
            cf.destination = currentleg.getPlaceTo().getPlcName();
            cf.transportDestination = startLabel;

            // Only TRAIN legs skip the extra platform description; TRAM, bus and other legs append
            // it when it is non-empty.
            if (!currentleg.getTravelModality().getTmoToken().equals("TRAIN"))
            {
                final String platformDescription = DescriptionUtil.getStepPlatformDescription(this, currentleg);
                if (!platformDescription.isEmpty())
                {
                    cf.transportDestination += ", " + platformDescription;
                }
            }

            cf.timeAndInformation = timeAndInformation;
            cf.setIcon(iconDrawable);
            fragmentsForStep.add(cf);

            // A check-in placed after the clock shares this leg's icon index.
            if (beforeFirst == 2)
            {
                index++;
                checkInOutFragment.setIndex(index);
                checkInOutFragment.setIndexIcon(indexIcon);
                this.fragmentsForStep.add(checkInOutFragment);
                iconsForRouteSteps.add(null);
            }

            // the StopFragment is where the bus/train rides
            iconsForRouteSteps.add(null);      // the ClockFragment has no icon of its own
            // StopsFragment carries the leg's visible icon, so tapping that icon jumps to the
            // riding screen.
            index++;
            StopsFragment st = new StopsFragment();
            st.setArguments(stepBundle);
            st.setIndex(index);
            st.setIndexStep(idxStep);
            st.setIndexIcon(indexIcon);
            st.destination = currentleg.getPlaceTo().getPlcName();
            if (isTrain)
            {
                st.transportDestination =
                        currentleg.getRlgRouteShortname() + " " + getString(R.string.travel_direction) + " " + stepRouteDest;
            }
            else
            {
                st.transportDestination = MapModality.transportTypeToLocalizedString(tmoToken, this)
                        + " " + getString(R.string.travel_direction) + " " + stepRouteDest;
            }
            st.timeAndInformation = timeAndInformation;
            st.setIcon(iconDrawable);
            fragmentsForStep.add(st);
            Drawable d = r.getDrawable(iconDrawable);
            String desc = r.getString(R.string.route_step) + " " + (indexIcon + 1) + " " + r.getString(MapModality.transportTypeToLocalizedStringId(tmoToken));
            iconsForRouteSteps.add(new StepNavigationData(d, desc));

            // A non-zero result adds a check-out screen after the stops screen.
            int afterLastInstead = !useCheckInOutFragments ?
                    0 : RouteUtils.stepHasCheckInOut(route, idxStep, false);
            if (afterLastInstead != 0)
            {
                index++;
                CheckInOutFragment coutFragment = new CheckInOutFragment();
                coutFragment.rTitle = R.string.check_out_label;
                coutFragment.setIndex(index);
                coutFragment.setIndexStep(idxStep);
                coutFragment.setArguments(stepBundle);
                coutFragment.destination = currentleg.getPlaceTo().getPlcName();
                coutFragment.setShowArrow(false);
                if (isTrain && new PlaceUtil(currentleg.getPlaceTo()).bestPlatformcode().has())
                {
                    // The destination label uses with_platform for rail legs and joined_by_comma
                    // for other legs. Without a platform code, only the destination name follows
                    // the old_route_destination text.
                    String destPlatform = getString(R.string.old_route_destination)
                            + coutFragment.destination + ", " +
                            String.format(getString(R.string.with_platform),
                                    new PlaceUtil(currentleg.getPlaceTo()).bestPlatformcode().get());
                    coutFragment.transportDestination = destPlatform;
                }
                else
                {
                    if (new PlaceUtil(currentleg.getPlaceTo()).bestPlatformcode().has())
                    {
                        String destPlatform = getString(R.string.old_route_destination)
                                + coutFragment.destination + ", " +
                                String.format(getString(R.string.joined_by_comma),
                                        new PlaceUtil(currentleg.getPlaceTo()).bestPlatformcode().get());
                        coutFragment.transportDestination = destPlatform;
                    }
                    else
                    {
                        coutFragment.transportDestination = getString(R.string.old_route_destination) + coutFragment.destination;
                    }
                }
                try
                {
                    // The check-out screen shows the leg's start time, as the other screens of
                    // this leg do; a parse failure leaves it unset.
                    Date date = DateUtil.parse(currentleg.getRlgStarttime());
                    coutFragment.timeAndInformation = TimeUtil.parseTime(date);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                coutFragment.setIcon(iconDrawable);
                fragmentsForStep.add(coutFragment);
                // A check-out points at the next leg's icon, or at its own when this is the last
                // leg. Example, three legs: a check-out on leg 1 gets icon 2, and a check-out on
                // leg 2 stays at icon 2.
                coutFragment.setIndexIcon(indexIcon + (idxStep < route.getLegsCount() - 1 ? 1 : 0));
                iconsForRouteSteps.add(null);
            }
        }
    }


    /**
     * Shows nextFragment in the container. Step fragments decide whether the icon strip is
     * visible; other fragments, such as the menu or destination screen, always keep it.
     */
    public void switchFragment(Fragment nextFragment)
    {
        boolean showStepsNavigation;
        if (nextFragment instanceof RouteStepBaseFragment)
        {
            showStepsNavigation = ((RouteStepBaseFragment) nextFragment).showStepsNav();
        }
        else
        {
            showStepsNavigation = true;
        }
        this.findViewById(R.id.tab_header).setVisibility(showStepsNavigation ? View.VISIBLE : View.GONE);

        try
        {
            FragmentManager fm = getSupportFragmentManager();
            // The back stack is popped first, then the container is replaced.
            // IllegalStateException, which the fragment manager throws for a commit after state is
            // saved, is logged and the swap is skipped.
            fm.popBackStackImmediate();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, nextFragment).commit();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void goToNextFragment()
    {
        // Re-enters the current position with changeStep true, re-activating it and applying the
        // persistence and alarm rules.
        goToNextFragment(idxFragment, true, false);
    }

    /**
     * Go to the fragment at position idx.
     *
     * @param idx            position of the next fragment in the list
     * @param changeStep     becomes the new step if true
     * @param screenRotating True if called because of screen rotation
     */
    @Override
    public void goToNextFragment(int idx, boolean changeStep, boolean screenRotating)
    {
        // The index is stored before the range check, so a negative value is kept in idxFragment
        // even though nothing is shown.
        idxFragment = idx;
        if (idxFragment < 0)
        {
            return;
        }
        if (idxFragment >= fragmentsForStep.size())
        {
            // Running past the last fragment means arrival: the destination screen opens with
            // CANCELLED false.
            Fragment frag = new RouteDestReachedFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("CANCELLED", false);
            frag.setArguments(bundle);
            switchFragment(frag);
        }
        else
        {
            if (changeStep)
            {
                // Every fragment is deactivated before the target is activated, so at most one
                // fragment is ever active.
                for (RouteStepBaseFragment previous : fragmentsForStep)
                {
                    previous.setIsActive(false);
                }
            }
            RouteStepBaseFragment fragment = fragmentsForStep.get(idxFragment);
            if (changeStep)
            {
                fragment.setIsActive(true);
            }
            tabText1.setText(fragment.timeAndInformation);
            tabText2.setText(fragment.transportDestination);
            try
            {
                switchFragment(fragment);
                // changeStep false stops here, after only the swap and header texts, with no icon,
                // preference, status or alarm changes.
                if (!changeStep)
                {
                    return;
                }
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                return;
            }
            idxIcon = fragment.indexIcon;

            if (stepNavigation != null && stepNavigation.parentView != null)
            {
                stepNavigation.setBackgroundColor(idxIcon);
                Point size = new Point();
                {
                    Display display = getWindowManager().getDefaultDisplay();
                    display.getSize(size);
                }
                // Scrolls so the icon's centre sits mid-screen, clamped at 0. Example: screen 1080
                // px wide, icon x 900 px and width 120 px gives a centre of 960 and a scroll of
                // 960 - 540 = 420.
                int offset = size.x / 2;

                try
                {
                    float scrollItemXPosition = idxIcon < iconsForRouteSteps.size() && idxIcon >= 0 ?
                            stepNavigation.parentView.getChildAt(idxIcon).getX() +
                                    (stepNavigation.parentView.getChildAt(idxIcon).getWidth() / 2)
                            : 0;
                    int targetX = (((int) scrollItemXPosition) - offset);
                    horizontalScroll.scrollTo(targetX > 0 ? targetX : 0, 0);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            Messages.RouteLeg theLeg = null;
            // idxIcon doubles as the leg index. An out-of-range value leaves theLeg null; the null
            // is handled by the exception catch below.
            if (idxIcon < route.getLegsCount())
            {
                theLeg = route.getLegs(idxIcon);
                idxCurrentLeg = idxIcon;
                SharedPreferences prefs = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
                // Writes only when the step actually changed, so re-entering the same step after a
                // restart or rotation does not resend the status or reset current_stop.
                if (idxFragment != prefs.getInt("current_step", -1))
                {
                    Log.i("RouteActivity", "goToNextFragment: idxIcon: "
                            + idxIcon
                            + " idxFragment: " + idxFragment
                            + " size fragmentsForStep: " + fragmentsForStep.size());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("current_step", idxFragment);
                    // A new step restarts stop progress at 0.
                    editor.putInt("current_stop", 0);
                    editor.apply();
                    // The current leg and place ids are stored for the status updates built in
                    // onStart and finishTrip.
                    DataManager.setCurrentRouteLegId(theLeg.getRlgId(), getApplicationContext());
                    DataManager.setCurrentPlaceId(theLeg.getPlaceFrom().getPlcId(), getApplicationContext());
                    fragment.sendStatus(httpConnector, this);
                }
            }
            else
            {
                Log.e("RouteActivity", "idxIcon out of range (" + idxIcon + " of " + route.getLegsCount() + ")");
            }


            // A stop watch is wanted only on a StopsFragment of a leg that is not WALK or FERRY,
            // and not during recreation. A null theLeg throws, which leaves it false.
            boolean isWatchingStop = false;
            if (fragment instanceof StopsFragment)
            {
                if (!screenRotating)
                {
                    try
                    {
                        String token = theLeg.getTravelModality().getTmoToken();
                        isWatchingStop = !(token.equals("WALK") || token.equals("FERRY"));
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            if (isWatchingStop)
            {
                boolean isCurrentStep = false;
                if (alarmService != null)
                {
                    // If the bound service already watches this leg, it is not restarted.
                    isCurrentStep = alarmService.isWatchingCurrentRouteLeg();
                }
                if (!isCurrentStep)
                {
                    // The service receives the leg index, route id and user name through its start
                    // intent; startService works even while the binding has not yet connected.
                    Intent intent = new Intent(this, DestinationAlarmService.class);
                    intent.putExtra("RouteLeg", idxIcon);
                    intent.putExtra("rou_id", route.getRouId());
                    intent.putExtra("UserName", getIntent().getStringExtra("UserName"));
                    this.startService(intent);
                }
            }
            else
            {
                // Any other screen clears the watch: through the bound service if available,
                // otherwise in the preferences the service reads.
                if (alarmService != null)
                {
                    alarmService.resetWatch();
                }
                else
                {
                    DestinationAlarmService.resetWatchInPrefs(this);
                }
            }
        }
    }


    /**
     * Go to given fragment, but do not make it active or change to its 'step'.
     *
     * @param idx                position of the next fragment in the list
     * @param indexActiveFragment the actual active fragment (currently visible)
     */
    public void goToOverview(int idx, int indexActiveFragment)
    {
        // Previews another step without activating it. The previewed icon is shown at medium
        // weight and the active step's icon stays highlighted, until the user taps the active icon
        // again.
        RouteStepBaseFragment fragment = fragmentsForStep.get(idx);
        fragment.setIsActive(false);
        idxIcon = fragment.indexIcon;
        int idxStepFragment;
        if (indexActiveFragment < fragmentsForStep.size())
        {
            if (indexActiveFragment < 0)
            {
                Log.w("RouteActivity", "goToOverview called with indexActiveFragment<0");
                return;
            }
            // When indexActiveFragment equals the list size (destination screen), the last
            // fragment's icon is used instead. Example: five fragments and active index 5 read
            // fragment 4.
            idxStepFragment = fragmentsForStep.get(indexActiveFragment).indexIcon;
        }
        else
        {
            idxStepFragment = fragmentsForStep.get(indexActiveFragment - 1).indexIcon;
        }
        // Previewing the active step's own icon is treated as returning to it, which re-activates
        // it through goToNextFragment.
        if (idxIcon == idxStepFragment)
        {
            goToNextFragment(idx, true, false);
            return;
        }
        tabText1.setText(fragment.timeAndInformation);
        tabText2.setText(fragment.transportDestination);
        switchFragment(fragment);

        stepNavigation.setBackgroundColorOverview(idxIcon, idxStepFragment);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int offset = size.x / 2;
        // Uses the same centring scroll as goToNextFragment. Here stepNavigation is expected to
        // exist, since the call comes from an icon click.
        float scrollItemXPosition = idxIcon < iconsForRouteSteps.size() ?
                stepNavigation.parentView.getChildAt(idxIcon).getX()
                        + (stepNavigation.parentView.getChildAt(idxIcon).getWidth() / 2)
                : 0;
        int targetX = (((int) scrollItemXPosition) - offset);
        horizontalScroll.scrollTo(targetX > 0 ? targetX : 0, 0);

        Log.i("RouteActivity", "idxIcon: "
                + idxIcon + " idxFragment: " + idxFragment + " size fragmentsForStep: " + fragmentsForStep.size());
    }


    @Override
    public void cancelTrip()
    {
        // Same destination screen as arrival, but with CANCELLED true.
        Fragment frag = new RouteDestReachedFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("CANCELLED", true);
        frag.setArguments(bundle);
        switchFragment(frag);
    }

    @Override
    public void recalculateTrip(boolean inWaitFragment)
    {
        // The alarm is suspended while the confirmation dialog is open. Both cancel paths resume
        // it, while confirming stops the service.
        if (alarmService != null)
        {
            alarmService.suspend();
        }

        closeDialog();

        final View.OnClickListener onClickPositive = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if (alarmService != null)
                {
                    alarmService.stopSelf();
                }

                // Requests a new route to the same destination address.
                GetRouteThread getRouteThread = new GetRouteThread(RouteActivity.this, route.getRouToAdrId());
                dialog = getRouteThread.getDialog();

                // Progress along the current ride is passed only when not in a wait fragment, the
                // service is bound, and its calculator has stops; otherwise recalculation starts
                // without progress.
                if (!inWaitFragment && alarmService != null)
                {
                    final ProgressCalculator progressCalculator = alarmService.getProgressCalculator();
                    if (progressCalculator != null && progressCalculator.hasStops())
                    {
                        getRouteThread.setRecalculate(route.getRouId(), progressCalculator);
                    }
                    else
                    {
                        getRouteThread.setRecalculate(route.getRouId(), null);
                    }
                }
                else
                {
                    getRouteThread.setRecalculate(route.getRouId(), null);
                }

                getRouteThread.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the recalculation resumes the alarm service.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (alarmService != null)
                        {
                            alarmService.resume();
                        }
                    }
                });

                getRouteThread.start();
            }
        };

        final View.OnClickListener onClickNegative = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeDialog();
                if (alarmService != null)
                {
                    alarmService.resume();
                }
            }
        };

        // Replaces dialog; closeDialog was called first, so no earlier dialog stays open.
        dialog = new CustomDialog(
                this,
                getString(R.string.recalculate_trip),
                null,
                true,
                true,
                onClickPositive,
                onClickNegative);
        dialog.show();
    }

    @Override
    public void call()
    {
        Intent intent = new Intent(this, ContactMenuActivity.class);
        // The user name is forwarded on every activity this class starts.
        intent.putExtra("UserName", getIntent().getStringExtra("UserName"));
        startActivity(intent);
    }

    @Override
    public void toCallCenterFragment()
    {
        switchFragment(Flavor.getNewCallCenterQuestionFragment());
    }

    @Override
    public void callHelp()
    {
        Intent intent = new Intent(this, HelpMenuActivity.class);
        intent.putExtra("UserName", getIntent().getStringExtra("UserName"));
        startActivity(intent);
    }

    public void showMenu()
    {
        Fragment frag = new RouteMenuFragment();
        switchFragment(frag);
    }

    @Override
    public void finishTrip(String statusToken, boolean reportOnline)
    {
        // The status is built before clearPreferences, which resets the leg and place ids it
        // reads. The stored route is deleted whether or not the status is reported.
        if (reportOnline)
        {
            TravelerService.Route srvRoute = travelerService.new Route();

            Messages.RouteStatusUpdate status = Messages.RouteStatusUpdate.newBuilder()
                    .setRstStatus(statusToken)
                    .setRstChangedAt(TimeUtil.now())
                    .setRstRouId(route.getRouId())
                    .setRstRlgId(DataManager.getCurrentRouteLegId(this.getApplicationContext()))
                    .setRslPlcId(DataManager.getCurrentPlaceId(this.getApplicationContext()))
                    .build();

            //reset the static DataManager class for new actual trips
            DataManager.clearPreferences(this.getApplicationContext());

            srvRoute.sendRouteUpdateNonBlocking(status, new DefaultResultHandler("RouteActivity.finishTrip"));
        }

        DataManager.deleteRoute("ActualRoute", this.getApplicationContext());
        backToWelcome();

    }

    void backToWelcome()
    {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP with NEW_TASK brings WelcomeActivity back in place of the route flow, and
        // finish ends this instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("UserName", getIntent().getStringExtra("UserName"));
        startActivity(intent);
        finish();
    }


    protected void restartActivity()
    {
        // The new instance reloads the route and current_step from storage, so it reopens the same
        // step with any replaced route. isDestroyed is a field of BaseActivity here, not a method
        // call.
        if (!this.isFinishing() && !this.isDestroyed)
        {
            Intent intent = new Intent(this, RouteActivity.class);
            intent.putExtra("UserName", getIntent().getStringExtra("UserName"));
            this.finish();
            this.startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);


        Intent theIntent = this.getIntent();
        // UserName, and inTransit when present, are copied from the old intent onto the new one
        // before it becomes the activity's intent, so later getIntent reads keep them.
        intent.putExtra("UserName", theIntent.getStringExtra("UserName")); // get user name from current intent and put on new intent
        if (theIntent.hasExtra("inTransit"))
        {
            intent.putExtra("inTransit", theIntent.getIntExtra("inTransit", 0)); // get inTransit from current intent and put on new intent
        }
        this.setIntent(intent);

    }

    // implements SimpleLocationListener
    @Override
    public void onLocation(Location location)
    {
        // Updates are ignored while no route is loaded, so nothing is ever posted for a missing
        // route.
        if (route != null)
        {
            currentLocation = location;
        }
    }

    public void makeApproachingStopDialog(int topResource, int[][] badstops)
    {
        // Any open dialog is replaced. A null badstops selects the constructor without the stop
        // table.
        closeDialog();
        if (badstops == null)
        {
            dialog = new ApproachingStopDialog(this, topResource);
        }
        else
        {
            dialog = new ApproachingStopDialog(this, topResource, badstops);
        }
        dialog.show();
    }

    public Messages.Route getRoute()
    {
        return route;
    }

    public int getIdxCurrentLeg()
    {
        return idxCurrentLeg;
    }

    /**
     * Handles the local broadcasts registered in onCreate. Each branch either acts at once or
     * defers its work through onResume.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Log.d("RouteActivity", "Received intent " + action);
            if (action.equals("nl.bribezo.goov_new.TO_FRONT"))
            { // intent from checkin
                // if in foreground we go to the next fragment, otherwise on resume
                final Intent baseIntent = intent.getParcelableExtra("base_intent");
                // TO_FRONT carries the base intent in "base_intent"; only the check-in data URI is
                // acted on.
                final String data = baseIntent.getDataString();
                if ("goov://route/checkin".equals(data))
                {
                    final RouteStepBaseFragment fragment = fragmentsForStep.get(idxFragment);
                    // The advance happens only when the current screen is a check-in/out fragment
                    // that is attached, so a stray check-in broadcast does not skip other screens.
                    if (fragment instanceof CheckInOutFragment)
                    {
                        if (fragment.isAdded())
                        {
                            if (isInForeground)
                            { // we weren't in a paused situation
                                goToNextFragment(idxFragment + 1, true, false);
                            }
                            else
                            {
                                goToNextFragmentOnResume = true;
                            }
                        }
                    }
                }
            }
            else if (action.equals("nl.bribezo.goov_new.XSYNC_SYNC"))
            {
                // The completion runnable clears syncThread, so onDestroy only interrupts a sync
                // that is still running.
                syncThread = new SyncThread(new TravelerService(httpConnector), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        syncThread = null;
                    }
                });
                syncThread.start();
            }
            else if (action.equals("nl.bribezo.goov_new.XSYNC_DELAY"))
            {
                if (!workingOnDelay)
                {
                    workingOnDelay = true;
                    final TravelerService.Route routeService = travelerService.new Route();
                    // Refetches the route by id and parses it as protobuf. A parse failure clears
                    // workingOnDelay so a later broadcast can retry.
                    routeService.findByIdNonBlocking(Integer.toString(route.getRouId()), new IResultHandler<InputStream>()
                    {
                        @Override
                        public void onSuccess(InputStream result)
                        {
                            Messages.Route localroute;
                            try
                            {
                                localroute = Messages.Route.parseFrom(result);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                workingOnDelay = false;
                                return;
                            }
                            final String walkToken = DataManager
                                    .getSetting(RouteActivity.this, "WALKROUTE_CLIENT")
                                    .getSettingOption()
                                    .getSopToken();
                            final int currRlgId = DataManager.getCurrentRouteLegId(RouteActivity.this);

                            Runnable resultRunnable = null;
                            try
                            {
                                // shiftWalkingLegs returns null when the delay cannot be absorbed
                                // around the current leg; that case falls through to recalculation
                                // below. Otherwise the route is post-processed with the
                                // WALKROUTE_CLIENT setting token, saved as ActualRoute and
                                // adopted.
                                localroute = RouteUtils.shiftWalkingLegs(localroute, currRlgId);
                                if (localroute != null)
                                {
                                    localroute = RouteUtils.postProcess(localroute, walkToken);
                                    DataManager.saveRoute(localroute, "ActualRoute", RouteActivity.this);
                                    RouteActivity.this.route = localroute;
                                    Log.i("RouteActivity", "Non-problematic delay. Reloading RouteActivity.");
                                    resultRunnable = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            RouteActivity.this.restartActivity();
                                        }
                                    };
                                    // The restart happens now when in the foreground, or on the
                                    // next onResume.
                                    if (RouteActivity.this.isInForeground)
                                    {
                                        RouteActivity.this.runOnUiThread(resultRunnable);
                                    }
                                    else
                                    {
                                        RouteActivity.this.onResumeRunnable = resultRunnable;
                                    }
                                }
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                            // Reached when shifting returned null or threw ParseException.
                            if (resultRunnable == null)
                            {
                                Log.i("RouteActivity", "Problematic delay. Starting recalculcation.");
                                resultRunnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The deferred runnable may run long after it was built,
                                        // so it re-checks that the activity is still alive.
                                        if (! RouteActivity.this.isFinishing() && ! RouteActivity.this.isDestroyed)
                                        {

                                            if (alarmService != null)
                                            {
                                                alarmService.stopSelf();
                                            }

                                            GetRouteThread getRouteThread = new GetRouteThread(RouteActivity.this, RouteActivity.this.route.getRouToAdrId());
                                            closeDialog();
                                            dialog = getRouteThread.getDialog();

                                            // Progress is dropped when the service is unbound or
                                            // the current screen is a wait fragment. Otherwise it
                                            // is passed only if the calculator has stops.
                                            if (alarmService == null || RouteActivity.this.fragmentsForStep.get(RouteActivity.this.idxFragment).isWaitFragment())
                                            {
                                                getRouteThread.setRecalculate(RouteActivity.this.route.getRouId(), null);
                                            }
                                            else
                                            {
                                                final ProgressCalculator progressCalculator = alarmService.getProgressCalculator();
                                                if (progressCalculator != null && progressCalculator.hasStops())
                                                {
                                                    getRouteThread.setRecalculate(RouteActivity.this.route.getRouId(), progressCalculator);
                                                }
                                                else
                                                {
                                                    getRouteThread.setRecalculate(RouteActivity.this.route.getRouId(), null);
                                                }
                                            }

                                            getRouteThread.setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                    RouteActivity.this.restartActivity();
                                                }
                                            });
                                            getRouteThread.showPostThreadDialog = true;
                                            getRouteThread.start();
                                        }
                                    }
                                };
                                if (RouteActivity.this.isInForeground)
                                {
                                    RouteActivity.this.runOnUiThread(resultRunnable);
                                }
                                else
                                {
                                    RouteActivity.this.onResumeRunnable = resultRunnable;
                                }

                            }
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            e.printStackTrace();
                            workingOnDelay = false;
                        }
                    });
                }
            }
            else
            {
                Log.e("RouteActivity", "BroadcastReceiver received unexpected action " + action);
            }
        }
    };

    SyncThread syncThread = null;

    /**
     * Runs on the main-thread handler every 15 s. It posts the latest position when a new Location
     * object arrived since the last post; otherwise it still posts an empty LocationArray.
     */
    private Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            TravelerService travelerService = new TravelerService(httpConnector);
            TravelerService.Route srcRoute = travelerService.new Route();
            Messages.LocationArray locArray = Messages.LocationArray.getDefaultInstance();
            if (currentLocation != null && currentLocation != lastSentLocation)
            {
                lastSentLocation = currentLocation;
                final Location location = currentLocation;
                Messages.Location loc = Messages.Location.newBuilder()
                        .setLocLat(location.getLatitude())
                        .setLocLng(location.getLongitude())
                        .setLocTimestampUtc(DateUtil.format(new Date(location.getTime())))
                        .setLocPrecision(location.getAccuracy())
                        .setLocRouId(RouteActivity.this.route.getRouId())
                        .setLocProvider(location.getProvider())
                        .build();
                // The single-item array carries latitude, longitude, UTC timestamp, accuracy,
                // provider and the route id.
                locArray = Messages.LocationArray.newBuilder().addItems(loc).build();
            }
            srcRoute.sendLocationUpdatesNonBlocking(locArray, new DefaultResultHandler("RouteActivity.updateRunnable"));
            // Reschedules itself; only stopUpdateTimer ends the loop.
            updateHandler.postDelayed(this, 15 * 1000);
        }
    };

    private void startUpdateTimer()
    {
        updateHandler = new Handler();
        // The Handler binds to the thread calling onCreate, the main thread, so updateRunnable
        // runs there.
        updateHandler.postDelayed(updateRunnable, 15 * 1000);
    }

    private void stopUpdateTimer()
    {
        updateHandler.removeCallbacks(updateRunnable);
    }

    /**
     * Icon and accessibility text for one leg's strip entry.
     */
    private static class StepNavigationData
    {
        Drawable drawable;
        String desc;

        StepNavigationData(Drawable drawable, String desc)
        {
            this.drawable = drawable;
            this.desc = desc;
        }
    }

    /**
     * Builds the icon strip from iconsForRouteSteps and highlights icons. Null entries create no
     * view, so child k of parentView is leg k's icon.
     */
    private class StepNavigation
    {
        LinearLayout parentView;

        public StepNavigation(LinearLayout parentView)
        {
            this.parentView = parentView;
            int i = 0;
            // i counts all entries, nulls included, so each listener keeps the fragment position
            // of its WalkFragment or StopsFragment.
            for (StepNavigationData data : iconsForRouteSteps)
            {
                if (data != null)
                {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.icon_route_step_size), ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    params.setMargins(0, 0, 0, 0);
                    ImageView v = new ImageView(parentView.getContext());
                    v.setAdjustViewBounds(true);
                    v.setPadding(10, 10, 10, 10);
                    v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    v.setImageDrawable(data.drawable);
                    v.setOnClickListener(new IconRouteStepOnClickListener(i));
                    if (data.desc != null)
                    {
                        // A null description leaves the view without content description.
                        v.setContentDescription(data.desc);
                    }
                    parentView.addView(v, params);
                }
                i++;
            }
        }

        private class IconRouteStepOnClickListener implements View.OnClickListener
        {
            int position;

            public IconRouteStepOnClickListener(int position)
            {
                this.position = position;
            }

            @Override
            public void onClick(View v)
            {
                // Tapping the active step's icon re-enters it; any other icon opens a preview.
                if (position == idxFragment)
                {
                    goToNextFragment(position, true, false);
                }
                else
                {
                    goToOverview(position, idxFragment);
                }
            }
        }

        /**
         * Resets every icon to dark, then highlights iconIndex. ViewGroup.getChildAt returns null
         * for an out-of-range index, which skips the highlight.
         */
        public void setBackgroundColor(int iconIndex)
        {
            int nrOfViews = this.parentView.getChildCount();
            for (int i = 0; i < nrOfViews; i++)
            {
                View view = parentView.getChildAt(i);
                view.setBackgroundResource(R.drawable.icon_background_dark);
                view.clearAnimation();
                view.setPadding(10, 10, 10, 15);
            }
            View newViewToHighlight = this.parentView.getChildAt(iconIndex);
            if (newViewToHighlight != null)
            {
                newViewToHighlight.setBackgroundResource(R.drawable.icon_background_highlight);
                newViewToHighlight.setPadding(10, 10, 10, 15);
            }
        }

        /**
         * Resets all icons, marks the preview medium, then the active icon highlighted. The active
         * styling is applied last, so it wins when both indexes match.
         */
        public void setBackgroundColorOverview(int iconIndex, int activeIconIndex)
        {
            int nrOfViews = this.parentView.getChildCount();
            for (int i = 0; i < nrOfViews; i++)
            {
                View view = parentView.getChildAt(i);
                view.setBackgroundResource(R.drawable.icon_background_dark);
                view.clearAnimation();
                view.setPadding(10, 10, 10, 15);
            }
            View newViewToHighlight = null;
            if (iconIndex >= 0)
            {
                newViewToHighlight = this.parentView.getChildAt(iconIndex);
                if (newViewToHighlight != null)
                {
                    newViewToHighlight.setBackgroundResource(R.drawable.icon_background_medium);
                    newViewToHighlight.setPadding(10, 10, 10, 15);
                }
            }
            View oldViewToHighlight = null;
            if (activeIconIndex >= 0)
            {
                oldViewToHighlight = this.parentView.getChildAt(activeIconIndex);
                if (oldViewToHighlight != null)
                {
                    oldViewToHighlight.setBackgroundResource(R.drawable.icon_background_highlight);
                    oldViewToHighlight.setPadding(10, 10, 10, 15);
                }
            }
        }
    }

    /**
     * Builds all step fragments off the UI thread, then posts the view work back to it. It assumes
     * the fragment lists are still empty.
     */
    protected class LoadFragmentsThread extends Thread {

        final boolean isRecreate;

        LoadFragmentsThread(boolean isRecreate)
        {
            this.isRecreate = isRecreate;
        }

        @Override
        public void run()
        {
            // A second run would duplicate every fragment and icon, so it stops here.
            if (fragmentsForStep.size() > 0)
            {
                Log.w("RouteActivity", "LoadFragmentsThread ran twice");
                new Exception().printStackTrace();
                return;
            }
            if (route != null)
            {
                final int n = route.getLegsCount();
                for (int i = 0; i < n; i++)
                {
                    getFragmentsForStep(i);
                }

            }

            // Posted even with no route, so the strip and the destination screen are still set up.
            runOnUiThread(new SetFragmentsRunnable());
        }

        protected class SetFragmentsRunnable implements Runnable
        {
            @Override
            public void run()
            {
                // Skipped when the activity finished or was destroyed while the fragments were
                // built.
                if (!isDestroyed && !isFinishing())
                {
                    horizontalScroll = RouteActivity.this.findViewById(R.id.tab_header);
                    LinearLayout parentLayout = RouteActivity.this.findViewById(R.id.tab_header_container);
                    // Creating stepNavigation enables the strip highlighting and scrolling in
                    // goToNextFragment.
                    stepNavigation = new StepNavigation(parentLayout);

                    switch (getIntent().getIntExtra("inTransit", 0))
                    {
                        case 1: // skip a waiting fragment

                            // inTransit 1 means the rider is already aboard, so a waiting screen
                            // at the saved position is skipped by one.
                            RouteStepBaseFragment fragment = fragmentsForStep.get(idxFragment);
                            if (fragment.isWaitFragment())
                            {
                                idxFragment++;
                            }
                            break;
                        case 2: //received route is adjusted
                            closeDialog();
                            dialog = new CustomDialog(RouteActivity.this, getString(R.string.route_adjusted), false, false, null, null);
                            dialog.show();
                            break;
                        case 0: //normal route, do nothing.
                        default:
                            break;
                    }
                    // isRecreate is passed as screenRotating, so a restored StopsFragment does not
                    // restart the stop watch.
                    goToNextFragment(idxFragment, true, isRecreate);

                }
            }

        }
    }

    /**
     * Shows the route-adjusted notice with one OK button. The shown dialog is kept in the
     * adjustedDialog field, which the local builder variable of the same name shadows within this
     * method.
     */
    private void showAdjustedDialog()
    {
        final AlertDialog.Builder adjustedDialog = new AlertDialog.Builder(RouteActivity.this, R.style.AppCompatAlertDialogStyle);

        adjustedDialog.setTitle(R.string.route_adjusted_title);
        adjustedDialog.setMessage(R.string.route_adjusted_message);

        adjustedDialog.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // Closing first keeps only one of the tracked dialogs visible.
        closeDialog();
        this.adjustedDialog = adjustedDialog.show();

    }





}
