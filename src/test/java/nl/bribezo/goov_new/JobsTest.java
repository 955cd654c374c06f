/*
 * End-to-end checks of the app's main jobs, each starting from a fresh launch against the local
 * server and its copied data. Each test drives the screens with AppTest's tap helpers and then
 * asserts on what is shown, on the statuses, locations or error logs the server received, and on
 * what the app stored or sent outside. Time, GPS fixes and permission answers come only from the
 * test, so each step happens when the test advances it. routeEndingAt builds a small route for
 * tests that need one saved before launch.
 */
package nl.bribezo.goov_new;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.stubs.Phone;
import nl.bribezo.goov_new.fragment.CheckInOutFragment;
import nl.bribezo.goov_new.fragment.RouteDestReachedFragment;
import nl.bribezo.goov_new.fragment.RouteStepBaseFragment;
import nl.bribezo.goov_new.fragment.StopsFragment;
import nl.bribezo.goov_new.util.ApproachingStopDialog;
import nl.bribezo.goov_new.util.DataManager;
import nl.bribezo.goov_new.util.DateUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job, each from the app's start (StartActivity) on the stand-ins.
 */
public class JobsTest extends AppTest {

    @Test
    public void startSyncsTheTravellerAndOpensTheWelcomeScreen() {
        phone.launch();
        assertTrue(phone.top() instanceof WelcomeActivity);
        assertEquals("Welcome, Anna de Vries", phone.title());
        // The sync has to leave the btn_home image file in BaseActivity.BASE_IMAGE and store the
        // chat-button setting as enabled.
        assertTrue(new File(BaseActivity.BASE_IMAGE, "btn_home").isFile());
        assertTrue(DataManager.getShowChatButton(phone.app));
    }

    @Test
    public void startWithoutConnectionShowsTheErrorDialog() {
        // With the server stopped, the launch has to stay on the start screen and show the
        // no-internet alert instead of moving on.
        server.stop();
        phone.launch();
        assertTrue(phone.top() instanceof StartActivity);
        assertEquals(phone.app.getString(R.string.noInternet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void welcomeExpiresARouteThatEndedMoreThanTwoHoursAgo() {
        // The route ended 3 × 3600 × 1000 = 10,800,000 ms (three hours) ago, past the two-hour
        // limit in the test's name. The launch therefore has to delete it and report EXPIRED as
        // the only status.
        DataManager.saveRoute(routeEndingAt(System.currentTimeMillis() - 3 * 3600 * 1000L), "ActualRoute", phone.app);
        phone.launch();
        assertNull(DataManager.restoreRoute("ActualRoute", phone.app));
        assertEquals("[EXPIRED]", statuses().toString());
        assertEquals("Travel", label(phone.top().findViewById(R.id.buttonTravel)));
    }

    @Test
    public void addressSubmenuShowsTheButtonsThatCameThroughTheIntent() {
        phone.launch();
        tap(R.id.buttonTravel);
        AddressMenuActivity menu = phone.top();
        tapTile(2);   // Shops
        // The submenu has to open as a new screen whose tiles come from the tapped button's
        // intent, in the order given.
        assertNotEquals(menu, phone.top());
        GridView grid = phone.top().findViewById(R.id.menu_grid);
        assertEquals("Supermarket", label(grid.getAdapter().getView(0, null, grid)));
        assertEquals("Bakery", label(grid.getAdapter().getView(1, null, grid)));
    }

    @Test
    public void tappingAnAddressPlansARouteFromTheCurrentLocation() {
        RouteActivity route = planRouteToWork();
        assertEquals(3, route.getRoute().getLegsCount());
        // Planning sends READY, then GO_WALK for the first leg. The second status has to carry
        // that walk leg's id and its start place, and the first uploaded location is the fix that
        // planRouteToWork gave.
        assertEquals("[READY, GO_WALK]", statuses().toString());
        Messages.RouteLeg walk = route.getRoute().getLegs(0);
        assertEquals(walk.getRlgId(), server.statuses.get(1).getRstRlgId());
        assertEquals(walk.getPlaceFrom().getPlcId(), server.statuses.get(1).getRslPlcId());
        assertEquals(52.0880, server.locations.get(0).getLocLat(), 1e-9);
        assertEquals(route.getRoute().getRouId(), server.locations.get(0).getLocRouId());
    }

    @Test
    public void callingAContactAsksForThePermissionUntilAllowedAndThenCalls() {
        shadowOf(phone.app).denyPermissions(Manifest.permission.CALL_PHONE);
        phone.launch();
        tap(R.id.buttonContact);
        tapTile(0);   // Mum
        // A denied answer has to leave nothing sent out, and the next tap has to ask again rather
        // than remember the refusal.
        phone.answerPermissionRequest(false);
        assertTrue(phone.outside.isEmpty());
        tapTile(0);   // asked again
        phone.answerPermissionRequest(true);
        Intent call = phone.outside.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0612345678", call.getDataString());
    }

    @Test
    public void helpCallIsReportedAndDialled() {
        phone.launch();
        tap(R.id.buttonHelp);
        assertTrue(phone.top() instanceof HelpMenuActivity);
        assertEquals(android.view.View.VISIBLE, phone.top().findViewById(R.id.whatsapp_layout).getVisibility());
        tapTile(0);   // Call centre
        assertEquals("[HELPCALL_NO_TRAVEL]", statuses().toString());
        assertEquals("tel:0301234567", phone.outside.get(0).getDataString());
    }

    @Test
    public void preferencesClearTheRunningRoute() {
        // This route ends an hour from now, so it is still running at launch; only the clear
        // button removes it, and that sends ABORTED.
        DataManager.saveRoute(routeEndingAt(System.currentTimeMillis() + 3600 * 1000L), "ActualRoute", phone.app);
        DataManager.saveButton(Messages.Button.getDefaultInstance(), "clickedButton", phone.app);
        phone.launch();
        tap(R.id.buttonPreferences);
        assertEquals("3.0(c)", ((TextView) phone.top().findViewById(R.id.preferences_version_number)).getText().toString());
        tap(R.id.preferences_button_clearRoutes);
        assertNull(DataManager.restoreRoute("ActualRoute", phone.app));
        assertEquals("[ABORTED]", statuses().toString());
        assertEquals(phone.app.getString(R.string.routes_cleared),
                ((TextView) Phone.dialog().findViewById(R.id.customMessage)).getText().toString());
    }

    @Test
    public void preferencesDownloadANewerVersionForTheInstaller() throws Exception {
        // Raising the version number in the server's data from 30 to 31 makes the welcome screen
        // offer an update at launch.
        editData("\"number\": 30", "\"number\": 31");
        phone.launch();
        tapDialogButton(R.string.no);   // to the welcome screen's "New version" dialog
        tap(R.id.buttonPreferences);
        tap(R.id.preferences_button_updateversion);
        Intent install = phone.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent has to point at a downloaded file with the same bytes as goov.apk in
        // the data copy, and no dialog may be left open.
        assertArrayEquals(Files.readAllBytes(new File(data, "goov.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertNull(Phone.dialog());
    }

    @Test
    public void followingTheStepsToTheEndCompletesTheTrip() {
        planRouteToWork();
        assertEquals("Walk to stop C3", text(R.id.route_step_walk_endlabel));
        RouteStepBaseFragment walk = (RouteStepBaseFragment) step();
        tap(R.id.route_step_right_button);
        // Tapping the right button of the active walk makes the next step active and leaves the
        // walk fragment inactive.
        assertFalse(walk.isActive());   // only the step moved to is active
        phone.passTime(1000);    // the clock's first tick
        // The pattern accepts any count of minutes, singular or plural.
        assertTrue(text(R.id.route_step_clock_view_textview).matches("\\d+ minutes? left"));
        gpsFix(52.0890, 5.1095);
        phone.passTime(15000);   // the location upload every 15 s
        // After the 15 s upload, the newest location on the server has to be the fix just given.
        assertEquals(52.0890, server.locations.get(server.locations.size() - 1).getLocLat(), 1e-9);
        List<String> shown = new ArrayList<>();
        // Goes through every remaining step until the destination screen, recording each step's
        // transport text. A StopsFragment advances with main_button_right and any other step with
        // route_step_right_button.
        while (!(step() instanceof RouteDestReachedFragment)) {
            shown.add(text(R.id.transportDestination));
            int next = step() instanceof StopsFragment ? R.id.main_button_right : R.id.route_step_right_button;
            tap(next);
        }
        assertTrue(shown.toString(), shown.contains("Get off at Science Park, stop D"));
        tap(R.id.route_step_cancelled_completed_yes);
        assertEquals("READY", statuses().get(0));
        // The first status has to be READY and the last COMPLETED, with the transfer, ride and
        // walk statuses somewhere in between.
        assertTrue(statuses().containsAll(Arrays.asList("GO_TRANSFER", "GO_OV", "GO_WALK")));
        assertEquals("COMPLETED", statuses().get(statuses().size() - 1));
        assertTrue(phone.top() instanceof WelcomeActivity);
        assertNull(DataManager.restoreRoute("ActualRoute", phone.app));
    }

    @Test
    public void recalculatingPlansANewRouteFromHere() {
        // Keeps the first route's id so the recalculated route can be told apart from it.
        int first = planRouteToWork().getRoute().getRouId();
        tap(R.id.toolbarLeftButton);   // the route menu
        tap(R.id.rs_menu_recalculate);
        tapDialogButton(R.string.custom_dialog_ok_button);
        RouteActivity route = phone.top();
        assertNotEquals(first, route.getRoute().getRouId());
        // Each plan sends READY then GO_WALK, so one plan followed by one recalculation gives
        // these four in order.
        assertEquals("[READY, GO_WALK, READY, GO_WALK]", statuses().toString());
    }

    @Test
    public void approachingTheLastStopAlertsTheTraveller() {
        planRouteToWork();
        tap(R.id.route_step_right_button);   // walked to the stop
        tap(R.id.route_step_right_button);   // on board
        tap(R.id.route_step_right_button);   // checked in: the stops, watched
        gpsFix(52.0975, 5.1360);             // at Stadium: GPS sleeps until nearer the stop
        phone.passTime(170 * 1000);          // its wake-up alarm
        gpsFix(52.0858, 5.1690);             // 420 m before Science Park
        phone.settle();
        assertTrue(Phone.dialog() instanceof ApproachingStopDialog);
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // The default passed to getBoolean is true, so this assertion passes only if the service
        // stored false for the watch flag after alerting.
        assertFalse(phone.app.getSharedPreferences("GoOVPreferences", 0).getBoolean("DestAlarmSrv.watchForStop", true));
    }

    @Test
    public void serverSignalsSyncTheTravellerAndShiftADelayedRoute() throws Exception {
        RouteActivity before = planRouteToWork();
        Messages.RouteLeg bus = before.getRoute().getLegs(1);
        editData("Anna de Vries", "Anna Jansen");
        // A five-minute delay keyed by the bus leg's trip id, added to the server data after the
        // route was planned.
        editData("\"delays\": {}", "\"delays\": {\"" + bus.getRlgTripId() + "\": 5}");
        phone.passTime(15000);   // the next location upload brings the signals
        assertEquals("Anna Jansen", DataManager.getTraveler(phone.app).getTraveler().getTraNameFull());
        RouteActivity after = phone.top();
        // The route screen has to be replaced by a new one that holds the shifted route.
        assertNotEquals(before, after);
        long shift = DateUtil.parse(after.getRoute().getLegs(1).getRlgStarttime()).getTime()
                - DateUtil.parse(bus.getRlgStarttime()).getTime();
        // The bus leg's start moves by 5 × 60000 = 300,000 ms, the five minutes of the delay.
        assertEquals(5 * 60000L, shift);
    }

    @Test
    public void checkInLinkMovesPastTheCheckInStep() {
        planRouteToWork();
        tap(R.id.route_step_right_button);
        tap(R.id.route_step_right_button);
        assertTrue(step() instanceof CheckInOutFragment);
        // A check-in link opened while the check-in step shows has to keep the route screen on top
        // and move it on to the stops step.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("goov://route/checkin")));
        assertTrue(phone.top() instanceof RouteActivity);
        assertTrue(step() instanceof StopsFragment);
    }

    @Test
    public void crashReportsReachTheServer() throws Exception {
        File crash = new File(Environment.getExternalStorageDirectory(), "GoOV_crashlog20260101-1200.txt");
        // A crash log left in external storage before launch has to be uploaded and then deleted.
        Files.write(crash.toPath(), "java.lang.IllegalStateException: left behind".getBytes(StandardCharsets.UTF_8));
        phone.launch();
        // Calls the uncaught-exception handler the app installed at launch, as a crash on a worker
        // thread would; AppTest clears that handler after each test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new RuntimeException("boom"));
        phone.settle();
        assertFalse(crash.exists());
        assertEquals("java.lang.IllegalStateException: left behind", server.errorLogs.get(0).getErlError());
        // The old log's text is sent first and the new crash second, with version 3.0 rather than
        // the 3.0(c) shown in the preferences.
        assertTrue(server.errorLogs.get(1).getErlError().startsWith("java.lang.RuntimeException: boom"));
        assertEquals("3.0", server.errorLogs.get(1).getErlVersion());
    }

    /**
     * Assumes the id names a TextView on the screen on top.
     */
    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private static String label(android.view.View tile) {
        return ((TextView) tile.findViewById(R.id.button_library)).getText().toString();
    }

    /** A stored route of one walk that ends at the given time. */
    static Messages.Route routeEndingAt(long end) {
        // One WALK leg from 600,000 ms (ten minutes) before the end up to the end. For an end
        // three hours back, the leg starts 11,400,000 ms before now.
        return Messages.Route.newBuilder().setRouId(77)
                .setAddressTo(Messages.Address.newBuilder().setAdrId(1).setAdrName("Home"))
                .addLegs(Messages.RouteLeg.newBuilder().setRlgId(5)
                        .setTravelModality(Messages.TravelModality.newBuilder().setTmoToken("WALK"))
                        .setRlgStarttime(DateUtil.format(new Date(end - 600000)))
                        .setRlgEndtime(DateUtil.format(new Date(end))))
                .build();
    }
}
