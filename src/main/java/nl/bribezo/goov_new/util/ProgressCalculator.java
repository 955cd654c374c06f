package nl.bribezo.goov_new.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import nl.bribezo.goov.TravelerService.Messages.IntermediateStop;
import nl.bribezo.goov.TravelerService.Messages.Place;
import nl.bribezo.goov.TravelerService.Messages.RouteLeg;
import nl.bribezo.goov_library.data.BaseLatLngPoint;

/**
 * Determines and caches route progress, based on a given stream of location events
 */
public class ProgressCalculator {
    /** Leg currently being undertaken */
    protected RouteLeg currLeg=null;
    /** Stops of current leg */
    protected Place[] stops = null;
    /** Last received location event */
    public Location lastLocation=null;
    /** Index of current position of stops. When atStop is true, the index of the stop we're at,
        otherwise the index of the first place on the current segment */
    public int iCurrSegment = 0;
    /** Are we AT a stop (as opposed to an estimate of where we are between stops) */
    public boolean atStop = true;
    /** Calculated delay in milliseconds (can be negative when ahead of schedule) */
    public long calculatedDelay = 0;
    /** Is iCurrSegment preset by a previous run? If so, don't reset to 0 on first setRouteLeg */
    protected boolean idxStopPreset;

    /**
     * Constructor
     * @param context Used to read the preset progress from the preferences; may be null
     */
    public ProgressCalculator(Context context) {
        if (context == null) {
            idxStopPreset = false;
        } else {
            SharedPreferences preferences = context.getSharedPreferences("GoOVPreferences", Context.MODE_PRIVATE);
            // -1 marks "nothing stored"; any stored value of 0 or more counts as a preset
            // position.
            int presetValue = preferences.getInt("ProgressCalculator.iCurrSegment", -1);
            idxStopPreset = presetValue >= 0;
            if (idxStopPreset) {
                atStop = preferences.getBoolean("ProgressCalculator.atStop", true);
                iCurrSegment = presetValue;
            }
        }
    }

    public void setRouteLeg(RouteLeg routeLeg) {
        // Only a different leg id rebuilds the state. The first change after a preset keeps the
        // stored position once; every later change starts at stop 0.
        if (currLeg == null || currLeg.getRlgId() != routeLeg.getRlgId()) {
            // Changed
            currLeg = routeLeg;
            if (idxStopPreset) {
                idxStopPreset = false;
            } else {
                iCurrSegment = 0;
                atStop = true;
            }
            int nStops = routeLeg.getIntermediateStopsCount();
            // Layout: placeFrom, the intermediate stops in order, placeTo. Example: 3 intermediate
            // stops give 5 entries.
            stops = new Place[nStops + 2];
            stops[0] = routeLeg.getPlaceFrom();
            int i = 1;
            for (IntermediateStop intermediateStop : routeLeg.getIntermediateStopsList()) {
                stops[i++] = intermediateStop.getPlace();
            }
            stops[i] = routeLeg.getPlaceTo();
        }
    }

    public void locationUpdate(Location location) {
        long newTime = location.getTime();
        long lastTime = (lastLocation != null) ? lastLocation.getTime() : 0;
        // lastTime is 0 before the first fix. Equal times are always dropped. Older fixes are
        // dropped unless the previous fix lies ahead of the device clock.
        if (newTime == lastTime || (newTime < lastTime && lastTime <= System.currentTimeMillis())) {
            // Ignore repeated updates and updates older than the last one (unless that one lies in the future)
            return;
        }
        lastLocation = location;
        if (!hasStops()) {
            return;
        }
        // Find two stops closest to location. These are the borders of the current segment
        int iNearestStop = -1;
        double prevDist = Double.MAX_VALUE;
        double prefPrevDist = Double.MAX_VALUE;
        double distNearest = Double.MAX_VALUE;
        double nextDist = Double.MAX_VALUE;
        for (int i = 0; i < stops.length; i++) {
            Place place = stops[i];
            double dist = BaseLatLngPoint.distanceBetweenPyth(location.getLatitude(), location.getLongitude(), place.getPlcLat(), place.getPlcLng());
            if (dist < distNearest) {
                iNearestStop = i;
                // prefPrevDist takes prevDist at the moment a new nearest stop is found, i.e. the
                // distance to stops[i-1]. It stays Double.MAX_VALUE when stop 0 is nearest.
                prefPrevDist = prevDist;
                distNearest = dist;
            } else if (i == iNearestStop+1) {
                nextDist = dist;
            }
            prevDist = dist;
        }

        // Radius in the units returned by distanceBetweenPyth: 250 for TRAIN legs, 50 for all
        // other modalities.
        if ("TRAIN".equals(currLeg.getTravelModality().getTmoToken())) {
            atStop = distNearest < 250;
        } else {
            atStop = distNearest < 50;
        }
        // A leg with one stop has no segment to interpolate on, so it is handled as being at that
        // stop. The delay is positive when the location time is later than the stop's departure.
        if (atStop || stops.length == 1) {
            iCurrSegment = iNearestStop;
            Place placeAtStop = stops[iNearestStop];
            // A stop without departure time leaves iCurrSegment updated but calculatedDelay
            // unchanged.
            if (!placeAtStop.hasPlcDeparture()) {
                return;
            }
            try {
                Date dateStop = new PlaceUtil(placeAtStop).bestDepartureDate();
                calculatedDelay = location.getTime() - dateStop.getTime();
                Log.w("ProgressCalculator", "Using departure time of stop "+iNearestStop);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return;
        }

        // We have found two segment borders. Which one is closer to the actual segment line?
        boolean useNextSegment;
        // The first stop can only start a segment and the last stop can only end one, so no
        // comparison is needed there.
        if (iNearestStop == 0) {
            useNextSegment = false;
        } else if (iNearestStop == stops.length-1) {
            useNextSegment = true;
        } else { // Only when between segments, find side bordering nearest stop by trilateration
            double prefPrevDist2 = BaseLatLngPoint.distanceBetweenPyth(stops[iNearestStop], stops[iNearestStop-1]);
            double nextDist2 = BaseLatLngPoint.distanceBetweenPyth(stops[iNearestStop], stops[iNearestStop+1]);
            // Compare the relative projection of the location onto both adjacent segments (law of cosines)
            double inclinePrevSegment = (distNearest * distNearest + prefPrevDist2 * prefPrevDist2 - prefPrevDist * prefPrevDist) * nextDist2;
            double inclineNextSegment = (distNearest * distNearest + nextDist2     * nextDist2     - nextDist * nextDist) * prefPrevDist2;
            useNextSegment = inclinePrevSegment > inclineNextSegment;
        }

        Date dateDepLocation;
        Date dateArrLocation;
        double distTillLocation;
        double distFromLocation;
        try {
            if (useNextSegment) {
                // useNextSegment means the segment from stops[iNearestStop-1] to the nearest stop.
                // Otherwise it is the segment from the nearest stop to the next one.
                iCurrSegment = iNearestStop - 1;
                dateDepLocation = new PlaceUtil(stops[iNearestStop-1]).bestDepartureDate();
                dateArrLocation = new PlaceUtil(stops[iNearestStop]).bestArrivalDate();
                distTillLocation = prefPrevDist;
                distFromLocation = distNearest;
            } else {
                iCurrSegment = iNearestStop;
                dateDepLocation = new PlaceUtil(stops[iNearestStop]).bestDepartureDate();
                dateArrLocation = new PlaceUtil(stops[iNearestStop+1]).bestArrivalDate();
                distTillLocation = distNearest;
                distFromLocation = nextDist;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        Log.d("ProgressCalculator", "using "+((int) (100.0 * distTillLocation / (distTillLocation + distFromLocation)))+"% between "+ dateDepLocation +" and "+ dateArrLocation);

        // Linear interpolation
        long timeCalculated;
        try {
            // Example: departure 10:00, arrival 10:10, distTillLocation 300, distFromLocation 700
            // gives 30%, so 10:03. A location time of 10:05 then gives calculatedDelay = +120000
            // ms.
            timeCalculated = (long) (
                    (double) dateDepLocation.getTime()
                            + ((distTillLocation / (distTillLocation + distFromLocation))
                            * ((double) (dateArrLocation.getTime() - dateDepLocation.getTime())))
            );
        } catch (ArithmeticException e) {
            e.printStackTrace();
            timeCalculated = (dateDepLocation.getTime() + dateArrLocation.getTime())/2;
        }
        calculatedDelay = location.getTime() - timeCalculated;
    }

    public boolean hasStops() {
        // WALK legs have no stops to track progress on.
        return (currLeg != null && stops != null && stops.length != 0
                && !currLeg.getTravelModality().getTmoToken().equals("WALK"));
    }

    public Place getStop(int iStop) {
        return stops[iStop];
    }

    public Place[] getStops() {
        return stops;
    }

    public RouteLeg getCurrLeg() { return currLeg; }
}
