/* Stand-in for the IDE's stored credentials: a user name and a password. */
package com.intellij.credentialStore;

public class Credentials {
    private final String userName;

    private final String password;

    public Credentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPasswordAsString() {
        return password;
    }
}
