/*
 * Holds a length as two immutable ints, hours and minutes, stored exactly as they are passed to
 * the constructor, with no conversion between them.
 */
package pt.beware.buscore.misc;

/**
 * A trip's length in hours and minutes.
 */
public class Duration {

    private final int hours;
    private final int minutes;

    public Duration(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
