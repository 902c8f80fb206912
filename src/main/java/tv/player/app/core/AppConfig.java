package tv.player.app.core;

/**
 * Build settings of the app.
 */
public class AppConfig {

    /** Whether the activation address is rewritten to the "app." host form. */
    public static final boolean ENABLED = false;
}
