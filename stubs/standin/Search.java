// Stand-in for the product search service the shop asks at <WEB_SERVICES>/search?q=<text>: it
// answers {"data": [products]} with the products of the stand-in database (Products/<table>/<id>)
// whose label holds every word of the text, ignoring case.
package standin;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

class Search implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String text = WebServices.query(exchange).get("q");
        String[] words = text == null ? new String[0] : text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        JsonArray data = new JsonArray();
        if (words.length > 0 && !words[0].isEmpty()) {
            // Read on this thread: the server does not wait for the app's main looper.
            for (DataSnapshot table : FirebaseDatabase.readNow("Products").getChildren()) {
                for (DataSnapshot product : table.getChildren()) {
                    Object value = product.getValue();
                    if (!(value instanceof Map)) continue;
                    Map<?, ?> fields = (Map<?, ?>) value;
                    if (!(fields.get("label") instanceof String)) continue;
                    String label = ((String) fields.get("label")).toLowerCase(Locale.ROOT);
                    boolean matches = true;
                    for (String word : words) {
                        if (!label.contains(word)) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) data.add(new Gson().toJsonTree(fields));
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        WebServices.reply(exchange, 200, answer.toString());
    }
}
