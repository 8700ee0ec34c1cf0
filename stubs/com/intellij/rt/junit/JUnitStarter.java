/* Stand-in for the IntelliJ Platform's JUnitStarter (the IDE's test-runner main class, not in the kotlin-compiler jar). */
package com.intellij.rt.junit;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Runs one test method: "-ideVersion5 -junit4|-junit5 Class,method". JUnit 5 goes through the platform's launcher,
 * JUnit 4 through JUnitCore, both found on the test's class path; each failure is printed as the IDE's runner tells it
 * to the IDE, a test-failed service message with the failure's message, expected and actual values and trace.
 */
public class JUnitStarter {
    public static void main(String[] args) throws Exception {
        // Only the second argument picks the runner and the last names the test; the IDE's runner
        // reads more options.
        String runner = args.length > 1 ? args[1] : "-junit5";
        String[] target = args[args.length - 1].split(",", 2);
        int failures = 0;
        if ("-junit5".equals(runner)) {
            Class<?> selectors = Class.forName("org.junit.platform.engine.discovery.DiscoverySelectors");
            Object selector = target.length > 1
                ? selectors.getMethod("selectMethod", String.class, String.class).invoke(null, target[0], target[1])
                : selectors.getMethod("selectClass", String.class).invoke(null, target[0]);
            Object selectorArray = Array.newInstance(Class.forName("org.junit.platform.engine.DiscoverySelector"), 1);
            Array.set(selectorArray, 0, selector);
            Class<?> builder = Class.forName("org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder");
            Object request = builder.getMethod("build").invoke(builder.getMethod("selectors", selectorArray.getClass())
                .invoke(builder.getMethod("request").invoke(null), selectorArray));
            Object listener = Class.forName("org.junit.platform.launcher.listeners.SummaryGeneratingListener")
                .getConstructor().newInstance();
            Object listeners = Array.newInstance(Class.forName("org.junit.platform.launcher.TestExecutionListener"), 1);
            Array.set(listeners, 0, listener);
            Object launcher = Class.forName("org.junit.platform.launcher.core.LauncherFactory").getMethod("create")
                .invoke(null);
            Class.forName("org.junit.platform.launcher.Launcher").getMethod("execute",
                Class.forName("org.junit.platform.launcher.LauncherDiscoveryRequest"), listeners.getClass())
                .invoke(launcher, request, listeners);
            Object summary = listener.getClass().getMethod("getSummary").invoke(listener);
            Class<?> summaryType = Class.forName("org.junit.platform.launcher.listeners.TestExecutionSummary");
            // Only failures are printed, unlike the IDE's runner, which also reports each test's
            // start and finish.
            for (Object failure : (List<?>) summaryType.getMethod("getFailures").invoke(summary)) {
                Class<?> failureType = Class.forName(
                    "org.junit.platform.launcher.listeners.TestExecutionSummary$Failure");
                Object test = failureType.getMethod("getTestIdentifier").invoke(failure);
                report((String) test.getClass().getMethod("getDisplayName").invoke(test),
                    (Throwable) failureType.getMethod("getException").invoke(failure));
                failures++;
            }
        } else {
            Class<?> core = Class.forName("org.junit.runner.JUnitCore");
            Class<?> request = Class.forName("org.junit.runner.Request");
            Object run = target.length > 1
                ? request.getMethod("method", Class.class, String.class)
                    .invoke(null, Class.forName(target[0]), target[1])
                : request.getMethod("aClass", Class.class).invoke(null, Class.forName(target[0]));
            Object result = core.getMethod("run", request).invoke(core.getConstructor().newInstance(), run);
            for (Object failure : (List<?>) result.getClass().getMethod("getFailures").invoke(result)) {
                report(String.valueOf(failure.getClass().getMethod("getTestHeader").invoke(failure)),
                    (Throwable) failure.getClass().getMethod("getException").invoke(failure));
                failures++;
            }
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    /**
     * The test-failed message as the IDE's runner writes it: name, error='true' when neither the failure nor its cause
     * is an assertion error, message (the trace's head: the failure's class and message), expected and actual (of a
     * comparison failure) and details (the rest of the trace).
     */
    private static void report(String name, Throwable failure) {
        java.io.StringWriter writer = new java.io.StringWriter();
        failure.printStackTrace(new java.io.PrintWriter(writer));
        String trace = writer.toString();
        String head = String.valueOf(failure);
        String details = trace.startsWith(head) ? trace.substring(head.length()) : trace;
        StringBuilder message = new StringBuilder("##teamcity[testFailed name='").append(escape(name)).append('\'');
        if (!(failure instanceof AssertionError || failure.getCause() instanceof AssertionError)) {
            message.append(" error='true'");
        }
        message.append(" message='").append(escape(head)).append('\'');
        String expected = value(failure, "getExpected");
        String actual = value(failure, "getActual");
        if (expected != null && actual != null) {
            message.append(" expected='").append(escape(expected)).append("' actual='").append(escape(actual))
                .append('\'');
        }
        System.out.println(message.append(" details='").append(escape(details)).append("']"));
    }

    /** The expected or actual value of an assertion failure (JUnit 5's value wrapper, JUnit 4's string), or null. */
    private static String value(Throwable failure, String getter) {
        try {
            Method method = failure.getClass().getMethod(getter);
            Object value = method.invoke(failure);
            if (value != null && value.getClass().getName().equals("org.opentest4j.ValueWrapper")) {
                value = value.getClass().getMethod("getStringRepresentation").invoke(value);
            }
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String escape(String text) {
        return text.replace("|", "||").replace("'", "|'").replace("\n", "|n").replace("\r", "|r").replace("[", "|[")
            .replace("]", "|]");
    }
}
