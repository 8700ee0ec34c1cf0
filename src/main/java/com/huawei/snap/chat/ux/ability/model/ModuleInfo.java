/*
 * Holds the fields of a module.json5 "module" object together with its page list, with defaults
 * describing the entry module of a new application. With @Builder.Default, a field left unset on
 * the builder takes the default shown, and a field set on the builder replaces it.
 */
package com.huawei.snap.chat.ux.ability.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * Fields of the "module" object of module.json5 (with the page list of main_pages.json); the defaults
 * describe the entry module of a new application.
 */
@Data
@Builder
public class ModuleInfo {
    @Builder.Default
    private String name = "entry";

    @Builder.Default
    private String type = "entry";

    @Builder.Default
    private String description = "$string:module_desc";

    @Builder.Default
    private String mainElement = "EntryAbility";

    /**
     * Arrays.asList is fixed-size: its elements can be replaced, but add throws. pages and
     * abilities, by contrast, are wrapped in ArrayList so they can grow.
     */
    @Builder.Default
    private List<String> deviceTypes = Arrays.asList("phone", "tablet");

    @Builder.Default
    private boolean deliveryWithInstall = true;

    @Builder.Default
    private boolean installationFree = false;

    @Builder.Default
    private List<String> pages = new ArrayList<>(Collections.singletonList("pages/Index"));

    /**
     * The default ability's name matches mainElement. Its single skill is an immutable Map.of
     * pairing the home entity with the home action.
     */
    @Builder.Default
    private List<Ability> abilities = new ArrayList<>(Collections.singletonList(Ability.builder()
        .name("EntryAbility")
        .srcEntry("./ets/entryability/EntryAbility.ets")
        .description("$string:EntryAbility_desc")
        .icon("$media:icon")
        .label("$string:EntryAbility_label")
        .startWindowIcon("$media:icon")
        .startWindowBackground("$color:start_window_background")
        .exported(true)
        .skills(new ArrayList<>(Collections.singletonList(Map.of(
            "entities", Collections.singletonList("entity.system.home"),
            "actions", Collections.singletonList("action.system.home")))))
        .build()));
}
