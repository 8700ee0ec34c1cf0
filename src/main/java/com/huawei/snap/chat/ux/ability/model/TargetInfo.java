package com.huawei.snap.chat.ux.ability.model;

import lombok.Builder;
import lombok.Data;

/**
 * One entry of "targets" in a module's build-profile.json5; the default is the default target.
 */
@Data
@Builder
public class TargetInfo {
    @Builder.Default
    private String name = "default";

    @Builder.Default
    private String runtimeOS = "HarmonyOS";
}
