/*
 * A notification as received, plus a seen flag that changes only through setSeen.
 */
package pt.beware.buscore.domain;

public class BNotification {

    private int id;
    private String notification;
    /** "yyyy-MM-dd HH:mm" */
    private String date;
    /** Kept on the phone only. */
    private boolean seen;

    public int getId() {
        return id;
    }

    public String getNotification() {
        return notification;
    }

    /**
     * Returns the raw date text, unparsed.
     */
    public String getDateString() {
        return date;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
