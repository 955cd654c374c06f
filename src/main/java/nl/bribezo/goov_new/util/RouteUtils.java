/*
 * Post-processes routes from the traveler service. postProcess keeps walk legs only at the start
 * and end of a route, can replace their geometry with walking directions from the Google
 * Directions API (fetched by getWalkPolyLine), merges runs of same-named intermediate stops, and
 * renames the final walk leg's destination. stepHasCheckInOut decides from a leg's modality and
 * its neighbour whether a check-in or check-out is needed. shiftWalkingLegs re-times walking legs
 * so each starts when its predecessor ends. Every method is static and returns a route built from
 * protobuf builders.
 */
package nl.bribezo.goov_new.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.Messages.IntermediateStop;
import nl.bribezo.goov.TravelerService.Messages.Place;
import nl.bribezo.goov.TravelerService.Messages.Route;
import nl.bribezo.goov.TravelerService.Messages.RouteLeg;
import nl.bribezo.goov_library.comm.StreamUtil;
import nl.bribezo.goov_new.BaseApplication;
import nl.bribezo.protobufapi.httpconnector.HTTPConnector;
import nl.bribezo.protobufapi.httpconnector.HTTPException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class is used only through its static methods.
 */
public abstract class RouteUtils {

    /**
     * Post-processes a route object to provide a better experience.
     * - get pedestial walking directions
     * - merge intermediate stops that are at the same place
     *
     * @param route     Route object to process
     * @param walkOption How to deal with walk directions
     * @return Processed Route object
     */
    public static Route postProcess(Route route, String walkOption) {
        boolean recalcWalk;
        boolean alwaysUseRecalc = false;
        // AUTO uses Google geometry only when it is shorter than the leg's distance, GOOGLE uses
        // any non-empty Google geometry, and NONE keeps the legs as received; an unknown value
        // behaves like AUTO.
        switch (walkOption) {
            case "AUTO":
                recalcWalk = true;
                break;
            case "GOOGLE":
                recalcWalk = true;
                alwaysUseRecalc = true;
                break;
            case "NONE":
                recalcWalk = false;
                break;
            default:
                Log.w("RouteUtils", "Unknown walkOption setting: "+walkOption);
                recalcWalk = true;
        }

        List<RouteLeg> legs = route.getLegsList();
        // Holds a mix of unchanged RouteLeg messages and modified RouteLeg.Builders through their
        // shared interface, so a leg is rebuilt only when something changed; the loop near the end
        // tells the two apart.
        List<Messages.RouteLegOrBuilder> newLegs = new ArrayList<>(legs.size());
        for (int i = 0; i < legs.size(); i++) {
            RouteLeg currStep = legs.get(i);

            if (currStep.getTravelModality().getTmoToken().equals("WALK")) {
                // Only keep walk legs at the start and/or end of the route
                boolean addLeg = false;
                // Walk legs in the middle of a route are dropped; for WALK, BUS, WALK, TRAIN, WALK
                // the legs at indexes 0, 1, 3 and 4 are kept.
                if (i == 0 || i == legs.size() - 1) {
                    addLeg = true;
                }
                if (addLeg) {
                    if (!recalcWalk) {
                        newLegs.add(currStep);
                    } else {
                        try {
                            PolyLine polyLine = getWalkPolyLine(currStep);
                            // In AUTO mode a Google length of 800 replaces a leg distance of 950,
                            // but 1000 keeps the original leg; an empty geometry always keeps the
                            // original.
                            if (polyLine.geometry.length() > 0 && (alwaysUseRecalc || (polyLine.length < currStep.getRlgDistance()))) {
                                RouteLeg.Builder extralegbuilder = currStep.toBuilder().setRlgGeometry(polyLine.geometry);
                                // A length of 0 means no distance could be read, so the original
                                // leg distance stays.
                                if (polyLine.length > 0) {
                                    extralegbuilder.setRlgDistance(polyLine.length);
                                }
                                newLegs.add(extralegbuilder);
                                Log.d("RouteUtils", "Using Google walkdirections to " + currStep.getPlaceTo().getPlcName());
                            } else {
                                newLegs.add(currStep);
                                Log.d("RouteUtils", "Using OTP walkdirections to " + currStep.getPlaceTo().getPlcName());
                            }
                        } catch (DayQueryLimitException e) {
                            // Once the daily limit is hit, later walk legs in this call, including
                            // those in the fallback loop below, skip the lookup.
                            recalcWalk = false;
                            newLegs.add(currStep);
                        }
                    }
                }
            } else {
                // Merge consecutive intermediate stops that have the same name
                List<IntermediateStop> inputStops = legs.get(i).getIntermediateStopsList();
                if (inputStops.size() > 0) {
                    boolean anyStopsMerged = false;
                    ArrayList<IntermediateStop> outputStops = new ArrayList<>(inputStops.size());
                    IntermediateStop prevStop = null;
                    // prevStop holds a pending stop. When the next stop has the same name they are
                    // combined: fields come from the earlier place, the departure comes from the
                    // later one, and the coordinates are averaged. Because the merged stop becomes
                    // prevStop again, A, B, B, B, C ends up as A, B, C.
                    for (IntermediateStop stop : inputStops) {
                        if (prevStop != null) {
                            Place prevStopPlace = prevStop.getPlace();
                            Place currStopPlace = stop.getPlace();
                            if (prevStopPlace.getPlcName().equals(currStopPlace.getPlcName())) {
                                Place.Builder newStopPlace = prevStopPlace.toBuilder()
                                        .setPlcDeparture(currStopPlace.getPlcDeparture())
                                        .setPlcLat((prevStopPlace.getPlcLat() + currStopPlace.getPlcLat()) * 0.5)
                                        .setPlcLng((prevStopPlace.getPlcLng() + currStopPlace.getPlcLng()) * 0.5);
                                // The actual departure is taken from the later stop only when that
                                // stop has one.
                                if (currStopPlace.hasPlcDepartureActual()) {
                                    newStopPlace.setPlcDepartureActual(currStopPlace.getPlcDepartureActual());
                                }
                                prevStop = IntermediateStop.newBuilder().setPlace(newStopPlace).build();
                                anyStopsMerged = true;
                            } else {
                                outputStops.add(prevStop);
                                prevStop = stop;
                            }
                        } else {
                            prevStop = stop;
                        }
                    }
                    // The last pending stop is appended only here. When nothing merged, the
                    // original leg is reused whole, so no stop is lost.
                    if (anyStopsMerged) {
                        outputStops.add(prevStop);

                        RouteLeg.Builder fixedTransportStepBuilder = legs.get(i).toBuilder().clearIntermediateStops();
                        for (IntermediateStop stop : outputStops) {
                            fixedTransportStepBuilder.addIntermediateStops(stop);
                        }
                        newLegs.add(fixedTransportStepBuilder.build());
                    } else {
                        newLegs.add(legs.get(i));
                    }
                } else {
                    newLegs.add(legs.get(i));
                }
            }

        }

        // When no legs were kept, every original leg is added again, with walk legs following the
        // same Google-geometry rule as above.
        if (newLegs.size() == 0) {
            for (RouteLeg i : legs) {
                if (recalcWalk && i.getTravelModality().getTmoToken().equals("WALK")) {
                    try {
                        PolyLine polyLine = getWalkPolyLine(i);
                        if (polyLine.geometry.length() > 0 && (alwaysUseRecalc || (polyLine.length < i.getRlgDistance()))) {
                            RouteLeg.Builder extralegbuilder = i.toBuilder().setRlgGeometry(polyLine.geometry);
                            if (polyLine.length > 0) {
                                extralegbuilder.setRlgDistance(polyLine.length);
                            }
                            newLegs.add(extralegbuilder);
                        } else {
                            newLegs.add(i);
                        }
                    } catch (DayQueryLimitException e) {
                        recalcWalk = false;
                        newLegs.add(i);
                    }
                } else {
                    newLegs.add(i);
                }
            }
        }

        // If the last leg is a walk leg, name its destination after the route's destination address
        Messages.RouteLegOrBuilder lastLeg = newLegs.get(newLegs.size()-1);
        if (lastLeg.getTravelModality().getTmoToken().equals("WALK")) {
            // The last leg may already be a Builder carrying new Google geometry; reusing it keeps
            // that geometry instead of starting again from the original message.
            RouteLeg.Builder lastLegBuilder = (lastLeg instanceof RouteLeg.Builder)
                    ? (RouteLeg.Builder) lastLeg
                    : ((RouteLeg) lastLeg).toBuilder();
            lastLegBuilder = lastLegBuilder.setPlaceTo(lastLegBuilder.getPlaceTo().toBuilder()
                    .setPlcName(route.getAddressTo().getAdrName())
                    .build());
            // Replaces the list entry so the renamed leg reaches the result builder below.
            newLegs.set(newLegs.size()-1, lastLegBuilder);
        }

        // Add the RouteLeg instances and Builders to the Route Builder
        Messages.Route.Builder resultBuilder = route.toBuilder().clearLegs();
        // The cast chooses between the addLegs overloads for a message and for a builder.
        for (Messages.RouteLegOrBuilder leg : newLegs) {
            if (leg instanceof RouteLeg.Builder) {
                resultBuilder.addLegs((RouteLeg.Builder) leg);
            } else {
                resultBuilder.addLegs((RouteLeg) leg);
            }
        }
        route = resultBuilder.build();

        return route;
    }

    /**
     * An empty geometry and zero length mean "no usable directions", which postProcess checks
     * before using a result.
     */
    private static class PolyLine {
        String geometry = "";
        int length = 0;
    }

    /**
     * Thrown only after two OVER_QUERY_LIMIT responses in a row for the same request.
     */
    private static class DayQueryLimitException extends Exception {}

    /** Get pedestial walking directions from Google */
    private static PolyLine getWalkPolyLine(RouteLeg currStep) throws DayQueryLimitException {
        PolyLine result = new PolyLine();
        HTTPConnector gmapsConnector = new HTTPConnector("maps.googleapis.com/maps/api/directions", BaseApplication.context);
        HashMap<String, String> parameters = new HashMap<>();
        // Coordinates are sent as "lat,lng" using Java's default double-to-string conversion.
        parameters.put("origin", currStep.getPlaceFrom().getPlcLat()+","+currStep.getPlaceFrom().getPlcLng());
        parameters.put("destination", currStep.getPlaceTo().getPlcLat()+","+currStep.getPlaceTo().getPlcLng());
        parameters.put("mode", "walking");

        try {
          boolean foundQueryLimit = false;
          // Runs at most twice. The first OVER_QUERY_LIMIT waits two seconds and repeats the
          // request, a second one throws, and every other path leaves through break or return.
          while (true) {
            InputStream stream = gmapsConnector.doGet("json", parameters);
            try {
                String strResult = StreamUtil.readStream(stream);
                JSONObject completeJSON = new JSONObject(strResult);
                String status = completeJSON.getString("status");
                if (!"OK".equals(status)) {
                    if ("OVER_QUERY_LIMIT".equals(status)) {
                        if (foundQueryLimit) {
                            Log.d("RouteUtils", "Daily query limit error");
                            throw new DayQueryLimitException();
                        } else {
                            // May be a spurious error; sleep & try again
                            foundQueryLimit = true;
                            // The finally block closes this response stream before continue issues
                            // the next request.
                            Thread.sleep(2000);
                            continue;
                        }
                    } else {
                        Log.e("RouteUtils", "Unexpected status from Google: " + status);
                        return result;
                    }
                }
                if (completeJSON.getJSONArray("routes").length() <= 0) {
                    return result;
                }

                JSONObject firstRoute = completeJSON.getJSONArray("routes").getJSONObject(0);
                // Stores the encoded overview polyline of the first route, the form written into
                // the leg geometry.
                result.geometry = String.valueOf(firstRoute.getJSONObject("overview_polyline").get("points"));

                JSONArray legs = firstRoute.getJSONArray("legs");
                // Sums the distance values of all route legs, in metres per the Directions API; a
                // leg without a distance is skipped and adds nothing.
                for (int iLeg = 0, legsLength = legs.length(); iLeg < legsLength; iLeg++) {
                    try {
                        result.length += legs.getJSONObject(iLeg).getJSONObject("distance").getInt("value");
                    } catch (JSONException ignored) {}
                }

            } catch (JSONException | InterruptedException e) {
                // A JSON error can leave the result half-filled, for example with geometry set but
                // length still 0. An interrupt restores the thread's interrupt flag.
                e.printStackTrace();
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            } finally {
                stream.close();
            }
            break;
          }
        } catch (IOException | URISyntaxException e) {
            // On connection errors the empty result is returned, so postProcess keeps the original
            // leg.
            e.printStackTrace();
        } catch (HTTPException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Determine if the given step in the route needs a check-in (isCheckIn == true) or a
     * check-out (isCheckIn == false), based on its transport modality
     * @return  0=no, 1=generic, 2=Bus-only
     */
    public static int stepHasCheckInOut(Messages.Route route, int step, boolean isCheckIn) {
        int checkinout = 0;
        RouteLeg leg = route.getLegs(step);
        String tmo = leg.getTravelModality().getTmoToken();
        // TRAM gives 1, BUS gives 2, and the rail modalities give 1 unless the neighbouring leg
        // cancels it; every other modality, WALK included, gives 0.
        if (tmo.equals("TRAM")) {
            checkinout = 1;
        } else if (tmo.equals("BUS")) {
            checkinout = 2;
        } else if (tmo.equals("TRAIN") || tmo.equals("RAIL") || tmo.equals("SUBWAY") || tmo.equals("METRO")) {
            // Trains need no check-in/out when the adjacent leg has the same modality and the same operator
            checkinout = 1;
            RouteLeg otherLeg;
            if (isCheckIn) {
                // The first leg's check-in and the last leg's check-out have no neighbour to
                // compare with, so they stay at 1.
                if (step <= 0) {
                    return checkinout;
                }
                otherLeg = route.getLegs(step-1);
            } else {
                if (step >= route.getLegsCount()-1) {
                    return checkinout;
                }
                otherLeg = route.getLegs(step+1);
            }
            String otherTmo = otherLeg.getTravelModality().getTmoToken();
            // A TRAIN leg followed by a TRAIN leg with the same agency id needs no check-out (0).
            // METRO next to SUBWAY still gives 1, because the tokens must match exactly.
            if (otherTmo.equals(tmo) && leg.getRlgAgcId() == otherLeg.getRlgAgcId()) {
                checkinout = 0;
            }
        }
        return checkinout;
    }

    /**
     * Shift walking legs so that each starts when the previous leg ends, keeping its duration.
     *
     * Only legs with an id greater than or equal to currentLegId are considered. A walking leg
     * that is not the last leg must still fit before the start of the next leg; otherwise null is
     * returned. For a non-walking leg following another non-walking leg, null is returned when
     * the previous leg ends after this leg starts.
     *
     * @param route Route to process
     * @param currentLegId Id of the first leg that may be shifted
     * @return New route object with the walking legs shifted, or null when they don't fit
     */
    public static Route shiftWalkingLegs(Route route, int currentLegId) throws ParseException {
        Messages.Route.Builder routeBuilder = route.toBuilder();
        // Starts at 1 because leg 0 has no predecessor to align with, so it is never shifted.
        for (int i = 1; i < route.getLegsCount(); i++) {
            RouteLeg routeLeg = route.getLegs(i);
            // Legs whose id is below currentLegId are left as they are.
            if (routeLeg.getRlgId() >= currentLegId) {

                Date startTime, endTime, prevEndTime;
                startTime = DateUtil.parse(routeLeg.getRlgStarttime());
                endTime = DateUtil.parse(routeLeg.getRlgEndtime());
                // The previous end time comes from the input route, not from routeBuilder, so
                // shifting one walk leg doesn't change the check for the leg after it.
                prevEndTime = DateUtil.parse(route.getLegs(i - 1).getRlgEndtime());

                boolean isWalk = routeLeg.getTravelModality().getTmoToken().equals("WALK");
                boolean prevIsWalk = route.getLegs(i - 1).getTravelModality().getTmoToken().equals("WALK");
                if (isWalk) {
                    long walkingNeeded = endTime.getTime() - startTime.getTime();
                    if (i < route.getLegsCount() - 1) {
                        // It's not the last leg, so the walk must fit before the next leg starts
                        Date nextStartTime = DateUtil.parse(route.getLegs(i+1).getRlgStarttime());
                        // For example, if the previous leg ends at 10:00, the next starts at 10:08
                        // and the walk needs 10 minutes, space is 8 minutes and the route is
                        // rejected.
                        long space = nextStartTime.getTime() - prevEndTime.getTime();
                        if (space < walkingNeeded) {
                            // There's not enough time to walk full distance in this segment
                            return null;
                        }
                    }

                    // For example, a walk from 10:05 to 10:15 after a leg ending at 10:00 becomes
                    // 10:00 to 10:10.
                    Date newEndTime = new Date(prevEndTime.getTime()+walkingNeeded);

                    Messages.RouteLeg.Builder builder = routeBuilder.getLegs(i).toBuilder();
                    // The previous end time string is copied as it is rather than reformatted.
                    builder.setRlgStarttime(route.getLegs(i-1).getRlgEndtime());
                    builder.setRlgEndtime(DateUtil.format(newEndTime));
                    routeBuilder.setLegs(i, builder);

                } else {
                    // Fail when the previous non-walking leg ends after this leg starts
                    if (!prevIsWalk) {
                        // This overlap check is done only between two consecutive non-walking
                        // legs; a leg that follows a walk is not checked.
                        if (prevEndTime.after(startTime)) {
                            return null;
                        }

                    }
                }

            }
        }
        return routeBuilder.build();
    }

}
