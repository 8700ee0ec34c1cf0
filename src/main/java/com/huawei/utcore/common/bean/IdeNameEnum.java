/*
 * Maps IDE display names to constants; lookup ignores case and returns null when nothing matches,
 * so callers must handle null.
 */
package com.huawei.utcore.common.bean;

import java.util.Arrays;

/**
 * IDE名称枚举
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
     * Scans constants in declaration order: "goland" gives GOLAND and "DevEco Studio" gives
     * DEVECO, while null or unknown names give null.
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
