/*
 * Stores an access key id and secret access key as the username and password of one IDE
 * PasswordSafe entry, and reads them back. Every read and write builds the same
 * CredentialAttributes from SERVER_NAME and SERVER_KEY, and both switch on
 * CommonConstants.IS_PLUGIN_HCS, so the two builds use different entries. The public getters
 * return the temporary pair held by LoginService when both of its halves are non-blank, and the
 * stored pair otherwise. checkAkSkIsEmpty looks only at the stored pair.
 */
package com.huawei.toolkit.helper;

import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.service.LoginService;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;

import org.apache.commons.lang3.StringUtils;

public class AkSkHelper {
    /**
     * HcsHelper, IamLoginHelper and TokenHelper also use this as their service-name prefix, so
     * changing it moves where all their entries are looked up.
     */
    public static final String SERVER_NAME =
            CommonConstants.IS_PLUGIN_HCS ? "IntelliJ Platform Settings Repository - toolkit.com" :
                    "IntelliJ Platform Settings Repository - huaweicloud.com";

    private static final String SERVER_KEY = CommonConstants.IS_PLUGIN_HCS ? "TOOLKIT-PLATFORM" :
            "HUAWEI-CLOUD-TOOLKIT-PLATFORM";

    public static void saveAkSk(final String accessKeyId, final String secretAccessKey) {
        CredentialAttributes credentialAttributes = createCredentialAttributes();
        Credentials credentials = new Credentials(accessKeyId, secretAccessKey);
        PasswordSafe.getInstance().set(credentialAttributes, credentials);
    }

    public static String getAccessKeyId() {
        if (!StringUtils.isAnyBlank(LoginService.getInstance().getTempAk(), LoginService.getInstance().getTempSk())) {
            return LoginService.getInstance().getTempAk();
        }
        return getStateAk();
    }

    public static String getStateAk() {
        CredentialAttributes credentialAttributes = createCredentialAttributes();
        Credentials credentials = PasswordSafe.getInstance().get(credentialAttributes);
        // A missing entry or a null username yields an empty string rather than null.
        if (credentials != null && credentials.getUserName() != null) {
            return credentials.getUserName();
        }

        return "";
    }

    public static String getSecretAccessKey() {
        if (!StringUtils.isAnyBlank(LoginService.getInstance().getTempAk(), LoginService.getInstance().getTempSk())) {
            return LoginService.getInstance().getTempSk();
        }
        return getStateSk();
    }

    public static String getStateSk() {
        CredentialAttributes credentialAttributes = createCredentialAttributes();
        // Unlike getStateAk, this has no empty-string fallback; the value comes straight from
        // PasswordSafe.
        return PasswordSafe.getInstance().getPassword(credentialAttributes);
    }

    public static boolean checkAkSkIsEmpty() {
        return StringUtils.isAnyBlank(getStateAk(), getStateSk());
    }

    private static CredentialAttributes createCredentialAttributes() {
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName(SERVER_NAME, SERVER_KEY));
    }

}
