/*
 * Stand-in for the IDE host (not the platform itself): it creates the application and one project on a folder with the
 * IntelliJ core, reads META-INF/plugin.xml, registers the plug-in's services and listeners, runs the app lifecycle
 * listeners and the startup activities, then reads a user's commands from a script file or stdin and prints what the
 * plug-in shows. Commands: see README.md ("Start").
 */
package host;

import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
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
        Path folder = Paths.get(args.length > 0 && !args[0].isEmpty() ? args[0] : ".").toAbsolutePath().normalize();
        if (System.getProperty("idea.home.path") == null) {
            Path home = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "host-idea-home"));
            System.setProperty("idea.home.path", home.toString());
        }
        JavaCoreApplicationEnvironment appEnv = new JavaCoreApplicationEnvironment(ROOT);
        HostPsi.registerApplication(appEnv);
        JavaCoreProjectEnvironment projectEnv = new JavaCoreProjectEnvironment(ROOT, appEnv);
        application = appEnv.getApplication();
        project = projectEnv.getProject();
        HostPsi.registerProject(project);
        VirtualFile base = appEnv.getLocalFileSystem().findFileByPath(folder.toString());
        if (base != null) {
            projectEnv.addSourcesToClasspath(base);
        }
        System.setProperty("host.project.path", folder.toString());
        try (InputStream in = Host.class.getResourceAsStream("/META-INF/plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        print("plugin", text("id") + " " + text("name") + " loaded on " + folder);
        registerServices();
        registerListeners();
        for (Object listener : LIFECYCLE_LISTENERS) {
            call(listener, "appFrameCreated", new ArrayList<String>());
            call(listener, "appStarted");
        }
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
            if (!execute(line)) {
                break;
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
            case "service":
                Class<?> type = Class.forName(rest);
                Object service = project.getService(type);
                print("service", String.valueOf(service != null ? service : application.getService(type)));
                return true;
            default:
                print("error", "unknown command: " + words[0]);
                return true;
        }
    }

    private static void quit() {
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
        for (String tag : new String[] {"postStartupActivity", "startupActivity", "backgroundPostStartupActivity"}) {
            for (Element activity : elements(tag)) {
                Object instance = newInstance(Class.forName(activity.getAttribute("implementation")));
                print("startup", instance.getClass().getName());
                if (!call(instance, "runActivity", project)) {
                    call(instance, "execute", project, null);
                }
            }
        }
    }

    private static Object newInstance(Class<?> type) throws Exception {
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
