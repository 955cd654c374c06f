package nl.bribezo.goov_library.comm;

// Something wrong with route server?
public class RouteServerException extends ServerException {

}
