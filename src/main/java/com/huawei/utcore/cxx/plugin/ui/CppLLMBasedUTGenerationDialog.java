/*
 * Adds a C++ mock-framework choice to the shared model-based test generation dialog and remembers
 * that choice between openings. The combo box is built in init before the base initialisation
 * runs. The constructor then reselects the last saved value, and the OK action saves the current
 * value. Both use one cache entry holding a ConfigCache serialised with Gson.
 */
package com.huawei.utcore.cxx.plugin.ui;

import com.huawei.utcore.common.bean.ConfigCache;
import com.huawei.utcore.common.bean.OcMockFrameEnum;
import com.huawei.utcore.common.ui.LLMBasedUTGenerationDialog;
import com.huawei.utcore.common.utils.CacheUtil;
import com.huawei.utcore.common.utils.Constant;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiElement;

import java.util.Optional;

import javax.swing.JComboBox;

/**
 * 基于大模型的确定弹窗实现类
 */
public class CppLLMBasedUTGenerationDialog extends LLMBasedUTGenerationDialog {
    /**
     * 构造方法
     */
    public CppLLMBasedUTGenerationDialog(PsiElement selectedPsiElement) {
        super(selectedPsiElement);
        // Runs only after the base constructor has returned. If mockFrameworkBox is still null at
        // that point, nothing is restored.
        recoverSelected();

    }

    @Override
    protected void init() {
        // The box is created before super.init() so that mockFrameworkBox is already set when the
        // base initialisation runs.
        setBox();
        super.init();
    }

    /**
     * 初始化选择框
     */
    protected void setBox() {
        JComboBox<String> testBox = new ComboBox();
        testBox.addItem(OcMockFrameEnum.NONE.getValue());
        testBox.addItem(OcMockFrameEnum.GMOCK.getValue());
        testBox.addItem(OcMockFrameEnum.CPP_STUB.getValue());
        testBox.addItem(OcMockFrameEnum.MIX.getValue());
        // Replaces whatever box the field held before.
        this.mockFrameworkBox = testBox;
    }

    @Override
    protected void doOKAction() {
        // The base OK handling runs before the choice is saved.
        super.doOKAction();
        ConfigCache cache = new ConfigCache();
        cache.setMockFramework(getMockFramework());
        String value = Constant.GSON.toJson(cache);
        // This key must match the one read in recoverSelected, or the saved choice is never
        // restored.
        CacheUtil.setCache("llm_base_cache_key_cpp", value);
    }

    private void recoverSelected() {
        Optional<ConfigCache> cacheOpt = CacheUtil.getCache("llm_base_cache_key_cpp");
        // With no cache entry, the box keeps its default selection.
        if (cacheOpt.isEmpty()) {
            return;
        }
        ConfigCache cache = cacheOpt.get();
        if (this.mockFrameworkBox != null) {
            this.mockFrameworkBox.setSelectedItem(cache.getMockFramework());
        }
    }

    public String getMockFramework() {
        if (mockFrameworkBox != null) {
            return String.valueOf(mockFrameworkBox.getSelectedItem());
        } else {
            // With no box, the result falls back to the NONE framework value.
            return OcMockFrameEnum.NONE.getValue();
        }
    }
}
