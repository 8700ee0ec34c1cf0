/* Stand-in for the IntelliJ Platform's OrderRootType (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

public class OrderRootType {
    public static final OrderRootType CLASSES = new OrderRootType("CLASSES");

    public static final OrderRootType SOURCES = new OrderRootType("SOURCES");

    private final String name;

    protected OrderRootType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
