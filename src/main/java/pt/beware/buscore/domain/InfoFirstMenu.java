/*
 * A top-level information menu with a title and its sub-menus.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;
import java.util.List;

public class InfoFirstMenu {

    private String title;
    private List<InfoSecondMenu> menus;

    public String getTitle() {
        return title;
    }

    public List<InfoSecondMenu> getMenus() {
        return menus;
    }

    /** The sub-menus whose display flag is set. */
    public List<InfoSecondMenu> getDisplayMenus() {
        // Builds a new list on each call, keeping the sub-menus' order; changes to it do not touch
        // menus.
        List<InfoSecondMenu> res = new ArrayList<>();
        for (InfoSecondMenu menu : menus)
            if (menu.isDisplay())
                res.add(menu);
        return res;
    }
}
