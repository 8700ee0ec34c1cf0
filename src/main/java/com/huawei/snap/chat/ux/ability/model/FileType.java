package com.huawei.snap.chat.ux.ability.model;

/**
 * MODULE_CONFIG, Module configuration file, which defines application configuration, component configuration, and Module-specific dependency configuration.
 * PAGES_CONFIG, added into a standardized Stage model project, custom Page page routes.
 * MOCK_CONFIG, describes mock data provided in the test scenario in the entire Module.
 * BUILD_PROFILE, defines build configurations for a HAP.
 * OH_PACKAGE,  Declaration file containing static information about the system. OH_PACKAGE
 *
 */
public enum FileType {
    /**
     * NULL maps to an empty path, which points at the module root.
     */
    NULL(""),
    MEDIA("src/main/resources/base/media"),
    DATA("src/main/resources/base/element"),
    MODEL("src/main/ets/model"),
    PAGE("src/main/ets/pages"),
    I18NZH("src/main/resources/zh_CN/element"),
    I18NEN("src/main/resources/en_US/element"),
    /**
     * Config entries name a single file, while MEDIA through I18NEN name directories, all relative
     * to the module root.
     */
    MODULE_CONFIG("src/main/module.json5"),
    PAGES_CONFIG("src/main/resources/base/profile/main_pages.json"),
    MOCK_CONFIG("src/mock/mock-config.json5"),
    /**
     * Build profile and package files sit at the module root with no src/main prefix.
     */
    BUILD_PROFILE("build-profile.json5"),
    OH_PACKAGE("oh-package.json5");

    private final String path;

    FileType(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
