/*
 * LoginServiceLocal.getUserInfo builds one with the two-argument constructor from the current
 * sign-in; the empty constructor and setters allow filling it field by field instead.
 */
package com.huawei.extension.model;

/**
 * The signed-in user, as the update requests carry it.
 */
public class UserInfo {
    private String userId;

    private String userName;

    public UserInfo() {
    }

    public UserInfo(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
