/*
 * Part of the SDK server stand-in (see SdkServer): the endpoints of device auth, user info, account binding and
 * white-device check (login). Users are kept in memory: a device uid signs in as the Firebase user of that uid (its
 * custom token is minted as the Firebase Admin SDK would); each user gets an SDK token that later requests carry.
 * The natively encoded values (user info's "data", checkWhiteDevice's "result") belong to the absent native library:
 * none is made. No "api_region" is named either, as this one host serves no regional hosts.
 */
package sdkserver;

import com.google.firebase.auth.FirebaseTokens;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountRoutes {
    /** The SDK token of each uid, and the uid of each token. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> UIDS = new ConcurrentHashMap<>();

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
            return new JSONObject().put("token", tokenOf(uid)).put("notice", "").put("is_force_notice", 0);
        });
        server.route("/sdk/user/bind", (f, body) -> {
            userOf(f);
            require(f, "data");
            return new JSONObject();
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
