/*
 * Tags how a PageLayout node was classified: atomic component, group component, component layout,
 * arrange layout or unknown. Each value carries a display name, which has no getter.
 */
package com.huawei.snap.chat.ux.parsing;

/**
 * 类型的枚举类，类型分为原子组件、组合组件、最外层组件和排列布局组件；
 */

public enum LayoutType {
    /**
     * 类型为原子组件
     */

    ATOMCOMPONENT("AtomComponent"),

    /**
     * 类型为Group分组组件
     */

    GROUPCOMPONENT("GroupComponent"),

    /**
     * 类型为组合组件
     */

    COMPONENTLAYOUT("ComponentLayout"),

    /**
     * 类型为排列布局组件
     */

    ARRANGELAYOUT("ArrangeLayout"),

    /**
     * 其他类型
     */

    UNKNOWN("Unknown");

    /**
     * 名称
     */

    private final String name;

    LayoutType(String name) {
        this.name = name;
    }
}
