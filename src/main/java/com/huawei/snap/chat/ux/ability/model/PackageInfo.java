package com.huawei.snap.chat.ux.ability.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * Fields of a module's oh-package.json5; the defaults describe the entry module of a new application.
 */
@Data
@Builder
public class PackageInfo {
    @Builder.Default
    private String name = "entry";

    @Builder.Default
    private String version = "1.0.0";

    @Builder.Default
    private String description = "Please describe the basic information.";

    @Builder.Default
    private String main = "";

    @Builder.Default
    private String author = "";

    @Builder.Default
    private String license = "";

    /**
     * Each built instance gets its own empty map, not null.
     */
    @Builder.Default
    private Map<String, String> dependencies = new HashMap<>();
}
