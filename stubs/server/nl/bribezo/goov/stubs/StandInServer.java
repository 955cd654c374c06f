/*
 * Stand-in for the GoOV server (the TravelerService endpoints that TravelerService.java calls),
 * speaking protobuf over HTTP with the app's Messages classes, on its own data (StandInData).
 * It also serves the directions stand-in (DirectionsStandIn) and the update file on the same port.
 */
package nl.bribezo.goov.stubs;

import android.util.Base64;

import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.bribezo.goov.TravelerService.Messages;

public class StandInServer {

    /** What the app reported, in arrival order, for a run to show and the tests to read. */
    public final List<Messages.RouteStatusUpdate> statuses = Collections.synchronizedList(new ArrayList<>());
    public final List<Messages.Location> locations = Collections.synchronizedList(new ArrayList<>());
    public final List<Messages.ErrorLog> errorLogs = Collections.synchronizedList(new ArrayList<>());

    private final File dataDir;
    private long dataLoadedAt;
    private StandInData data;
    private RoutePlanner planner;
    private final HttpStandIn http;
    private final Map<String, String> sessions = new HashMap<>();          // cookie -> device
    private final Map<String, byte[]> servedTraveler = new HashMap<>();    // device -> last getTraveler
    private final Map<Integer, KeptRoute> routes = new HashMap<>();
    private int nextRouteId = 1;

    private static class KeptRoute {
        String device;
        Messages.Route route;
        Messages.Route delivered;   // as the device last got it
    }

    /**
     * Starts the stand-in at the address of the app's demo_server string, and leads the app's
     * calls to the directions service here through the JVM's proxy setting (localhost stays
     * direct by Java's default).
     */
    public static StandInServer start(File dataDir) throws IOException {
        int port = new java.net.URL(org.robolectric.RuntimeEnvironment.getApplication()
                .getString(nl.bribezo.goov_new.R.string.demo_server)).getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return new StandInServer(dataDir, port);
    }

    private StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        reloadIfChanged();
        http = new HttpStandIn(port);
        http.handle("/", this::handle);
        http.handle("/maps/api/directions/json", new DirectionsStandIn());
        http.handle("/download/", this::download);
        log("listening on localhost:" + port + " with the data of " + dataDir);
    }

    public void stop() {
        try {
            http.stop();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data file is read again when it changed, so an edit reaches the app through SYNC. */
    private void reloadIfChanged() throws IOException {
        long modified = new File(dataDir, "goov.json").lastModified();
        if (data != null && modified == dataLoadedAt) return;
        try {
            data = new StandInData(dataDir);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        planner = new RoutePlanner(data);
        dataLoadedAt = modified;
    }

    private synchronized void handle(HttpStandIn.Exchange ex) throws IOException {
        try {
            reloadIfChanged();
            String device = device(ex);
            if (device == null) {
                reply(ex, 401, null, null);
            } else if (!data.travelers.containsKey(device)) {
                reply(ex, 403, null, null);
            } else {
                serve(ex, device, ex.uri.getPath().replaceFirst("^/", ""), query(ex));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, null, null);
        }
    }

    private void serve(HttpStandIn.Exchange ex, String device, String call, Map<String, String> query) throws IOException {
        InputStream body = ex.body;
        switch (call) {
            case "TravelerService_Traveler/getTraveler": {
                Messages.TravelerSync sync = data.travelers.get(device);
                servedTraveler.put(device, sync.toByteArray());
                reply(ex, 200, device, sync);
                return;
            }
            case "TravelerService_ButtonImage/findById": {
                String id = query.get("bim_identifier");
                File image = new File(data.images, id + ".png");
                if (!image.isFile()) {
                    reply(ex, 404, device, null);
                } else {
                    reply(ex, 200, device, Messages.ButtonImage.newBuilder().setBimIdentifier(id)
                            .setBimBlob(com.google.protobuf.ByteString.copyFrom(java.nio.file.Files.readAllBytes(image.toPath())))
                            .build());
                }
                return;
            }
            case "TravelerService_Update/getLastestVersion": {
                Messages.VersionData version = data.versions.get(query.get("module"));
                reply(ex, version == null ? 404 : 200, device, version);
                return;
            }
            case "TravelerService_Route/getRoute": {
                Messages.RouteRequest request = Messages.RouteRequest.parseFrom(body);
                if (data.address(request.getToAdrId()) == null) {
                    reply(ex, 205, device, null);
                    return;
                }
                KeptRoute kept = new KeptRoute();
                kept.device = device;
                kept.route = planner.plan(nextRouteId++, request.getFrom(), request.getToAdrId(), System.currentTimeMillis());
                kept.delivered = planner.delayed(kept.route);
                routes.put(kept.route.getRouId(), kept);
                log("route " + kept.route.getRouId() + " for " + device + " to " + kept.route.getAddressTo().getAdrName()
                        + (request.hasRouRecalcofRouId() ? " (recalculation of " + request.getRouRecalcofRouId() + ")" : "")
                        + ": " + kept.route.getLegsCount() + " legs");
                reply(ex, 200, device, kept.delivered);
                return;
            }
            case "TravelerService_Route/findById": {
                KeptRoute kept = routes.get(Integer.valueOf(query.get("rou_id")));
                if (kept == null || !kept.device.equals(device)) {
                    reply(ex, 404, device, null);
                } else {
                    kept.delivered = planner.delayed(kept.route);
                    reply(ex, 200, device, kept.delivered);
                }
                return;
            }
            case "TravelerService_Route/sendRouteUpdate": {
                Messages.RouteStatusUpdate status = Messages.RouteStatusUpdate.parseFrom(body);
                statuses.add(status);
                log("status " + status.getRstStatus() + " route " + status.getRstRouId()
                        + " leg " + status.getRstRlgId() + " place " + status.getRslPlcId());
                break;
            }
            case "TravelerService_Route/sendLocationUpdate":
                location(Messages.Location.parseFrom(body));
                break;
            case "TravelerService_Route/sendLocationUpdates":
                for (Messages.Location location : Messages.LocationArray.parseFrom(body).getItemsList()) {
                    location(location);
                }
                break;
            case "TravelerService_Logging/sendErrorLog": {
                Messages.ErrorLog error = Messages.ErrorLog.parseFrom(body);
                errorLogs.add(error);
                log("error log, version " + error.getErlVersion() + ": " + error.getErlError().split("\n")[0]);
                break;
            }
            default:
                reply(ex, 404, device, null);
                return;
        }
        reply(ex, 200, device, null);
    }

    /** A file of the data folder at its download address, to anyone: the update the versions name. */
    private void download(HttpStandIn.Exchange ex) throws IOException {
        File file = new File(dataDir, ex.uri.getPath().substring("/download/".length()));
        log("download of " + file.getName() + (file.isFile() ? "" : ": not there"));
        ex.responseHeaders.put("Content-Type", "application/vnd.android.package-archive");
        ex.respond(file.isFile() ? 200 : 404, file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private void location(Messages.Location location) {
        locations.add(location);
        log("location " + location.getLocLat() + "," + location.getLocLng() + " route " + location.getLocRouId());
    }

    /**
     * The device named by the Authorization header ("Basic " and base64 of "deviceid:"), which
     * then gets a session cookie, or by that cookie; null when neither is sent.
     */
    private String device(HttpStandIn.Exchange ex) {
        String auth = ex.requestHeaders.get("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String credentials = new String(Base64.decode(auth.substring(6), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            String device = credentials.substring(0, Math.max(0, credentials.indexOf(':')));
            String session = UUID.randomUUID().toString();
            sessions.put(session, device);
            ex.responseHeaders.put("Set-Cookie", "GOOVSESSION=" + session + "; Path=/");
            return device;
        }
        String cookies = ex.requestHeaders.get("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("GOOVSESSION") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    /** SYNC when the traveller changed since the device's last getTraveler; DELAY when a kept
     * route of the device has a trip whose delay it has not fetched yet. */
    private String xSync(String device) {
        List<String> tokens = new ArrayList<>();
        byte[] served = servedTraveler.get(device);
        if (served != null && !Arrays.equals(served, data.travelers.get(device).toByteArray())) {
            tokens.add("SYNC");
        }
        for (KeptRoute kept : routes.values()) {
            if (kept.device.equals(device) && !planner.delayed(kept.route).equals(kept.delivered)) {
                tokens.add("DELAY");
                break;
            }
        }
        return String.join(",", tokens);
    }

    private void reply(HttpStandIn.Exchange ex, int code, String device, MessageLite message) throws IOException {
        if (device != null && data.travelers.containsKey(device)) {
            String sync = xSync(device);
            if (!sync.isEmpty()) ex.responseHeaders.put("X-Sync", sync);
        }
        ex.responseHeaders.put("Content-Type", "application/x-protobuf");
        ex.respond(code, message == null ? new byte[0] : message.toByteArray());
    }

    private static Map<String, String> query(HttpStandIn.Exchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static void log(String line) {
        System.out.println("[server stand-in] " + line);
    }
}
