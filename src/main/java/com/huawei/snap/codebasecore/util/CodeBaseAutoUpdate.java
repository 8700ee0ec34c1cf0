/*
 * Persists one application-wide String setting in CodeBaseAutoUpdate.xml through the IntelliJ
 * state component mechanism. getInstance returns the shared service, getState hands that same
 * object to the platform for saving, and loadState copies saved values onto it.
 */
package com.huawei.snap.codebasecore.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "com.huawei.snap.codebasecore.util.CodeBaseAutoUpdate", storages = @Storage("CodeBaseAutoUpdate.xml"))
public class CodeBaseAutoUpdate implements PersistentStateComponent<CodeBaseAutoUpdate> {

    /**
     * Private, so the serializer reaches it through the getter and setter pair below; null until
     * loaded or set.
     */
    private String codebaseAutoUpdateEnable;

    public static CodeBaseAutoUpdate getInstance() {
        return ApplicationManager.getApplication().getService(CodeBaseAutoUpdate.class);
    }

    @Nullable
    @Override
    public CodeBaseAutoUpdate getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull CodeBaseAutoUpdate codeBaseState) {
        // copyBean copies the loaded properties onto this instance rather than replacing it, so
        // references taken earlier through getInstance see the loaded value.
        XmlSerializerUtil.copyBean(codeBaseState, this);
    }

    public String getCodebaseAutoUpdateEnable() {
        return codebaseAutoUpdateEnable;
    }

    public void setCodebaseAutoUpdateEnable(String codebaseAutoUpdateEnable) {
        this.codebaseAutoUpdateEnable = codebaseAutoUpdateEnable;
    }

}
