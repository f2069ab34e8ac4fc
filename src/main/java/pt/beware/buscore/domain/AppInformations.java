/*
 * Holds the top-level information menus, each with its own sub-menus.
 */
package pt.beware.buscore.domain;

import java.util.List;

public class AppInformations {

    private List<InfoFirstMenu> menus;

    public List<InfoFirstMenu> getMenus() {
        return menus;
    }
}
