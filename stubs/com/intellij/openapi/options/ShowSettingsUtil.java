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
        return true;
    }

    public void showSettingsDialog(Project project, Configurable configurable) {
        editConfigurable(project, configurable);
    }
}
