package iptv.player.app.common.model.data.content.store;

/**
 * A favourite kept across playlist loads: its key, position and how many loads missed it.
 */
public class CacheEntry {

    public String key;
    public int position;
    public int age;
}
