/*
 * Maps each supported IDE constant to its display name and resolves a display name string back to
 * its constant.
 */
package com.huawei.codeelf.common.model.ide;

import java.util.Arrays;

/**
 * IDE列表
 *
 */
public enum IdeNameEnum {
    IDEA("IntelliJ IDEA"),
    PYCHARM("PyCharm"),
    PHPSTORM("PhpStorm"),
    GOLAND("GoLand"),
    RIDER("Rider"),
    CLION("CLion"),
    RUST("RustRover"),
    WEBSTORM("WebStorm"),
    RUBY("RubyMine"),
    GRIP("DataGrip"),
    SHARPER("ReSharper"),
    FLEET("Fleet"),
    AQUA("Aqua"),
    DEVECO("DevEco Studio");

    private final String name;

    IdeNameEnum(String name) {
        this.name = name;
    }

    /**
     * Compares the given text case-insensitively against each display name, not the constant name.
     * So "pycharm" yields PYCHARM, but "RUST" yields null, because the display name is
     * "RustRover"; null input or no match also returns null.
     */
    public static IdeNameEnum getIdeByName(String name) {
        return Arrays.stream(IdeNameEnum.values())
                .filter(ide -> ide.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public String getName() {
        return name;
    }
}
