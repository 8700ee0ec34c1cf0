/*
 * Immutable pair of a depth limit and an expression-length limit with value equality, so two keys
 * holding the same numbers act as one key in a map or set.
 */
package com.huawei.snap.chat.model;

public class LimitKey {
    // 深度限制
    final int depthLimit;

    // 计算式长度限制
    final int computeLimit;

    public LimitKey(int depthLimit, int computeLimit) {
        this.depthLimit = depthLimit;
        this.computeLimit = computeLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LimitKey key = (LimitKey) o;
        return depthLimit == key.depthLimit && computeLimit == key.computeLimit;
    }

    @Override
    public int hashCode() {
        // Combines the two limits as 31 * depth + compute; for example, depth 2 and compute 5 give
        // 67. Keys that are equal always hash equally, because equals compares the same two
        // fields.
        int result = depthLimit;
        result = 31 * result + computeLimit;
        return result;
    }

    public int getDepthLimit() {
        return depthLimit;
    }

    public int getComputeLimit() {
        return computeLimit;
    }
}
