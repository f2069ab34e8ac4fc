/*
 * A sub-menu entry: its title, HTML content and whether it is shown, as read by
 * InfoFirstMenu.getDisplayMenus.
 */
package pt.beware.buscore.domain;

public class InfoSecondMenu {

    private String title;
    /** HTML shown in a WebView. */
    private String content;
    private boolean display;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isDisplay() {
        return display;
    }
}
