package iptv.player.app.common.model.data.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects items and hands them to the consumer in lists of the given size.
 */
public class Batcher<T> {

    public interface Consumer<T> {
        void accept(List<T> batch);
    }

    public final int size;
    public Consumer<T> consumer;
    private List<T> items = new ArrayList<>();

    public Batcher(int size) {
        this.size = size;
    }

    public void add(T item) {
        items.add(item);
        if (items.size() >= size) {
            flush();
        }
    }

    /** Hands on what is collected, if anything. */
    public void flush() {
        if (items.isEmpty()) return;
        List<T> batch = items;
        items = new ArrayList<>();
        consumer.accept(batch);
    }
}
