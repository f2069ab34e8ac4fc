/*
 * An operator's id, name and logo path as received; the logo path is returned as given, not turned
 * into a full address.
 */
package pt.beware.buscore.domain;

public class Operator {

    private int operatorID;
    private String operatorName;
    private String operatorLogoURL;

    public int getOperatorID() {
        return operatorID;
    }

    public String getOperatorName() {
        return operatorName;
    }

    /** A path on the server, e.g. "images/op1.png"; null when the operator has no logo. */
    public String getOperatorLogoURL() {
        return operatorLogoURL;
    }
}
