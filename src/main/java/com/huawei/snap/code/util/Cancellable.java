package com.huawei.snap.code.util;

/**
 * 可取消服务
 *
 */
public interface Cancellable {
    /**
     * 是否已取消
     *
     * @return 是否已取消的标识
     */
    boolean isCancelled();

    /**
     * 取消
     */
    void cancel();
}
