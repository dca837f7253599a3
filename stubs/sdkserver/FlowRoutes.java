/*
 * Part of the SDK server stand-in (see SdkServer): the /flowsdk/ paths that the SDK's event tracker posts to: start
 * (flow start, f), event (named events {event, data}: login, reg, heartbeat1 and the game's pushEvent) and ad (ad
 * reports {union, code, event, data}). Each checks the fields it needs (data must be a JSON object) and answers how
 * many reports of that kind this device has sent.
 */
package sdkserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.Objects;

final class FlowRoutes {

    private FlowRoutes() {
    }

    static void install(SdkServer server) {
        server.route("/flowsdk/start", (fields, body) -> count(server, "/flowsdk/start", fields, "f"));
        server.route("/flowsdk/event", (fields, body) -> count(server, "/flowsdk/event", fields, "event", "data"));
        server.route("/flowsdk/ad", (fields, body) -> count(server, "/flowsdk/ad", fields, "event", "data"));
    }

    private static JSONObject count(SdkServer server, String path, Map<String, String> fields, String kind,
                                    String... required) throws Exception {
        for (String key : required) {
            if (fields.get(key) == null || fields.get(key).isEmpty()) throw new IllegalArgumentException("no " + key);
        }
        if (fields.containsKey("data")) new JSONObject(fields.get("data"));
        int count = 0;
        for (SdkServer.Received r : server.receivedAt(path)) {
            if (Objects.equals(r.fields.get("did"), fields.get("did"))
                    && Objects.equals(r.fields.get(kind), fields.get(kind))) count++;
        }
        return new JSONObject().put(kind, fields.get(kind)).put("count", count);
    }
}
