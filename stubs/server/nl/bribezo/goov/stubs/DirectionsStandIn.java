/*
 * Stand-in for Google's directions web service (/maps/api/directions/json?origin=&destination=
 * &mode=walking), which RouteUtils.getWalkPolyLine calls by its host name: the JVM's HTTP proxy
 * setting leads those calls here. It answers the straight line between the two points.
 */
package nl.bribezo.goov.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import nl.bribezo.goov_library.data.BaseLatLngPoint;

class DirectionsStandIn implements HttpStandIn.Handler {

    @Override
    public void handle(HttpStandIn.Exchange ex) throws IOException {
        double[] from = null, to = null;
        for (String pair : ex.uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("origin")) from = point(kv[1]);
            if (kv[0].equals("destination")) to = point(kv[1]);
        }
        int metres = (int) Math.round(BaseLatLngPoint.distanceBetweenPyth(from[0], from[1], to[0], to[1]));
        String json = "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\""
                + encode(from, to).replace("\\", "\\\\") + "\"},\"legs\":[{\"distance\":{\"value\":" + metres + "}}]}]}";
        StandInServer.log("directions " + from[0] + "," + from[1] + " to " + to[0] + "," + to[1] + ": " + metres + " m");
        ex.responseHeaders.put("Content-Type", "application/json");
        ex.respond(200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static double[] point(String value) {
        String[] latLng = URLDecoder.decode(value, StandardCharsets.UTF_8).split(",");
        return new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
    }

    /** The encoded polyline format: each coordinate's change in 1e-5 degrees, in 5-bit groups. */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
