/* Stand-in for the IntelliJ Platform's LookupManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

/** The completion popup shown in a project, if any (the host opens none, so there is none unless one is set). */
public class LookupManager {
    private static final Map<Project, LookupManager> MANAGERS = new WeakHashMap<>();

    private final Project project;

    private LookupEx activeLookup;

    private LookupManager(Project project) {
        this.project = project;
    }

    public static synchronized LookupManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, LookupManager::new);
    }

    /** The popup shown in this editor, or null. */
    public static LookupEx getActiveLookup(Editor editor) {
        if (editor == null || editor.getProject() == null) {
            return null;
        }
        LookupEx lookup = getInstance(editor.getProject()).getActiveLookup();
        return lookup != null && lookup.getEditor() == editor ? lookup : null;
    }

    public LookupEx getActiveLookup() {
        return activeLookup;
    }

    /** Makes the popup the active one (null: none) and tells the project's lookup manager listeners. */
    public void setActiveLookup(LookupEx lookup) {
        LookupEx old = activeLookup;
        activeLookup = lookup;
        if (old != lookup) {
            project.getMessageBus().syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(old, lookup);
        }
    }

    public void hideActiveLookup() {
        setActiveLookup(null);
    }
}
