/*
 * A trip search result read from JSON, either direct or with one change between two lines and
 * operators. After deserialization a direct trip resolves its line from SharedObjects, while a
 * two-leg trip keeps only the line ids. getDuration derives the travel time from the start and end
 * strings alone.
 */
package pt.beware.buscore.domain;

import java.util.List;

import pt.beware.buscore.misc.Duration;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.JSONDeserializable;

/**
 * A trip found by a search. A direct trip has one line (getSingleLine) and its stopTimes; a trip
 * with overflow has two legs, and its stopHours change line at overflowPosition.
 */
public class Trip implements JSONDeserializable {

    private String name;
    /** "HH:mm" */
    private String startTime;
    /** "HH:mm" */
    private String endTime;
    private String notes;
    private boolean overflow;
    private int firstOperatorID;
    private int secondOperatorID;
    private String firstCompanyID;
    private String secondCompanyID;
    private int firstLineID;
    private int secondLineID;
    private int overflowPosition;
    private List<StopTime> stopHours;
    private List<StopTime> stopTimes;
    /**
     * Null for trips with overflow, and also when firstLineID is not in SharedObjects.
     */
    private transient Line singleLine;

    @Override
    public void afterDeserialization() {
        if (!overflow)
            singleLine = SharedObjects.getInstance().getAllLinesMap().get(firstLineID);
    }

    /** End minus start; an end before the start is on the next day. */
    public Duration getDuration() {
        // Works in minutes from midnight. For start "23:40" and end "00:25", 25 - 1420 = -1395,
        // and adding 1440 gives 45, so 0 h 45 min.
        int minutes = toMinutes(endTime) - toMinutes(startTime);
        if (minutes < 0)
            minutes += 24 * 60;
        // Integer division splits minutes into hours and remainder, so 135 gives 2 h 15 min. Equal
        // start and end give 0 h 0 min, not 24 h.
        return new Duration(minutes / 60, minutes % 60);
    }

    private static int toMinutes(String hour) {
        // Needs text with at least two colon-separated numeric parts, and a null hour, a missing
        // colon or a non-numeric part throws. Spaces around the numbers are trimmed, and any third
        // part such as seconds is ignored.
        String[] parts = hour.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getNotes() {
        return notes;
    }

    public boolean hasOverflow() {
        return overflow;
    }

    public int getFirstOperatorID() {
        return firstOperatorID;
    }

    public int getSecondOperatorID() {
        return secondOperatorID;
    }

    public String getFirstCompanyID() {
        return firstCompanyID;
    }

    public String getSecondCompanyID() {
        return secondCompanyID;
    }

    public int getFirstLineID() {
        return firstLineID;
    }

    public int getSecondLineID() {
        return secondLineID;
    }

    public int getOverflowPosition() {
        return overflowPosition;
    }

    public List<StopTime> getStopHours() {
        return stopHours;
    }

    public List<StopTime> getStopTimes() {
        return stopTimes;
    }

    public Line getSingleLine() {
        return singleLine;
    }
}
