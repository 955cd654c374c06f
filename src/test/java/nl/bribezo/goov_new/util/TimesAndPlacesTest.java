/*
 * Plain JUnit tests of DateUtil.parse and format, and of the best actual-or-planned values that
 * PlaceUtil picks from a Place.
 */
package nl.bribezo.goov_new.util;

import org.junit.Test;

import java.text.ParseException;
import java.util.Date;

import nl.bribezo.goov.TravelerService.Messages.Place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * DateUtil's two patterns in Amsterdam time, and PlaceUtil's choice of actual over planned.
 */
public class TimesAndPlacesTest {

    @Test
    public void datesWithoutOffsetAreAmsterdamTimeAndAnOffsetWins() throws ParseException {
        // 12:00 in Amsterdam in summer (UTC+2) is 10:00 UTC
        assertEquals(Date.from(java.time.Instant.parse("2026-07-01T10:00:00Z")), DateUtil.parse("2026-07-01 12:00:00"));
        // An explicit offset overrides Amsterdam time, whether written as +0000, +02:00 or Z.
        assertEquals(Date.from(java.time.Instant.parse("2026-07-01T12:00:00Z")), DateUtil.parse("2026-07-01T12:00:00+0000"));
        assertEquals(Date.from(java.time.Instant.parse("2026-07-01T12:00:00Z")), DateUtil.parse("2026-07-01T14:00:00+02:00"));
        assertEquals(Date.from(java.time.Instant.parse("2026-07-01T12:00:00Z")), DateUtil.parse("2026-07-01T12:00:00Z"));
        // format writes Amsterdam local time without an offset; in winter that is UTC+1, so 12:30
        // UTC becomes 13:30.
        assertEquals("2026-01-15 13:30:00", DateUtil.format(Date.from(java.time.Instant.parse("2026-01-15T12:30:00Z"))));
    }

    @Test(expected = ParseException.class)
    public void aDateInNeitherPatternIsRefused() throws ParseException {
        // A day-first date with no seconds matches neither pattern, so parse throws
        // ParseException.
        DateUtil.parse("15-01-2026 12:00");
    }

    @Test
    public void actualTimesAndPlatformsWinOverPlannedOnesUnlessEmpty() throws ParseException {
        // The actual departure is set, the actual arrival is empty and the actual platform differs
        // from the planned one.
        Place place = Place.newBuilder()
                .setPlcDeparture("2026-07-01 12:00:00").setPlcDepartureActual("2026-07-01 12:04:00")
                .setPlcArrival("2026-07-01 11:59:00").setPlcArrivalActual("")
                .setPlcPlatformcode("3").setPlcPlatformcodeActual("3b")
                .build();
        PlaceUtil util = new PlaceUtil(place);
        assertEquals("2026-07-01 12:04:00", util.bestDeparture().get());
        assertEquals(DateUtil.parse("2026-07-01 12:04:00"), util.bestDepartureDate());
        // The empty actual arrival counts as absent, so the planned 11:59 is returned.
        assertEquals("2026-07-01 11:59:00", util.bestArrival().get());
        assertEquals("3b", util.bestPlatformcode().get());
        // With an empty planned platform and no actual one there is no value at all, so has() is
        // false.
        assertFalse(new PlaceUtil(Place.newBuilder().setPlcPlatformcode("").build()).bestPlatformcode().has());
    }

    @Test
    public void anUnreadableActualTimeFallsBackToThePlannedOne() throws ParseException {
        Place place = Place.newBuilder().setPlcArrival("2026-07-01 11:59:00").setPlcArrivalActual("soon").build();
        // "soon" cannot be parsed, so bestArrivalDate parses the planned arrival instead of
        // throwing.
        assertEquals(DateUtil.parse("2026-07-01 11:59:00"), new PlaceUtil(place).bestArrivalDate());
    }
}
