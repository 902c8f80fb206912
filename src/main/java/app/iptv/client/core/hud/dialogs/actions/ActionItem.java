package app.iptv.client.core.hud.dialogs.actions;

/**
 * An action of the channel list's long press; checked shows its alternative title and icon.
 */
public class ActionItem {

    public enum Type { Favorite, MoveChannel, Lock, GroupLock }

    public final Type type;
    public String title;
    public int icon;
    public String altTitle;
    public int altIcon;
    public boolean checked;

    public ActionItem(Type type) {
        this.type = type;
    }
}
