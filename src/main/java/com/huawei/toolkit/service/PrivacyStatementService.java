/*
 * Asks for agreement to the privacy statement only until the user agrees once, and stores that
 * choice in ToolkitLoginState.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.intellij.openapi.ui.Messages;

import icons.ToolkitPlatformIcons;

/**
 * PrivacyStatementService
 *
 */
public class PrivacyStatementService {
    private static final PrivacyStatementService INSTANCE = new PrivacyStatementService();

    /**
     * getInstance
     *
     * @return PrivacyStatementService
     */
    public static PrivacyStatementService getInstance() {
        return INSTANCE;
    }

    /**
     * isAgreeStatement
     *
     * @return boolean, 是否同意隐私声明
     */
    public boolean isAgreeStatement() {
        // The result comes from the stored flag, so pressing cancel or closing the dialog yields
        // false.
        executeOption(showStatementDialog());
        return ToolkitLoginState.getInstance().isAgreePrivacyStatement();
    }

    private int showStatementDialog() {
        if (ToolkitLoginState.getInstance().isAgreePrivacyStatement()) {
            // -1 matches no button index, so executeOption changes nothing when agreement is
            // already stored.
            return -1;
        }
        // Messages.showDialog returns the index of the pressed button; the agree button is index 0
        // and is also the default.
        return Messages.showDialog(
                CommonConstants.PRIVACY_STATEMENT_CONTENT, CommonConstants.TOOLKIT_PLATFORM_TITLE,
                new String[] {CommonConstants.PRIVACY_STATEMENT_AGREE_BTN, SwingText.CANCEL_LOGIN},
                0, ToolkitPlatformIcons.LOGO_ICON);
    }

    private void executeOption(int option) {
        if (option == 0) {
            ToolkitLoginState.getInstance().setAgreePrivacyStatement(true);
        }
    }
}
