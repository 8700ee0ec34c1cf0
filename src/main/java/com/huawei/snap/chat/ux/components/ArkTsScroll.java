/*
 * Scroll container that only fixes its component name.
 */
package com.huawei.snap.chat.ux.components;

public class ArkTsScroll extends ComponentFactory {
    @Override
    public String getName() {
        return "Scroll";
    }
}
