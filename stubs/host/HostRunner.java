/* The host's test runs: the IDE would run a JUnit run configuration; here Maven's surefire runs the configuration's test
   class in the project folder, and its report becomes the run's result tree in the Run tool window; a coverage run
   adds the coverage agent and hands the coverage it gathered to the coverage view. */
package host;

import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageExecutor;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.testframework.stacktrace.DiffHyperlink;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.main.CoveragePremain;
import com.intellij.rt.coverage.util.ProjectDataLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class HostRunner {
    private static final Pattern EXPECTED_ACTUAL = Pattern.compile("expected: ?<(.*)> but was: ?<(.*)>", Pattern.DOTALL);

    private HostRunner() {
    }

    /** Runs the tests of the configuration's class on a background thread; the run is told on the project's bus. */
    public static void run(RunnerAndConfigurationSettings settings, Executor executor) {
        Project project = settings.getConfiguration().getElement().getProject();
        ExecutionEnvironment env = new ExecutionEnvironment(executor, settings);
        Thread thread = new Thread(() -> runTests(project, env), "host-run-" + settings.getName());
        thread.setDaemon(true);
        thread.start();
    }

    private static void runTests(Project project, ExecutionEnvironment env) {
        // The test filter is the run configuration's name, not a test class read from the
        // configuration as the IDE's JUnit run does, so the name must be the class's simple or
        // full name for surefire to select it; the two fail-if-no-tests flags let Maven end
        // normally when nothing matches.
        String name = env.getRunnerAndConfigurationSettings().getName();
        List<String> goals = new ArrayList<>(List.of("test", "-Dtest=" + name, "-DfailIfNoTests=false",
            "-Dsurefire.failIfNoSpecifiedTests=false"));
        // a coverage run: the coverage agent writes what the tests ran into a data file, shown when the run ends
        File coverage = new File(project.getBasePath(), "target/host-coverage.ic");
        boolean withCoverage = CoverageExecutor.EXECUTOR_ID.equals(env.getExecutor().getId());
        try {
            if (withCoverage) {
                File args = File.createTempFile("host-coverage", ".args");
                java.nio.file.Files.writeString(args.toPath(), coverage.getAbsolutePath() + "\nfalse\nfalse\nfalse\nfalse\n");
                goals.add("-DargLine=-javaagent:" + new File(CoveragePremain.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()) + "=" + args);
            }
            ProcessHandler handler = maven(project.getBasePath(), goals);
            // Only processStarted, processTerminated and processNotStarted are published here; the
            // IDE's execution manager also sends processStartScheduled and processStarting before
            // the process starts.
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
                .processStarted(env.getExecutor().getId(), env, handler);
            Host.print("run", "mvn " + String.join(" ", goals));
            int exitCode = handler.startNotifyAndWait();
            SMTestProxy root = readReport(new File(project.getBasePath(), "target/surefire-reports"), name);
            // The console and its result tree are shown only after the process has ended, built
            // once from surefire's report, whereas the IDE shows the run content as the run starts
            // and fills the tree live from the test events.
            RunContentManager.getInstance(project).showRunContent(new RunContentDescriptor(
                new SMTRunnerConsoleView(new SMTestRunnerResultsForm(root)), handler, name));
            Host.print("run", name + " finished with exit code " + exitCode);
            if (withCoverage && coverage.isFile()) {
                CoverageDataManager.getInstance(project).coverageGathered(new CoverageSuite(project, name,
                    ProjectDataLoader.load(coverage)));
            }
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
                .processTerminated(env.getExecutor().getId(), env, handler, exitCode);
        } catch (Exception e) {
            Host.print("run", name + " not started: " + e.getMessage());
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
                .processNotStarted(env.getExecutor().getId(), env, e);
        }
    }

    /** Starts Maven in a folder with the given goals and options; stderr goes with stdout. */
    public static ProcessHandler maven(String folder, List<String> goalsAndOptions) throws java.io.IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("host.maven", "mvn"));
        command.add("-B");
        command.addAll(goalsAndOptions);
        Process process = new ProcessBuilder(command).directory(new File(folder)).redirectErrorStream(true).start();
        return new ProcessHandler(process);
    }

    /** Builds the result tree of a test class from surefire's XML report: root, class, one leaf per test method. */
    static SMTestProxy readReport(File reports, String className) {
        SMTestProxy root = new SMTestProxy("[root]");
        File[] files = reports.listFiles((dir, file) -> file.startsWith("TEST-") && file.endsWith("." + className + ".xml")
            || file.equals("TEST-" + className + ".xml"));
        if (files == null) {
            return root;
        }
        for (File file : files) {
            try {
                Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                SMTestProxy suite = new SMTestProxy(report.getDocumentElement().getAttribute("name"));
                root.addChild(suite);
                NodeList cases = report.getElementsByTagName("testcase");
                for (int i = 0; i < cases.getLength(); i++) {
                    Element testCase = (Element) cases.item(i);
                    SMTestProxy test = new SMTestProxy(testCase.getAttribute("name"));
                    suite.addChild(test);
                    outcome(test, testCase, "failure", TestStateInfo.Magnitude.FAILED_INDEX);
                    outcome(test, testCase, "error", TestStateInfo.Magnitude.ERROR_INDEX);
                    if (testCase.getElementsByTagName("skipped").getLength() > 0) {
                        test.setOutcome(TestStateInfo.Magnitude.IGNORED_INDEX, null, null, null);
                    }
                }
            } catch (Exception e) {
                Host.print("run", "report not read: " + file + ": " + e.getMessage());
            }
        }
        return root;
    }

    private static void outcome(SMTestProxy test, Element testCase, String tag, TestStateInfo.Magnitude magnitude) {
        NodeList problems = testCase.getElementsByTagName(tag);
        if (problems.getLength() == 0) {
            return;
        }
        Element problem = (Element) problems.item(0);
        String message = problem.getAttribute("message");
        Matcher matcher = EXPECTED_ACTUAL.matcher(message);
        DiffHyperlink diff = matcher.find() ? new DiffHyperlink(matcher.group(1), matcher.group(2)) : null;
        test.setOutcome(magnitude, message, problem.getTextContent(), diff);
    }

    /** Runs Maven goals for the plug-in's Maven runner and tells the callback of the started run. */
    public static void runMaven(Project project, String workingDirectory, List<String> goals,
        ProgramRunner.Callback callback) {
        Thread thread = new Thread(() -> {
            try {
                ProcessHandler handler = maven(workingDirectory, goals);
                if (callback != null) {
                    // The descriptor carries no console here, unlike the IDE's, whose run content
                    // descriptor holds the run's console.
                    callback.processStarted(new RunContentDescriptor(null, handler, String.join(" ", goals)));
                }
                Host.print("run", "mvn " + String.join(" ", goals));
                handler.startNotifyAndWait();
            } catch (Exception e) {
                Host.print("run", "mvn not started: " + e.getMessage());
            }
        }, "host-maven");
        thread.setDaemon(true);
        thread.start();
    }
}
