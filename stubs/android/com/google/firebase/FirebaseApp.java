package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseApp (firebase-common, not served here): keeps the apps initialised in this
 * process, with their options.
 */
public class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    /**
     * Each call adds another app; Firebase throws IllegalStateException when the default app
     * already exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(options);
        apps.add(app);
        return app;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
