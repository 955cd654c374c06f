/*
 * Robolectric tests of RouteUtils: postProcess under the walk-route client tokens NONE, AUTO and
 * GOOGLE, stepHasCheckInOut for each leg, and shiftWalkingLegs after a delay.
 */
package nl.bribezo.goov_new.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.ParseException;

import nl.bribezo.goov.TravelerService.Messages.Address;
import nl.bribezo.goov.TravelerService.Messages.Agency;
import nl.bribezo.goov.TravelerService.Messages.IntermediateStop;
import nl.bribezo.goov.TravelerService.Messages.Place;
import nl.bribezo.goov.TravelerService.Messages.Route;
import nl.bribezo.goov.TravelerService.Messages.RouteLeg;
import nl.bribezo.goov.TravelerService.Messages.TravelModality;
import nl.bribezo.goov.stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Post-processing of a planned route (walk directions, middle walks, merged stops, last walk),
 * check-in/out per leg and shifting walks after a delay.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteUtilsTest {

    static Place place(String name, double lat, double lng) {
        return Place.newBuilder().setPlcName(name).setPlcLat(lat).setPlcLng(lng).build();
    }

    /**
     * Times are strings in DateUtil's pattern; the empty strings are for tests that never read
     * them.
     */
    static RouteLeg leg(String modality, String start, String end) {
        return RouteLeg.newBuilder().setTravelModality(TravelModality.newBuilder().setTmoToken(modality))
                .setRlgStarttime(start).setRlgEndtime(end).build();
    }

    /** walk (planner: 400 m for a straight 176 m), bus past A, A, B, walk, bus, walk to the address */
    static Route planned() {
        // A straight line between these two points is about 176 m, against the 400 m the planned
        // walk claims.
        Place home = place("Start", 52.0880, 5.1080), stop = place("Stop", 52.0890, 5.1100);
        RouteLeg walk = leg("WALK", "", "").toBuilder().setPlaceFrom(home).setPlaceTo(stop).setRlgDistance(400).build();
        // The first two intermediate stops share the name A and follow each other in time, at
        // different coordinates; B has no times.
        RouteLeg bus = leg("BUS", "", "").toBuilder()
                .addIntermediateStops(IntermediateStop.newBuilder().setPlace(place("A", 52.0, 5.0).toBuilder()
                        .setPlcArrival("2026-07-01 12:00:00").setPlcDeparture("2026-07-01 12:01:00")))
                .addIntermediateStops(IntermediateStop.newBuilder().setPlace(place("A", 52.2, 5.2).toBuilder()
                        .setPlcArrival("2026-07-01 12:02:00").setPlcDeparture("2026-07-01 12:04:00")))
                .addIntermediateStops(IntermediateStop.newBuilder().setPlace(place("B", 52.3, 5.3)))
                .build();
        // The legs are walk, bus, walk, bus and a final 100 m walk, and the route ends at an
        // address named Work.
        return Route.newBuilder().setAddressTo(Address.newBuilder().setAdrName("Work"))
                .addLegs(walk).addLegs(bus).addLegs(walk).addLegs(bus).addLegs(walk.toBuilder().setRlgDistance(100)).build();
    }

    @Test
    public void noneKeepsThePlannersWalksDropsMiddleWalksMergesStopsAndNamesTheLastWalk() {
        // NONE asks for no directions, so the planner's walks keep no geometry.
        Route route = RouteUtils.postProcess(planned(), "NONE");
        // Five legs become four: the walk between the two buses is dropped, leaving walk, bus,
        // bus, last walk.
        assertEquals(4, route.getLegsCount());
        assertFalse(route.getLegs(0).hasRlgGeometry());
        RouteLeg bus = route.getLegs(1);
        assertEquals(2, bus.getIntermediateStopsCount());
        // The two consecutive A stops become one, so three stops become two.
        Place merged = bus.getIntermediateStops(0).getPlace();
        assertEquals("A", merged.getPlcName());
        // The merged stop takes the first A's arrival (12:00) and the second A's departure
        // (12:04).
        assertEquals("2026-07-01 12:00:00", merged.getPlcArrival());
        assertEquals("2026-07-01 12:04:00", merged.getPlcDeparture());
        // Its latitude is the mean of 52.0 and 52.2.
        assertEquals(52.1, merged.getPlcLat(), 1e-9);
        // The last walk's destination is named after the route's address.
        assertEquals("Work", route.getLegs(3).getPlaceTo().getPlcName());
    }

    @Test
    public void autoTakesShorterDirectionsAndGoogleAlwaysTakesThem() throws Exception {
        // Directions for the walks are answered by the StandInServer started on the stubs/data
        // folder; stop in finally keeps it from outliving a failed assertion.
        StandInServer directions = StandInServer.start(new File("stubs/data"));
        try {
            // With the middle walk dropped, leg 3 is the last walk: AUTO takes the 176 m
            // directions for the first walk (400 m) but keeps the last walk's 100 m.
            Route auto = RouteUtils.postProcess(planned(), "AUTO");
            assertTrue(auto.getLegs(0).hasRlgGeometry());            // 176 m beats 400 m
            assertEquals(176, auto.getLegs(0).getRlgDistance());
            assertFalse(auto.getLegs(3).hasRlgGeometry());           // 176 m does not beat 100 m
            // GOOGLE takes the directions even when longer, giving the last walk 176 m and
            // geometry while keeping its Work name.
            Route google = RouteUtils.postProcess(planned(), "GOOGLE");
            assertTrue(google.getLegs(3).hasRlgGeometry());
            assertEquals(176, google.getLegs(3).getRlgDistance());
            assertEquals("Work", google.getLegs(3).getPlaceTo().getPlcName());
        } finally {
            directions.stop();
        }
    }

    @Test
    public void checkInAndOutDependOnModalityAndOnTheNextTrainOfTheSameAgency() {
        // Legs 3 and 4 are trains of agency 1 and leg 5 a train of agency 2; legs 0 to 2 are tram,
        // bus and walk.
        RouteLeg train = leg("TRAIN", "", "").toBuilder().setRlgAgcId(1).setAgency(Agency.getDefaultInstance()).build();
        Route route = Route.newBuilder().addLegs(leg("TRAM", "", "")).addLegs(leg("BUS", "", "")).addLegs(leg("WALK", "", ""))
                .addLegs(train).addLegs(train).addLegs(train.toBuilder().setRlgAgcId(2)).build();
        // The third argument picks check-in (true) or check-out (false); a tram checks in with 1,
        // a bus checks out with 2 and a walk needs neither.
        assertEquals(1, RouteUtils.stepHasCheckInOut(route, 0, true));
        assertEquals(2, RouteUtils.stepHasCheckInOut(route, 1, false));
        assertEquals(0, RouteUtils.stepHasCheckInOut(route, 2, true));
        assertEquals(1, RouteUtils.stepHasCheckInOut(route, 3, true));    // after a walk
        assertEquals(0, RouteUtils.stepHasCheckInOut(route, 3, false));   // same agency next
        // Leg 4 follows a train of the same agency and asserts no check-in, just as leg 3 asserts
        // no check-out.
        assertEquals(0, RouteUtils.stepHasCheckInOut(route, 4, true));
        assertEquals(1, RouteUtils.stepHasCheckInOut(route, 4, false));   // other agency next
        assertEquals(1, RouteUtils.stepHasCheckInOut(route, 5, false));   // last leg
    }

    @Test
    public void walksMoveToTheEndOfTheDelayedLegIfTheyStillFit() throws ParseException {
        // The bus ends at 10:05 and the 8-minute walk is planned from 10:00, so it overlaps the
        // bus.
        RouteLeg bus = leg("BUS", "2026-07-01 10:00:00", "2026-07-01 10:05:00").toBuilder().setRlgId(1).build();
        RouteLeg walk = leg("WALK", "2026-07-01 10:00:00", "2026-07-01 10:08:00").toBuilder().setRlgId(2).build();
        Route fits = Route.newBuilder().addLegs(bus).addLegs(walk)
                .addLegs(leg("TRAIN", "2026-07-01 10:13:00", "2026-07-01 11:00:00").toBuilder().setRlgId(3)).build();
        Route shifted = RouteUtils.shiftWalkingLegs(fits, 1);
        // The walk is moved to begin when the bus ends and keeps its 8 minutes: 10:05 to 10:13,
        // just meeting the train's 10:13 start.
        assertEquals("2026-07-01 10:05:00", shifted.getLegs(1).getRlgStarttime());
        assertEquals("2026-07-01 10:13:00", shifted.getLegs(1).getRlgEndtime());

        // With the train starting at 10:12, the shifted walk would end at 10:13, one minute too
        // late, so the result is null.
        Route tooLate = fits.toBuilder().setLegs(2, fits.getLegs(2).toBuilder().setRlgStarttime("2026-07-01 10:12:00")).build();
        assertNull(RouteUtils.shiftWalkingLegs(tooLate, 1));
        // No walk lies between these two legs, and the train starts at 10:04 while the bus ends at
        // 10:05, which also gives null.
        Route overlapping = Route.newBuilder().addLegs(bus)
                .addLegs(leg("TRAIN", "2026-07-01 10:04:00", "2026-07-01 11:00:00").toBuilder().setRlgId(3)).build();
        assertNull(RouteUtils.shiftWalkingLegs(overlapping, 1));
        // Passing 4 returns a route equal to the input, unchanged.
        assertEquals(overlapping, RouteUtils.shiftWalkingLegs(overlapping, 4));   // before the current leg
    }
}
