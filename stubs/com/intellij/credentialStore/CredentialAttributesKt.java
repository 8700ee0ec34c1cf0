/* Stand-in for the IDE's credential store helpers. */
package com.intellij.credentialStore;

public final class CredentialAttributesKt {
    private CredentialAttributesKt() {
    }

    public static String generateServiceName(String subsystem, String key) {
        return "IntelliJ Platform " + subsystem + " \u2014 " + key;
    }
}
