/*
 * Builds localized route-leg text from string resources. getWalkPrettyDescription names the walk
 * leg's destination place. When a following leg exists, it appends that leg's platform text and
 * line text, each prefixed by a comma and skipped when empty. Both step helpers pick text by the
 * leg's modality token, and they return an empty string for tokens they do not handle.
 */
package nl.bribezo.goov_new.util;

import android.content.Context;

import java.util.ArrayList;

import nl.bribezo.goov.TravelerService.Messages.Route;
import nl.bribezo.goov.TravelerService.Messages.RouteLeg;
import nl.bribezo.goov_new.R;

/**
 * Natural language description generation from route objects.
 */

public class DescriptionUtil {

    public static String getWalkPrettyDescription(Context context, Route route, int stepIndex) {
        String nextStepText = "";
        // A following leg exists only if the count exceeds stepIndex + 1. For example, with 3
        // legs, index 2 gets no suffix.
        if (route.getLegsCount() > stepIndex +1) { // Last step may be a walk step
            RouteLeg nextStep = route.getLegs(stepIndex + 1);

            ArrayList<String> nextStepInfo = new ArrayList<>();
            nextStepInfo.add(getStepPlatformDescription(context, nextStep));
            nextStepInfo.add(getStepTransportNumberDescription(context, nextStep));

            for (String infoPart : nextStepInfo) {
                if (!infoPart.isEmpty()) {
                    nextStepText += ", " + infoPart;
                }
            }
        }
        return context.getString(R.string.walk) + context.getString(R.string.at) + route.getLegs(stepIndex).getPlaceTo().getPlcName() + nextStepText;
    }

    public static String getStepPlatformDescription(Context context, RouteLeg step) {
        // An actual platform code that is set and non-empty wins over the planned one.
        PlaceUtil.HasGet<String> maybePlatformcode = new PlaceUtil(step.getPlaceFrom()).bestPlatformcode();
        switch(step.getTravelModality().getTmoToken()) {
            case "BUS":
                if(maybePlatformcode.has())
                    return String.format(context.getString(R.string.joined_by_comma), maybePlatformcode.get());
                break;
            case "TRAM":
                if(maybePlatformcode.has())
                    return String.format(context.getString(R.string.joined_by_comma), maybePlatformcode.get());
                break;
            case "TRAIN":
                if(maybePlatformcode.has()) {
                    return String.format(context.getString(R.string.step_platform_description), maybePlatformcode.get());
                } else {
                    // Trains always produce text, even without a platform code. Buses and trams
                    // without one fall through to the empty string.
                    return String.format(context.getString(R.string.step_no_platform_description));
                }
        }
        return "";
    }

    public static String getStepTransportNumberDescription(Context context, RouteLeg step) {
        String transportNumberDescription;
        switch(step.getTravelModality().getTmoToken()) {
            case "BUS": transportNumberDescription=String.format(context.getString(R.string.step_bus_description), step.getRlgRouteShortname()); break;
            case "TRAM": transportNumberDescription=String.format(context.getString(R.string.step_tram_description), step.getRlgRouteShortname()); break;
            // Every other modality, trains included, gets no line-number text, so the caller skips
            // it.
            default: transportNumberDescription = "";

        }
        return transportNumberDescription;
    }
}
