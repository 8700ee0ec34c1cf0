/*
 * Saves and reads a tenant name and a username/password pair as two PasswordSafe entries, each
 * named from AkSkHelper.SERVER_NAME plus its own fixed key. The tenant sits in the username slot
 * with an empty password, and the user entry holds both username and password. The name getters
 * return an empty string for a missing entry, while getPassword returns PasswordSafe's result
 * directly.
 */
package com.huawei.toolkit.helper;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;

import org.apache.commons.lang3.ObjectUtils;

public class IamLoginHelper {

    private static final String SERVER_TENANT_KEY = "HUAWEI-CLOUD-TOOLKIT-PLATFORM-TENANT";

    private static final String SERVER_PWD_KEY = "HUAWEI-CLOUD-TOOLKIT-PLATFORM-PWD";

    public static String getTenantName() {
        return getValue(SERVER_TENANT_KEY);
    }

    public static String getUsername() {
        return getValue(SERVER_PWD_KEY);
    }

    public static String getPassword() {
        return PasswordSafe.getInstance().getPassword(createCredentialAttributes(SERVER_PWD_KEY));
    }

    private static String getValue(String key) {
        Credentials credentials = PasswordSafe.getInstance().get(createCredentialAttributes(key));
        if (ObjectUtils.isNotEmpty(credentials) && ObjectUtils.isNotEmpty(credentials.getUserName())) {
            return credentials.getUserName();
        }
        return "";
    }

    public static void saveIamConfigInfo(String tenantName, String username, String password) {
        // Each set call replaces the whole entry, so saving twice keeps only the latest values.
        Credentials tenant = new Credentials(tenantName, "");
        PasswordSafe.getInstance().set(createCredentialAttributes(SERVER_TENANT_KEY), tenant);

        Credentials credentials = new Credentials(username, password);
        PasswordSafe.getInstance().set(createCredentialAttributes(SERVER_PWD_KEY), credentials);
    }

    private static CredentialAttributes createCredentialAttributes(String key) {
        // These keys have no IS_PLUGIN_HCS switch, but the AkSkHelper.SERVER_NAME prefix does.
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName(AkSkHelper.SERVER_NAME, key));
    }
}
