/*
 * Part of the SDK server stand-in (see SdkServer): the endpoints of cloud storage, leaderboards and invitations.
 * A user is the SDK token that the request carries. storage2 hands out a get and a put URL for the user's saved-data
 * file, served here too: the put stores the bytes it is given, the get returns them (404 while none is stored), each
 * until the URLs expire (the file id in the URL is what grants them). The leaderboard keeps each user's best score
 * and profile and pages the global ranking by rank cursors. validInvite rewards the invited device that its data
 * names once.
 */
package sdkserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class DataRoutes {
    static final String FILE = "/proxygo/sdk/user/storage2/file";
    static final long EXPIRE_SECONDS = 3600;

    /** The saved-data file id of each user, and the bytes stored under each id. */
    private static final Map<String, String> FILE_IDS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Leaderboard rows by user, in the order the users first appeared. */
    private static final Map<String, Row> ROWS = new ConcurrentHashMap<>();
    private static final List<String> USERS = new ArrayList<>();
    private static final Map<String, String> REWARDED = new ConcurrentHashMap<>();

    private DataRoutes() {
    }

    static void install(SdkServer server) {
        server.route("/proxygo/sdk/user/storage2", (f, body) -> {
            String id = FILE_IDS.computeIfAbsent(user(f), u -> UUID.randomUUID().toString());
            require(f, "api_region");
            long expire = System.currentTimeMillis() / 1000 + EXPIRE_SECONDS;
            String url = "https://" + server.host() + FILE + "?id=" + id + "&expire=" + expire;
            return new JSONObject().put("get_url", url + "&op=get").put("put_url", url + "&op=put").put("expire", expire);
        });
        // The URLs that storage2 hands out: no SDK answer, the file's bytes (GET) or their storing (PUT).
        server.route(FILE, (f, body) -> {
            String id = require(f, "id");
            if (Long.parseLong(require(f, "expire")) * 1000 < System.currentTimeMillis()) {
                return new SdkServer.Raw(403, new byte[0]);
            }
            if ("put".equals(f.get("op"))) {
                if (body.length == 0) return new SdkServer.Raw(400, new byte[0]);
                FILES.put(id, body);
                return new SdkServer.Raw(200, new byte[0]);
            }
            byte[] stored = FILES.get(id);
            return stored == null ? new SdkServer.Raw(404, new byte[0]) : new SdkServer.Raw(200, stored);
        });
        // A score "n_^session" (kept when it beats the best), or the profile fields that changed.
        server.route("/proxygo/sdk/leaderboard/user", (f, body) -> {
            Row row = row(user(f));
            synchronized (USERS) {
                if (f.containsKey("score")) {
                    long score = Long.parseLong(require(f, "score").split("_\\^")[0]);
                    if (score <= 0) throw new IllegalArgumentException("score must be positive");
                    row.score = Math.max(score, row.score);
                }
                if (f.containsKey("displayname")) row.displayName = f.get("displayname");
                if (f.containsKey("photourl")) row.photoUrl = f.get("photourl");
                if (f.containsKey("country")) row.country = f.get("country");
            }
            return new JSONObject().put("score", row.score);
        });
        // A page of the ranking: from the top, or user_before rows above the user; "0&c" is the page from rank c
        // down, "1&c" the page above rank c. firstOffset and lastOffset are the ranks that bound the page.
        server.route("/proxygo/sdk/leaderboard/query", (f, body) -> {
            String me = user(f);
            if (!"global".equals(f.get("type"))) throw new IllegalArgumentException("unknown type " + f.get("type"));
            int limit = Integer.parseInt(require(f, "limit"));
            List<Row> ranking = ranking();
            String offset = f.getOrDefault("offset", "");
            int from;
            if (offset.startsWith("0&")) {
                from = Integer.parseInt(offset.substring(2));
            } else if (offset.startsWith("1&")) {
                from = Math.max(0, Integer.parseInt(offset.substring(2)) - limit);
            } else {
                int before = Integer.parseInt(f.getOrDefault("user_before", "-1"));
                int mine = ranking.indexOf(ROWS.get(me));
                from = before >= 0 && mine >= 0 ? Math.max(0, mine - before) : 0;
            }
            int to = Math.min(ranking.size(), from + limit);
            if (offset.startsWith("1&")) to = Math.min(to, Integer.parseInt(offset.substring(2)));
            JSONArray data = new JSONArray();
            for (int i = from; i < to; i++) {
                Row r = ranking.get(i);
                data.put(new JSONObject().put("displayName", r.displayName).put("photoUrl", r.photoUrl)
                        .put("country", r.country).put("score", r.score).put("current", r == ROWS.get(me) ? 1 : 0));
            }
            return new JSONObject().put("firstOffset", String.valueOf(from)).put("lastOffset", String.valueOf(Math.max(from, to)))
                    .put("data", data);
        });
        server.route("/proxygo/sdk/leaderboard/friends", (f, body) -> {
            Row row = row(user(f));
            require(f, "fb_token");
            row.fbUid = require(f, "fb_uid");
            return new JSONObject();
        });
        // The reward of an invited device: once per device (data, natively encoded), for the first user that asks.
        server.route("/sdk/user/validInvite", (f, body) -> {
            String user = user(f);
            String prior = REWARDED.putIfAbsent(SdkServer.decode(require(f, "data")), user);
            if (prior != null && !prior.equals(user)) throw new IllegalArgumentException("invite already rewarded");
            return new JSONObject().put("rewarded", prior == null);
        });
    }

    /** One user's leaderboard row. */
    private static final class Row {
        String displayName = "";
        String photoUrl = "";
        String country = "";
        String fbUid;
        long score;
    }

    /** The rows that have a score, best first (ties in the order the users appeared). */
    private static List<Row> ranking() {
        List<Row> out = new ArrayList<>();
        synchronized (USERS) {
            for (String u : USERS) {
                if (ROWS.get(u).score > 0) out.add(ROWS.get(u));
            }
        }
        out.sort((a, b) -> Long.compare(b.score, a.score));
        return out;
    }

    private static Row row(String user) {
        synchronized (USERS) {
            return ROWS.computeIfAbsent(user, u -> {
                USERS.add(u);
                return new Row();
            });
        }
    }

    private static String user(Map<String, String> f) {
        return require(f, "token");
    }

    private static String require(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return v;
    }
}
