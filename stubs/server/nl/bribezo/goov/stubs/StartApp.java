/*
 * The start command (see README): starts the server stand-in on its data in stubs/data, opens
 * the app on a phone under Robolectric as its launcher does, lets the app settle, prints the
 * screen it reached with its title and saves a picture of it as target/screen.png.
 * Not part of the test run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package nl.bribezo.goov.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/data"));
        try {
            Phone phone = new Phone();
            Activity screen = phone.launch();
            System.out.println("[phone] screen: " + screen.getClass().getSimpleName() + ", title: \"" + phone.title() + "\"");
            Dialog dialog = Phone.dialog();
            if (dialog != null) {
                TextView message = dialog.findViewById(nl.bribezo.goov_new.R.id.customMessage);
                System.out.println("[phone] dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
            }
            File png = new File("target/screen.png");
            phone.screenshot(png);
            System.out.println("[phone] picture of the screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
