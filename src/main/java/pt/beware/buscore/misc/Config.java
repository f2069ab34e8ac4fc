/*
 * Keeps one Profile in a static field that all callers share; getProfile returns null until
 * setProfile has run.
 */
package pt.beware.buscore.misc;

/**
 * Holds the profile in use. BusCore installs the shipped one at start; tests may install others.
 */
public class Config {

    private static Profile profile;

    public static Profile getProfile() {
        return profile;
    }

    public static void setProfile(Profile profile) {
        Config.profile = profile;
    }
}
