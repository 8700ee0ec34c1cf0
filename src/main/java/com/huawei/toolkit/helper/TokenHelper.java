/*
 * Saves and reads one token as the password slot of a single PasswordSafe entry, named from
 * AkSkHelper.SERVER_NAME and a fixed key; saveToken replaces any earlier token.
 */
package com.huawei.toolkit.helper;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.ide.passwordSafe.PasswordSafe;

public class TokenHelper {
    private static final String SERVER_KEY = "HUAWEI-CLOUD-TOOLKIT-PLATFORM-TOKEN";

    public static void saveToken(final String token) {
        PasswordSafe.getInstance().setPassword(createCredentialAttributes(), token);
    }

    public static String getToken() {
       // Returns PasswordSafe's value unchanged, with no empty-string fallback.
       return PasswordSafe.getInstance().getPassword(createCredentialAttributes());
    }

    private static CredentialAttributes createCredentialAttributes() {
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName(AkSkHelper.SERVER_NAME,
                SERVER_KEY));
    }

}
