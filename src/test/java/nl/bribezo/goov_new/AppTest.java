package nl.bribezo.goov_new;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;

import nl.bribezo.goov.stubs.Phone;
import nl.bribezo.goov.stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a phone (Robolectric), against the server stand-in on a copy of its data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected File data;
    protected StandInServer server;
    protected Phone phone;

    @Before
    public void startServerAndPhone() throws IOException {
        data = Files.createTempDirectory("goov-data").toFile();
        for (File f : new File("stubs/data").listFiles()) copy(f.toPath(), data.toPath().resolve(f.getName()));
        server = StandInServer.start(data);
        phone = new Phone();
    }

    @After
    public void stopServer() {
        phone.shutDown();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void copy(Path from, Path to) throws IOException {
        if (Files.isDirectory(from)) {
            Files.createDirectories(to);
            for (File f : from.toFile().listFiles()) copy(f.toPath(), to.resolve(f.getName()));
        } else {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Changes the server's data file: replaces the first occurrence of a text. */
    protected void editData(String from, String to) throws IOException {
        Path file = data.toPath().resolve("goov.json");
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (!json.contains(from)) throw new AssertionError("not in the data: " + from);
        Files.write(file, json.replaceFirst(java.util.regex.Pattern.quote(from), java.util.regex.Matcher.quoteReplacement(to)).getBytes(StandardCharsets.UTF_8));
        file.toFile().setLastModified(file.toFile().lastModified() + 1000);
    }

    /** Taps a view of the screen on top. */
    protected void tap(int id) {
        phone.top().findViewById(id).performClick();
        phone.settle();
    }

    /** Taps a tile of the menu on top. */
    protected void tapTile(int position) {
        GridView grid = phone.top().findViewById(R.id.menu_grid);
        grid.getAdapter().getView(position, null, grid).performClick();
        phone.settle();
    }

    /** Taps the button of the CustomDialog showing that reads the given label. */
    protected void tapDialogButton(int label) {
        LinearLayout buttons = Phone.dialog().findViewById(R.id.customButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(phone.app.getString(label))) {
                buttons.getChildAt(i).performClick();
                phone.settle();
                return;
            }
        }
        throw new AssertionError("no button " + phone.app.getString(label));
    }

    /** From home, the traveller plans a route to Work: walk, bus 12, walk. */
    protected RouteActivity planRouteToWork() {
        gpsFix(52.0880, 5.1080);
        phone.launch();
        tap(R.id.buttonTravel);
        tapTile(1);
        return phone.top();
    }

    /** The step shown by the route screen on top. */
    protected Fragment step() {
        return ((RouteActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Messages.RouteStatusUpdate s : server.statuses) list.add(s.getRstStatus());
        return list;
    }

    protected LocationManager locationManager() {
        return (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Switches the phone's GPS on or off. */
    protected void gps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** A GPS fix, as the phone's location service gives it, a second after the one before. */
    protected void gpsFix(double lat, double lng) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        LocationManager lm = locationManager();
        gps(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }
}
