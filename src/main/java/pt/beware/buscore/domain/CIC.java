/*
 * A network region as stored by VersionsManager: identity and display fields plus two sets of
 * version numbers, the server's and the phone's. Comparing them tells whether the region was never
 * downloaded or is out of date, and setUpdated marks a finished download.
 */
package pt.beware.buscore.domain;

/**
 * A region of the network (Transdev builds), downloaded on its own. The server sends its
 * versions; the local ones stay 0 until the region is downloaded (see {@link #setUpdated}).
 */
public class CIC {

    private int id;
    private String name;
    private String description;
    private String descriptionEN;
    private String imageURL;
    private int serverCICsVersion;
    private int serverCategoriesVersion;
    private int serverSchedulesVersion;
    private int serverStopsVersion;
    /**
     * VersionsManager.saveCICs copies these local versions across server refreshes by field name,
     * so renaming these fields breaks that copy.
     */
    private int cicsVersion;
    private int categoriesVersion;
    private int schedulesVersion;
    private int stopsVersion;

    /** Copies the server versions into the local ones and returns the same CIC. */
    public static CIC setUpdated(CIC cic) {
        // Changes this object in place; it is not stored until passed to a saver such as
        // SPManger.saveCurrentCIC.
        cic.cicsVersion = cic.serverCICsVersion;
        cic.categoriesVersion = cic.serverCategoriesVersion;
        cic.schedulesVersion = cic.serverSchedulesVersion;
        cic.stopsVersion = cic.serverStopsVersion;
        return cic;
    }

    /** No local version yet. */
    public boolean neverDownloaded() {
        // cicsVersion is not looked at here or in needsUpdate.
        return categoriesVersion == 0 && schedulesVersion == 0 && stopsVersion == 0;
    }

    /** Downloaded, but some local version is behind the server's. */
    public boolean needsUpdate() {
        // Example: local 3/2/7 against server 3/2/8 gives true; all local 0 gives false even when
        // the server has data, since that case is neverDownloaded.
        return !neverDownloaded() && (categoriesVersion < serverCategoriesVersion
                || schedulesVersion < serverSchedulesVersion || stopsVersion < serverStopsVersion);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionEN() {
        return descriptionEN;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getCICsVersion() {
        return cicsVersion;
    }

    public int getServerCICsVersion() {
        return serverCICsVersion;
    }

    public int getCategoriesVersion() {
        return categoriesVersion;
    }

    public int getServerCategoriesVersion() {
        return serverCategoriesVersion;
    }

    public int getSchedulesVersion() {
        return schedulesVersion;
    }

    public int getServerSchedulesVersion() {
        return serverSchedulesVersion;
    }

    public int getStopsVersion() {
        return stopsVersion;
    }

    public int getServerStopsVersion() {
        return serverStopsVersion;
    }
}
