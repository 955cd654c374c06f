/*
 * Stand-in for the GoOV server's route planner: plans on the stand-in's one transit line, from a
 * location to an address, and shifts a trip's times by the delay its data gives.
 */
package nl.bribezo.goov.stubs;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov_library.data.BaseLatLngPoint;
import nl.bribezo.goov_new.util.DateUtil;

class RoutePlanner {

    /** Walking speed in metres a second, and how much longer streets are than a straight line. */
    static final double WALK_SPEED = 1.2;
    static final double DETOUR = 1.3;

    private final StandInData data;
    private int nextLegId = 1;
    private int nextPlaceId = 900001;

    RoutePlanner(StandInData data) {
        this.data = data;
    }

    /**
     * A walk to the line's stop nearest to the start, the first trip that leaves it after the
     * walk, a ride to the stop nearest to the address and a walk there; a walk alone when riding
     * does not shorten the walk.
     */
    Messages.Route plan(int routeId, Messages.Location from, int toAdrId, long now) {
        Messages.Address address = data.address(toAdrId);
        Messages.Place start = Messages.Place.newBuilder().setPlcId(nextPlaceId++)
                .setPlcName("Start").setPlcLat(from.getLocLat()).setPlcLng(from.getLocLng()).build();
        Messages.Place end = Messages.Place.newBuilder().setPlcId(10000 + toAdrId)
                .setPlcName(address.getAdrName())
                .setPlcLat(data.addresses.get(toAdrId).optDouble("lat"))
                .setPlcLng(data.addresses.get(toAdrId).optDouble("lng")).build();
        Messages.Route.Builder route = Messages.Route.newBuilder()
                .setRouId(routeId).setRouToAdrId(toAdrId).setAddressTo(address);

        int board = nearestStop(start), alight = nearestStop(end);
        Messages.Place boardPlace = data.stops.get(board).place, alightPlace = data.stops.get(alight).place;
        if (board == alight || walkMetres(start, boardPlace) + walkMetres(alightPlace, end) >= walkMetres(start, end)) {
            return route.addLegs(walk(start, end, now)).build();
        }

        boolean forward = board < alight;
        int step = forward ? 1 : -1;
        long departure = firstDeparture(board, forward, now + walkMillis(start, boardPlace));
        long tripStart = departure - offsetMillis(board, forward);
        Messages.RouteLeg first = walk(start, boardPlace, departure - walkMillis(start, boardPlace));
        Messages.RouteLeg.Builder ride = Messages.RouteLeg.newBuilder()
                .setRlgId(nextLegId++)
                .setTravelModality(Messages.TravelModality.newBuilder().setTmoToken(data.modality))
                .setAgency(Messages.Agency.newBuilder().setAgcIdentifier(data.agency))
                .setRlgAgcId(data.agencyId)
                .setRlgTripId(data.lineName + "-" + hhmm(tripStart) + (forward ? "-A" : "-B"))
                .setRlgRouteShortname(data.lineName)
                .setRlgHeadsign(forward ? data.headsignForward : data.headsignBackward)
                .setPlaceFrom(stopAt(board, tripStart, forward))
                .setPlaceTo(stopAt(alight, tripStart, forward))
                .setRlgStarttime(format(departure))
                .setRlgEndtime(format(tripStart + offsetMillis(alight, forward)));
        for (int i = board + step; i != alight; i += step) {
            ride.addIntermediateStops(Messages.IntermediateStop.newBuilder()
                    .setImsPlcId(data.stops.get(i).place.getPlcId())
                    .setPlace(stopAt(i, tripStart, forward)));
        }
        Messages.RouteLeg last = walk(alightPlace, end, tripStart + offsetMillis(alight, forward));
        return route.addLegs(first).addLegs(ride).addLegs(last).build();
    }

    /** The route with the times of its ride moved by the delay of its trip, in minutes. */
    Messages.Route delayed(Messages.Route route) {
        Messages.Route.Builder result = route.toBuilder();
        for (int i = 0; i < route.getLegsCount(); i++) {
            Messages.RouteLeg leg = route.getLegs(i);
            Integer delay = data.delays.get(leg.getRlgTripId());
            if (!leg.hasRlgTripId() || delay == null) continue;
            long shift = delay * 60000L;
            Messages.RouteLeg.Builder shifted = leg.toBuilder()
                    .setRlgStarttime(shift(leg.getRlgStarttime(), shift))
                    .setRlgEndtime(shift(leg.getRlgEndtime(), shift))
                    .setPlaceFrom(shift(leg.getPlaceFrom(), shift))
                    .setPlaceTo(shift(leg.getPlaceTo(), shift));
            for (int s = 0; s < leg.getIntermediateStopsCount(); s++) {
                Messages.IntermediateStop stop = leg.getIntermediateStops(s);
                shifted.setIntermediateStops(s, stop.toBuilder().setPlace(shift(stop.getPlace(), shift)));
            }
            result.setLegs(i, shifted);
        }
        return result.build();
    }

    private Messages.Place shift(Messages.Place place, long shift) {
        Messages.Place.Builder b = place.toBuilder();
        if (place.hasPlcArrival()) b.setPlcArrival(shift(place.getPlcArrival(), shift));
        if (place.hasPlcDeparture()) b.setPlcDeparture(shift(place.getPlcDeparture(), shift));
        return b.build();
    }

    private static String shift(String time, long shift) {
        try {
            return format(DateUtil.parse(time).getTime() + shift);
        } catch (java.text.ParseException e) {
            return time;
        }
    }

    private Messages.RouteLeg walk(Messages.Place from, Messages.Place to, long start) {
        return Messages.RouteLeg.newBuilder()
                .setRlgId(nextLegId++)
                .setTravelModality(Messages.TravelModality.newBuilder().setTmoToken("WALK"))
                .setPlaceFrom(from)
                .setPlaceTo(to)
                .setRlgDistance((int) Math.round(walkMetres(from, to)))
                .setRlgStarttime(format(start))
                .setRlgEndtime(format(start + walkMillis(from, to)))
                .build();
    }

    private Messages.Place stopAt(int stop, long tripStart, boolean forward) {
        String time = format(tripStart + offsetMillis(stop, forward));
        return data.stops.get(stop).place.toBuilder().setPlcArrival(time).setPlcDeparture(time).build();
    }

    private int nearestStop(Messages.Place place) {
        int nearest = 0;
        for (int i = 1; i < data.stops.size(); i++) {
            if (BaseLatLngPoint.distanceBetweenPyth(place, data.stops.get(i).place)
                    < BaseLatLngPoint.distanceBetweenPyth(place, data.stops.get(nearest).place)) {
                nearest = i;
            }
        }
        return nearest;
    }

    /** Ride time from the trip's first stop to this stop; backward trips start at the last stop. */
    private long offsetMillis(int stop, boolean forward) {
        int minutes = data.stops.get(stop).minutes;
        if (!forward) minutes = data.stops.get(data.stops.size() - 1).minutes - minutes;
        return minutes * 60000L;
    }

    /** The first departure from the stop at or after the time, today or tomorrow (Amsterdam time). */
    private long firstDeparture(int stop, boolean forward, long notBefore) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"));
        day.setTimeInMillis(notBefore);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int d = 0; ; d++, day.add(Calendar.DATE, 1)) {
            for (int m = data.firstMinute; m <= data.lastMinute; m += data.every) {
                long departure = day.getTimeInMillis() + m * 60000L + offsetMillis(stop, forward);
                if (departure >= notBefore) return departure;
            }
        }
    }

    static double walkMetres(Messages.Place from, Messages.Place to) {
        return BaseLatLngPoint.distanceBetweenPyth(from, to) * DETOUR;
    }

    private static long walkMillis(Messages.Place from, Messages.Place to) {
        return (long) (walkMetres(from, to) / WALK_SPEED * 1000);
    }

    private static String format(long time) {
        return DateUtil.format(new Date(time));
    }

    private static String hhmm(long time) {
        return DateUtil.format(new Date(time)).substring(11, 16).replace(":", "");
    }
}
