/*
 * A saved favourite whose text is built from the zones and lines held in SharedObjects at the
 * moment toString runs.
 */
package pt.beware.buscore.domain;

import pt.beware.buscore.misc.SharedObjects;

/** A saved origin/destination pair, a line, or both. -1 (zones, CIC) and null (line) mean none. */
public class Favorite {

    /**
     * The -1 defaults are overwritten by the only constructor, so callers must pass -1 themselves
     * for none.
     */
    private int originZoneId = -1;
    private int destinationZoneId = -1;
    private String idCompanyLine;
    private int cicId = -1;

    public Favorite(int originZoneId, int destinationZoneId, String idCompanyLine, int cicId) {
        this.originZoneId = originZoneId;
        this.destinationZoneId = destinationZoneId;
        this.idCompanyLine = idCompanyLine;
        this.cicId = cicId;
    }

    public int getOriginZoneId() {
        return originZoneId;
    }

    public int getDestinationZoneId() {
        return destinationZoneId;
    }

    public String getIdCompanyLine() {
        return idCompanyLine;
    }

    public int getCicId() {
        return cicId;
    }

    /** "Origin - Destination", the line's text, or "Origin - Destination (line code)". */
    @Override
    public String toString() {
        // Example: origin A, destination B and line "12" give "A - B (12)"; a destination of B
        // alone gives "B". Zone ids not in the map are left out of the text.
        SharedObjects shared = SharedObjects.getInstance();
        OperatorZone origin = shared.getAllZonesMap().get(originZoneId);
        OperatorZone destination = shared.getAllZonesMap().get(destinationZoneId);
        String od = origin == null ? "" : origin.getName();
        if (destination != null)
            od = od.isEmpty() ? destination.getName() : od + " - " + destination.getName();
        if (idCompanyLine == null || idCompanyLine.isEmpty())
            return od;
        if (!od.isEmpty())
            return od + " (" + idCompanyLine + ")";
        // With no zones, the line text is looked up by company id among all lines, falling back to
        // the raw id when none matches.
        for (Line line : shared.getAllLines())
            if (idCompanyLine.equals(line.getCompanyId()))
                return line.toString();
        return idCompanyLine;
    }
}
