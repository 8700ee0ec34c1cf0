/*
 * Holds one diagnostic for the page, with its range kept as nested maps so that it serializes as
 * {start:{line, character}, end:{line, character}}.
 */
package com.huawei.snap.chat.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 代码问题诊断：范围（起止行列，从 0 开始）、类型与描述
 */
@Data
public class CodeProblemDiagnostics {
    /**
     * 范围：start/end，各含 line 与 character
     */
    private Map<String, Map<String, Integer>> range;

    /**
     * 诊断类型
     */
    private String type;

    /**
     * 诊断描述
     */
    private String message;

    /**
     * Both positions go into LinkedHashMaps, so serialized output lists start before end and line
     * before character. For example, (3, 4, 3, 9) gives start {line:3, character:4} and end
     * {line:3, character:9}.
     */
    public CodeProblemDiagnostics(int startLine, int startCharacter, int endLine, int endCharacter, String type,
        String message) {
        this.range = new LinkedHashMap<>();
        this.range.put("start", position(startLine, startCharacter));
        this.range.put("end", position(endLine, endCharacter));
        this.type = type;
        this.message = message;
    }

    private static Map<String, Integer> position(int line, int character) {
        Map<String, Integer> position = new LinkedHashMap<>();
        position.put("line", line);
        position.put("character", character);
        return position;
    }
}
