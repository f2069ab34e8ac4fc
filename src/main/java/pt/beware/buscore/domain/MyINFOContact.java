/*
 * A contact group: a title and its items grouped by contact type, each type mapping to the items
 * of that kind.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;
import java.util.HashMap;

public class MyINFOContact {

    private String title;
    private HashMap<MyINFOContactItem.CONTACT_TYPE, ArrayList<MyINFOContactItem>> contacts;

    public String getTitle() {
        return title;
    }

    public HashMap<MyINFOContactItem.CONTACT_TYPE, ArrayList<MyINFOContactItem>> getContacts() {
        return contacts;
    }
}
