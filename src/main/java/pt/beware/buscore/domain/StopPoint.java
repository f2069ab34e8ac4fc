/*
 * Holds one departure time at a stop, filled field by field through setters. When the time is an
 * ETA it also carries the live vehicle's position and identity. Unlike StopTime, it keeps the Stop
 * object itself rather than a stop id, and its setter names do not all match its getters.
 */
package pt.beware.buscore.domain;

/** One time shown in a next-departures row (an ETA hour ends with "*"). */
public class StopPoint {

    /**
     * Says whether hour is an estimate; the vehicle fields below belong with such a time.
     */
    private boolean isETA;
    private double vehicleLatitude;
    private double vehicleLongitude;
    private String vehicleCode;
    private String vehicleName;
    private int timeId;
    private int positionHour;
    private boolean going;
    private int lineID;
    private String hour;
    private String plannedHour;
    /**
     * Holds the resolved Stop object, whereas StopTime keeps only stopId and stopDestinationId.
     */
    private Stop stop;
    private boolean highlighted;

    public boolean isETA() {
        return isETA;
    }

    public void setIsETA(boolean isETA) {
        this.isETA = isETA;
    }

    public void setVehicleLatitude(double vehicleLatitude) {
        this.vehicleLatitude = vehicleLatitude;
    }

    public void setVehicleLongitude(double vehicleLongitude) {
        this.vehicleLongitude = vehicleLongitude;
    }

    public void setVehicleCode(String vehicleCode) {
        this.vehicleCode = vehicleCode;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public int getTimeId() {
        return timeId;
    }

    /**
     * This setter is named setTimeID while the getter is getTimeId, and setIsETA pairs with isETA.
     * Callers must use these exact spellings.
     */
    public void setTimeID(int timeId) {
        this.timeId = timeId;
    }

    public void setPositionHour(int positionHour) {
        this.positionHour = positionHour;
    }

    public void setGoing(boolean going) {
        this.going = going;
    }

    public void setLineID(int lineID) {
        this.lineID = lineID;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getPlannedHour() {
        return plannedHour;
    }

    public void setPlannedHour(String plannedHour) {
        this.plannedHour = plannedHour;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
