/*
 * Keeps the server's list of CICs as one JSON array in SPManger's preferences, merging each
 * refresh with the local versions already stored. saveCICs is the merge point, while updateCIC and
 * SPManger.saveCurrentCIC record a download by replacing one entry. getCICs and getCIC read back
 * freshly parsed copies.
 */
package pt.beware.buscore.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.CIC;

/**
 * The CICs the server lists (Transdev), each with the server's versions and the versions
 * downloaded to the phone, kept in SharedPreferences.
 */
public class VersionsManager {

    private static final String CICS = "cics";
    /**
     * These must match CIC's field names, since the merge copies the values by name.
     */
    private static final String[] LOCAL_VERSIONS = {"cicsVersion", "categoriesVersion", "schedulesVersion", "stopsVersion"};

    /**
     * Stores the server's list, keeping the local versions of the CICs already stored; the
     * current CIC gets the new server versions too.
     */
    public static void saveCICs(List<CIC> cics) {
        List<CIC> old = getCICs();
        JsonArray array = new JsonArray();
        for (CIC cic : cics) {
            JsonObject json = SPManger.gson.toJsonTree(cic).getAsJsonObject();
            for (CIC oldCIC : old) {
                // Example: stored CIC 5 has schedulesVersion 3 and the server now sends newer
                // server versions; the new entry keeps schedulesVersion 3, so needsUpdate reports
                // it. CICs missing from the new list are dropped.
                if (oldCIC.getId() == cic.getId()) {
                    JsonObject oldJson = SPManger.gson.toJsonTree(oldCIC).getAsJsonObject();
                    for (String version : LOCAL_VERSIONS)
                        json.add(version, oldJson.get(version));
                }
            }
            array.add(json);
        }
        save(array.toString());

        CIC current = SPManger.getCurrentCIC();
        // The current CIC is replaced by its merged entry only when it is still listed; otherwise
        // it stays as stored.
        if (current != null && getCIC(current.getId()) != null)
            SPManger.putCurrentCIC(getCIC(current.getId()));
    }

    /** Empty when none was stored. */
    public static List<CIC> getCICs() {
        String json = SPManger.preferences().getString(CICS, null);
        if (json == null)
            return new ArrayList<>();
        return SPManger.gson.fromJson(json, new TypeToken<List<CIC>>() {}.getType());
    }

    /** null when the CIC is not stored. */
    public static CIC getCIC(int cicId) {
        for (CIC cic : getCICs())
            if (cic.getId() == cicId)
                return cic;
        return null;
    }

    /** Replaces the stored CIC of the same id (its versions changed). */
    static void updateCIC(CIC cic) {
        List<CIC> cics = getCICs();
        // Only replaces; a CIC whose id is not stored is not added, and the list is saved
        // unchanged.
        for (int i = 0; i < cics.size(); i++)
            if (cics.get(i).getId() == cic.getId())
                cics.set(i, cic);
        save(SPManger.gson.toJson(cics));
    }

    private static void save(String json) {
        SPManger.preferences().edit().putString(CICS, json).apply();
    }
}
