/*
 * Maps transport modality tokens to a marker drawable and a localized name. Unknown tokens are
 * logged and fall back to the bus marker or the trajectory string, so neither lookup fails on an
 * unexpected token. METRO and SUBWAY share resources, and RAIL is recognised only for names.
 */
package nl.bribezo.goov_new.util;

import android.content.Context;
import android.util.Log;

import nl.bribezo.goov_new.R;

/**
 * Conversion of icon asset name tokens to drawable modality IDs
 */
public class MapModality {

    /**
     * Conversion of icon asset name tokens to drawable modality IDs
     * @param modalityToken
     * @return drawable asset ID
     */
    public static int matchTokenToImage(String modalityToken){
        // Matching is case-sensitive, and a null token throws NullPointerException from the string
        // switch.
        switch(modalityToken) {
            case "TRAM": return R.drawable.tram_marker;
            case "BUS" : return R.drawable.bus_marker;
            case "FERRY": return R.drawable.ferry_marker;
            case "METRO":
            case "SUBWAY": return R.drawable.metro_marker;
            case "TRAIN": return R.drawable.trein_marker;
            case "WALK": return R.drawable.walk_marker;
        }
        Log.w("MapModality", "Unknown token: "+modalityToken);
        return R.drawable.bus_marker;
    }

    public static int transportTypeToLocalizedStringId(String modalityToken){
        switch(modalityToken) {
            case "TRAM": return R.string.tram;
            case "BUS" : return R.string.bus;
            case "FERRY": return R.string.ferry;
            case "METRO":
            case "SUBWAY": return R.string.metro;
            case "TRAIN":
            case "RAIL": return R.string.train;
            case "WALK": return R.string.walk;
        }
        Log.w("MapModality", "Unknown modalityToken: "+modalityToken);
        return R.string.trajectory;
    }

    /**
     * Resolves through transportTypeToLocalizedStringId, so an unknown token reads as the
     * trajectory string.
     */
    public static String transportTypeToLocalizedString(String modalityToken, Context context) {
        int localizedId = transportTypeToLocalizedStringId(modalityToken);
        String localized;
        if(localizedId == 0){
            localized = modalityToken;
        } else {
            localized = context.getResources().getString(localizedId);
        }
        return localized;
    }

}
