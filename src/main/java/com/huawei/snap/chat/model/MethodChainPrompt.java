/*
 * Holds the inputs for a method call-chain prompt: the user's wording, the answer from the
 * codebase backend, the chat id, the repository URLs, and the function and node lists. Jackson
 * ignores unknown properties, so extra JSON fields do not break deserialization.
 */
package com.huawei.snap.chat.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 方法调用链提示词
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MethodChainPrompt {
    private String userInput; // 提示中的{用户输入表达}
    private String codebaseAnswer; // 代码仓后台返回的答案
    private String chatId;

    private Map<String, Object> gitUrls;

    /**
     * With Builder.Default, builder-made instances start with a new empty list instead of null.
     * Each call to the factory method returns a separate list, so instances never share one.
     */
    @Builder.Default
    private List<FunctionInfo> functions = defaultFunctions();

    @Builder.Default
    private List<FunctionChainById> nodes = defaultNodes();


    private static List<FunctionInfo> defaultFunctions() {
        return new ArrayList<>();
    }

    private static List<FunctionChainById> defaultNodes() {
        return new ArrayList<>();
    }
}
