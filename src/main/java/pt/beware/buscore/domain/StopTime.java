/*
 * Holds a passage time at a stop, filled by deserialization and read only through getters, with no
 * setters. Its line and stops are kept as ids, not resolved objects, and identity rests on id
 * alone.
 */
package pt.beware.buscore.domain;

/** A passage at a stop: a trip's stop time, or a next departure (with ETA and vehicle when live). */
public class StopTime {

    /**
     * equals and hashCode use only this value, and FindBusMapFragment keys its bus markers by it,
     * so one marker stands for one id across refreshes.
     */
    private int id;
    /** "HH:mm" */
    private String hour;
    /** "HH:mm:ss" */
    private String plannedHour;
    private boolean eta;
    /**
     * Stays 0 when no live position came. FindBusMapFragment treats 0,0 as no vehicle and draws no
     * bus for it.
     */
    private double vehicleLatitude;
    private double vehicleLongitude;
    private String vehicleCode;
    private String vehicleName;
    private int lineId;
    private int hourPosition;
    private boolean going;
    private int stopId;
    private int stopDestinationId;

    public int getId() {
        return id;
    }

    public String getHour() {
        return hour;
    }

    public String getPlannedHour() {
        return plannedHour;
    }

    public boolean isETA() {
        return eta;
    }

    public double getVehicleLatitude() {
        return vehicleLatitude;
    }

    public double getVehicleLongitude() {
        return vehicleLongitude;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public int getLineId() {
        return lineId;
    }

    public int getHourPosition() {
        return hourPosition;
    }

    public boolean isGoing() {
        return going;
    }

    public int getStopId() {
        return stopId;
    }

    public int getStopDestinationId() {
        return stopDestinationId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StopTime && ((StopTime) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return id + " " + hour + " line " + lineId + " stop " + stopId;
    }
}
