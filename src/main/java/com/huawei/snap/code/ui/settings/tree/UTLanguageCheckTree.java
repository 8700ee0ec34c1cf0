/*
 * Binds the shared language checkbox tree to unit test generation: one lazily created instance
 * keeps its choices under its own preferences key and takes its remote list from the policy
 * bundle's unit test generation languages.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 单元测试语言树配置类
 */
public class UTLanguageCheckTree extends LanguageCheckTree {
    private static volatile UTLanguageCheckTree INSTANCE;

    /**
     * 单例
     *
     * @return 单例
     */
    public static UTLanguageCheckTree getInstance() {
        // The volatile field with double-checked locking makes getInstance build only one
        // instance, even under concurrent first calls.
        if (INSTANCE == null) {
            synchronized (UTLanguageCheckTree.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UTLanguageCheckTree();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public String getStoreKey() {
        return "com.huawei.snap.ut.enabledLanguageInfo";
    }

    @Override
    public List<LanguageInfo> getRemoteSettings(@NotNull PolicyBundleResponse response) {
        return response.getUtGenerationLanguage();
    }
}
