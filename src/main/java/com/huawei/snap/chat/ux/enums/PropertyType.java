/*
 * Lists the field types of generated ArkTS classes; getName returns the type name that is written
 * into the ArkTS source.
 */
package com.huawei.snap.chat.ux.enums;

/**
 * 生成的 ArkTS 类中字段的类型
 */
public enum PropertyType {
    STRING("string"),
    NUMBER("number"),
    RESOURCE("Resource"),
    OBJECT("object"),
    ARRAY("Array"),
    MAP("Map");

    private final String name;

    PropertyType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
