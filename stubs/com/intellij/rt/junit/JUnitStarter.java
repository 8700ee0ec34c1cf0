/* Stand-in for the IntelliJ Platform's JUnitStarter (the IDE's test-runner main class, not in the kotlin-compiler jar). */
package com.intellij.rt.junit;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Runs one test method: "-ideVersion5 -junit4|-junit5 Class,method". JUnit 5 goes through the
 * platform's console launcher, JUnit 4 through JUnitCore, both found on the test's class path; each
 * failure is printed with its trace.
 */
public class JUnitStarter {
    public static void main(String[] args) throws Exception {
        String runner = args.length > 1 ? args[1] : "-junit5";
        String[] target = args[args.length - 1].split(",", 2);
        int failures;
        if ("-junit5".equals(runner)) {
            Class<?> launcher = Class.forName("org.junit.platform.console.ConsoleLauncher");
            Method execute = launcher.getMethod("main", String[].class);
            execute.invoke(null, (Object) new String[] {"--disable-banner", "--details=tree",
                target.length > 1 ? "--select-method=" + target[0] + "#" + target[1] : "--select-class=" + target[0]});
            return;
        }
        Class<?> core = Class.forName("org.junit.runner.JUnitCore");
        Class<?> request = Class.forName("org.junit.runner.Request");
        Object run = target.length > 1
            ? request.getMethod("method", Class.class, String.class).invoke(null, Class.forName(target[0]), target[1])
            : request.getMethod("aClass", Class.class).invoke(null, Class.forName(target[0]));
        Object result = core.getMethod("run", request).invoke(core.getConstructor().newInstance(), run);
        List<?> failureList = (List<?>) result.getClass().getMethod("getFailures").invoke(result);
        for (Object failure : failureList) {
            System.out.println(failure.getClass().getMethod("getTrace").invoke(failure));
        }
        failures = failureList.size();
        System.exit(failures == 0 ? 0 : 1);
    }
}
