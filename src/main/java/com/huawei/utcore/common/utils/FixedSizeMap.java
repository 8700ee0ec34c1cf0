package com.huawei.utcore.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries: adding one more drops the eldest.
 *
 * @param <K> key
 * @param <V> value
 */
public class FixedSizeMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public FixedSizeMap(int maxSize) {
        // false keeps insertion order, so the first key put is dropped, even if it was read
        // recently.
        super(16, 0.75f, false);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after every put: with maxSize 2 holding a and b, putting c drops a.
        return size() > maxSize;
    }
}
