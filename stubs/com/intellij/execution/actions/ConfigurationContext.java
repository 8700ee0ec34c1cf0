/* Stand-in for the IntelliJ Platform's ConfigurationContext (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.actions;

import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

/** The place a run starts from: makes (or finds) the run configuration for the class there. */
public class ConfigurationContext {
    private final PsiElement element;

    public ConfigurationContext(PsiElement element) {
        this.element = element;
    }

    public static ConfigurationContext createEmptyContextForLocation(PsiLocation<? extends PsiElement> location) {
        return new ConfigurationContext(location.getPsiElement());
    }

    public Project getProject() {
        return element.getProject();
    }

    public PsiLocation<PsiElement> getPsiLocation() {
        return new PsiLocation<>(element);
    }

    public RunManager getRunManager() {
        return RunManager.getInstance(getProject());
    }

    private String configurationName() {
        PsiClass psiClass = element instanceof PsiClass ? (PsiClass) element
            : PsiTreeUtil.getParentOfType(element, PsiClass.class, false);
        if (psiClass == null && element instanceof PsiFile) {
            PsiClass[] classes = PsiTreeUtil.getChildrenOfType(element, PsiClass.class);
            psiClass = classes == null || classes.length == 0 ? null : classes[0];
        }
        return psiClass == null ? null : psiClass.getName();
    }

    public RunnerAndConfigurationSettings findExisting() {
        String name = configurationName();
        for (RunnerAndConfigurationSettings settings : getRunManager().getAllSettings()) {
            if (settings.getName().equals(name)) {
                return settings;
            }
        }
        return null;
    }

    /**
     * Unlike the platform, which asks configuration producers, this builds a configuration named
     * after the enclosing class, or the file's first class, and gives null when there is none.
     */
    public RunnerAndConfigurationSettings getConfiguration() {
        String name = configurationName();
        return name == null ? null : new RunnerAndConfigurationSettings(new RunConfiguration(name, element));
    }

    public DataContext getDefaultDataContext() {
        // Every data id gives null here, unlike the platform's context.
        return dataId -> null;
    }
}
