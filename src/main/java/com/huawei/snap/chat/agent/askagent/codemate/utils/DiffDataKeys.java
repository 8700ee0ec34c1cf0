/*
 * Declares four String-typed IntelliJ Key constants, each created once with a distinct id, so
 * diff-related values can be stored on and read from user-data holders.
 */
package com.huawei.snap.chat.agent.askagent.codemate.utils;

import com.intellij.openapi.util.Key;

/**
 * Key容器接口
 */
public interface DiffDataKeys {

    Key<String> RIGHT_CONTENT_PATH = Key.create("req.to.code.diff.right.content.path");

    Key<String> LEFT_ORIGIN_CONTENT = Key.create("req.to.code.diff.left.origin.content");

    Key<String> RIGHT_TARGET_CONTENT = Key.create("req.to.code.diff.right.target.content");

    Key<String> MODEL_OUTPUT_LINES = Key.create("req.to.code.diff.model.output.lines");
}
