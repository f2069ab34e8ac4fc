/*
 * Compares the data versions kept locally with the server's and stores itself through Data.
 * Setters change the local versions; the server ones have no setters here and are only read. Each
 * area counts as current when its local version is at least the server's.
 */
package pt.beware.buscore.domain;

import pt.beware.buscore.data.Data;

/** The versions kept on the phone and the server's current ones. */
public class VersionsUpdate {

    private int schedulesVersion;
    private int stopsVersion;
    private int contactsVersion;
    private int categoriesVersion;
    private int serverSchedulesVersion;
    private int serverStopsVersion;
    private int serverContactsVersion;
    private int serverCategoriesVersion;

    /**
     * Stores the whole object, local and server versions together, through the Data singleton.
     * Setters alone change only memory until save is called.
     */
    public void save() {
        Data.getInstance().saveVersionsUpdate(this);
    }

    /** Stops, schedules and information pages are all current (contacts come with the network). */
    public boolean isUpdated() {
        return isStopsUpdated() && isSchedulesUpdated() && isCategoriesUpdated();
    }

    public boolean isStopsUpdated() {
        // Uses greater-or-equal, so a local version ahead of the server's still counts as current:
        // local 5 with server 4 gives true.
        return stopsVersion >= serverStopsVersion;
    }

    public boolean isSchedulesUpdated() {
        return schedulesVersion >= serverSchedulesVersion;
    }

    public boolean isCategoriesUpdated() {
        return categoriesVersion >= serverCategoriesVersion;
    }

    public void setSchedulesVersion(int schedulesVersion) {
        this.schedulesVersion = schedulesVersion;
    }

    public void setStopsVersion(int stopsVersion) {
        this.stopsVersion = stopsVersion;
    }

    public void setContactsVersion(int contactsVersion) {
        this.contactsVersion = contactsVersion;
    }

    public void setCategoriesVersion(int categoriesVersion) {
        this.categoriesVersion = categoriesVersion;
    }

    public int getServerSchedulesVersion() {
        return serverSchedulesVersion;
    }

    public int getServerStopsVersion() {
        return serverStopsVersion;
    }

    public int getServerContactsVersion() {
        return serverContactsVersion;
    }

    public int getServerCategoriesVersion() {
        return serverCategoriesVersion;
    }
}
