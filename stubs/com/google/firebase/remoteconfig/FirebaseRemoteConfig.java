package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config: string values by key, "" for a key it does not hold. Its server side is the
 * plain file remote_config.properties beside it (the SDK server's api_url, login_types, update, js_content,
 * ab_content...): fetchAndActivate reads that file and activates its values; until a fetch has succeeded nothing is
 * active. A fetch fails, and activates nothing, while a test's own call has set a fetch failure.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> values = new HashMap<>();
    private volatile Exception fetchFailure;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /**
     * The settings are dropped, so no minimum fetch interval holds back later fetches as it would
     * in Remote Config.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Task.forResult(null);
    }

    /** The task's result is true when the fetched values changed the active ones. */
    public Task<Boolean> fetchAndActivate() {
        if (fetchFailure != null) return Task.forException(fetchFailure);
        Properties fetched = new Properties();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("remote_config.properties")) {
            if (in == null) throw new IOException("remote_config.properties not found");
            fetched.load(in);
        } catch (IOException e) {
            return Task.forException(e);
        }
        synchronized (this) {
            Map<String, String> before = new HashMap<>(values);
            // Keys are only added or overwritten, so a key removed from the file stays active,
            // unlike Remote Config, whose activation replaces the whole active set.
            for (String key : fetched.stringPropertyNames()) values.put(key, fetched.getProperty(key));
            return Task.forResult(!values.equals(before));
        }
    }

    /** Makes every later fetch fail with e (null: fetches succeed again). */
    public void setFetchFailure(Exception e) {
        fetchFailure = e;
    }
}
