/*
 * Robolectric tests of ProgressCalculator on a three-stop leg; each test sets the leg with
 * setRouteLeg, then feeds Location fixes and reads atStop, iCurrSegment, calculatedDelay and
 * lastLocation.
 */
package nl.bribezo.goov_new.util;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

import nl.bribezo.goov.TravelerService.Messages.IntermediateStop;
import nl.bribezo.goov.TravelerService.Messages.Place;
import nl.bribezo.goov.TravelerService.Messages.RouteLeg;
import nl.bribezo.goov.TravelerService.Messages.TravelModality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Where on its leg the traveller is, and how late, from GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressCalculatorTest {

    /** Three stops 1112 m apart on a meridian: 10:00, 10:10, 10:20. */
    static RouteLeg leg(String modality) {
        // Stop 0 is the departure place, stop 1 the one intermediate stop, stop 2 the arrival
        // place, which gives segments 0 and 1.
        return RouteLeg.newBuilder().setRlgId(1)
                .setTravelModality(TravelModality.newBuilder().setTmoToken(modality))
                .setPlaceFrom(stop(0, "10:00"))
                .addIntermediateStops(IntermediateStop.newBuilder().setPlace(stop(1, "10:10")))
                .setPlaceTo(stop(2, "10:20"))
                .build();
    }

    /**
     * Stop i lies 0.01 degrees of latitude north of stop i-1, on longitude 5.0, with arrival equal
     * to departure.
     */
    static Place stop(int i, String time) {
        String t = "2026-07-01 " + time + ":00";
        return Place.newBuilder().setPlcId(i).setPlcLat(52.0 + i * 0.01).setPlcLng(5.0)
                .setPlcArrival(t).setPlcDeparture(t).build();
    }

    /**
     * A fix on longitude 5.0 whose time is parsed by DateUtil, so it is read in the same time zone
     * as the stop times.
     */
    static Location fix(double lat, String time) throws ParseException {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(5.0);
        fix.setTime(DateUtil.parse("2026-07-01 " + time).getTime());
        return fix;
    }

    @Test
    public void betweenStopsTheDelayIsInterpolatedOnTheNearestSegment() throws ParseException {
        ProgressCalculator calc = new ProgressCalculator(null);
        calc.setRouteLeg(leg("BUS"));
        // 0.003 of the 0.01 degrees is 30% of the way, so the planned time is 10:03; the fix at
        // 10:05 gives 2 min = 120000 ms late, within 1000 ms.
        calc.locationUpdate(fix(52.003, "10:05:00"));   // 30% of the way from stop 0 to stop 1
        assertFalse(calc.atStop);
        assertEquals(0, calc.iCurrSegment);
        assertEquals(120000, calc.calculatedDelay, 1000);
        // 60% of the 10:10 to 10:20 segment is planned at 10:16; the fix at 10:17 is 60000 ms
        // late.
        calc.locationUpdate(fix(52.016, "10:17:00"));   // 60% from stop 1 to stop 2
        assertEquals(1, calc.iCurrSegment);
        assertEquals(60000, calc.calculatedDelay, 1000);
    }

    @Test
    public void aTrainIsAtAStopFromFurtherAwayThanABus() throws ParseException {
        ProgressCalculator bus = new ProgressCalculator(null), train = new ProgressCalculator(null);
        bus.setRouteLeg(leg("BUS"));
        train.setRouteLeg(leg("TRAIN"));
        // 0.001 degrees of latitude is about 111 m, so the train's at-stop distance exceeds 111 m
        // and the bus's does not.
        bus.locationUpdate(fix(52.011, "10:12:00"));    // 111 m past stop 1
        train.locationUpdate(fix(52.011, "10:12:00"));
        assertFalse(bus.atStop);
        assertTrue(train.atStop);
        assertEquals(1, train.iCurrSegment);
        // At a stop the delay is taken from its 10:10 departure, not interpolated: 10:12 gives
        // exactly 120000 ms.
        assertEquals(120000, train.calculatedDelay);     // after the stop's departure
    }

    @Test
    public void repeatedAndOlderFixesAreIgnored() throws ParseException {
        ProgressCalculator calc = new ProgressCalculator(null);
        calc.setRouteLeg(leg("BUS"));
        Location now = fix(52.003, "10:05:00");
        calc.locationUpdate(now);
        // An older fix (10:04) and one with the same time (10:05) both lie on segment 1, yet
        // neither one moves the calculator.
        calc.locationUpdate(fix(52.016, "10:04:00"));
        calc.locationUpdate(fix(52.016, "10:05:00"));
        // assertSame checks identity: lastLocation is still the first fix object.
        assertSame(now, calc.lastLocation);
        assertEquals(0, calc.iCurrSegment);
    }
}
