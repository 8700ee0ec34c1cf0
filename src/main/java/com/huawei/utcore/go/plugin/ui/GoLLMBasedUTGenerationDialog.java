/*
 * Builds the Go unit-test generation dialog with three mock framework choices, defaulting to no
 * mock. On OK the chosen framework is stored as JSON under a Go-specific cache key, and on
 * construction it is read back to restore the choice.
 */
package com.huawei.utcore.go.plugin.ui;

import com.huawei.utcore.common.bean.ConfigCache;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.ui.LLMBasedUTGenerationDialog;
import com.huawei.utcore.common.utils.CacheUtil;
import com.huawei.utcore.common.utils.Constant;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiElement;

import java.util.Optional;

import javax.swing.JComboBox;

public class GoLLMBasedUTGenerationDialog extends LLMBasedUTGenerationDialog {
    /**
     * 构造方法
     *
     * @param targetPsiClass psi元素
     */
    public GoLLMBasedUTGenerationDialog(PsiElement targetPsiClass) {
        super(targetPsiClass);
        // Runs after the superclass constructor returns; the cached choice is applied only if the
        // box already exists by then.
        recoverSelected();
    }

    @Override
    protected void init() {
        // The box is assigned before super.init() so that it exists when the parent's setup runs.
        setBox();
        super.init();
    }

    protected void setBox()  {
        JComboBox<String> boxs = new ComboBox<>();
        boxs.addItem(MockFrameworkEnum.GO_NO_MOCK.getValue());
        boxs.addItem(MockFrameworkEnum.GO_MOCK.getValue());
        boxs.addItem(MockFrameworkEnum.GO_MONKEY.getValue());
        boxs.setSelectedItem(MockFrameworkEnum.GO_NO_MOCK.getValue());
        mockFrameworkBox = boxs;
    }

    @Override
    protected void doOKAction()  {
        // The parent's OK handling runs first; only the mock framework is saved.
        super.doOKAction();
        ConfigCache configCache = new ConfigCache();
        configCache.setMockFramework(getMockFramework());
        String allCache = Constant.GSON.toJson(configCache);
        CacheUtil.setCache("llm_base_cache_key_go", allCache);
    }

    private void recoverSelected()  {
        Optional<ConfigCache> cacheOptional = CacheUtil.getCache("llm_base_cache_key_go");
        // With nothing cached, the default selection stays.
        if (cacheOptional.isEmpty()) {
            return;
        }
        ConfigCache configCache = cacheOptional.get();
        if (mockFrameworkBox != null) {
            mockFrameworkBox.setSelectedItem(configCache.getMockFramework());
        }
    }
}
