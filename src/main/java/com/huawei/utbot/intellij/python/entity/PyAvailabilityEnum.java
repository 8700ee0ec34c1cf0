/*
 * Lists the possible results of checking whether a selected file can be used, each holding a
 * localized message fetched from I18nBundle when the constant is created.
 */
package com.huawei.utbot.intellij.python.entity;

import com.huawei.codeelf.common.i18n.I18nBundle;

/**
 * python可用性描述
 */
public enum PyAvailabilityEnum {

    /**
     * 当前场景支持
     */
    SUPPORTED(I18nBundle.message("supported.scenarios", new Object[0])),

    /**
     * 当前文件无法识别
     */
    NOT_A_FILE(I18nBundle.message("file.unrecognized.tip", new Object[0])),

    /**
     * 当前文件Python无法识别
     */
    NOT_A_PYTHON(I18nBundle.message("not.python.file.tip", new Object[0])),

    /**
     * 当前文件为测试文件
     */
    TEST_FILE(I18nBundle.message("test.file.tip", new Object[0])),

    /**
     * 当前文件夹不支持，请重新选择
     */
    NOT_SUPPORTED_DIRECTORY(I18nBundle.message("directory.not.supported.tip", new Object[0])),

    /**
     * 当前文件非项目的源代码
     */
    NOT_SOURCE_FILE(I18nBundle.message("non.project.source.code.tip", new Object[0])),

    /**
     * 未在该文件中找到可测试的函数
     */
    NOT_SOURCE_FUNCTION(I18nBundle.message("no.function.to.test.tip", new Object[0])),
    /**
     * The lone semicolon ends the constant list; new outcomes belong above it.
     */
    ;

    /**
     * Holds the message text as fetched once when the enum constants are built; it is not looked
     * up again.
     */
    private final String description;

    PyAvailabilityEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
