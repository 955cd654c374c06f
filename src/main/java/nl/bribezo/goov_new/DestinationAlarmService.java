/*
 * Watches the user's position during one route leg and alerts them before the leg's destination
 * stop, backed by a timed alarm in case location fails. Watch state (flag, user, route id, leg
 * index, alert time) is restored from "GoOVPreferences" in onCreate and written back whenever it
 * changes, so a sticky restart resumes the same watch. onStartCommand loads the leg into a
 * ProgressCalculator and either handles a forwarded SHOWALERT or WAKEUPANDLOCATE alarm or starts
 * watching. Each fix then goes through onLocation, which feeds the calculator and forwards the fix
 * to the bound RouteActivity or to the server. It then either alerts at once near the final stop
 * or re-arms the timed alert and may pause GPS until a wakeup alarm.
 */
package nl.bribezo.goov_new;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_library.data.BaseLatLngPoint;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DateUtil;
import nl.bribezo.goov_new.util.DefaultResultHandler;
import nl.bribezo.goov_new.util.LocationConnector;
import nl.bribezo.goov_new.util.PlaceUtil;
import nl.bribezo.goov_new.util.ProgressCalculator;

/**
 * Service that watches for the user's Location in order to alert
 * the user once (s)he is approaching his/her destination.
 */
@SuppressLint("CommitPrefEdits")
public class DestinationAlarmService extends Service implements LocationConnector.SimpleLocationListener {
    /**
     * Handed out by onBind; in-process clients call getService to reach this very instance and its
     * public methods.
     */
    private final LocalBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public DestinationAlarmService getService() {
            return DestinationAlarmService.this;
        }
    }

    /**
     * Only affects the tram and bus message chosen in createAlert: TIME when the alarm fired, GPS
     * when a fix was close enough.
     */
    private enum AlertTrigger { GPS, TIME }

    @Override
    public IBinder onBind(Intent intent) { return mBinder; }
    @Override
    public void onCreate() {
        Log.d("DestAlarmSrv", "onCreate");
        SharedPreferences settings = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        watchForStop = settings.getBoolean("DestAlarmSrv.watchForStop", false);
        hadGetReadyAlert = settings.getBoolean("DestAlarmSrv.hadGetReadyAlert", false);
        currUser = settings.getString("DestAlarmSrv.UserName", null);
        currRouId = settings.getInt("DestAlarmSrv.rou_id", -1);
        calculatedAlertTime = settings.getLong("DestAlarmSrv.alertTime", 0L);
        idxCurrRouteLeg = settings.getInt("DestAlarmSrv.rlg_id", -1);
        initProgressCalculator();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                Log.d("DestAlarmSrv", "onStartCommand without intent");
                if (currLeg == null) {
                    Log.e("DestAlarmSrv", "onStartCommand without currLeg");
                    return START_STICKY;
                }
            } else {
                String logString = "onStartCommand with an intent";
                SharedPreferences settings = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Missing extras fall back to the current values, so an alarm-forwarded intent
                // without them keeps the same route and leg.
                int currRouId = intent.getIntExtra("rou_id", this.currRouId);
                String currUser = intent.getStringExtra("UserName");
                int idxCurrRouteLeg = intent.getIntExtra("RouteLeg", this.idxCurrRouteLeg);
                if (currUser != null && !currUser.equals(this.currUser)) {
                    logString += "  changing currUser to " + currUser;
                    this.currUser = currUser;
                    editor.putString("DestAlarmSrv.UserName", currUser);
                }
                // A changed leg or route cancels both alarm kinds first, so alarms computed for
                // the old leg can't fire for the new one; the leg is always reloaded from the
                // saved "ActualRoute", whatever the route id.
                if (idxCurrRouteLeg != this.idxCurrRouteLeg || currRouId != this.currRouId) {
                    logString += "  changing current leg";
                    cancelAnyPendingIntents(this);
                    try {
                        this.idxCurrRouteLeg = idxCurrRouteLeg;
                        editor.putInt("DestAlarmSrv.rlg_id", idxCurrRouteLeg);
                        initProgressCalculator();
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressCalculator = null;
                        watchForStop = false;
                    }
                }
                if (currRouId != this.currRouId) {
                    logString += "    to that of a different route";
                    this.currRouId = currRouId;
                    editor.putInt("DestAlarmSrv.rou_id", currRouId);
                }
                Log.d("DestAlarmSrv", logString);
                // Written synchronously, so the new leg and user are persisted before any alert or
                // wakeup handling below.
                editor.commit();

                // The extra holds another Intent whose action decides whether this start is a GPS
                // wakeup or a timed alert.
                if (intent.hasExtra("FROMBROADCAST")) {
                    String action = ((Intent)intent.getParcelableExtra("FROMBROADCAST")).getAction();
                    if (action == null) {
                        Log.e("DestAlarmSrv", "Received action from broadcast with null action");
                    } else {
                        Log.d("DestAlarmSrv", "Received intent " + action);
                        if (action.equals("nl.bribezo.goov_new.WAKEUPANDLOCATE")) {
                            if (!watchForStop) {
                                Log.i("DestAlarmSrv", "  while not watching for stop");
                            } else if (preciseLocations != null) {
                                // Returning here skips the rescheduling below, so a wakeup only
                                // restarts GPS; with no connector yet it falls through and the
                                // full scheduling block runs.
                                preciseLocations.requestUpdates(this, getApplicationContext()); // triggers next location
                                return START_STICKY;
                            }
                        } else if (action.equals("nl.bribezo.goov_new.SHOWALERT")) {
                            if (!watchForStop) {
                                Log.i("DestAlarmSrv", "  while not watching for stop");
                            } else {
                                createAlert(false, AlertTrigger.TIME);
                            }
                        } else {
                            Log.e("DestAlarmSrv", "Received unexpected action " + action);
                        }
                    }
                } else {
                    // No forwarded broadcast means a request to start watching; WALK and FERRY are
                    // refused, matching getWatchForStopDistance giving them no alert distance.
                    if (currLeg == null) {
                        Log.e("DestAlarmSrv", "Can't start watching: No current leg");
                    } else {
                        String modality = currLeg.getTravelModality().getTmoToken();
                        if (modality.equals("WALK") || modality.equals("FERRY")) {
                            Log.e("DestAlarmSrv", "Can't start watching: " + modality + " leg");
                        } else {
                            Log.d("DestAlarmSrv", "  start watching");
                            watchForStop = true;
                            hadGetReadyAlert = false;
                            SharedPreferences settings2 = getSharedPreferences(
                                    "GoOVPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor2 = settings2.edit();
                            editor2.putBoolean("DestAlarmSrv.watchForStop", true);
                            editor2.putBoolean("DestAlarmSrv.hadGetReadyAlert", false);
                            editor2.commit();
                        }
                    }
                }
            }

            // Now attempt to do people's bidding
            if (watchForStop) {
                // estimatetime is the time left until the alert, shifted by how late the leg is
                // running. Example: alert at 10:20, now 10:05, planned departure 10:03 gives 15
                // min plus 2 min, so 17 min. A null currLeg here ends up in the
                // NullPointerException catch.
                setCalculatedAlertTime();
                long now = System.currentTimeMillis();
                long estimatetime = calculatedAlertTime - now;
                long delay = 0;
                try {
                    delay = now - new PlaceUtil(currLeg.getPlaceFrom()).bestDepartureDate().getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Trains only take a positive delay; other modalities also take a negative one,
                // which moves the backup alert earlier.
                if (!currLeg.getTravelModality().getTmoToken().equals("TRAIN") || delay > 0) {
                    Log.d("DestAlarmSrv", "Initial delay " + (delay / 1000L));
                    estimatetime += delay;
                }
                // The backup alarm is only set when it is more than 30 s away; nearer alerts are
                // left to the location path.
                if (estimatetime > 1000L * 30) {
                    actionIntentIn(estimatetime, "nl.bribezo.goov_new.SHOWALERT");
                    Log.d("DestAlarmSrv", "Scheduled alert in " + (estimatetime / 1000L) + " seconds, to be sure.");
                }
                if (progressCalculator == null) {
                    progressCalculator = new ProgressCalculator(this);
                }
                // Reset so the first fixes start from no measured delay.
                progressCalculator.calculatedDelay = 0;
                startLocationTracking();
            }
        } catch (NullPointerException e) {
            Log.e("DestAlarmSrv", "onStartCommand with NullPointerException");
            e.printStackTrace();
        }

        return START_STICKY; // Go ahead and kill me. I'll be back.
    }

    public void giveRouteActivity(RouteActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public ProgressCalculator getProgressCalculator() {
        return progressCalculator;
    }

    /**
     * Always builds a fresh calculator; on any failure the calculator becomes null and watching
     * stops, and a negative leg index leaves currLeg as it was.
     */
    private void initProgressCalculator() {
        Log.d("DestAlarmSrv", "initProgressCalculator");
        progressCalculator = new ProgressCalculator(this);
        if (idxCurrRouteLeg >= 0) {
            try {
                // currLeg itself is not persisted; it is rebuilt from the stored route and leg
                // index here.
                currLeg = DataManager.restoreRoute("ActualRoute", this).getLegs(idxCurrRouteLeg);
                progressCalculator.setRouteLeg(currLeg);
            } catch (Exception e) {
                e.printStackTrace();
                progressCalculator = null;
                watchForStop = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("DestAlarmSrv", "onDestroy()");
        if (preciseLocations != null)
            preciseLocations.unRequestUpdates();
    }

    private void startLocationTracking() {
        // Created once and reused; later calls only request updates again with the current
        // application context.
        if (preciseLocations == null) {
            preciseLocations = new LocationConnector((1000 * 2), 0f, getActiveRouteActivity());
        }
        preciseLocations.requestUpdates(this, getApplicationContext());
    }

    /**
     * Called when GPS has a new point available.
     */
    private int accurateLocationCount = 0;
    protected long prevOnLocationLocationTime = 0;
    private long lastTimeReported = 0L;
    @Override
    public synchronized void onLocation(Location location) {
        if (location.getTime() != prevOnLocationLocationTime) {
            prevOnLocationLocationTime = location.getTime();
            Log.d("DestAlarmSrv", "onLocation(" + location.getLatitude() + "," + location.getLongitude() + ")");

            if (progressCalculator != null) {
                progressCalculator.locationUpdate(location);
            } else {
                Log.e("DestAlarmSrv", "onLocation with progressCalculator == null");
                initProgressCalculator();
                if (progressCalculator == null) {
                    return;
                }
            }

            // Special case
            if (currLeg.getTravelModality().getTmoToken().equals("TRAIN")
                    && progressCalculator.atStop
                    && progressCalculator.iCurrSegment == 0
                    && progressCalculator.calculatedDelay < 0) {
                // A train still at its first stop and running early is ignored entirely: the
                // pending alarm stays and the fix is neither forwarded nor used.
                return;
            }

            // Every accepted fix drops the backup alarm; it is re-armed by stageTimedAlert below
            // only while still watching.
            cancelPendingIntent(this, "nl.bribezo.goov_new.SHOWALERT");

            // send to parent activity
            RouteActivity activity = getActiveRouteActivity();
            if (activity != null) {
                activity.onLocation(location);
            } else {
                // Report the location to the server at most every 20 seconds
                long currTime = System.nanoTime();
                // System.nanoTime is monotonic; 20,000,000,000 ns is 20 s between server reports
                // when no activity is bound.
                if (currTime - lastTimeReported >= 20000000000L) {
                    lastTimeReported = currTime;
                    TravelerService ts = new TravelerService(
                            ((BaseApplication)getApplication()).httpConnector);
                    TravelerService.Route srcRoute = ts.new Route();
                    Messages.Location loc = Messages.Location.newBuilder()
                            .setLocLat(location.getLatitude())
                            .setLocLng(location.getLongitude())
                            .setLocTimestampUtc(DateUtil.format(new Date(location.getTime())))
                            .setLocPrecision(location.getAccuracy())
                            .setLocRouId(currRouId)
                            .build();
                    srcRoute.sendLocationUpdateNonBlocking(loc,
                            new DefaultResultHandler("RouteActivity.onLocation"));
                }
            }

            if (watchForStop) {
                // Straight-line distance reduced by the fix's accuracy, so an uncertain fix counts
                // as closer. A bus 640 away with accuracy 50 counts as 590, inside the 600
                // threshold.
                double distTillDest = BaseLatLngPoint.distanceBetweenPyth(
                        location.getLatitude(), location.getLongitude(),
                        currLeg.getPlaceTo().getPlcLat(), currLeg.getPlaceTo().getPlcLng())
                        - location.getAccuracy();

                // Check if we're approaching the destination
                int iSegmentDiff = progressCalculator.iCurrSegment - (currLeg.getIntermediateStopsCount());
                if (iSegmentDiff == 0
                    && !progressCalculator.atStop
                    && distTillDest <= getWatchForStopDistance()) {
                    Log.d("DestAlarmSrv", "Immediately show alert");
                    createAlert(false, AlertTrigger.GPS);
                } else {
                    // Not near yet: re-arm the timed alert, keep tracking, and after two fixes
                    // with accuracy 100 or better, which need not be consecutive, try to pause
                    // GPS.
                    stageTimedAlert();
                    if (location.getAccuracy() <= 100.0f) {
                        accurateLocationCount++;
                        Log.d("DestAlarmSrv", "Got " + accurateLocationCount + " accurate location(s)");
                        if (accurateLocationCount >= 2) {
                            // Reset so pausing is tried again only after two further accurate
                            // fixes.
                            accurateLocationCount = 0;
                            sleepUntilApproachStop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears both persisted and in-memory watch state; alarms still pending only log when they
     * fire, because watchForStop is now false.
     */
    public void resetWatch() {
        resetWatchInPrefs(this);
        watchForStop = false;
        hadGetReadyAlert = false;
        idxCurrRouteLeg = -1;
        if (preciseLocations != null)
            preciseLocations.unRequestUpdates();
    }

    private boolean wasWatchingForStop = false;
    /**
     * Suspension is in memory only; the persisted watchForStop stays true, so a restarted service
     * watches again.
     */
    public void suspend() {
        Log.d("DestAlarmSrv", "suspend()");
        wasWatchingForStop = watchForStop;
        watchForStop = false;
        if (preciseLocations != null)
            preciseLocations.unRequestUpdates();
    }
    public void resume() {
        Log.d("DestAlarmSrv", "resume()");
        // Restarts updates only if a connector was already created; otherwise tracking waits for
        // the next start command.
        watchForStop = wasWatchingForStop;
        if (watchForStop && preciseLocations != null)
            preciseLocations.requestUpdates(this, getApplicationContext());
    }

    /**
     * Static so callers can clear a watch without a running service; route id, user and alert time
     * are left in the preferences.
     */
    public static void resetWatchInPrefs(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "GoOVPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DestAlarmSrv.watchForStop", false);
        editor.putBoolean("DestAlarmSrv.hadGetReadyAlert", false);
        editor.putInt("DestAlarmSrv.rlg_id", -1);
        editor.commit();
    }

    private void setHadGetReadyAlert(boolean newHadGetReadyAlert) {
        // Writes the preference only on a real change, avoiding a synchronous commit per call.
        if (this.hadGetReadyAlert != newHadGetReadyAlert) {
            SharedPreferences settings = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("DestAlarmSrv.hadGetReadyAlert", newHadGetReadyAlert);
            editor.commit();
            this.hadGetReadyAlert = newHadGetReadyAlert;
        }
    }

    /**
     * Returns null when no activity was given, it was garbage-collected, or it reports itself
     * destroyed.
     */
    private RouteActivity getActiveRouteActivity() {
        RouteActivity result = null;
        if (activity == null) {
            Log.w("DestAlarmSrv", "No activity");
        } else {
            result = activity.get();
            if (result == null) {
                Log.w("DestAlarmSrv", "RouteActivity was CG'd");
            } else if (result.isDestroyed) {
                Log.w("DestAlarmSrv", "RouteActivity was destroyed");
                result = null;
            }
        }
        return result;
    }

    /**
     * Sleeps for half the remaining time, capped at 5 min, and only when that half is at least 2
     * min. Example: 16 min left gives 8, capped to 5; 6 min gives 3; 3 min gives 1.5, so GPS stays
     * on.
     */
    private void sleepUntilApproachStop() {
        if (calculatedAlertTime == 0L) {
            Log.d("DestAlarmSrv", "No wakeup scheduled, because no calculatedAlertTime");
            return;
        }
        long estimatetime = calculatedAlertTime - System.currentTimeMillis() + progressCalculator.calculatedDelay;

        long sleeptime = estimatetime;
        sleeptime /= 2;
        long minSleeptime = 1000 * 60 * 2;
        if (sleeptime >= minSleeptime) {
            long maxSleeptime = 1000 * 60 * 5;
            if (sleeptime > maxSleeptime) sleeptime = maxSleeptime;
            actionIntentIn(sleeptime, "nl.bribezo.goov_new.WAKEUPANDLOCATE");
            // The WAKEUPANDLOCATE alarm set just above is what turns updates back on in
            // onStartCommand.
            preciseLocations.unRequestUpdates();
        }
    }

    /**
     * The alert fires at least 10 s from now, even when the computed time is already past;
     * scheduling replaces any pending SHOWALERT.
     */
    private void stageTimedAlert() {
        if (calculatedAlertTime == 0L) {
            Log.d("DestAlarmSrv", "No timed alert scheduled, because no calculatedAlertTime");
            return;
        }
        long estimatetime = calculatedAlertTime - System.currentTimeMillis() + progressCalculator.calculatedDelay;
        if (estimatetime < 1000 * 10)
            estimatetime = 1000 * 10;
        actionIntentIn(estimatetime, "nl.bribezo.goov_new.SHOWALERT");
        startLocationTracking();
    }

    /**
     * Times are relative to the boot clock, which keeps counting in sleep and wakes the device;
     * request code 0 with an action-only intent gives one alarm per action, with
     * FLAG_CANCEL_CURRENT replacing the previous one.
     */
    private void actionIntentIn(long sleeptime, String action) {
        Log.d("DestAlarmSrv", "Setting intent for " + action + " in " + (sleeptime/1000L) + " sec");
        if (action.equals("nl.bribezo.goov_new.SHOWALERT")) {
            Log.d("DestAlarmSrv", "calculatedDelay: " + (progressCalculator.calculatedDelay / 1000L) + " secs");
        }

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sleeptime, pIntent);
    }

    public static void cancelAnyPendingIntents(Context context) {
        cancelPendingIntent(context, "nl.bribezo.goov_new.SHOWALERT");
        cancelPendingIntent(context, "nl.bribezo.goov_new.WAKEUPANDLOCATE");
    }

    /**
     * Builds a PendingIntent with the same action and request code as actionIntentIn, so
     * AlarmManager treats it as the same alarm and cancels it.
     */
    private static void cancelPendingIntent(Context context, String action) {
        Log.d("DestAlarmSrv", "Cancelling any intents for " + action);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(pIntent);
    }

    /**
     * Walks back from the final segment, subtracting segment lengths from the alert distance until
     * a segment holds the alert point. Example: 1500 for a train, final segment 1000, previous
     * 800: 1000 < 1500 leaves 500, then 800 ≥ 500 picks the previous segment.
     */
    private void setCalculatedAlertTime() {
        double distLeft = getWatchForStopDistance();
        if (distLeft <= 0) {
            calculatedAlertTime = 0L;
            Log.d("DestAlarmSrv", "calculated alert time: no alert");
        } else {
            // Returning here keeps the old alert time and skips persisting it.
            if (progressCalculator == null) {
                Log.w("DestAlarmSrv", "progressCalculator is null");
                return;
            } else {
                // Starts at the destination segment: stop iSegment to stop iSegment + 1 as indexed
                // by getStop.
                int iSegment = currLeg.getIntermediateStopsCount();
                Messages.Place stop2 = progressCalculator.getStop(iSegment + 1);
                while (true) {
                    Messages.Place stop1 = progressCalculator.getStop(iSegment);
                    double distSegment = BaseLatLngPoint.distanceBetweenPyth(stop1, stop2);
                    if (distSegment >= distLeft) { // stop in current segment
                        try {
                            long time1 = new PlaceUtil(stop1).bestDepartureDate().getTime(); // segment departure
                            long time2 = new PlaceUtil(stop2).bestArrivalDate().getTime(); // segment arrival
                            // Segments over 100 s alert 90 s before reaching the segment's end
                            // stop.
                            if (time2 - time1 > 1000L * 100) { // if leg > 100 secs, alert 90 secs before stop
                                calculatedAlertTime = time2 - (1000L * 90);
                            } else { // otherwise, alert right after departure
                                // time2 - (time2 - time1) is time1, so short segments alert 10 s
                                // after leaving their start stop.
                                calculatedAlertTime = time2 - (time2 - time1) + (1000L * 10); // let's say that takes 10 secs
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getDefault());
                            Log.d("DestAlarmSrv", "calculatedAlertTime: " + sdf.format(new Date(calculatedAlertTime)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            calculatedAlertTime = 0;
                        }
                        break;
                    } else if (--iSegment < 0) { // at departure point
                        try {
                            calculatedAlertTime = new PlaceUtil(currLeg.getPlaceFrom()).bestDepartureDate().getTime();
                            Log.d("DestAlarmSrv", "calculated alert time: at departure: " + new Date(calculatedAlertTime).toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            calculatedAlertTime = new Date().getTime();
                        }
                        return;
                    } else {
                        distLeft -= distSegment;
                        stop2 = stop1;
                    }

                }
            }
        }
        SharedPreferences settings = getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("DestAlarmSrv.alertTime", calculatedAlertTime);
        editor.commit();
    }

    /**
     * Does nothing unless the bound activity shows the same route and leg. In this class both
     * callers pass false, so the final branch runs: pick a message, end the watch and stop the
     * service.
     */
    private void createAlert(boolean preAlert, AlertTrigger trigger) {
        int alertResId;
        int[][] picto = null;
        if (isWatchingCurrentRouteLeg()) {
            if (preAlert) {
                alertResId = R.string.getreadyforaction;
                setHadGetReadyAlert(true);
                setCalculatedAlertTime();
                stageTimedAlert();
                sleepUntilApproachStop();
            } else {
                String modality = currLeg.getTravelModality().getTmoToken();
                if ("TRAM".equals(modality) || "BUS".equals(modality)) {
                    switch (trigger) {
                        case TIME:
                            alertResId = R.string.bestandalhier;
                            break;
                        case GPS: default:
                            alertResId = R.string.campgondoor;
                            break;
                    }
                } else if (modality.equals("TRAIN")) {
                    alertResId = R.string.go_train_at_next_stop;
                } else /* metro */ {
                    alertResId = R.string.go_metro_exit_now;
                }
                // Clearing the persisted watch before stopSelf stops a sticky restart from
                // alerting again.
                resetWatch(); // disconnect from location

                if (preciseLocations != null)
                    preciseLocations.unRequestUpdates();
                stopSelf();
            }

            // The dialog is still shown after stopSelf, since the activity is fetched from the
            // weak reference again; picto is always null here.
            RouteActivity activity = getActiveRouteActivity();
            if (activity == null) {
                Log.e("DestAlarmSrv", "No activity to show on");
            } else {
                activity.makeApproachingStopDialog(alertResId, picto);
                Log.d("DestAlarmSrv", "Created dialog: " + ((alertResId != 0) ?
                        getResources().getString(alertResId) : "(picto)"));
            }
        } else {
            Log.e("DestAlarmSrv", "createAlert called from other RouteLeg");
        }

    }
    /**
     * False whenever no live activity is bound, so alerts need a visible RouteActivity.
     */
    public boolean isWatchingCurrentRouteLeg() {
        boolean result = false;
        RouteActivity activity = getActiveRouteActivity();
        if (activity != null) {
            int currentRouteId = activity.getRoute().getRouId();
            int currentRouteLeg = activity.getIdxCurrentLeg();
            result = (currentRouteId == currRouId && currentRouteLeg == idxCurrRouteLeg);
        }
        return result;
    }

    /**
     * Same unit as the distanceBetweenPyth results; tram and unknown modalities keep 600, and WALK
     * and FERRY get -1, which setCalculatedAlertTime treats as no alert.
     */
    private double getWatchForStopDistance() {
        double distance = 600.0; // default
        String modality = currLeg.getTravelModality().getTmoToken();
        if (modality.equals("BUS")) {
            distance = 600.0;
        } else if (modality.equals("TRAIN")) {
            distance = 1500.0;
        } else if (modality.equals("WALK")) {
            distance = -1.0;
        } else if (modality.equals("FERRY")) {
            distance = -1.0;
        } else if (modality.equals("TRAM")) {
            // see default distance, above
        }
        return distance;
    }

    /**
     * The fields from here to idxCurrRouteLeg, except currLeg, mirror "DestAlarmSrv.*" preference
     * keys.
     */
    private boolean watchForStop;
    private boolean hadGetReadyAlert;
    private String currUser;
    private int currRouId;
    private long calculatedAlertTime;
    private Messages.RouteLeg currLeg;
    private int idxCurrRouteLeg;

    private ProgressCalculator progressCalculator;
    private LocationConnector preciseLocations;

    /**
     * Weak so the service never keeps a finished activity alive.
     */
    private WeakReference<RouteActivity> activity;
}
