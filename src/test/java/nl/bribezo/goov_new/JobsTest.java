package nl.bribezo.goov_new;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One test a job, each from the app's start.
 */
public class JobsTest extends AppTest {

    @Test
    public void startOpensTheWelcomeScreenOfTheTraveller() {
        phone.launch();
        assertTrue(phone.top() instanceof WelcomeActivity);
        assertEquals("Welcome, Anna de Vries", phone.title());
    }

    @Test
    public void addressMenuPlansARouteToTheTappedAddress() {
        gpsFix(52.0880, 5.1080);   // at home
        WelcomeActivity welcome = (WelcomeActivity) phone.launch();
        welcome.findViewById(R.id.buttonTravel).performClick();
        phone.settle();
        AddressMenuActivity menu = phone.top();
        GridView grid = menu.findViewById(R.id.menu_grid);
        View work = grid.getAdapter().getView(1, null, grid);
        work.performClick();
        phone.settle();
        System.out.println("TOP " + phone.top() + " statuses " + server.statuses);
        assertTrue(phone.top() instanceof RouteActivity);
    }
}
