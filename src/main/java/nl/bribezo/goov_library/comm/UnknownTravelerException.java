package nl.bribezo.goov_library.comm;

/**
 * Thrown when traveler is not known by the GoOV server
 */
public class UnknownTravelerException extends ServerException {

}
