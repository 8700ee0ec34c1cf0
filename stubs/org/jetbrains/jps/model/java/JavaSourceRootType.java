/* Stand-in for the IntelliJ Platform's JavaSourceRootType (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.jps.model.java;

public final class JavaSourceRootType {
    public static final JavaSourceRootType SOURCE = new JavaSourceRootType(false);

    public static final JavaSourceRootType TEST_SOURCE = new JavaSourceRootType(true);

    private final boolean forTests;

    private JavaSourceRootType(boolean forTests) {
        this.forTests = forTests;
    }

    public boolean isForTests() {
        return forTests;
    }
}
