/*
 * One contact entry: its kind, a title and its value, kept as text whatever the kind.
 */
package pt.beware.buscore.domain;

public class MyINFOContactItem {

    public enum CONTACT_TYPE {ADDRESS, PHONE, EMAIL, COORDINATES, FAX, LINK, OTHER}

    private CONTACT_TYPE contactType;
    private String title;
    private String value;

    public CONTACT_TYPE getContactType() {
        return contactType;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
