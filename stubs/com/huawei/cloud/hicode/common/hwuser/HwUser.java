/*
 * Stand-in for the maker's account library class of the same name (not served by any registry): the one account
 * field the plug-in reads.
 */
package com.huawei.cloud.hicode.common.hwuser;

public class HwUser {
    private String sAMAccountName;

    public String getsAMAccountName() {
        return sAMAccountName;
    }

    public void setsAMAccountName(String sAMAccountName) {
        this.sAMAccountName = sAMAccountName;
    }
}
