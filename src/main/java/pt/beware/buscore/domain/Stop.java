/*
 * Models a stop read from JSON and linked, after deserialization, to its zone, administrative
 * areas and stop lines held in SharedObjects. afterDeserialization turns the ids into objects and
 * registers the stop in its zone, and StopLine later fills stopLineCollection. Only the plain
 * fields cross a Parcel. The transient links are taken back from the shared stop with the same id.
 * Equality and hash code rest on id alone.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.JSONDeserializable;

/**
 * A stop. Linking puts it into its zone's stop list and resolves its distrito, concelho and
 * freguesia; its stop lines are added when they are linked.
 */
public class Stop implements Parcelable, JSONDeserializable {

    private int id;
    private String name;
    private String codName;
    private int zoneId;
    private double latitude;
    private double longitude;
    private int distritoId;
    private int concelhoId;
    private int freguesiaId;
    /**
     * These transient links are set only by afterDeserialization or the Parcel constructor, and
     * writeToParcel never writes them.
     */
    private transient OperatorZone zone;
    private transient Distrito distrito;
    private transient Concelho concelho;
    private transient Freguesia freguesia;
    /**
     * Starts empty so that StopLine can add to it even when the stop was built by the default
     * constructor.
     */
    private transient List<StopLine> stopLineCollection = new ArrayList<>();
    private transient String displayName;

    public Stop() {
    }

    /** Links come from the stop of the same id in SharedObjects, when there is one. */
    protected Stop(Parcel in) {
        id = in.readInt();
        name = in.readString();
        codName = in.readString();
        zoneId = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distritoId = in.readInt();
        concelhoId = in.readInt();
        freguesiaId = in.readInt();
        // displayName is read back as sent rather than recomputed from name.
        displayName = in.readString();
        // If SharedObjects has no stop with this id, the links stay null and the stop-line list
        // stays empty.
        Stop shared = SharedObjects.getInstance().getAllStopsMap().get(id);
        if (shared != null) {
            zone = shared.zone;
            distrito = shared.distrito;
            concelho = shared.concelho;
            freguesia = shared.freguesia;
            // The same list object is shared, not copied, so stop lines added later to the shared
            // stop also appear here.
            stopLineCollection = shared.stopLineCollection;
        }
    }

    @Override
    public void afterDeserialization() {
        SharedObjects shared = SharedObjects.getInstance();
        // An unknown zone id leaves zone null and puts the stop in no zone's list. Unknown area
        // ids likewise leave those links null.
        zone = shared.getAllZonesMap().get(zoneId);
        if (zone != null)
            zone.addStop(this);
        distrito = shared.getAllDistritosMap().get(distritoId);
        concelho = shared.getAllConcelhosMap().get(concelhoId);
        freguesia = shared.getAllFreguesiasMap().get(freguesiaId);
        // Any earlier stop lines are dropped here, so StopLine.afterDeserialization must run after
        // this for its entries to stay.
        stopLineCollection = new ArrayList<>();
        configureDisplayName();
    }

    /** The name with the first letter of each word capitalised, e.g. "PORTO - TRINDADE" -> "Porto - Trindade". */
    public void configureDisplayName() {
        if (name == null)
            return;
        // Lowercases the whole name, then uppercases every character that starts the text or
        // follows a character that is neither a letter nor a digit. For example, "D. JOAO-II"
        // becomes "D. Joao-Ii".
        StringBuilder sb = new StringBuilder(name.toLowerCase());
        for (int i = 0; i < sb.length(); i++)
            if (i == 0 || !Character.isLetterOrDigit(sb.charAt(i - 1)))
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
        displayName = sb.toString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCodName() {
        return codName;
    }

    public int getZoneId() {
        return zoneId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public OperatorZone getZone() {
        return zone;
    }

    public Distrito getDistrito() {
        return distrito;
    }

    public Concelho getConcelho() {
        return concelho;
    }

    public Freguesia getFreguesia() {
        return freguesia;
    }

    public List<StopLine> getStopLineCollection() {
        return stopLineCollection;
    }

    @Override
    public boolean equals(Object o) {
        // Two stops are equal when their ids match, whatever their other fields, so a parcelled
        // copy equals the shared stop. hashCode returns the id to agree with this.
        return o instanceof Stop && ((Stop) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Until configureDisplayName has run, this returns the raw name.
        return displayName != null ? displayName : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these ten values in this same order, so a change on one
        // side needs the same change on the other.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(codName);
        dest.writeInt(zoneId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(distritoId);
        dest.writeInt(concelhoId);
        dest.writeInt(freguesiaId);
        dest.writeString(displayName);
    }

    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };
}
