/* Stand-in for the OpenHarmony C/C++ language plug-in's namespace path of a declaration (not served by any registry). */
package com.huawei.ideacpp.psi.query;

public interface Namespace {
    int size();

    String getFullName();
}
