/*
 * Application object that stores itself in the static instance field, sets a white backdrop and
 * loads the profile into Config in onCreate. getInstance, isTransdev and isMateus depend on that,
 * since they read instance and Config's profile.
 */
package pt.beware.buscore;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.Profile;

/**
 * The application: installs the shipped profile and is the app-wide context.
 */
public class BusCore extends Application {

    private static BusCore instance;

    /** The home screen's backdrop. */
    public Drawable background;

    public static BusCore getInstance() {
        return instance;
    }

    public static boolean isTransdev() {
        return Config.getProfile().isTransdev();
    }

    public static boolean isMateus() {
        return Config.getProfile().isMateus();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the profile is loaded, so code that runs later in startup can reach the app
        // through getInstance.
        instance = this;
        background = new ColorDrawable(Color.WHITE);
        // Config's profile must be set before isTransdev or isMateus is called, because both read
        // it without a null check.
        Config.setProfile(Profile.load(this));
    }
}
