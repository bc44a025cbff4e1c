package lip6.util;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map bounded in size that drops its least recently used entry.
 */
public final class LRUList<K, V> extends LinkedHashMap<K, V> {

    private final int size;

    /**
     * @param size most entries kept
     * @param clock clock of the local node
     */
    public LRUList(int size, Clock clock) {
        super(16, 0.75f, true);
        this.size = size;
    }

    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > size;
    }
}
