/*
 * Holds one menu entry as fixed values: a numeric id, a title, a description and an icon drawable
 * resource id.
 */
package app.hud;

public class HudItem {

    public final String title;
    public final String description;
    public final int id;
    public final int iconResId;

    public HudItem(int id, String title, String description, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
        this.description = description;
        this.id = id;
    }
}
