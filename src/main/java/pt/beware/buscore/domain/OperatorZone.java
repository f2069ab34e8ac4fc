/*
 * A zone whose stops are not part of its JSON: Gson skips the transient stop list,
 * afterDeserialization starts it empty, and linking then fills it through addStop. Zones compare
 * equal by id alone, which Line relies on to group stops. Parcels, unlike JSON, carry the stops.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.utils.JSONDeserializable;

/** A zone of the operator's network. Its stop list is filled when the stops are linked. */
public class OperatorZone implements Parcelable, JSONDeserializable {

    private int id;
    private String name;
    private transient List<Stop> stopList = new ArrayList<>();

    public OperatorZone() {
    }

    /** A copy with its own stop list. */
    public OperatorZone(OperatorZone zone) {
        id = zone.id;
        name = zone.name;
        // The new list holds the same Stop objects; only the list itself is separate.
        stopList = new ArrayList<>(zone.stopList);
    }

    protected OperatorZone(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // Must read id, name and stops in the order writeToParcel writes them.
        stopList = in.createTypedArrayList(Stop.CREATOR);
    }

    @Override
    public void afterDeserialization() {
        stopList = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Stop> getStopList() {
        return stopList;
    }

    public Iterable<Stop> getStopCollection() {
        // Same underlying list as getStopList, only typed as Iterable.
        return stopList;
    }

    public void addStop(Stop stop) {
        stopList.add(stop);
    }

    @Override
    public boolean equals(Object o) {
        // Name and stops are ignored, so two zones with the same id but different stop lists are
        // equal.
        return o instanceof OperatorZone && ((OperatorZone) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeTypedList(stopList);
    }

    public static final Creator<OperatorZone> CREATOR = new Creator<OperatorZone>() {
        @Override
        public OperatorZone createFromParcel(Parcel in) {
            return new OperatorZone(in);
        }

        @Override
        public OperatorZone[] newArray(int size) {
            return new OperatorZone[size];
        }
    };
}
