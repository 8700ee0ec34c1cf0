package com.huawei.snap.chat.ux.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Something that can render itself both as a natural-language prompt and as code.
 */
public interface PromptInterface {
    /**
     * get name
     *
     * @return name
     */
    String getName();

    /**
     * to prompt
     *
     * @return prompt
     */
    String toPrompt();

    /**
     * to code
     *
     * @return code
     */
    String toCode();

    /**
     * to code about variables
     *
     * @return code map
     */
    default Map<String, String> toVariablesCode() {
        // A fresh mutable map on each call by default, meaning no variables.
        return new HashMap<>();
    }

    /**
     * is available
     *
     * @return available
     */
    default boolean isAvailable() {
        // Available unless an implementation says otherwise.
        return true;
    }
}
