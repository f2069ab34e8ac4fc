/*
 * A bus line whose stops are attached after loading. afterDeserialization clears the paths, then
 * each linked StopLine goes through addStopLine into the going or return path by its isReturn
 * flag. Readers ask for a path by the same flag, and getZones groups a path's stops by zone. The
 * paths are never serialized: Gson skips the transient fields, and a parcelled line gets them back
 * from the shared line of the same id.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.JSONDeserializable;

/**
 * A line with a going and a return path. Each path keeps its stop lines and stops in orderPath
 * order. Its zones are built on each call, in path order without repeats; each of those zones is a
 * fresh copy holding only the path's stops, so callers may change them. A clone shares the paths.
 */
public class Line implements Parcelable, Cloneable, JSONDeserializable {

    private int id;
    private String companyId;
    private String name;
    private String returnName;
    private int idOperator;
    private boolean variant;
    /**
     * isReturn only picks the name shown by toString; the paths are chosen by the argument passed
     * to each getter.
     */
    private transient boolean isReturn;
    private transient Path going;
    private transient Path back;

    private static class Path {
        final List<StopLine> stopLines = new ArrayList<>();
        final List<Stop> stops = new ArrayList<>();
    }

    public Line() {
    }

    /** The paths come from the line of the same id in SharedObjects, when there is one. */
    protected Line(Parcel in) {
        id = in.readInt();
        companyId = in.readString();
        name = in.readString();
        returnName = in.readString();
        idOperator = in.readInt();
        // Reads in the same order that writeToParcel writes; changing one without the other mixes
        // the fields up.
        variant = in.readByte() != 0;
        isReturn = in.readByte() != 0;
        Line shared = SharedObjects.getInstance().getAllLinesMap().get(id);
        // Without a shared line of this id both paths stay null, so getStops is empty and
        // hasReturn is false.
        if (shared != null) {
            going = shared.going;
            back = shared.back;
        }
    }

    @Override
    public void afterDeserialization() {
        going = null;
        back = null;
    }

    /** Called by StopLine linking: puts the stop line and its stop in place. */
    void addStopLine(StopLine stopLine) {
        // The path is created on the first stop line for that direction, so a line with no return
        // stop lines keeps back null.
        Path path = stopLine.isReturn() ? back : going;
        if (path == null) {
            path = new Path();
            if (stopLine.isReturn())
                back = path;
            else
                going = path;
        }
        int i = path.stopLines.size();
        // Insertion sort from the end: with orders 1, 3, 5, a new 4 stops at index 2, giving 1, 3,
        // 4, 5. Equal orders go after the existing ones, so ties keep their arrival order.
        while (i > 0 && path.stopLines.get(i - 1).getOrderPath() > stopLine.getOrderPath())
            i--;
        path.stopLines.add(i, stopLine);
        // Stops go to the same index, so stops and stopLines stay aligned position by position.
        path.stops.add(i, stopLine.getStop());
    }

    private static void addToZones(List<OperatorZone> zones, Stop stop) {
        if (stop.getZone() == null)
            return;
        // indexOf matches zones by id only, as OperatorZone.equals does.
        int i = zones.indexOf(stop.getZone());
        if (i < 0) {
            OperatorZone zone = new OperatorZone(stop.getZone());
            // The copy's stops are cleared so it holds only this path's stops, not the zone's full
            // list. Example: stops A, B, C in path order, with A and C in zone 1 and B in zone 2,
            // give zone 1 with A and C, then zone 2 with B.
            zone.getStopList().clear();
            zones.add(zone);
            i = zones.size() - 1;
        }
        zones.get(i).addStop(stop);
    }

    /** Null when the path has no stops. */
    public List<StopLine> getStopLines(boolean isReturn) {
        Path path = isReturn ? back : going;
        return path == null ? null : path.stopLines;
    }

    public List<Stop> getStops(boolean isReturn) {
        Path path = isReturn ? back : going;
        // Returns the path's own list, not a copy, so changes to it change the line.
        return path == null ? new ArrayList<>() : path.stops;
    }

    public List<OperatorZone> getZones(boolean isReturn) {
        List<OperatorZone> zones = new ArrayList<>();
        for (Stop stop : getStops(isReturn))
            addToZones(zones, stop);
        return zones;
    }

    public boolean hasReturn() {
        return back != null;
    }

    public int getId() {
        return id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReturnName() {
        return returnName;
    }

    public int getIdOperator() {
        return idOperator;
    }

    public boolean isVariant() {
        return variant;
    }

    public boolean isReturn() {
        return isReturn;
    }

    public void setIsReturn(boolean isReturn) {
        this.isReturn = isReturn;
    }

    @Override
    public Line clone() throws CloneNotSupportedException {
        return (Line) super.clone();
    }

    @Override
    public String toString() {
        boolean useReturnName = isReturn && returnName != null && !returnName.isEmpty();
        return companyId + " - " + (useReturnName ? returnName : name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(companyId);
        dest.writeString(name);
        dest.writeString(returnName);
        dest.writeInt(idOperator);
        dest.writeByte((byte) (variant ? 1 : 0));
        dest.writeByte((byte) (isReturn ? 1 : 0));
    }

    public static final Creator<Line> CREATOR = new Creator<Line>() {
        @Override
        public Line createFromParcel(Parcel in) {
            return new Line(in);
        }

        @Override
        public Line[] newArray(int size) {
            return new Line[size];
        }
    };
}
