/*
 * A row built by the caller, with line, destination and ETA flag fixed at construction and times
 * added one by one through addStopPoint.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;
import java.util.List;

/** A next-departures row: the times of one line towards one destination. */
public class NextStop {

    private final String key;
    private final int lineId;
    private final Stop destinationStop;
    private final boolean isETA;
    private final List<StopPoint> stopPointList = new ArrayList<>();

    public NextStop(String key, int lineId, Stop destinationStop, boolean isETA) {
        this.key = key;
        this.lineId = lineId;
        this.destinationStop = destinationStop;
        this.isETA = isETA;
    }

    public void addStopPoint(StopPoint stopPoint) {
        // Times keep the order they are added in; nothing here sorts or removes them.
        stopPointList.add(stopPoint);
    }

    public List<StopPoint> getStopPointList() {
        // Returns the live list, so additions through addStopPoint show up in it.
        return stopPointList;
    }

    public boolean hasETA() {
        return isETA;
    }

    public int getLineId() {
        return lineId;
    }

    public Stop getDestinationStop() {
        return destinationStop;
    }
}
