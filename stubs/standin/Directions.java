// Stand-in for the Google Directions web service (JSON output): the route between origin and
// destination ("lat,lng" each) is the straight line between them, given as one route whose
// overview polyline is those two points in Google's encoded polyline format.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

class Directions implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = WebServices.query(exchange);
        double[] origin = point(query.get("origin"));
        double[] destination = point(query.get("destination"));
        JsonObject answer = new JsonObject();
        JsonArray routes = new JsonArray();
        if (origin == null || destination == null) {
            answer.add("routes", routes);
            answer.addProperty("status", "INVALID_REQUEST");
            WebServices.reply(exchange, 200, answer.toString());
            return;
        }
        StringBuilder encoded = new StringBuilder();
        encode(encoded, origin[0], 0);
        encode(encoded, origin[1], 0);
        encode(encoded, destination[0], origin[0]);
        encode(encoded, destination[1], origin[1]);

        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encoded.toString());
        JsonObject route = new JsonObject();
        route.add("overview_polyline", polyline);
        route.addProperty("summary", "Straight line");
        routes.add(route);
        answer.add("routes", routes);
        answer.addProperty("status", "OK");
        WebServices.reply(exchange, 200, answer.toString());
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] point(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Appends one coordinate of the encoded polyline format: the difference from the previous
     * coordinate in 1e-5 degrees, zig-zag signed, in 5-bit chunks each offset by 63, with 0x20
     * marking that another chunk follows.
     */
    private static void encode(StringBuilder out, double value, double previous) {
        long delta = Math.round(value * 1e5) - Math.round(previous * 1e5);
        long zigzag = delta < 0 ? ~(delta << 1) : (delta << 1);
        while (zigzag >= 0x20) {
            out.append((char) ((0x20 | (zigzag & 0x1f)) + 63));
            zigzag >>= 5;
        }
        out.append((char) (zigzag + 63));
    }
}
