/* Stand-in for the IntelliJ Platform's ComponentValidator (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.swing.JComponent;

/** Runs a validator on a component and shows its message as the component's tool tip. */
public class ComponentValidator {
    private static final Map<JComponent, ComponentValidator> INSTALLED = new WeakHashMap<>();

    private Supplier<? extends ValidationInfo> validator;

    private JComponent component;

    private ValidationInfo validationInfo;

    /**
     * Ignores the parent disposable; the IDE uninstalls the validator when that is disposed.
     */
    public ComponentValidator(Disposable parentDisposable) {
    }

    public ComponentValidator withValidator(Supplier<? extends ValidationInfo> validator) {
        this.validator = validator;
        return this;
    }

    public ComponentValidator installOn(JComponent component) {
        this.component = component;
        INSTALLED.put(component, this);
        return this;
    }

    public static Optional<ComponentValidator> getInstance(JComponent component) {
        return Optional.ofNullable(INSTALLED.get(component));
    }

    public void revalidate() {
        if (validator != null) {
            validationInfo = validator.get();
            if (component != null) {
                component.setToolTipText(validationInfo == null ? null : validationInfo.message);
            }
        }
    }

    public ValidationInfo getValidationInfo() {
        return validationInfo;
    }
}
