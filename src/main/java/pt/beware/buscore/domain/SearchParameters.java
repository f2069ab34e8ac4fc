/*
 * Carries a trip search's choices (origin and destination zones and stops, a line, departure and
 * return dates and the direct-only flag) between screens as a Parcelable. The setters fill the
 * fields, writeToParcel flattens them and CREATOR rebuilds the object through the Parcel
 * constructor. A Parcel is read by position, not by name, so the constructor and writeToParcel
 * must keep the same field order and types.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/** What a trip search asked for, handed to the results screen. */
public class SearchParameters implements Parcelable {

    private OperatorZone originOperatorZone;
    private OperatorZone destinationOperatorZone;
    private Stop originStop;
    private Stop destinationStop;
    private Line line;
    private Calendar dateDeparture;
    private Calendar dateReturn;
    private boolean onlyDirect;

    public SearchParameters() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: five parcelables, then two serializable
     * calendars, then one byte for the flag. A field written as null comes back as null.
     */
    protected SearchParameters(Parcel in) {
        originOperatorZone = in.readParcelable(OperatorZone.class.getClassLoader());
        destinationOperatorZone = in.readParcelable(OperatorZone.class.getClassLoader());
        originStop = in.readParcelable(Stop.class.getClassLoader());
        destinationStop = in.readParcelable(Stop.class.getClassLoader());
        line = in.readParcelable(Line.class.getClassLoader());
        // The Calendars travel as Java-serialized objects, so the reader gets its own Calendar
        // instance, not the sender's.
        dateDeparture = (Calendar) in.readSerializable();
        dateReturn = (Calendar) in.readSerializable();
        // The flag was written as 1 or 0, and any non-zero byte reads back as true.
        onlyDirect = in.readByte() != 0;
    }

    public OperatorZone getOriginOperatorZone() {
        return originOperatorZone;
    }

    public void setOriginOperatorZone(OperatorZone originOperatorZone) {
        this.originOperatorZone = originOperatorZone;
    }

    public OperatorZone getDestinationOperatorZone() {
        return destinationOperatorZone;
    }

    public void setDestinationOperatorZone(OperatorZone destinationOperatorZone) {
        this.destinationOperatorZone = destinationOperatorZone;
    }

    public Stop getOriginStop() {
        return originStop;
    }

    public void setOriginStop(Stop originStop) {
        this.originStop = originStop;
    }

    public Stop getDestinationStop() {
        return destinationStop;
    }

    public void setDestinationStop(Stop destinationStop) {
        this.destinationStop = destinationStop;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public Calendar getDateDeparture() {
        return dateDeparture;
    }

    public void setDateDeparture(Calendar dateDeparture) {
        this.dateDeparture = dateDeparture;
    }

    public Calendar getDateReturn() {
        return dateReturn;
    }

    public void setDateReturn(Calendar dateReturn) {
        this.dateReturn = dateReturn;
    }

    public boolean isOnlyDirect() {
        return onlyDirect;
    }

    public void setOnlyDirect(boolean onlyDirect) {
        this.onlyDirect = onlyDirect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores each value's class, so the class loader passed on the read side
        // lets it find OperatorZone, Stop and Line again. Stop's own Parcel constructor then
        // restores its links from SharedObjects.
        dest.writeParcelable(originOperatorZone, flags);
        dest.writeParcelable(destinationOperatorZone, flags);
        dest.writeParcelable(originStop, flags);
        dest.writeParcelable(destinationStop, flags);
        dest.writeParcelable(line, flags);
        dest.writeSerializable(dateDeparture);
        dest.writeSerializable(dateReturn);
        // The boolean is stored as a byte because the constructor reads it back with readByte.
        dest.writeByte((byte) (onlyDirect ? 1 : 0));
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild a SearchParameters from a
     * Parcel, for example when an Intent extra is read.
     */
    public static final Creator<SearchParameters> CREATOR = new Creator<SearchParameters>() {
        @Override
        public SearchParameters createFromParcel(Parcel in) {
            return new SearchParameters(in);
        }

        @Override
        public SearchParameters[] newArray(int size) {
            return new SearchParameters[size];
        }
    };
}
