/*
 * Checks the rules and error paths behind the jobs: device registration, update download, trip
 * feedback, when the welcome screen syncs, location permission, settings and fix waits, route
 * request errors, stop names without a platform, and the stop-watching service. Most tests drive
 * the app from launch. Others work on parts directly: a LocationConnector, a route request against
 * a local HTTP server that answers with one status code, or DestinationAlarmService started on a
 * small route built by startWatching, with its state read back from the GoOVPreferences shared
 * preferences.
 */
package nl.bribezo.goov_new;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.stubs.HttpStandIn;
import nl.bribezo.goov.stubs.Phone;
import nl.bribezo.goov_new.fragment.RouteDestReachedFragment;
import nl.bribezo.goov_new.fragment.StopsFragment;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DateUtil;
import nl.bribezo.goov_new.util.ListeningHttpConnector;
import nl.bribezo.goov_new.util.LocationConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths that the jobs rest on, in the app's screens and service.
 */
public class RulesTest extends AppTest {

    @Test
    public void anUnknownDeviceGetsTheRegistrationDialogWithItsKeyInGroupsOfFourAndCanTryAgain() throws IOException {
        // Swapping the registered key in the server's data for another leaves this device unknown,
        // so the launch stops at the start screen with the registration dialog.
        editData("\"5e1f0c7a9b2d4c36\"", "\"0000000000000001\"");
        phone.launch();
        assertTrue(phone.top() instanceof StartActivity);
        String message = ((TextView) Phone.dialog().findViewById(R.id.customMessage)).getText().toString();
        // The message has to end with the device's key, upper-cased and split into four groups of
        // four joined by dashes.
        assertTrue(message, message.endsWith(":\n5E1F-0C7A-9B2D-4C36"));
        editData("\"0000000000000001\"", "\"5e1f0c7a9b2d4c36\"");   // the coach registers it
        // With the key restored, trying again has to reach the welcome screen without sending
        // anything outside the app.
        tapDialogButton(R.string.startAgain);
        assertTrue(phone.top() instanceof WelcomeActivity);
        assertTrue(phone.outside.isEmpty());
    }

    @Test
    public void anUnknownDeviceCanCallTheHelpDeskFromTheRegistrationDialog() throws IOException {
        shadowOf(phone.app).denyPermissions(Manifest.permission.CALL_PHONE);
        editData("\"5e1f0c7a9b2d4c36\"", "\"0000000000000001\"");
        phone.launch();
        tapDialogButton(R.string.call_center);
        // With the call permission denied, the help-desk button first asks for it; the call goes
        // out only after the answer allows it.
        assertTrue(phone.outside.isEmpty());
        phone.answerPermissionRequest(true);
        assertEquals(Intent.ACTION_CALL, phone.outside.get(0).getAction());
        assertEquals("tel:000-0000000", phone.outside.get(0).getDataString());
    }

    @Test
    public void anUpdateThatIsNotThereClosesTheDownloadDialog() throws IOException {
        editData("\"number\": 30", "\"number\": 31");
        // The version is raised but the package file is removed, so the download offered at launch
        // has nothing to fetch.
        assertTrue(new File(data, "goov.apk").delete());
        phone.launch();
        tapDialogButton(R.string.yes);   // to the welcome screen's "New version" dialog
        assertTrue(phone.top() instanceof PreferencesActivity);
        // The failed download has to close its dialog, leave the preferences screen on top and
        // send no install intent.
        assertNull(Phone.dialog());
        assertTrue(phone.outside.isEmpty());
    }

    @Test
    public void aTravellerUnhappyWithTheTripIsReportedAndLedToTheHelpMenu() {
        planRouteToWork();
        tap(R.id.toolbarLeftButton);   // the route menu
        tap(R.id.rs_menu_cancel);
        // Answering no here, then yes to the call-centre question, has to report UNSATISFIED last
        // and open the help menu with the welcome screen directly beneath it.
        tap(R.id.route_step_cancelled_completed_no);
        tap(R.id.route_step_call_callcenter_question_yes);
        assertTrue(phone.top() instanceof HelpMenuActivity);
        assertTrue(phone.stack.get(phone.stack.size() - 2).get() instanceof WelcomeActivity);
        assertEquals("UNSATISFIED", statuses().get(statuses().size() - 1));
    }

    @Test
    public void theWelcomeScreenSyncsOnlyWhileItShows() throws IOException {
        phone.launch();
        tap(R.id.buttonPreferences);
        phone.top().finish();          // back to the welcome screen
        phone.settle();
        tap(R.id.buttonPreferences);   // and away from it again
        editData("Anna de Vries", "Anna Jansen");
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent("nl.bribezo.goov_new.XSYNC_SYNC"));
        phone.settle();
        // A sync broadcast sent while the welcome screen is hidden has to leave the stored
        // traveller's name unchanged.
        assertEquals("Anna de Vries", DataManager.getTraveler(phone.app).getTraveler().getTraNameFull());
    }

    @Test
    public void aCancelledLocationPromptLeadsToTheSettingsAlert() {
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.launch();
        tap(R.id.buttonTravel);
        tapTile(1);   // the route needs the location permission
        BaseActivity menu = phone.top();
        // Request code 20 with empty arrays has to bring up the alert whose message starts with
        // the no-location-permission text.
        menu.onRequestPermissionsResult(20, new String[0], new int[0]);   // the system's answer to a cancelled prompt
        phone.settle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(phone.app.getString(R.string.no_location_permission_text)));
    }

    @Test
    public void updatesAskedForTwiceBeforeTheSettingsAnswerAreEndedByOneRelease() {
        phone.launch();
        LocationConnector connector = new LocationConnector(5000L, 15f, phone.top());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        LocationConnector.SimpleLocationListener listener = location -> { };
        connector.requestUpdates(listener, phone.app);
        connector.requestUpdates(listener, phone.app);   // as on a second resume
        phone.settle();
        // Two requests with the same listener need only one unRequestUpdates for the wake lock to
        // be released.
        connector.unRequestUpdates();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aRouteScreenOpenedWithoutAStoredRouteShowsNoSteps() {
        phone.launch();
        // With no route saved, the route screen has to go straight to the destination-reached
        // step.
        phone.open(new Intent(phone.app, RouteActivity.class));
        assertTrue(phone.top() instanceof RouteActivity);
        assertTrue(step() instanceof RouteDestReachedFragment);
    }

    @Test
    public void aTramStopWithoutAPlatformIsNamedWithoutOne() throws IOException {
        editData("\"modality\": \"BUS\"", "\"modality\": \"TRAM\"");
        // With the leg made a tram and the platform emptied, the check-out text has to drop the ",
        // stop D" that JobsTest expects for the bus.
        editData("\"platform\": \"D\"", "\"platform\": \"\"");
        planRouteToWork();
        while (!(step() instanceof StopsFragment)) tap(R.id.route_step_right_button);
        tap(R.id.main_button_right);   // to the check-out
        assertEquals("Get off at Science Park", ((TextView) phone.top().findViewById(R.id.transportDestination)).getText().toString());
    }

    /**
     * Points the menu's connector at a local HTTP server on port 8099 that answers every path with
     * the given status and an empty body. It then runs a route request and returns the alert that
     * is left. The server is stopped in finally, even if the request throws.
     */
    private AlertDialog requestRoute(int code) throws IOException {
        HttpStandIn failing = new HttpStandIn(8099);
        failing.handle("/", ex -> ex.respond(code, new byte[0]));
        try {
            BaseActivity menu = phone.top();
            menu.httpConnector = new ListeningHttpConnector("localhost:8099", phone.app);
            new GetRouteThread(menu, 1).start();
            phone.settle();
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            failing.stop();
        }
    }

    @Test
    public void routeRequestErrorsShowTheirOwnMessage() throws IOException {
        gpsFix(52.0880, 5.1080);
        phone.launch();
        tap(R.id.buttonTravel);
        // Each status code paired with the message expected for it: 500 has its own text, 503 gets
        // the general other-error text, and 205, a success code, gets the plain route error.
        int[][] cases = {{500, R.string.Route_500}, {503, R.string.Route_other_error}, {205, R.string.Route_error}};
        for (int[] c : cases) {
            AlertDialog alert = requestRoute(c[0]);
            assertEquals(phone.app.getString(c[1]), shadowOf(alert).getMessage().toString());
            alert.dismiss();
        }
        assertTrue(phone.top() instanceof AddressMenuActivity);
    }

    @Test
    public void aTooOldAppIsSentToTheUpdate() throws IOException {
        gpsFix(52.0880, 5.1080);
        phone.launch();
        tap(R.id.buttonTravel);
        requestRoute(412);
        // A 412 answer has to send the app to the welcome screen with the download extra set and
        // the update dialog open.
        assertTrue(phone.top() instanceof WelcomeActivity);
        assertTrue(phone.top().getIntent().getBooleanExtra("download", false));
        assertTrue(Phone.dialog() != null);   // the update dialog
    }

    @Test
    public void withoutALocationNoRouteIsAskedFor() {
        gps(true);
        phone.launch();
        tap(R.id.buttonTravel);
        tapTile(1);
        // GPS is on but no fix arrives. After the 30 s wait the explanation alert has to show, and
        // the server must have received no status at all.
        phone.passTime(30000);   // no fix within the 30 s
        assertEquals(phone.app.getString(R.string.Gps_error_location_explanation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.statuses.isEmpty());
    }

    @Test
    public void withGpsOffTheSettingsAreOpenedAndTheWaitingRequestGoesOnAfterwards() {
        gps(false);
        phone.launch();
        tap(R.id.buttonTravel);
        tapTile(1);
        BaseActivity menu = phone.top();
        // With GPS off, the menu has to ask for the location settings under request code 2.
        assertEquals(2, shadowOf((Activity) menu).getLastIntentSenderRequest().requestCode);
        gps(true);   // the user switches GPS on in the settings and comes back
        // Returning from the settings with OK under that code has to resume the waiting route
        // request, which then completes once a fix arrives.
        menu.onActivityResult(2, Activity.RESULT_OK, null);
        phone.settle();
        gpsFix(52.0880, 5.1080);
        phone.settle();
        assertTrue(phone.top() instanceof RouteActivity);
    }

    @Test
    public void cancellingARecalculationResumesWatchingTheStops() {
        planRouteToWork();
        tap(R.id.route_step_right_button);
        tap(R.id.route_step_right_button);
        tap(R.id.route_step_right_button);   // the stops, watched
        tap(R.id.toolbarLeftButton);
        LocationManager lm = locationManager();
        // Counts the location listeners while the stops are watched; opening recalculation has to
        // remove one of them.
        int watching = shadowOf(lm).getLocationUpdateListeners().size();
        tap(R.id.rs_menu_recalculate);
        assertEquals(watching - 1, shadowOf(lm).getLocationUpdateListeners().size());   // suspended
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setTime(System.currentTimeMillis() - 60000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);   // the last fix is too old
        tapDialogButton(R.string.custom_dialog_ok_button);   // the new route waits for a fix
        Phone.dialog().cancel();   // its progress dialog
        phone.passTime(30000);     // its wait for a fix ends
        // Once the cancelled wait ends, watching has to resume with the original listener count.
        // READY appears only once, so no second route was planned.
        assertEquals(watching, shadowOf(lm).getLocationUpdateListeners().size());
        assertEquals(1, java.util.Collections.frequency(statuses(), "READY"));   // no new route
    }

    /** A route whose second leg rides 1112 m from 10:00 to 10:10, then 1112 m to 10:20. */
    private void startWatching(String modality) {
        Messages.RouteLeg.Builder ride = Messages.RouteLeg.newBuilder().setRlgId(2)
                .setTravelModality(Messages.TravelModality.newBuilder().setTmoToken(modality))
                .setPlaceFrom(stop(0, "10:00:00"))
                .addIntermediateStops(Messages.IntermediateStop.newBuilder().setPlace(stop(1, "10:10:00")))
                .setPlaceTo(stop(2, "10:20:00"));
        // The first leg is empty, so the ride is leg 1 of route 5, the leg that the "RouteLeg" and
        // "rou_id" extras name.
        DataManager.saveRoute(Messages.Route.newBuilder().setRouId(5)
                .addLegs(Messages.RouteLeg.getDefaultInstance()).addLegs(ride).build(), "ActualRoute", phone.app);
        Robolectric.buildService(DestinationAlarmService.class,
                new Intent().putExtra("RouteLeg", 1).putExtra("rou_id", 5)).create().startCommand(0, 1);
    }

    private static Messages.Place stop(int i, String time) {
        // Each stop gets the same fixed day, with the given time as both arrival and departure,
        // and lies i × 0.01° north of latitude 52.0 at longitude 5.0.
        String t = "2026-07-01 " + time;
        return Messages.Place.newBuilder().setPlcLat(52.0 + i * 0.01).setPlcLng(5.0).setPlcArrival(t).setPlcDeparture(t).build();
    }

    private long alertTime() {
        return phone.app.getSharedPreferences("GoOVPreferences", 0).getLong("DestAlarmSrv.alertTime", 0);
    }

    @Test
    public void theAlertComesNinetySecondsBeforeTheStopAtTheModalitysDistance() throws Exception {
        startWatching("BUS");    // 600 m: on the last segment
        // Bus: the test expects 600 m, which is shorter than the 1112 m last segment, and an alert
        // 90 s before that segment's 10:20 end, which is 10:18:30.
        assertEquals(DateUtil.parse("2026-07-01 10:18:30").getTime(), alertTime());
        startWatching("TRAIN");  // 1500 m: on the segment before
        // Train: 1500 m is more than the last segment's 1112 m, so the expected alert moves to 90
        // s before the 10:10 end of the segment before, which is 10:08:30.
        assertEquals(DateUtil.parse("2026-07-01 10:08:30").getTime(), alertTime());
    }

    @Test
    public void aFixWhenTheWatchedRouteIsGoneLeavesTheServiceRunning() {
        startWatching("BUS");
        DataManager.deleteRoute("ActualRoute", phone.app);
        // A service created without the start intent has to build no progress calculator from a
        // fix once the stored route is gone.
        DestinationAlarmService restarted = Robolectric.buildService(DestinationAlarmService.class).create().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        restarted.onLocation(fix);
        assertNull(restarted.getProgressCalculator());
    }

    @Test
    public void walksAndFerriesAreNotWatchedAndAResetWatchIsWhatANewServiceReads() {
        SharedPreferences prefs = phone.app.getSharedPreferences("GoOVPreferences", 0);
        for (String modality : new String[]{"WALK", "FERRY"}) {
            startWatching(modality);
            // The default here is false, so WALK and FERRY must leave the watch flag unset or
            // false.
            assertFalse(prefs.getBoolean("DestAlarmSrv.watchForStop", false));
        }
        startWatching("TRAM");
        assertTrue(prefs.getBoolean("DestAlarmSrv.watchForStop", false));
        Robolectric.buildService(DestinationAlarmService.class).create().get().resetWatch();
        // The defaults here are true, so resetWatch must have stored false for both flags; a
        // removed key would read as true.
        assertFalse(prefs.getBoolean("DestAlarmSrv.watchForStop", true));
        assertFalse(prefs.getBoolean("DestAlarmSrv.hadGetReadyAlert", true));
    }
}
