package com.huawei.utcore.java.agent.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxSize entries; putting one more drops the eldest (insertion order).
 *
 * @param <K> key type
 * @param <V> value type
 */
public class FixedSizeMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public FixedSizeMap(int maxSize) {
        // The default LinkedHashMap keeps insertion order, so reading an entry does not save it
        // from removal.
        super();
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With maxSize 3, the fourth put drops the first key; with maxSize 0, nothing is kept.
        return size() > maxSize;
    }
}
