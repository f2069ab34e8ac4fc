/*
 * A choice for an origin or destination field, fixed at construction: a zone, an optional stop and
 * the text shown for it.
 */
package pt.beware.buscore.domain;

/** An origin or destination choice: its zone, its stop (null for a whole zone), its text. */
public class OperatorLocation {

    private final OperatorZone zone;
    private final Stop stop;
    private final String text;
    private final boolean changed;

    public OperatorLocation(OperatorZone zone, Stop stop, String text, boolean changed) {
        this.zone = zone;
        this.stop = stop;
        this.text = text;
        this.changed = changed;
    }

    public OperatorZone getZone() {
        return zone;
    }

    public Stop getStop() {
        return stop;
    }

    public String getText() {
        return text;
    }

    /**
     * Reports the flag given to the constructor; this class never sets it itself.
     */
    public boolean hasChanges() {
        return changed;
    }
}
