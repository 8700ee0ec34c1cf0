/*
 * Lists the status strings; CLOSE maps to "closed" and DISABLE to "forbidden", so compare by
 * getStatus().
 */
package com.huawei.codeelf.common.model.language;

public enum LanguageStatusEnum {
    OPEN("open"),
    CLOSE("closed"),
    DISABLE("forbidden")
    ;

    private final String status;

    LanguageStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
