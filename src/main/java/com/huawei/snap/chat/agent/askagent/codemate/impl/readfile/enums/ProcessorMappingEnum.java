/*
 * Maps a group of file extensions to the processor object that reads them. The single constant
 * pairs text-style extensions with one TextReadFileProcessor. That instance is created once, when
 * the enum is loaded, so every use of the constant shares it.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.enums;

import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.processor.BaseReadFileProcessor;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.processor.TextReadFileProcessor;

public enum ProcessorMappingEnum {
    IS_NOT_BINARY(new String[]{
        "",
        ".txt",
        ".md",
        ".json",
        ".xml",
        ".html",
        ".htm",
        ".css",
        ".js",
        ".py",
        ".java",
        ".c",
        ".cpp",
        ".go",
        ".rs",
        ".php",
        ".sh",
        ".log",
        ".ini",
        ".conf",
        ".cfg",
        ".csv",
        ".tsv",
        ".yaml",
        ".yml",
        ".bat",
        ".cmd",
        ".sql",
        ".readme",
        ".license",
        ".lic",
        ".kt",
        ".swift",
        ".svg"
    },
            new TextReadFileProcessor());
    private final String[] extensions;
    private final BaseReadFileProcessor processor;

    ProcessorMappingEnum(String[] extensions, BaseReadFileProcessor processor) {
        this.extensions = extensions;
        this.processor = processor;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that writes into it changes
     * the mapping for every other caller.
     */
    public String[] getExtensions() {
        return extensions;
    }

    public BaseReadFileProcessor getProcessor() {
        return processor;
    }
}
