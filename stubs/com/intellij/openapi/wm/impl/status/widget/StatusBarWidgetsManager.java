/*
 * Stand-in for the IDE's status bar widgets manager (a project service; the host registers it): on creation it makes
 * the widgets of the factories plugin.xml declares (<statusBarWidgetFactory implementation=...>) and puts them on the
 * project's status bar, as the IDE does when a project opens.
 */
package com.intellij.openapi.wm.impl.status.widget;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class StatusBarWidgetsManager {
    private final Map<String, StatusBarWidgetFactory> factories = new ConcurrentHashMap<>();

    private final StatusBar statusBar = new StatusBar();

    public StatusBarWidgetsManager(Project project) {
        try (InputStream in = StatusBarWidgetsManager.class.getResourceAsStream("/META-INF/plugin.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("statusBarWidgetFactory");
            for (int i = 0; i < nodes.getLength(); i++) {
                StatusBarWidgetFactory factory = (StatusBarWidgetFactory) Class.forName(
                    ((Element) nodes.item(i)).getAttribute("implementation")).getDeclaredConstructor().newInstance();
                factories.put(factory.getId(), factory);
                if (factory.isAvailable(project) && factory.canBeEnabledOn(statusBar)) {
                    statusBar.addWidget(factory.createWidget(project));
                }
            }
        } catch (Exception e) {
            // One failing factory skips all later ones; the IDE loads each extension separately.
            host.Host.print("error", "status bar widgets of plugin.xml: " + e);
        }
    }

    public StatusBarWidgetFactory findWidgetFactory(String id) {
        return factories.get(id);
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }
}
