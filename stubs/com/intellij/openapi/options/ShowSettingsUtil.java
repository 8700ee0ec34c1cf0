/* Stand-in for the IDE's Settings dialog: opening a page prints it (the host opens pages with its settings command). */
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

public class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    public void showSettingsDialog(Project project, String nameToSelect) {
        host.Host.print("settings", "Settings dialog opened at " + nameToSelect);
    }

    public boolean editConfigurable(Project project, Configurable configurable) {
        host.Host.print("settings", "Settings dialog opened at " + configurable.getDisplayName());
        // Always true here; the platform returns whether the user closed the dialog with OK.
        return true;
    }

    /** Opens the page of the configurable class (made with its project or its no-argument constructor). */
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
        try {
            for (java.lang.reflect.Constructor<?> constructor : configurableClass.getConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == Project.class) {
                    editConfigurable(project, (Configurable) constructor.newInstance(project));
                    return;
                }
            }
            editConfigurable(project, configurableClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make " + configurableClass.getName(), e);
        }
    }

    public void showSettingsDialog(Project project, Configurable configurable) {
        editConfigurable(project, configurable);
    }
}
