/*
 * Keeps a tenant, a username and password, a third-party tenant and user, and a third token as
 * PasswordSafe entries, each under a service name built from AkSkHelper.SERVER_NAME plus a key
 * constant. Tenant and user names go in the username slot of an entry with an empty password, and
 * the password and token go in password slots. There are two key sets. The OLD_ keys, some of
 * which switch on CommonConstants.IS_PLUGIN_HCS, are only read here, while the save methods write
 * the current keys.
 */
package com.huawei.toolkit.helper;

import com.huawei.toolkit.constants.CommonConstants;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;

import org.apache.commons.lang3.ObjectUtils;

public class HcsHelper {
    private static final String OLD_SERVER_TENANT_KEY =
            CommonConstants.IS_PLUGIN_HCS ? "TOOLKIT-PLATFORM-TENANT" :
                    "HUAWEI-CLOUD-TOOLKIT-PLATFORM-HCS-TENANT";

    private static final String OLD_SERVER_PWD_KEY =
            CommonConstants.IS_PLUGIN_HCS ? "TOOLKIT-PLATFORM-PWD" :
                    "HUAWEI-CLOUD-TOOLKIT-PLATFORM-HCS-PWD";

    private static final String OLD_SERVER_HCS_THIRD_TENANT_KEY =
            "TOOLKIT-PLATFORM-THIRD-TENANT";

    private static final String OLD_SERVER_HCS_THIRD_USER_KEY =
            "TOOLKIT-PLATFORM-THIRD-USER";

    private static final String OLD_SERVER_HCS_THIRD_TOKEN_STR =
            "TOOLKIT-PLATFORM-THIRD-TOKEN_STR";

    /**
     * These current keys are the ones the save methods write and the unprefixed getters read.
     */
    private static final String SERVER_TENANT_KEY = "PANGU-DOER-TENANT";

    private static final String SERVER_PWD_KEY = "PANGU-DOER-PWD";

    private static final String SERVER_HCS_THIRD_TENANT_KEY = "PANGU-DOER-THIRD-TENANT";

    private static final String SERVER_HCS_THIRD_USER_KEY = "PANGU-DOER-THIRD-USER";

    private static final String SERVER_HCS_THIRD_TOKEN_STR = "PANGU-DOER-THIRD-TOKEN_STR";

    public static void saveHcsConfigInfo(String tenantName, String username, String password) {
        // The tenant sits in the username slot with an empty password, so getValue reads it back.
        Credentials tenant = new Credentials(tenantName, "");
        PasswordSafe.getInstance().set(createCredentialAttributes(SERVER_TENANT_KEY), tenant);

        Credentials credentials = new Credentials(username, password);
        // Username and password share one entry, so getUsername and getPassword read two slots of
        // the same entry.
        PasswordSafe.getInstance().set(createCredentialAttributes(SERVER_PWD_KEY), credentials);
    }

    public static void saveHcsThirdConfigInfo(String tenantName, String username) {
        Credentials tenant = new Credentials(tenantName, "");
        PasswordSafe.getInstance().set(createCredentialAttributes(SERVER_HCS_THIRD_TENANT_KEY), tenant);

        Credentials credentials = new Credentials(username, "");
        PasswordSafe.getInstance().set(createCredentialAttributes(SERVER_HCS_THIRD_USER_KEY), credentials);
    }

    public static void saveThirdToken(String token) {
        // setPassword fills only the password slot, so getThirdToken reads it with getPassword
        // rather than getValue.
        PasswordSafe.getInstance().setPassword(createCredentialAttributes(SERVER_HCS_THIRD_TOKEN_STR), token);
    }

    public static String getTenantName() {
        return getValue(SERVER_TENANT_KEY);
    }

    public static String getUsername() {
        return getValue(SERVER_PWD_KEY);
    }

    public static String getThirdName() {
        return getValue(SERVER_HCS_THIRD_USER_KEY);
    }

    public static String getThirdTenantName() {
        return getValue(SERVER_HCS_THIRD_TENANT_KEY);
    }

    public static String getOldTenantName() {
        return getValue(OLD_SERVER_TENANT_KEY);
    }

    public static String getOldUsername() {
        return getValue(OLD_SERVER_PWD_KEY);
    }

    public static String getOldThirdName() {
        return getValue(OLD_SERVER_HCS_THIRD_USER_KEY);
    }

    public static String getOldThirdTenantName() {
        return getValue(OLD_SERVER_HCS_THIRD_TENANT_KEY);
    }


    public static String getOldPassword() {
        return PasswordSafe.getInstance().getPassword(createCredentialAttributes(OLD_SERVER_PWD_KEY));
    }

    public static String getThirdToken() {
        return PasswordSafe.getInstance().getPassword(createCredentialAttributes(SERVER_HCS_THIRD_TOKEN_STR));
    }

    public static String getPassword() {
        return PasswordSafe.getInstance().getPassword(createCredentialAttributes(SERVER_PWD_KEY));
    }

    private static String getValue(String key) {
        Credentials credentials = PasswordSafe.getInstance().get(createCredentialAttributes(key));
        // Returns an empty string, never null, when the entry is absent or its username is null or
        // empty.
        if (ObjectUtils.isNotEmpty(credentials) && ObjectUtils.isNotEmpty(credentials.getUserName())) {
            return credentials.getUserName();
        }

        return "";
    }

    private static CredentialAttributes createCredentialAttributes(String key) {
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName(AkSkHelper.SERVER_NAME, key));
    }

    /**
     * Reads all five old values first, then overwrites the current tenant, user/password and third
     * tenant/user entries. Missing old names come back from getValue as empty strings, and
     * getOldPassword's result is passed through unchanged. So running this when no old entries
     * exist replaces the current tenant and user names with empty strings.
     */
    public static void dataMigration(){
        String oldTenantName = getOldTenantName();
        String oldUserName = getOldUsername();
        String oldPassword = getOldPassword();

        String oldHcsThirdName = getOldThirdName();
        String oldHcsThirdTenantName = getOldThirdTenantName();
        saveHcsConfigInfo(oldTenantName,oldUserName,oldPassword);
        saveHcsThirdConfigInfo(oldHcsThirdTenantName, oldHcsThirdName);


    }
}
