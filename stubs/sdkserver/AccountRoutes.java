/*
 * Part of the SDK server stand-in (see SdkServer): the endpoints of device auth, user info, account binding and
 * white-device check (login). Users are kept in memory: a device uid signs in as the Firebase user of that uid (its
 * custom token is minted as the Firebase Admin SDK would); each user gets an SDK token that later requests carry.
 * Natively encoded fields are read and written as the native library's stand-in encodes them (SdkServer.encode):
 * user info checks that "package" names the request's device and answers the user's region ("us", served here as
 * us-localhost) and "data", the echo of the request's time with status 1 (an account in good standing); bind records
 * the install's source that its "data" holds; inviteCount counts the bound users whose sub1 names the asking user (the
 * inviter that an invite link carries), of the campaign "name" when one is given. checkWhiteDevice whitelists no device.
 */
package sdkserver;

import com.google.firebase.auth.FirebaseTokens;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountRoutes {
    /** The SDK token of each uid, and the uid of each token. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> UIDS = new ConcurrentHashMap<>();
    /** The install's source that each user bound: campaign, sub1, media source, session. */
    static final Map<String, String[]> BINDINGS = new ConcurrentHashMap<>();

    private AccountRoutes() {
    }

    static void install(SdkServer server) {
        // device auth (AuthApi): uid "d:<did>_<random>" of the device that asks
        server.route("/sdk/user/auth", (f, body) -> {
            String uid = require(f, "uid");
            if (!uid.startsWith("d:" + require(f, "did") + "_")) throw new IllegalArgumentException("uid is not of this device");
            return new JSONObject().put("uid", uid).put("token", tokenOf(uid))
                    .put("custom_token", FirebaseTokens.mintCustomToken(uid));
        });
        // user info after a Firebase sign-in: the ID token names the user
        server.route("/sdk/user/info", (f, body) -> {
            String uid = FirebaseTokens.verifyIdToken(require(f, "id_token"));
            if (uid == null) throw new IllegalArgumentException("invalid id_token");
            if (!SdkServer.decode(require(f, "package")).equals("," + require(f, "did"))) {
                throw new IllegalArgumentException("package is not of this device");
            }
            String data = "00" + SdkServer.encode(uid + "_^" + require(f, "time") + ",1");
            return new JSONObject().put("token", tokenOf(uid)).put("notice", "").put("is_force_notice", 0)
                    .put("api_region", "us").put("country", "US").put("data", data);
        });
        // data: "campaign,sub1,media source,session" of the install's conversion
        server.route("/sdk/user/bind", (f, body) -> {
            String[] source = SdkServer.decode(require(f, "data")).split(",", -1);
            if (source.length != 4) throw new IllegalArgumentException("invalid data");
            BINDINGS.put(userOf(f), source);
            return new JSONObject();
        });
        server.route("/sdk/user/inviteCount", (f, body) -> {
            // the inviter's uid as the SDK hands it to the game (UserSession.encode)
            String uid = userOf(f);
            String inviter = uid.contains(":") ? uid : "f:" + URLEncoder.encode(uid, StandardCharsets.UTF_8);
            String name = f.getOrDefault("name", "");
            long count = BINDINGS.values().stream()
                    .filter(b -> b[1].equals(inviter) && (name.isEmpty() || b[0].equals(name))).count();
            return new JSONObject().put("count", count);
        });
        server.route("/sdk/api/checkWhiteDevice", (f, body) -> {
            require(f, "did");
            return new JSONObject();
        });
    }

    /** The uid whose SDK token the request carries. */
    static String userOf(Map<String, String> f) {
        String uid = UIDS.get(require(f, "token"));
        if (uid == null) throw new IllegalArgumentException("invalid token");
        return uid;
    }

    private static String tokenOf(String uid) {
        return TOKENS.computeIfAbsent(uid, u -> {
            String t = UUID.randomUUID().toString().replace("-", "");
            UIDS.put(t, u);
            return t;
        });
    }

    private static String require(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return v;
    }
}
