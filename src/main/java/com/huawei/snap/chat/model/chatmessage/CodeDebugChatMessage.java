/*
 * Carries a code-debugging request in the chat: the code, its debug log, whether the debug was
 * started automatically, and the absolute file path, on top of the ChatMessage fields. It is
 * filled field by field through setters or in one step from a CodeDebugModel.
 */
package com.huawei.snap.chat.model.chatmessage;

import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.CodeDebugModel;

/**
 * code debug chat message
 */
public class CodeDebugChatMessage extends ChatMessage {
    /**
     * debugging code
     */
    private String code;

    /**
     * Logs obtained after code debugging
     */
    private String debugLog;

    /**
     * Whether to trigger automatically
     */
    private boolean autoTrigger;

    /**
     * Absolute file path
     */
    private String absolutePath;

    /**
     * A null model returns at once and leaves every field as it was. Language, file path and the
     * start and end lines go into ChatMessage through its setters; code, debug log, autoTrigger
     * and absolutePath go into this class's own fields.
     */
    public void setCodeDebugModel(CodeDebugModel codeDebugModel) {
        if (codeDebugModel == null) {
            return;
        }
        this.code = codeDebugModel.getDebugCode();
        this.debugLog = codeDebugModel.getDebugLog();
        this.setLanguage(codeDebugModel.getLanguage());
        this.autoTrigger = codeDebugModel.isAutoTrigger();
        this.setFilePath(codeDebugModel.getFilePath());
        this.setStartLine(codeDebugModel.getStartLine());
        this.setEndLine(codeDebugModel.getEndLine());
        this.absolutePath = codeDebugModel.getAbsolutePath();
    }

    /**
     * Overrides the ChatMessage getter so the value comes from this class's code field, which
     * setCodeDebugModel or setCode fills.
     */
    @Override
    public String getCode() {
        return code;
    }

    public String getDebugLog() {
        return debugLog;
    }

    public boolean isAutoTrigger() {
        return autoTrigger;
    }

    /**
     * Like getCode, this reads this class's own field, which setCodeDebugModel or setAbsolutePath
     * fills.
     */
    @Override
    public String getAbsolutePath() {
        return absolutePath;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    public void setAutoTrigger(boolean autoTrigger) {
        this.autoTrigger = autoTrigger;
    }

    @Override
    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }
}
