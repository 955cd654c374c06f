/*
 * Client calls to a remote traveler service, grouped into inner classes whose request paths share
 * one prefix per class, all sent through the shared httpConnector. Because the groups are inner
 * classes, they are created from an outer instance, as in travelerService.new Traveler(). Blocking
 * calls parse the response stream into a Messages type and turn an IOException into
 * MethodOptions.RpcException with the same message. The NonBlocking variants run the request on a
 * new named thread and report the outcome through a handler instead of throwing.
 */
package nl.bribezo.goov.TravelerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;

import nl.bribezo.protobufapi.MethodOptions;
import nl.bribezo.protobufapi.httpconnector.HTTPException;
import nl.bribezo.protobufapi.httpconnector.IHTTPConnector;
import nl.bribezo.protobufapi.httpconnector.IResultHandler;
import nl.bribezo.protobufapi.httpconnector.IVoidHandler;

public final class TravelerService {

    /**
     * Read on every call by all inner classes, so replacing it redirects later requests, including
     * those of inner instances that already exist.
     */
    public IHTTPConnector httpConnector;
    /**
     * Outside code cannot use this constructor, so instances made outside the class get a
     * connector through the public one.
     */
    private TravelerService() {}
    public TravelerService(IHTTPConnector conn) {
        httpConnector = conn;
    }
    
    public class Update {

        /**
         * GETs the version data for a module and parses the whole response body as one VersionData
         * message.
         */
        public Messages.VersionData getLastestVersion(String module) throws HTTPException, MethodOptions.RpcException, URISyntaxException {
            final HashMap<String, String> params = new HashMap<>(1);
            // A null module is left out of the query map rather than sent as an empty value; the
            // same pattern is used for rou_id and bim_identifier.
            if (module != null) {
                params.put("module", module);
            }
            try {
                return Messages.VersionData.parseFrom(
                        httpConnector.doGet("TravelerService_Update/getLastestVersion", params));
            } catch(IOException e) {
                // Parse or read failures surface only as their message, so callers catch
                // RpcException rather than IOException; HTTPException and URISyntaxException pass
                // through unchanged.
                throw new MethodOptions.RpcException(e.getMessage());
            }
        }
    }
    
    public class Logging {

        public void sendErrorLog(Messages.ErrorLog msg) throws HTTPException, MethodOptions.RpcException, URISyntaxException {
            try {
                httpConnector.doPut("TravelerService_Logging/sendErrorLog", msg);
            } catch(IOException e) {
                throw new MethodOptions.RpcException(e.getMessage());
            }
        }
    }
    
    public class Route {

        /**
         * Unlike the blocking calls, the raw response stream is handed to the handler unparsed,
         * and the handler must read it itself.
         */
        public void findByIdNonBlocking(final String rou_id, final IResultHandler<? super InputStream> handler) {
            final HashMap<String, String> params = new HashMap<>(1);
            if (rou_id != null) {
                params.put("rou_id", rou_id);
            }
            (new Thread(new Runnable(){
                // Runs on the new thread, so both handler callbacks are invoked off the caller's
                // thread.
                public void run() {
                    InputStream result;
                    try {
                        result = httpConnector.doGet("TravelerService_Route/findById", params);
                    } catch(Exception e) {
                        // Catches every Exception, not just IOException, and returns so that
                        // onSuccess is never called after onError.
                        handler.onError(e);
                        return;
                    }
                    handler.onSuccess(result);
                };
            }, "Route.findById")).start();
        }

        /**
         * POSTs the request message and parses the reply as a Route.
         */
        public Messages.Route getRoute(Messages.RouteRequest msg) throws HTTPException, MethodOptions.RpcException, URISyntaxException {
            try {
                return Messages.Route.parseFrom(
                        httpConnector.doPost("TravelerService_Route/getRoute", msg));
            } catch(IOException e) {
                throw new MethodOptions.RpcException(e.getMessage());
            }
        }

        /**
         * PUT with no response body used; success is the absence of an exception.
         */
        public void sendRouteUpdate(Messages.RouteStatusUpdate msg) throws HTTPException, MethodOptions.RpcException, URISyntaxException {
            try {
                httpConnector.doPut("TravelerService_Route/sendRouteUpdate", msg);
            } catch(IOException e) {
                throw new MethodOptions.RpcException(e.getMessage());
            }
        }

        /**
         * Same request as sendRouteUpdate, but on its own thread with handler callbacks in place
         * of exceptions.
         */
        public void sendRouteUpdateNonBlocking(final Messages.RouteStatusUpdate msg, final IVoidHandler handler) {
            (new Thread(new Runnable(){
                public void run() {
                    try {
                        httpConnector.doPut("TravelerService_Route/sendRouteUpdate", msg);
                    } catch(Exception e) {
                        handler.onError(e);
                        return;
                    }
                    handler.onSuccess();
                };
            }, "Route.sendRouteUpdate")).start();
        }

        /**
         * Sends a single location; sendLocationUpdatesNonBlocking below sends a batch to a
         * separate path.
         */
        public void sendLocationUpdateNonBlocking(final Messages.Location msg, final IVoidHandler handler) {
            (new Thread(new Runnable(){
                public void run() {
                    try {
                        httpConnector.doPut("TravelerService_Route/sendLocationUpdate", msg);
                    } catch(Exception e) {
                        handler.onError(e);
                        return;
                    }
                    handler.onSuccess();
                };
            }, "Route.sendLocationUpdate")).start();
        }

        public void sendLocationUpdatesNonBlocking(final Messages.LocationArray msg, final IVoidHandler handler) {
            (new Thread(new Runnable(){
                public void run() {
                    try {
                        httpConnector.doPut("TravelerService_Route/sendLocationUpdates", msg);
                    } catch(Exception e) {
                        handler.onError(e);
                        return;
                    }
                    handler.onSuccess();
                };
            }, "Route.sendLocationUpdates")).start();
        }
    }
    
    public class ButtonImage {

        /**
         * Fetches one button image record by identifier; BaseActivity's sync passes this group to
         * DownloadQueueThread for the images DataManager reports missing.
         */
        public Messages.ButtonImage findById(String bim_identifier) throws HTTPException, MethodOptions.RpcException, URISyntaxException {
            final HashMap<String, String> params = new HashMap<>(1);
            if (bim_identifier != null) {
                params.put("bim_identifier", bim_identifier);
            }
            try {
                return Messages.ButtonImage.parseFrom(
                        httpConnector.doGet("TravelerService_ButtonImage/findById", params));
            } catch(IOException e) {
                throw new MethodOptions.RpcException(e.getMessage());
            }
        }
    }
    
    public class Traveler {

        /**
         * Uses the doGet overload without parameters, so the server identifies the traveler from
         * the connection itself.
         */
        public Messages.TravelerSync getTraveler() throws HTTPException, MethodOptions.RpcException, URISyntaxException {
            try {
                return Messages.TravelerSync.parseFrom(
                        httpConnector.doGet("TravelerService_Traveler/getTraveler"));
            } catch(IOException e) {
                throw new MethodOptions.RpcException(e.getMessage());
            }
        }
    }
}
