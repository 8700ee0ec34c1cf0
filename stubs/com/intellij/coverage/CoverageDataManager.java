/* Stand-in for the IntelliJ Platform's CoverageDataManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.coverage;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The project's coverage suites, the one shown, and the listeners told when a run's coverage is in. */
public class CoverageDataManager {
    private static final Map<Project, CoverageDataManager> MANAGERS = new WeakHashMap<>();

    private final List<CoverageSuite> suites = new CopyOnWriteArrayList<>();

    private final List<CoverageSuiteListener> listeners = new CopyOnWriteArrayList<>();

    private CoverageSuitesBundle current;

    public static synchronized CoverageDataManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new CoverageDataManager());
    }

    public CoverageSuitesBundle getCurrentSuitesBundle() {
        return current;
    }

    public CoverageSuite[] getSuites() {
        return suites.toArray(new CoverageSuite[0]);
    }

    public void removeCoverageSuite(CoverageSuite suite) {
        suites.remove(suite);
        if (current != null && current.getCoverageData() == suite.getCoverageData(this)) {
            current = null;
        }
    }

    public void addSuiteListener(CoverageSuiteListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    /** Adds a gathered suite, shows it and tells the listeners. */
    public void coverageGathered(CoverageSuite suite) {
        suites.add(suite);
        for (CoverageSuiteListener listener : listeners) {
            listener.beforeSuiteChosen();
        }
        current = new CoverageSuitesBundle(suite);
        for (CoverageSuiteListener listener : listeners) {
            listener.afterSuiteChosen();
            listener.coverageGathered(suite);
        }
    }
}
