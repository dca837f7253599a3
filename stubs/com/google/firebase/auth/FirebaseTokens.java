/*
 * Stand-in for the tokens of Firebase Auth: the custom tokens that a server mints for a uid (as the Firebase Admin
 * SDK does; the SDK server stand-in calls mintCustomToken) and the ID tokens of signed-in users. A token reads
 * "<base64url payload>.<base64url HMAC-SHA256>", the payload {"uid", "kind", "exp"}; verify checks all three.
 */
package com.google.firebase.auth;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FirebaseTokens {
    private static final byte[] KEY = "firebase-auth-stand-in".getBytes(StandardCharsets.UTF_8);
    static final String CUSTOM = "custom";
    static final String ID = "id";

    private FirebaseTokens() {
    }

    public static String mintCustomToken(String uid) {
        return mint(uid, CUSTOM);
    }

    /** The uid of a valid unexpired ID token, else null. */
    public static String verifyIdToken(String token) {
        return verify(token, ID);
    }

    static String mint(String uid, String kind) {
        try {
            String payload = new JSONObject().put("uid", uid).put("kind", kind)
                    .put("exp", System.currentTimeMillis() / 1000 + 3600).toString();
            String p = b64(payload.getBytes(StandardCharsets.UTF_8));
            return p + "." + b64(mac(p));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String verify(String token, String kind) {
        try {
            String[] parts = token.split("\\.");
            // Only two dot-separated parts pass. A real Firebase token is a three-part JWT, so it
            // never verifies here.
            if (parts.length != 2 || !parts[1].equals(b64(mac(parts[0])))) return null;
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            if (!kind.equals(payload.optString("kind")) || payload.optLong("exp") < System.currentTimeMillis() / 1000) return null;
            String uid = payload.optString("uid");
            return uid.isEmpty() ? null : uid;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] mac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
