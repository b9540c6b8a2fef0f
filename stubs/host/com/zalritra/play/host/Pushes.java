// Stands in for the studio server's push list of notifications.
package com.zalritra.play.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the studio server's push list: GET /api/1.0/message/getpushlist answers a signed-in
 * user with the notifications of stubs/host/data/notifications.json, in the order they were pushed.
 */
public class Pushes {

    /** The seed notifications; a test may add to them. */
    public static JSONArray seeds = new JSONArray();

    static void register(StudioServer server) {
        reset();
        server.route("/api/1.0/message/getpushlist", exchange -> {
            if (server.user(exchange) == null) {
                StudioServer.json(exchange, Accounts.NOT_SIGNED_IN, null);
                return;
            }
            JSONArray results = new JSONArray();
            for (int i = 0; i < seeds.length(); i++) {
                JSONObject seed = seeds.getJSONObject(i);
                results.put(new JSONObject()
                        .put("notificationId", seed.getString("notificationId"))
                        .put("pushedAt", seed.getString("pushedAt"))
                        .put("msg", new JSONObject().put("alert", seed.getString("alert")).put("title", seed.getString("title")))
                        .put("where", new JSONObject().put("query", new JSONObject()
                                .put("language", new JSONArray().put(seed.getString("language"))))));
            }
            StudioServer.json(exchange, 0, new JSONObject().put("data", new JSONObject().put("results", results)));
        });
    }

    /** Back to the seed file. */
    public static void reset() {
        try {
            seeds = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/host/data/notifications.json")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
