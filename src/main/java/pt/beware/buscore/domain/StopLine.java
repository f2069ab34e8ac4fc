/*
 * Joins a line and a stop through their ids once deserialized, so the stop lists the lines that
 * pass it and the line gets its stops. Both sides hold the same StopLine object.
 */
package pt.beware.buscore.domain;

import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.JSONDeserializable;

/** A stop's place (orderPath, from 1) on a line's going or return path. */
public class StopLine implements JSONDeserializable {

    private int id;
    private int lineId;
    private int stopId;
    private boolean isReturn;
    private int orderPath;
    private transient Line line;
    private transient Stop stop;

    /** Links to its line and stop and adds itself to both; needs the lines and stops linked first. */
    @Override
    public void afterDeserialization() {
        line = SharedObjects.getInstance().getAllLinesMap().get(lineId);
        stop = SharedObjects.getInstance().getAllStopsMap().get(stopId);
        // If either id is unknown, neither side is told of this StopLine, though the one that was
        // found stays set in its field.
        if (line == null || stop == null)
            return;
        // Stop.afterDeserialization replaces this list, so it must run before this add or the
        // entry is lost.
        stop.getStopLineCollection().add(this);
        line.addStopLine(this);
    }

    public int getLineId() {
        return lineId;
    }

    public Line getLine() {
        return line;
    }

    public Stop getStop() {
        return stop;
    }

    public boolean isReturn() {
        return isReturn;
    }

    public int getOrderPath() {
        return orderPath;
    }
}
