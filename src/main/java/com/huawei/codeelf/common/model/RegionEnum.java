/*
 * Defines two region kinds, each tied to a lowercase type string returned by getType.
 */
package com.huawei.codeelf.common.model;

public enum RegionEnum {
    YELLOW("yellow"),
    GREEN("green");
    private final String type;


    RegionEnum(String type){
        this.type=type;
    }



    public String getType() {
        return type;
    }


}
