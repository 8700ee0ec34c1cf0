/*
 * Part of the host stand-in: the IDE's Settings dialog (script command "settings CLASS|ID [LABEL, ...]"). A page is
 * named by its class or by the id plugin.xml registers it under (applicationConfigurable, projectConfigurable: its
 * instance, or its provider's page when the provider can create one), as the IDE's ShowSettingsUtil finds it. The page
 * is created, reset, clicked and applied on the event thread, as the IDE does. While the command runs, the dialog is
 * the data of the focused component (Settings.KEY): a page's link finds another page by its id and selects it, and the
 * dialog then opens that page.
 */
package host;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.options.ex.Settings;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class HostSettings implements Settings {
    private static final HostSettings DIALOG = new HostSettings();

    private static volatile boolean open;

    /** The component of the page opened last. */
    private static JComponent page;

    private final Deque<Configurable> selected = new ArrayDeque<>();

    private HostSettings() {
    }

    /** The Settings dialog while it is open (the data of the focused component), else null. */
    public static Settings focused() {
        return open ? DIALOG : null;
    }

    static JComponent page() {
        return page;
    }

    /** Opens the page, clicks the check boxes and links with those labels, then the pages the links selected. */
    static void open(String command) throws Exception {
        String[] ticks = command.split("\\s+", 2);
        Configurable first = DIALOG.find(ticks[0]);
        if (first == null) {
            Object instance = Host.newInstance(Class.forName(ticks[0]));
            first = instance instanceof ConfigurableProvider ? ((ConfigurableProvider) instance).createConfigurable()
                : (Configurable) instance;
        }
        open = true;
        try {
            show(first, ticks.length > 1 ? ticks[1].split(",") : new String[0]);
            for (Configurable next = DIALOG.selected.poll(); next != null; next = DIALOG.selected.poll()) {
                show(next, new String[0]);
            }
        } finally {
            open = false;
            DIALOG.selected.clear();
        }
    }

    /** On the event thread: creates and resets the page, clicks, and presses Apply when it reports a change. */
    private static void show(Configurable configurable, String[] labels) throws Exception {
        FutureTask<Void> task = new FutureTask<>(() -> {
            page = configurable.createComponent();
            configurable.reset();
            for (String label : labels) {
                click(page, label.trim());
            }
            Host.print("settings", configurable.getDisplayName() + " opened, modified: " + configurable.isModified());
            // This stub presses Apply only when the page reports a change, and it never disposes
            // the page; the IDE also calls disposeUIResources when the dialog closes.
            if (configurable.isModified()) {
                configurable.apply();
                Host.print("settings", configurable.getDisplayName() + " applied");
            }
            return null;
        });
        SwingUtilities.invokeAndWait(task);
        try {
            task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** Clicks the check box, button or link with the label. */
    private static void click(Component component, String label) {
        if (component instanceof AbstractButton && label.equals(((AbstractButton) component).getText())) {
            ((AbstractButton) component).doClick();
            Host.print("settings", "clicked " + label);
        } else if (component instanceof com.intellij.ui.components.labels.LinkLabel<?> link
            && label.equals(link.getText())) {
            link.doClick();
            Host.print("settings", "clicked " + label);
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                click(child, label);
            }
        }
    }

    /** The page plugin.xml registers under the id; null when none is, or its provider cannot create it. */
    @Override
    public Configurable find(String id) {
        for (String tag : new String[] {"applicationConfigurable", "projectConfigurable"}) {
            NodeList nodes = HostExtensions.plugin.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (!id.equals(element.getAttribute("id"))) {
                    continue;
                }
                try {
                    if (element.hasAttribute("instance")) {
                        // Each find makes a new page instance, unlike the IDE's dialog, which
                        // returns the page it already holds.
                        return (Configurable) Host.newInstance(Class.forName(element.getAttribute("instance")));
                    }
                    ConfigurableProvider provider = (ConfigurableProvider) Host.newInstance(
                        Class.forName(element.getAttribute("provider")));
                    return provider.canCreateConfigurable() ? provider.createConfigurable() : null;
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot make the page " + id, e);
                }
            }
        }
        return null;
    }

    /** The dialog shows the page next (none for null). */
    @Override
    public void select(Configurable configurable) {
        if (configurable != null) {
            selected.add(configurable);
        }
    }
}
