package com.huawei.utcore.cxx.bean;

import lombok.Data;

/**
 * CollectPathReturn: one branch path of the method under test, as handed to the prompt
 * (the path text, the condition that covers it, and the gmock / cpp-stub hints for the calls on it).
 *
 */
@Data
public class CollectPathReturn {
    /**
     * The branch path text.
     */
    private String key;

    /**
     * The test condition that covers the path.
     */
    private String value;

    /**
     * gmock hints for the calls on the path, one per line.
     */
    private String gmockTemplateStr;

    /**
     * cpp-stub hints for the calls on the path, one per line.
     */
    private String cppStubTemplateStr;
}
