package com.huawei.snap.chat.ux.ability.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Model class of an ability, e.g.
 *
 * "ability": {
 *       "name": "EntryAbility",
 *       "srcEntry": "./ets/entryability/EntryAbility.ets",
 *       "description": "$string:EntryAbility_desc",
 *       "icon": "$media:layered_image",
 *       "label": "$string:EntryAbility_label",
 *       "startWindowIcon": "$media:startIcon",
 *       "startWindowBackground": "$color:start_window_background",
 *       "exported": true,
 *       "skills": [
 *         {
 *           "entities": ["entity.system.home"],
 *           "actions": ["action.system.home"]
 *         }
 *       ]
 *     }
 */
@Data
@Builder
public class Ability {
    /**
     * Name, source entry and start window fields are required by this model; description, icon and
     * label may be absent.
     */
    @NotNull
    private String name;

    @NotNull
    private String srcEntry;

    private String description;
    private String icon;
    private String label;

    @NotNull
    private String startWindowIcon;
    @NotNull
    private String startWindowBackground;

    private boolean exported;

    /**
     * Skill entries are kept as untyped objects, each one an object with entities and actions
     * arrays.
     */
    private List<Object> skills;
}
