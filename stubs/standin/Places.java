// Stand-in for the Google Places web service (Place Autocomplete and Place Details, JSON output):
// it answers from a small file of Kampala places, places.json on the class path (the coordinates
// are approximate). Only the fields the app reads are given.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

class Places implements HttpHandler {

    private static JsonArray places;

    /** The places of places.json, read once. */
    static synchronized JsonArray places() throws IOException {
        if (places == null) {
            try (InputStream in = Places.class.getResourceAsStream("/places.json")) {
                if (in == null) throw new IOException("places.json is not on the class path");
                places = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            }
        }
        return places;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Only input, components and place_id are read; the key and parameters such as fields or
        // sessiontoken are ignored, whereas Google checks the key and returns only the requested
        // fields.
        Map<String, String> query = WebServices.query(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/autocomplete/json")) {
            WebServices.reply(exchange, 200, autocomplete(query.get("input"), query.get("components")).toString());
        } else if (path.endsWith("/details/json")) {
            WebServices.reply(exchange, 200, details(query.get("place_id")).toString());
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "INVALID_REQUEST");
            WebServices.reply(exchange, 404, answer.toString());
        }
    }

    /**
     * Places whose name or description holds every word of the input (ignoring case), limited to
     * the country of a "country:xx" component when one is given.
     */
    private static JsonObject autocomplete(String input, String components) throws IOException {
        String country = null;
        if (components != null && components.startsWith("country:")) {
            // A filter of several countries joined by "|", which Google accepts, is taken here as
            // one country code and so matches no place.
            country = components.substring("country:".length()).toLowerCase(Locale.ROOT);
        }
        JsonArray predictions = new JsonArray();
        String[] words = input == null ? new String[0] : input.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (words.length > 0 && !words[0].isEmpty()) {
            for (int i = 0; i < places().size(); i++) {
                JsonObject place = places().get(i).getAsJsonObject();
                if (country != null && !country.equals(place.get("country").getAsString())) continue;
                String text = (place.get("name").getAsString() + " " + place.get("description").getAsString())
                        .toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : words) {
                    if (!text.contains(word)) {
                        matches = false;
                        break;
                    }
                }
                if (!matches) continue;

                JsonObject formatting = new JsonObject();
                formatting.addProperty("main_text", place.get("name").getAsString());
                formatting.addProperty("secondary_text", place.get("formatted_address").getAsString());
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", place.get("description").getAsString());
                prediction.addProperty("place_id", place.get("place_id").getAsString());
                prediction.add("structured_formatting", formatting);
                // Every matching place is added, without the cap of five predictions that Google
                // applies.
                predictions.add(prediction);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("predictions", predictions);
        answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return answer;
    }

    /** The place with that place_id: its id, name, formatted address and location. */
    private static JsonObject details(String placeId) throws IOException {
        JsonObject answer = new JsonObject();
        for (int i = 0; i < places().size(); i++) {
            JsonObject place = places().get(i).getAsJsonObject();
            if (!place.get("place_id").getAsString().equals(placeId)) continue;

            JsonObject location = new JsonObject();
            location.addProperty("lat", place.get("lat").getAsDouble());
            location.addProperty("lng", place.get("lng").getAsDouble());
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("place_id", placeId);
            result.addProperty("name", place.get("name").getAsString());
            result.addProperty("formatted_address", place.get("formatted_address").getAsString());
            result.add("geometry", geometry);
            answer.add("result", result);
            answer.addProperty("status", "OK");
            return answer;
        }
        // A missing place_id also ends here as NOT_FOUND, where Google answers INVALID_REQUEST.
        answer.addProperty("status", "NOT_FOUND");
        return answer;
    }
}
