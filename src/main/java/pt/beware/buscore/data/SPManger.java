/*
 * Reads and writes the app's small settings in one private SharedPreferences file: push
 * registration id, user, language, first-time flag and current CIC. Objects are stored as Gson
 * JSON strings and parsed anew on each read, so callers get fresh copies that change nothing until
 * they are set again. Every write uses apply, so the in-memory value changes at once and the disk
 * write follows later. VersionsManager reuses preferences() and gson for the CIC list kept in the
 * same file.
 */
package pt.beware.buscore.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.usersession.User;

/**
 * Small values kept in the app's SharedPreferences.
 */
public class SPManger {

    static final String PREFERENCES = "buscore";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String USER = "user";
    private static final String LANGUAGE = "language";
    private static final String FIRST_TIME = "first_time";
    private static final String CURRENT_CIC = "current_cic";

    /**
     * Shared with VersionsManager, so both sides write CICs with the same field names.
     */
    static final Gson gson = new Gson();

    static SharedPreferences preferences() {
        return BusCore.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The push registration id, null when none was stored. */
    public static String getStoreRegistrationID() {
        return preferences().getString(REGISTRATION_ID, null);
    }

    /** Stored by the push service when it gets the phone's registration id. */
    public static void setStoreRegistrationID(String registrationID) {
        preferences().edit().putString(REGISTRATION_ID, registrationID).apply();
    }

    /** The logged-in user, null when logged out. */
    public static User getUserData() {
        String json = preferences().getString(USER, null);
        return json == null ? null : gson.fromJson(json, User.class);
    }

    /** null logs out. */
    public static void setUserData(User user) {
        // Android's editor treats a null string as a removal, so null clears the key and
        // getUserData then returns null.
        preferences().edit().putString(USER, user == null ? null : gson.toJson(user)).apply();
    }

    public static void setLanguage(String language) {
        preferences().edit().putString(LANGUAGE, language).apply();
    }

    /** The language the user chose, null when none. */
    public static String getLanguage() {
        return preferences().getString(LANGUAGE, null);
    }

    /** True until the first mandatory download has finished. */
    public static boolean isFirstTime() {
        // Defaults to true, so a fresh install or cleared data counts as first time.
        return preferences().getBoolean(FIRST_TIME, true);
    }

    public static void setFirstTime(boolean firstTime) {
        preferences().edit().putBoolean(FIRST_TIME, firstTime).apply();
    }

    /** The CIC the user is in (Transdev), null when none was chosen. */
    public static CIC getCurrentCIC() {
        String json = preferences().getString(CURRENT_CIC, null);
        return json == null ? null : gson.fromJson(json, CIC.class);
    }

    /**
     * Stores the CIC as current, keeps its versions in the CIC list and makes Data work on its
     * network.
     */
    public static void saveCurrentCIC(CIC cic) {
        // The current entry is written first, then the same object replaces the listed CIC of that
        // id, then Data switches to it.
        putCurrentCIC(cic);
        VersionsManager.updateCIC(cic);
        Data.useCIC(cic);
    }

    /**
     * Writes only the current entry and leaves the CIC list and Data untouched.
     */
    static void putCurrentCIC(CIC cic) {
        preferences().edit().putString(CURRENT_CIC, gson.toJson(cic)).apply();
    }

    public static void setParameter(Context context, String key, boolean value) {
        // Writes to the same file as the keys above through the given context, so a key equal to
        // one of them overwrites it.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
