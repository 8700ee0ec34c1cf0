/*
 * Binds the shared language checkbox tree to code completion: one lazily created instance keeps
 * its choices under its own preferences key and takes its remote list from the policy bundle's
 * code completion languages.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 代码补全语言配置项
 */
public class CodeLanguageCheckTree extends LanguageCheckTree {
    private static volatile CodeLanguageCheckTree INSTANCE;

    /**
     * @return 单例
     */
    public static CodeLanguageCheckTree getInstance() {
        // Double-checked locking on the volatile field makes getInstance create only one instance,
        // even when the first calls arrive at the same time.
        if (INSTANCE == null) {
            synchronized (CodeLanguageCheckTree.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CodeLanguageCheckTree();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public String getStoreKey() {
        return "com.huawei.code.spirit.ui.settings.panel.LanguageConfigurationPanel.enabledLanguageInfo";
    }

    @Override
    public List<LanguageInfo> getRemoteSettings(@NotNull PolicyBundleResponse policyBundleResponse) {
        return policyBundleResponse.getCodeCompletionLanguage();
    }
}
