package com.huawei.codeelf.common.request;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids of the plug-in's requests: each new request takes the next id, so an answer to an older request can be told
 * from the current one.
 */
public final class RequestId {
    /**
     * Shared by every thread, and atomic so two requests never get the same id. After
     * Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    private static final AtomicInteger ID = new AtomicInteger();

    private RequestId() {
    }

    public static int incrementAndGet() {
        return ID.incrementAndGet();
    }

    /**
     * This is the id of the latest request. An answer carrying another id belongs to an older one.
     */
    public static int currentRequestId() {
        return ID.get();
    }
}
