package nl.bribezo.goov_new;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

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
        server.stop();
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

    /** A GPS fix, as the phone's location service gives it. */
    protected void gpsFix(double lat, double lng) {
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }
}
