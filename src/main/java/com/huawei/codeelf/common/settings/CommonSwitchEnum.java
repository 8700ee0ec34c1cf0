/*
 * Maps the strings "true" and "false" to enable and disable; from matches case-sensitively and
 * returns empty for any other value, null included.
 */
package com.huawei.codeelf.common.settings;

import java.util.Optional;

public enum CommonSwitchEnum {

    // 开
    enable("true"),
    // 关
    disable("false");

    public String value;
    CommonSwitchEnum(String value) {
        this.value = value;
    }

    public static Optional<CommonSwitchEnum> from(String value){
        for (CommonSwitchEnum commonSwitchEnum : values()){
            if (commonSwitchEnum.value.equals(value)){
                return Optional.of(commonSwitchEnum);
            }
        }
        return Optional.empty();
    }
}
