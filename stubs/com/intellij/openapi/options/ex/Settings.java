/* Stand-in for the IDE's open Settings dialog as the data context hands it on. */
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;

public interface Settings {
    DataKey<Settings> KEY = DataKey.create("SettingsEditor");

    Configurable find(String id);

    void select(Configurable configurable);
}
