/*
 * Stand-in for the IDE host (not the platform itself): it creates the application and one project on a folder with the
 * IntelliJ core, reads META-INF/plugin.xml, registers the plug-in's services and listeners, runs the app lifecycle
 * listeners and the startup activities, then reads a user's commands from a script file or stdin and prints what the
 * plug-in shows. Commands: see README.md ("Start").
 */
package host;

import cloud.CloudStandIn;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.TransactionGuardImpl;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.util.messages.Topic;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Host {
    private static final Disposable ROOT = Disposer.newDisposable("host");

    private static MockApplication application;

    private static MockProject project;

    private static Element plugin;

    private static VirtualFile base;

    private static final List<Object> LIFECYCLE_LISTENERS = new ArrayList<>();

    private Host() {
    }

    public static MockApplication getApplication() {
        return application;
    }

    public static MockProject getProject() {
        return project;
    }

    public static void main(String[] args) throws Exception {
        if (!(Host.class.getClassLoader() instanceof com.intellij.ide.plugins.cl.PluginAwareClassLoader)) {
            HostPlugin.relaunch(args);
            return;
        }
        Path folder = Paths.get(args.length > 0 && !args[0].isEmpty() ? args[0] : ".").toAbsolutePath().normalize();
        // the platform's registry keys the plug-in reads: this IDE's browser runs in its own process, on screen
        for (String key : new String[] {"enabled=true", "osr.enabled=false", "out-of-process.enabled=false",
            "sandbox.enable=false", "gpu.disable=false"}) {
            System.getProperties().putIfAbsent("ide.browser.jcef." + key.split("=")[0], key.split("=")[1]);
        }
        // the IDE's log takes errors and the caller goes on (the core's default logger throws them)
        com.intellij.openapi.diagnostic.Logger.setFactory(category -> new com.intellij.openapi.diagnostic.DefaultLogger(
            category) {
            @Override
            public void error(String message, Throwable t, String... details) {
                print("log-error", category + ": " + message);
                if (t != null && Boolean.getBoolean("host.trace")) {
                    t.printStackTrace(System.out);
                }
            }
        });
        JavaCoreApplicationEnvironment appEnv = new JavaCoreApplicationEnvironment(ROOT) {
            @Override
            protected MockApplication createApplication(Disposable parent) {
                return new UiApplication(parent);
            }

            @Override
            protected com.intellij.openapi.vfs.local.CoreLocalFileSystem createLocalFileSystem() {
                return new HostLocalFileSystem();
            }
        };
        HostPsi.registerApplication(appEnv);
        JavaCoreProjectEnvironment projectEnv = new JavaCoreProjectEnvironment(ROOT, appEnv) {
            /** The project lies in the folder, as an IDE project does in its directory. */
            @Override
            protected MockProject createProject(org.picocontainer.PicoContainer parent, Disposable disposable) {
                return new HostProject(parent, disposable, folder);
            }

            @Override
            protected com.intellij.core.CoreJavaPsiImplementationHelper createJavaPsiImplementationHelper() {
                return new HostJavaPsiHelper(project);
            }
        };
        application = appEnv.getApplication();
        application.registerService(TransactionGuard.class, new TransactionGuardImpl());
        application.registerService(com.intellij.ide.util.PsiNavigationSupport.class, new HostNavigation());
        application.registerService(com.intellij.openapi.application.AsyncExecutionService.class, new HostAsyncExecution());
        CoreApplicationEnvironment.registerApplicationExtensionPoint(DocumentWriteAccessGuard.EP_NAME,
            DocumentWriteAccessGuard.class);
        project = projectEnv.getProject();
        HostPsi.registerProject(project);
        base = appEnv.getLocalFileSystem().findFileByPath(folder.toString());
        if (base != null) {
            HostModule.addJavaRoots(projectEnv, base);
            projectEnv.addSourcesToClasspath(base);
        }
        System.setProperty("host.project.path", folder.toString());
        if (System.getProperty("cloud.url") == null) {
            System.setProperty("cloud.url", startCloud().baseUrl());
        }
        print("host", "cloud service at " + System.getProperty("cloud.url"));
        try (InputStream in = Host.class.getResourceAsStream("/META-INF/plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            HostExtensions.plugin = plugin;
        }
        print("plugin", text("id") + " " + text("name") + " loaded on " + folder);
        // Every point goes into the application's area under the plug-in id plus its name; the
        // qualifiedName and area attributes, which the IDE honours, are not read here.
        for (Element point : elements("extensionPoint")) { // the plug-in's own extension points, under its id
            CoreApplicationEnvironment.registerExtensionPoint(application.getExtensionArea(),
                text("id") + "." + point.getAttribute("name"), Class.forName(point.getAttribute("interface")));
        }
        registerServices();
        registerListeners();
        project.registerService(FileEditorManager.class, new HostFileEditorManager(project));
        registerActions();
        registerToolWindows();
        for (Object listener : LIFECYCLE_LISTENERS) {
            call(listener, "appFrameCreated", new ArrayList<String>());
            call(listener, "appStarted");
        }
        application.getMessageBus().syncPublisher(ProjectManagerListener.TOPIC).projectOpened(project);
        runStartupActivities();
        BufferedReader commands = args.length > 1 && !args[1].isEmpty()
            ? Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)
            : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("command", line);
            try {
                if (!execute(line)) {
                    break;
                }
            } catch (Exception | LinkageError e) {
                print("error", line + ": " + e);
                if (Boolean.getBoolean("host.trace")) {
                    e.printStackTrace(System.out);
                }
            }
        }
        quit();
    }

    private static boolean execute(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "quit":
                return false;
            case "wait":
                Thread.sleep(Long.parseLong(rest));
                return true;
            case "echo":
                print("echo", rest);
                return true;
            case "call": // call CLASS METHOD: a public static method taking nothing or the project; prints its result
                String[] target = rest.split("\\s+");
                java.lang.reflect.Method method = java.util.Arrays.stream(Class.forName(target[0]).getMethods())
                    .filter(m -> m.getName().equals(target[1]) && m.getParameterCount() <= 1).findFirst().orElseThrow();
                Object result = method.invoke(null, method.getParameterCount() == 0 ? new Object[0] : new Object[] {project});
                print("call", target[1] + " -> " + com.alibaba.fastjson.JSON.toJSONString(result));
                return true;
            case "service":
                Class<?> type = Class.forName(rest);
                Object service = project.getService(type);
                print("service", String.valueOf(service != null ? service : application.getService(type)));
                return true;
            case "open": // on the event thread, as the IDE opens files
                VirtualFile file = base.findFileByRelativePath(rest);
                if (file == null) {
                    print("error", "no such file: " + rest);
                } else {
                    javax.swing.SwingUtilities.invokeAndWait(
                        () -> FileEditorManager.getInstance(project).openFile(file, true));
                }
                return true;
            case "close": // the user closes the file's editor tab
                FileEditorManager.getInstance(project).closeFile(base.findFileByRelativePath(rest));
                return true;
            case "caret":
                editor().getCaretModel().moveToOffset(Integer.parseInt(rest));
                return true;
            case "select":
                String[] range = rest.split("\\s+");
                editor().getSelectionModel().setSelection(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
                return true;
            case "type": // on the event thread, as the IDE types
                javax.swing.SwingUtilities.invokeAndWait(() -> type(rest.replace("\\n", "\n").replace("\\t", "\t")));
                return true;
            case "text":
                print("editor-text", editor().getDocument().getText());
                return true;
            case "save": // Ctrl+S in the selected editor
                com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveDocument(editor().getDocument());
                return true;
            case "action":
                action(rest);
                return true;
            case "projectview": // projectview PATH ACTION: right-clicks the file or folder in the project view, runs the action
                String[] pick = rest.split("\\s+", 2);
                projectViewAction(base.findFileByRelativePath(pick[0]), pick[1]);
                return true;
            case "answer":
                Dialogs.add(rest);
                return true;
            case "settings": // settings CLASS|ID [LABEL, ...]: the Settings dialog at the page (see HostSettings)
                HostSettings.open(rest);
                return true;
            case "tree": // tree [ROW]: clicks the expand handle of the row in the last settings page's tree, prints the rows
                HostTrees.tree(HostSettings.page(), rest);
                return true;
            case "inspect":
                HostInspections.run(plugin, editor(), "fix".equals(rest));
                return true;
            case "post":
                String[] view = rest.split("\\s+", 2);
                com.intellij.ui.jcef.JBCefBrowser.post(view[0], view.length > 1 ? view[1] : "{}");
                return true;
            case "toolwindow": // the user clicks the tool window's stripe button
                com.intellij.openapi.wm.ToolWindowManager.getInstance(project).getToolWindow(rest).show();
                return true;
            case "titlebutton": // titlebutton ID: the user clicks the first button of the tool window's title bar
                for (AnAction button : com.intellij.openapi.wm.ToolWindowManager.getInstance(project).getToolWindow(rest)
                    .getTitleActions()) {
                    button.actionPerformed(new AnActionEvent(dataContext(), button.getTemplatePresentation(), "ToolwindowTitle"));
                    break;
                }
                return true;
            case "intention":
                HostExtensions.intention(plugin, project, editor(), ((HostEditor) editor()).getVirtualFile(), rest);
                return true;
            case "console":
                HostExtensions.console(plugin, project, editor());
                return true;
            case "click":
                HostExtensions.click(editor(), Integer.parseInt(rest));
                return true;
            case "gutter":
                HostGutter.gutter(plugin, project, editor(), ((HostEditor) editor()).getVirtualFile(), rest);
                return true;
            case "commit":
                HostExtensions.commit(plugin, project, "tick".equals(rest));
                return true;
            case "login":
                HostSignIn.login(project, rest);
                return true;
            case "browser":
                HostSignIn.browser();
                return true;
            case "logout":
                HostSignIn.logout();
                return true;
            case "theme": // theme dark|light: the user switches the IDE theme; the colour scheme change is told
                com.intellij.util.ui.UIUtil.underDarcula = "dark".equals(rest);
                application.getMessageBus().syncPublisher(com.intellij.openapi.editor.colors.EditorColorsListener.TOPIC)
                    .globalSchemeChange(com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().getGlobalScheme());
                return true;
            case "trust": // the user trusts the project (the trust dialog's Trust Project)
                application.getMessageBus().syncPublisher(com.intellij.ide.impl.TrustStateListener.TOPIC).onProjectTrusted(project);
                return true;
            default:
                print("error", "unknown command: " + words[0]);
                return true;
        }
    }

    /**
     * Starts the cloud stand-in on its default port, that of the toolkit's sign-in addresses the build wrote into
     * config.properties (pom property toolkit.cloud.url); -Dcloud.port chooses another; any free port when it is taken.
     */
    private static CloudStandIn startCloud() throws java.io.IOException {
        try {
            return new CloudStandIn(Integer.getInteger("cloud.port", CloudStandIn.DEFAULT_PORT));
        } catch (java.net.BindException e) {
            print("host", "port " + Integer.getInteger("cloud.port", CloudStandIn.DEFAULT_PORT)
                + " is taken: the sign-in addresses of config.properties do not reach this cloud stand-in");
            return new CloudStandIn(0);
        }
    }

    /** The core's application with the IDE's UI queue: invokeLater runs the task on the event thread (the core drops it). */
    private static final class UiApplication extends MockApplication {
        UiApplication(Disposable parent) {
            super(parent);
        }

        @Override
        public void invokeLater(Runnable runnable) {
            javax.swing.SwingUtilities.invokeLater(runnable);
        }

        @Override
        public void invokeLater(Runnable runnable, com.intellij.openapi.application.ModalityState state) {
            // The modality state is ignored, so the task runs on the event thread even while a
            // modal dialog is open; the IDE holds it back until that modality allows it.
            invokeLater(runnable);
        }

        @Override
        public void invokeLater(Runnable runnable, com.intellij.openapi.util.Condition<?> expired) {
            invokeLater(runnable, null, expired);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void invokeLater(Runnable runnable, com.intellij.openapi.application.ModalityState state,
            com.intellij.openapi.util.Condition expired) {
            invokeLater(() -> {
                if (!expired.value(null)) {
                    runnable.run();
                }
            });
        }
    }

    private static Editor editor() {
        return FileEditorManager.getInstance(project).getSelectedTextEditor();
    }

    /** Types at the caret as a user would: one document change in a write command, then the caret moves after it. */
    private static void type(String text) {
        Editor editor = editor();
        int offset = editor.getCaretModel().getOffset();
        // The whole text goes in as one replaceString. The IDE's per-character typing path
        // (TypedAction and TypedHandlerDelegate handlers such as auto-closing brackets) does not
        // run here.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            editor.getDocument().replaceString(offset, offset, text);
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        });
        editor.getCaretModel().moveToOffset(offset + text.length());
    }

    /** Invokes a registered action with the data the IDE hands it: project, editor, file and PSI file. */
    private static void action(String id) {
        AnAction action = ActionManager.getInstance().getAction(id);
        if (action == null) {
            print("error", "no such action: " + id);
            return;
        }
        AnActionEvent event = new AnActionEvent(dataContext(), action.getTemplatePresentation(), "EditorPopup");
        action.update(event);
        if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) {
            print("action", id + " is disabled here");
            return;
        }
        action.actionPerformed(event);
    }

    /** Runs the action as the project view's popup menu does on the chosen file or folder (a file's PSI file too). */
    private static void projectViewAction(VirtualFile file, String id) {
        AnAction action = ActionManager.getInstance().getAction(id);
        if (action == null || file == null) {
            print("error", action == null ? "no such action: " + id : "no such file or folder");
            return;
        }
        DataContext context = dataId -> "project".equals(dataId) ? project : "virtualFile".equals(dataId) ? file
            : "virtualFileArray".equals(dataId) ? new VirtualFile[] {file}
            : "psi.Element".equals(dataId) ? (file.isDirectory() ? PsiManager.getInstance(project).findDirectory(file)
            : PsiManager.getInstance(project).findFile(file))
            : "psi.File".equals(dataId) && !file.isDirectory() ? PsiManager.getInstance(project).findFile(file) : null;
        AnActionEvent event = new AnActionEvent(context, action.getTemplatePresentation(), "ProjectViewPopup");
        action.update(event);
        if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) {
            print("action", id + " is disabled here");
            return;
        }
        action.actionPerformed(event);
    }

    /** The data the IDE hands an action run in the selected editor: project, editor, file and PSI file. */
    public static DataContext dataContext() {
        if (project == null) {
            return dataId -> null;
        }
        Editor editor = editor();
        VirtualFile file = editor instanceof HostEditor ? ((HostEditor) editor).getVirtualFile() : null;
        // Only these six keys get an answer. The IDE's editor context offers many more, and here
        // they all come back null.
        return dataId -> {
            switch (dataId) {
                case "project":
                    return project;
                case "editor":
                    return editor;
                case "virtualFile":
                    return file;
                case "virtualFileArray":
                    return file == null ? null : new VirtualFile[] {file};
                case "psi.File":
                    return file == null ? null : PsiManager.getInstance(project).findFile(file);
                case "psi.Element":
                    return file == null ? null : caretElement(PsiManager.getInstance(project).findFile(file), editor);
                default:
                    return null;
            }
        };
    }

    /**
     * The element at the caret as the IDE's editor gives it: the declaration whose name is there, else the one the
     * reference there resolves to (the caret may also stand just after the name).
     */
    private static com.intellij.psi.PsiElement caretElement(com.intellij.psi.PsiFile psiFile, Editor editor) {
        int offset = editor.getCaretModel().getOffset();
        for (int at = offset; psiFile != null && at >= Math.max(0, offset - 1); at--) {
            com.intellij.psi.PsiElement leaf = psiFile.findElementAt(at);
            if (leaf != null && leaf.getParent() instanceof com.intellij.psi.PsiNameIdentifierOwner
                && ((com.intellij.psi.PsiNameIdentifierOwner) leaf.getParent()).getNameIdentifier() == leaf) {
                return leaf.getParent();
            }
            com.intellij.psi.PsiReference reference = psiFile.findReferenceAt(at);
            if (reference != null) {
                return reference.resolve();
            }
        }
        return null;
    }

    private static void registerActions() throws Exception {
        // the platform's paste action: the clipboard's text goes in at the caret of the selected editor
        ActionManager.getInstance().registerAction("$Paste", new AnAction() {
            @Override
            public void actionPerformed(AnActionEvent event) {
                try {
                    type((String) com.intellij.openapi.ide.CopyPasteManager.getInstance().getContents()
                        .getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor));
                } catch (java.awt.datatransfer.UnsupportedFlavorException | java.io.IOException e) {
                    print("error", "paste: " + e);
                }
            }
        });
        for (Element element : elements("action")) {
            AnAction action = (AnAction) newInstance(Class.forName(element.getAttribute("class")));
            if (element.hasAttribute("text")) {
                // Only the text attribute is applied. The description, icon and add-to-group
                // entries that the IDE reads from plugin.xml are not used here.
                action.getTemplatePresentation().setText(element.getAttribute("text"));
            }
            ActionManager.getInstance().registerAction(element.getAttribute("id"), action);
            org.w3c.dom.NodeList keys = element.getElementsByTagName("keyboard-shortcut");
            if (keys.getLength() > 0) {
                // Only the first keyboard-shortcut and its first-keystroke are registered. Any
                // second-keystroke or keymap attribute is dropped, while the IDE adds every
                // shortcut of the action to its keymaps.
                ActionManager.getInstance().registerShortcut(element.getAttribute("id"),
                    new com.intellij.openapi.actionSystem.KeyboardShortcut(javax.swing.KeyStroke.getKeyStroke(
                        ((Element) keys.item(0)).getAttribute("first-keystroke")), null));
            }
        }
    }

    /** Builds the tool windows plugin.xml declares, as the IDE does when the project opens. */
    private static void registerToolWindows() throws Exception {
        // Only id and factoryClass are read, and the factory is created right away. The tool
        // window's anchor, icon and other attributes are not applied here.
        for (Element element : elements("toolWindow")) {
            Object factory = newInstance(Class.forName(element.getAttribute("factoryClass")));
            com.intellij.openapi.wm.ToolWindowManager.getInstance(project).registerToolWindow(
                element.getAttribute("id"), (com.intellij.openapi.wm.ToolWindowFactory) factory);
        }
    }

    private static void quit() {
        com.intellij.openapi.project.ProjectManagerListener closing = application.getMessageBus()
            .syncPublisher(com.intellij.openapi.project.ProjectManagerListener.TOPIC);
        closing.projectClosingBeforeSave(project);
        closing.projectClosing(project);
        application.getMessageBus().syncPublisher(ProjectManagerListener.TOPIC).projectClosed(project);
        for (Object listener : LIFECYCLE_LISTENERS) {
            call(listener, "appWillBeClosed", false);
            call(listener, "appClosing");
        }
        Disposer.dispose(ROOT);
        print("host", "closed");
        System.exit(0);
    }

    /** Prints one line of what the plug-in shows, tagged with its kind. */
    public static void print(String kind, String message) {
        System.out.println("[" + kind + "] " + message);
        System.out.flush();
    }

    private static void registerServices() throws ClassNotFoundException {
        // the plug-in's registry keys take their default values (the core's Registry reads a key's system property)
        for (Element key : elements("registryKey")) {
            if (System.getProperty(key.getAttribute("key")) == null) {
                System.setProperty(key.getAttribute("key"), key.getAttribute("defaultValue"));
            }
        }
        for (Element service : elements("applicationService")) {
            register(application, service);
        }
        for (Element service : elements("projectService")) {
            register(project, service);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(com.intellij.mock.MockComponentManager manager, Element service)
        throws ClassNotFoundException {
        Class impl = Class.forName(service.getAttribute("serviceImplementation"));
        String iface = service.getAttribute("serviceInterface");
        manager.registerService(iface.isEmpty() ? impl : Class.forName(iface), impl);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerListeners() throws Exception {
        for (Element listener : elements("listener")) {
            Class<?> topicClass = Class.forName(listener.getAttribute("topic"));
            Object instance = newInstance(Class.forName(listener.getAttribute("class")));
            boolean projectLevel = "projectListeners".equals(((Element) listener.getParentNode()).getTagName());
            if ("com.intellij.ide.AppLifecycleListener".equals(topicClass.getName())) {
                LIFECYCLE_LISTENERS.add(instance);
            }
            Topic topic = findTopic(topicClass);
            if (topic != null) {
                (projectLevel ? project : application).getMessageBus().connect(ROOT).subscribe(topic, instance);
            }
        }
    }

    private static Topic<?> findTopic(Class<?> topicClass) throws IllegalAccessException {
        for (Field field : topicClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Topic.class.isAssignableFrom(field.getType())) {
                return (Topic<?>) field.get(null);
            }
        }
        return null;
    }

    private static void runStartupActivities() throws Exception {
        // All three kinds run here synchronously on the main thread, in this order, after
        // projectOpened. The IDE runs backgroundPostStartupActivity off the event thread after a
        // delay.
        for (String tag : new String[] {"postStartupActivity", "startupActivity", "backgroundPostStartupActivity"}) {
            for (Element activity : elements(tag)) {
                Object instance = newInstance(Class.forName(activity.getAttribute("implementation")));
                print("startup", instance.getClass().getName());
                if (!call(instance, "runActivity", project)) {
                    // A ProjectActivity's execute is called here with a null continuation on this
                    // thread. The IDE instead runs it inside a coroutine.
                    call(instance, "execute", project, null);
                }
            }
        }
    }

    static Object newInstance(Class<?> type) throws Exception {
        try {
            return type.getDeclaredConstructor(com.intellij.openapi.project.Project.class).newInstance(project);
        } catch (NoSuchMethodException e) {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
    }

    /** Calls the named method when the object has it; failures are printed as the IDE would log them. */
    private static boolean call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.invoke(target, args);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    print("error", name + " of " + target.getClass().getName() + ": " + cause);
                }
                return true;
            }
        }
        return false;
    }

    private static List<Element> elements(String tag) {
        NodeList nodes = plugin.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static String text(String tag) {
        NodeList nodes = plugin.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
