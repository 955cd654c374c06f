/*
 * For a Place, picks the actual arrival, departure or platform code over the planned one. Each
 * value is read through a HasGet accessor that counts as present only when the field is set and
 * non-empty. getBest returns the actual accessor when it is present and otherwise the planned one,
 * which may itself be absent, so callers check has(). The date variants parse the chosen string
 * with DateUtil.
 */
package nl.bribezo.goov_new.util;

import java.text.ParseException;
import java.util.Date;

import nl.bribezo.goov.TravelerService.Messages.Place;

/**
 * Object-based concatenation of handling varying amount of best Place's departure/arrival/platform data.
 */
public class PlaceUtil {
    private Place place;

    public PlaceUtil(Place place) {
        this.place = place;
    }

    public HasGet<String> bestArrival() {
        return getBest(arrival, arrivalActual);
    }

    public HasGet<String> bestDeparture() {
        return getBest(departure, departureActual);
    }

    public Date bestArrivalDate() throws ParseException {
        return getBestDate(arrival, arrivalActual);
    }

    public Date bestDepartureDate() throws ParseException {
        return getBestDate(departure, departureActual);
    }

    public HasGet<String> bestPlatformcode() {
        return getBest(platformcode, platformCodeActual);
    }

    /**
     * Returns the accessor, not the value. For example, with an empty actual platform code and a
     * planned code of "3", the planned accessor is returned and yields "3".
     */
    private <T> HasGet<T> getBest(HasGet<T> original, HasGet<T> actual) {
        return !actual.has()
                ? original
                : actual;
    }

    /**
     * An actual time that is set but fails to parse falls back to the planned time. The planned
     * string is parsed without checking has(), so a planned value DateUtil cannot parse makes this
     * throw ParseException.
     */
    private Date getBestDate(HasGet<String> original, HasGet<String> actual) throws ParseException {
        try {
            if (actual.has()) {
                return DateUtil.parse(actual.get());
            }
        } catch (ParseException expected) { // Fall back to the original value
            // NOOP
        }
        return DateUtil.parse(original.get());
    }

    /**
     * These initializers run before the constructor assigns place. That is fine because place is
     * only read later, inside has() and get().
     */
    private HasGet<String> arrivalActual = new PlaceUtil.HasGetNonEmpty(new HasGet<String>() {
        @Override
        public boolean has() {
            return place.hasPlcArrivalActual();
        }

        @Override
        public String get() {
            return place.getPlcArrivalActual();
        }
    });
    private HasGet<String> arrival = new PlaceUtil.HasGetNonEmpty(new HasGet<String>() {
        @Override
        public boolean has() {
            return place.hasPlcArrival();
        }

        @Override
        public String get() {
            return place.getPlcArrival();
        }
    });

    private HasGet<String> departureActual = new PlaceUtil.HasGetNonEmpty(new HasGet<String>() {
        @Override
        public boolean has() {
            return place.hasPlcDepartureActual();
        }

        @Override
        public String get() {
            return place.getPlcDepartureActual();
        }
    });

    private HasGet<String> departure = new PlaceUtil.HasGetNonEmpty(new HasGet<String>() {
        @Override
        public boolean has() {
            return place.hasPlcDeparture();
        }

        @Override
        public String get() {
            return place.getPlcDeparture();
        }
    });

    private HasGet<String> platformcode = new PlaceUtil.HasGetNonEmpty(new HasGet<String>() {
        @Override
        public boolean has() {
            return place.hasPlcPlatformcode();
        }

        @Override
        public String get() {
            return place.getPlcPlatformcode();
        }
    });

    private HasGet<String> platformCodeActual = new PlaceUtil.HasGetNonEmpty(new HasGet<String>() {
        @Override
        public boolean has() {
            return place.hasPlcPlatformcodeActual();
        }

        @Override
        public String get() {
            return place.getPlcPlatformcodeActual();
        }
    });


    // Helper classes

    private class HasGetNonEmpty implements HasGet<String> {
        private HasGet<String> hasGet;

        HasGetNonEmpty(HasGet<String> hasget) {

            this.hasGet = hasget;
        }

        @Override
        public boolean has() {
            // Presence needs the flag plus a non-null, non-empty string. So a set but empty actual
            // value falls back to the planned one.
            return hasGet.has() && hasGet.get() != null && !hasGet.get().isEmpty();
        }

        @Override
        public String get() {
            return hasGet.get();
        }
    }

    /**
     * Pairs a presence test with its value getter.
     */
    public interface HasGet<T> {
        boolean has();

        T get();
    }
}
