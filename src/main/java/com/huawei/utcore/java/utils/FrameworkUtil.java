/*
 * Works out which test, mock, assertion and Spring test libraries a module still lacks, and
 * reports which test and mock frameworks one or more modules already use. On the dependency path,
 * descriptor lists are built from the chosen framework enums and the nested Dependency lists, then
 * entries that DependencyUtil.hasLibrary finds in the module are dropped. On the detection path,
 * each module's library order entries are read, the highest version per artifact is kept and
 * labelled with the framework enum value, and the labels are sorted by a priority table. The
 * PsiFile overloads then move the framework parsed from an existing test file to the front.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.AssertionFrameworkEnum;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ExternalLibraryDescriptor;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FrameworkUtil {
    /**
     * Each library has three versions, passed in order to ExternalLibraryDescriptor as minimum,
     * maximum and preferred. Where the maximum is set to the preferred constant, no newer version
     * is accepted than the one that would be added.
     */
    private static final String JUNIT4_VERSION = "4.13.2";
    private static final String JUNIT4_MIN_VERSION = "4.13";
    private static final String JUNIT4_MAX_VERSION = JUNIT4_VERSION;
    private static final String JUNIT5_VERSION = "5.9.0";
    private static final String JUNIT5_MIN_VERSION = "5.4.0";
    private static final String JUNIT5_MAX_VERSION = "5.10.1";
    private static final String MOCKITO_VERSION = "4.6.1";
    private static final String MOCKITO_MIN_VERSION = "3.4.0";
    private static final String MOCKITO_MAX_VERSION = "4.11.0";
    /**
     * Mockito is held to 3.0.0 through 3.3.3 when PowerMock is chosen, so PowerMock's mockito-core
     * entry differs from the plain Mockito set.
     */
    private static final String MOCKITO_ADAPT_POWERMOCK_VERSION = "3.3.3";
    private static final String MOCKITO_ADAPT_POWERMOCK_MIN_VERSION = "3.0.0";
    private static final String MOCKITO_ADAPT_POWERMOCK_MAX_VERSION = MOCKITO_ADAPT_POWERMOCK_VERSION;
    private static final String ASSERTJ_VERSION = "3.22.0";
    private static final String ASSERTJ_MIN_VERSION = "3.9.0";
    private static final String ASSERTJ_MAX_VERSION = "3.25.3";
    private static final String SPRINGBOOT_VERSION = "2.7.3";
    private static final String SPRINGBOOT_MIN_VERSION = "2.4.0";
    private static final String SPRINGBOOT_MAX_VERSION = "2.7.14";
    private static final String SPRING_TEST_VERSION = "5.3.22";
    private static final String SPRING_TEST_MIN_VERSION = "4.0.0.RELEASE";
    private static final String SPRING_TEST_MAX_VERSION = "6.0.11";
    private static final String POWERMOCK_VERSION = "2.0.9";
    private static final String POWERMOCK_MIN_VERSION = "2.0.0";
    private static final String POWERMOCK_MAX_VERSION = POWERMOCK_VERSION;
    private static final String BYTEBUDDY_VERSION = "1.12.13";
    private static final String BYTEBUDDY_MIN_VERSION = "1.12.10";
    private static final String BYTEBUDDY_MAX_VERSION = BYTEBUDDY_VERSION;
    /**
     * H2 has no preferred constant; h2Dependencies passes the maximum as the preferred version.
     */
    private static final String H2_MIN_VERSION = "2.0.202";
    private static final String H2_MAX_VERSION = "2.2.224";

    /**
     * Builds the full list for a generation request: H2 entries when the setting is "enabled",
     * then the framework entries for the model's module. The 4-argument call already filters its
     * own entries, but the final filter is still needed because the H2 entries have not been
     * checked against the module.
     */
    public static List<ExternalLibraryDescriptor> findUnImportedDependencies(GenerateTestsModel model) {
        List<ExternalLibraryDescriptor> needLists = new ArrayList<>();
        String useH2Database = UTBotSettingsState.getInstance().getUseH2Database();
        if ("enabled".equals(useH2Database)) {
            needLists.addAll(Dependency.h2Dependencies);
        }

        // The module comes from the PsiFile under test; if it is null, the final filter returns an
        // empty list.
        com.intellij.openapi.module.Module module = ProjectUtil.getModule(model.getPsiFile());
        List<ExternalLibraryDescriptor> descriptors = findUnImportedDependencies(module, model.getTestFramework(),
                model.getMockFramework(), model.getAssertionFramework());
        needLists.addAll(descriptors);

        return filterToBeAddedExternalLibraries(module, needLists);
    }

    /**
     * Same as the 4-argument form without an assertion framework, so AssertJ is never requested;
     * spring-test is still always included.
     */
    public static List<ExternalLibraryDescriptor> findUnImportedDependencies(Module module, TestFrameworkEnum testFrameworkEnum,
                                                                             MockFrameworkEnum mockFrameworkEnum ) {
        List<ExternalLibraryDescriptor> descriptors = findUnImportedDependencies(module, testFrameworkEnum,
                mockFrameworkEnum, null);
        return filterToBeAddedExternalLibraries(module, descriptors);
    }

    /**
     * Collects descriptors for the chosen frameworks and returns only those the module lacks. Test
     * frameworks other than JUNIT5, JUNIT4 and BOOT_TEST, and mock frameworks other than MOCKITO
     * and POWERMOCK, add nothing; a null enum also adds nothing.
     */
    public static List<ExternalLibraryDescriptor> findUnImportedDependencies(Module module, TestFrameworkEnum testFrameworkEnum,
                                                                             MockFrameworkEnum mockFrameworkEnum,
                                                                             AssertionFrameworkEnum assertionFrameworkEnum) {
        List<ExternalLibraryDescriptor> needLists = new ArrayList<>();
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT5) {
            // addAll copies the shared static entries into this local list, so later additions
            // never change the Dependency lists.
            needLists.addAll(Dependency.junit5Dependencies);
        } else if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
            needLists.addAll(Dependency.junit4Dependencies);
        } else if (testFrameworkEnum == TestFrameworkEnum.BOOT_TEST) {
            needLists.addAll(Dependency.bootTestDependencies);
        }

        if (mockFrameworkEnum == MockFrameworkEnum.MOCKITO) {
            needLists.addAll(Dependency.mockitoDependencies);
        } else if (mockFrameworkEnum == MockFrameworkEnum.POWERMOCK) {
            needLists.addAll(Dependency.powerMockitoDependencies);
        }

        if (assertionFrameworkEnum == AssertionFrameworkEnum.ASSERTJ) {
            needLists.add(new ExternalLibraryDescriptor("org.assertj", "assertj-core", ASSERTJ_MIN_VERSION, ASSERTJ_MAX_VERSION, ASSERTJ_VERSION));
        }

        // spring-test is added for every combination, including plain JUnit without Spring Boot.
        needLists.add(new ExternalLibraryDescriptor("org.springframework", "spring-test", SPRING_TEST_MIN_VERSION, SPRING_TEST_MAX_VERSION, SPRING_TEST_VERSION));

        return filterToBeAddedExternalLibraries(module, needLists);
    }

    /**
     * The module check sits inside the filter, so a null module yields an empty list rather than
     * reaching hasLibrary. Otherwise, entries are kept in input order when hasLibrary reports them
     * missing.
     */
    public static List<ExternalLibraryDescriptor> filterToBeAddedExternalLibraries(Module module, List<ExternalLibraryDescriptor> descriptors) {
        return descriptors.stream()
                .filter(descriptor -> module != null)
                .filter(descriptor -> !DependencyUtil.hasLibrary(module, descriptor))
                .collect(Collectors.toList());
    }

    /**
     * Returns at most one "frameworkName:version" string, for the highest version of
     * groupId:artifactId among the module's library order entries, or an empty list if none match.
     */
    private static List<String> getLibraries(Module module, String groupId, String artifactId, String frameworkName) {
        List<String> result = new ArrayList<>();
        Map<String, String> versionMap = new HashMap<>();

        // orderEntries().forEach takes a processor whose boolean result decides whether iteration
        // goes on; returning true from each branch visits every entry.
        ModuleRootManager.getInstance(module).orderEntries()
                .forEach(orderEntry -> {
                    if (orderEntry instanceof LibraryOrderEntry) {
                        String name = ((LibraryOrderEntry) orderEntry).getLibraryName();
                        // Unnamed libraries cannot be matched, so they are skipped.
                        if (StringUtils.isBlank(name)) {
                            return true;
                        }
                        // For a name such as "Maven: org.mockito:mockito-core:4.6.1", the parts
                        // are "Maven", " org.mockito", "mockito-core" and "4.6.1". The group is
                        // trimmed to drop the space after the colon. Names with fewer than three
                        // parts are skipped, and a missing fourth part gives an empty version.
                        String[] splits = name.split(":");
                        if (splits.length < 3) {
                            return true;
                        }
                        String libGroupId = splits[1].trim();
                        String libArtifactId = splits[2];
                        String libVersion = splits.length > 3 ? splits[3] : "";
                        if (groupId.equals(libGroupId) && artifactId.equals(libArtifactId)) {
                            // The first match is always stored. A later match replaces it only
                            // when isHigherLibVersion says so, so if either version has a
                            // non-numeric part, the stored one stays.
                            if (!versionMap.containsKey(libArtifactId) || isHigherLibVersion(libVersion, versionMap.get(libArtifactId))) {
                                versionMap.put(libArtifactId, libVersion);
                            }
                        }
                    }
                    return true; // continue to the next orderEntry
                });
        if (versionMap.containsKey(artifactId)) {
            String highestVersion = versionMap.get(artifactId);
            result.add(frameworkName + ":" + highestVersion);
        }
        return result;
    }

    /**
     * Collects the mock frameworks of the given modules, with the one used by the test file first.
     *
     * @param modules modules to inspect
     * @param psiTestFile existing test file
     * @return distinct "framework:version" entries
     */
    public static List<String> getModuleMockFrameworks(List<Module> modules, PsiFile psiTestFile) {
        // Moves the framework found in the existing test file to the front, then removes
        // duplicates. Duplicates are likely here because several modules can yield the same
        // "framework:version" string.
        MockFrameworkEnum mockFramework = FrameworkEnumParser.parseMockFramework(psiTestFile);
        List<String> sortedMockFrameworks = getModuleMockFrameworks(modules);
        if (mockFramework != MockFrameworkEnum.UNDEFINED) {
            String topFramework = mockFramework.getValue();
            add2Top(sortedMockFrameworks, topFramework);
        }

        // distinct keeps the first occurrence, so the front entry chosen by add2Top survives.
        return sortedMockFrameworks.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Collects the mock frameworks of the given module, with the one used by the test file first.
     *
     * @param module module to inspect
     * @param psiTestFile existing test file
     * @return distinct "framework:version" entries
     */
    public static List<String> getModuleMockFrameworks(Module module, PsiFile psiTestFile) {
        // Same front-first reordering as the multi-module form, over a single module's detection
        // result.
        MockFrameworkEnum mockFramework = FrameworkEnumParser.parseMockFramework(psiTestFile);
        List<String> sortedMockFrameworks = getModuleMockFrameworks(module);
        if (mockFramework != MockFrameworkEnum.UNDEFINED) {
            String topFramework = mockFramework.getValue();
            add2Top(sortedMockFrameworks, topFramework);
        }

        return sortedMockFrameworks.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Collects the mock frameworks of the given module, sorted by priority.
     *
     * @param module module to inspect
     * @return "framework:version" entries, or only Mockito when none is found
     */
    public static List<String> getModuleMockFrameworks(Module module) {
        // Each lookup gives at most one entry, so the merged list has no more than three entries.
        List<String> powermockLibraries = getLibraries(module, "org.powermock",
                "powermock-core", MockFrameworkEnum.POWERMOCK.getValue());
        List<String> mockitoLibraries = getLibraries(module, "org.mockito",
                "mockito-core", MockFrameworkEnum.MOCKITO.getValue());
        List<String> jmockitLibraries = getLibraries(module, "org.jmockit",
                "jmockit", MockFrameworkEnum.JMOCKIT.getValue());

        if (CollectionUtils.isEmpty(powermockLibraries) &&
                CollectionUtils.isEmpty(mockitoLibraries) &&
                CollectionUtils.isEmpty(jmockitLibraries)) {
            // Returned as a mutable ArrayList without a version, because the PsiFile overloads
            // call add2Top, which removes and inserts in place.
            return new ArrayList<>(List.of(MockFrameworkEnum.MOCKITO.getValue()));
        }

        // getModuleTestFrameworks always returns at least one entry, so get(0) has an element; its
        // first entry is the highest-priority test framework found.
        boolean isJUnit4 = getModuleTestFrameworks(module).get(0).contains(TestFrameworkEnum.JUNIT4.getValue());
        if (isJUnit4) {
            // With JUnit 4, PowerMock ranks above Mockito; otherwise Mockito ranks first. The sort
            // is stable, so equal ranks keep the PowerMock, Mockito, JMockit insertion order.
            return Stream.of(powermockLibraries, mockitoLibraries, jmockitLibraries)
                    .flatMap(Collection::stream)
                    .sorted(Comparator.comparingInt(FrameworkUtil::getMockFrameworkPriority4JUnit4))
                    .collect(Collectors.toList());
        } else {
            return Stream.of(powermockLibraries, mockitoLibraries, jmockitLibraries)
                    .flatMap(Collection::stream)
                    .sorted(Comparator.comparingInt(FrameworkUtil::getMockFrameworkPriority))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Collects the mock frameworks of the given modules, sorted by priority.
     *
     * @param modules modules to inspect
     * @return "framework:version" entries, or only Mockito when none is found
     */
    public static List<String> getModuleMockFrameworks(List<Module> modules) {
        // Gathers every module's matches into three lists. Each module can add one entry per
        // library, so repeated versions stay here and are removed only by the PsiFile overload's
        // distinct step.
        List<String> powermockLibraries = new ArrayList<>();
        List<String> mockitoLibraries = new ArrayList<>();
        List<String> jmockitLibraries = new ArrayList<>();

        for (Module module : modules) {
            powermockLibraries.addAll(getLibraries(module, "org.powermock",
                    "powermock-core", MockFrameworkEnum.POWERMOCK.getValue()));

            mockitoLibraries.addAll(getLibraries(module, "org.mockito",
                    "mockito-core", MockFrameworkEnum.MOCKITO.getValue()));

            jmockitLibraries.addAll(getLibraries(module, "org.jmockit",
                    "jmockit", MockFrameworkEnum.JMOCKIT.getValue()));
        }

        if (CollectionUtils.isEmpty(powermockLibraries) &&
                CollectionUtils.isEmpty(mockitoLibraries) &&
                CollectionUtils.isEmpty(jmockitLibraries)) {
            return new ArrayList<>(List.of(MockFrameworkEnum.MOCKITO.getValue()));
        }

        // Uses the first entry of the combined test framework list, so a single JUnit 4 module
        // makes JUnit 4 the choice only if no module has JUnit 5, since JUnit 5 sorts first.
        boolean isJUnit4 = getModuleTestFrameworks(modules).get(0).contains(TestFrameworkEnum.JUNIT4.getValue());
        if (isJUnit4) {
            return Stream.of(powermockLibraries, mockitoLibraries, jmockitLibraries)
                    .flatMap(Collection::stream)
                    .sorted(Comparator.comparingInt(FrameworkUtil::getMockFrameworkPriority4JUnit4))
                    .collect(Collectors.toList());
        } else {
            return Stream.of(powermockLibraries, mockitoLibraries, jmockitLibraries)
                    .flatMap(Collection::stream)
                    .sorted(Comparator.comparingInt(FrameworkUtil::getMockFrameworkPriority))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Reorders the combined test frameworks so the one parsed from the existing test file comes
     * first, then removes duplicates.
     */
    public static List<String> getModuleTestFrameworks(List<Module> modules, PsiFile psiTestFile) {
        TestFrameworkEnum testFramework = FrameworkEnumParser.parseTestFramework(psiTestFile);
        List<String> sortedTestFrameworks = getModuleTestFrameworks(modules);
        if (testFramework != TestFrameworkEnum.UNDEFINED) {
            String topFramework = testFramework.getValue();
            add2Top(sortedTestFrameworks, topFramework);
        }
        return sortedTestFrameworks.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Single-module form of the front-first reordering; when the test file's framework is
     * UNDEFINED, only duplicate removal happens.
     */
    public static List<String> getModuleTestFrameworks(Module module, PsiFile psiTestFile) {
        TestFrameworkEnum testFramework = FrameworkEnumParser.parseTestFramework(psiTestFile);
        List<String> sortedTestFrameworks = getModuleTestFrameworks(module);
        if (testFramework != TestFrameworkEnum.UNDEFINED) {
            String topFramework = testFramework.getValue();
            add2Top(sortedTestFrameworks, topFramework);
        }

        return sortedTestFrameworks.stream().distinct().collect(Collectors.toList());
    }

    /**
     * JUnit 5 is detected by the junit-jupiter artifact here, and JUnit 4 by junit:junit. When
     * neither is found, a mutable list holding only the JUnit 5 value is returned.
     */
    public static List<String> getModuleTestFrameworks(Module module) {
        List<String> junit5Libraries = getLibraries(module, "org.junit.jupiter",
                "junit-jupiter", TestFrameworkEnum.JUNIT5.getValue());
        List<String> junit4Libraries = getLibraries(module, "junit",
                "junit", TestFrameworkEnum.JUNIT4.getValue());

        if (CollectionUtils.isEmpty(junit5Libraries) && CollectionUtils.isEmpty(junit4Libraries)) {
            return new ArrayList<>(List.of(TestFrameworkEnum.JUNIT5.getValue()));
        }

        // getTestFrameworkPriority puts JUnit 5 ahead of JUnit 4, so with both present, get(0) in
        // the mock framework methods sees JUnit 5.
        return Stream.of(junit5Libraries, junit4Libraries)
                .flatMap(List::stream)
                .sorted(Comparator.comparingInt(FrameworkUtil::getTestFrameworkPriority))
                .collect(Collectors.toList());
    }

    /**
     * Multi-module form; it detects JUnit 5 through the junit-jupiter-api artifact and keeps one
     * entry per matching module before sorting.
     */
    public static List<String> getModuleTestFrameworks(List<Module> modules) {
        List<String> junit5Libraries = new ArrayList<>();
        List<String> junit4Libraries = new ArrayList<>();
        for (Module module : modules) {
            junit5Libraries.addAll(getLibraries(module, "org.junit.jupiter",
                    "junit-jupiter-api", TestFrameworkEnum.JUNIT5.getValue()));
            junit4Libraries.addAll(getLibraries(module, "junit",
                    "junit", TestFrameworkEnum.JUNIT4.getValue()));
        }


        // The default entry has no version and stays mutable for add2Top.
        if (CollectionUtils.isEmpty(junit5Libraries) && CollectionUtils.isEmpty(junit4Libraries)) {
            return new ArrayList<>(List.of(TestFrameworkEnum.JUNIT5.getValue()));
        }

        return Stream.of(junit5Libraries, junit4Libraries)
                .flatMap(List::stream)
                .sorted(Comparator.comparingInt(FrameworkUtil::getTestFrameworkPriority))
                .collect(Collectors.toList());
    }

    /**
     * Matches by substring, so a bare framework value finds its versioned "value:version" entry.
     * Only the first match moves; if nothing matches, the list is unchanged. The list must be
     * mutable.
     */
    private static void add2Top(List<String> frameworks, String topFramework) {
        frameworks.stream()
                .filter(framework -> framework.contains(topFramework))
                .findFirst()
                .ifPresent(framework -> {
                    // This runs after findFirst has ended the stream, so changing the list here
                    // does not disturb the iteration.
                    frameworks.remove(framework);
                    frameworks.add(0, framework);
                });
    }


    /**
     * Fixed descriptor sets per framework, held in shared static mutable lists that callers copy
     * with addAll.
     */
    private static class Dependency {
        static List<ExternalLibraryDescriptor> junit4Dependencies = new ArrayList<>(
                List.of(new ExternalLibraryDescriptor("junit", "junit", JUNIT4_MIN_VERSION, JUNIT4_MAX_VERSION, JUNIT4_VERSION))
        );

        static List<ExternalLibraryDescriptor> junit5Dependencies = new ArrayList<>(
                List.of(new ExternalLibraryDescriptor("org.junit.jupiter", "junit-jupiter", JUNIT5_MIN_VERSION, JUNIT5_MAX_VERSION, JUNIT5_VERSION),
                        new ExternalLibraryDescriptor("org.junit.jupiter", "junit-jupiter-api", JUNIT5_MIN_VERSION, JUNIT5_MAX_VERSION, JUNIT5_VERSION),
                        new ExternalLibraryDescriptor("org.junit.jupiter", "junit-jupiter-engine", JUNIT5_MIN_VERSION, JUNIT5_MAX_VERSION, JUNIT5_VERSION),
                        new ExternalLibraryDescriptor("org.junit.jupiter", "junit-jupiter-params", JUNIT5_MIN_VERSION, JUNIT5_MAX_VERSION, JUNIT5_VERSION)
                )
        );

        static List<ExternalLibraryDescriptor> mockitoDependencies = new ArrayList<>(
                List.of(new ExternalLibraryDescriptor("org.mockito", "mockito-inline", MOCKITO_MIN_VERSION, MOCKITO_MAX_VERSION, MOCKITO_VERSION),
                        new ExternalLibraryDescriptor("org.mockito", "mockito-core", MOCKITO_MIN_VERSION, MOCKITO_MAX_VERSION, MOCKITO_VERSION),
                        new ExternalLibraryDescriptor("org.mockito", "mockito-junit-jupiter", MOCKITO_MIN_VERSION, MOCKITO_MAX_VERSION, MOCKITO_VERSION),
                        new ExternalLibraryDescriptor("net.bytebuddy", "byte-buddy", BYTEBUDDY_MIN_VERSION, BYTEBUDDY_MAX_VERSION, BYTEBUDDY_VERSION),
                        new ExternalLibraryDescriptor("net.bytebuddy", "byte-buddy-agent", BYTEBUDDY_MIN_VERSION, BYTEBUDDY_MAX_VERSION, BYTEBUDDY_VERSION)
                )
        );

        /**
         * PowerMock brings its JUnit 4 runner module, its Mockito 2 API bridge and a mockito-core
         * pinned to the PowerMock-compatible range.
         */
        static List<ExternalLibraryDescriptor> powerMockitoDependencies = new ArrayList<>(
                List.of(new ExternalLibraryDescriptor("org.powermock", "powermock-module-junit4", POWERMOCK_MIN_VERSION, POWERMOCK_MAX_VERSION, POWERMOCK_VERSION),
                        new ExternalLibraryDescriptor("org.powermock", "powermock-api-mockito2", POWERMOCK_MIN_VERSION, POWERMOCK_MAX_VERSION, POWERMOCK_VERSION),
                        new ExternalLibraryDescriptor("org.mockito", "mockito-core", MOCKITO_ADAPT_POWERMOCK_MIN_VERSION, MOCKITO_ADAPT_POWERMOCK_MAX_VERSION, MOCKITO_ADAPT_POWERMOCK_VERSION)
                )
        );

        static List<ExternalLibraryDescriptor> bootTestDependencies = new ArrayList<>(
                List.of(new ExternalLibraryDescriptor("org.springframework.boot", "spring-boot-starter-test", SPRINGBOOT_MIN_VERSION, SPRINGBOOT_MAX_VERSION, SPRINGBOOT_VERSION))
        );

        static {
            // Static initializers run in textual order, so junit5Dependencies is filled before it
            // is appended here. Boot test therefore requests spring-boot-starter-test plus the
            // four Jupiter artifacts.
            bootTestDependencies.addAll(junit5Dependencies);
        }

        /**
         * Enabling H2 also requests spring-boot-starter-test; if boot test is also chosen, the
         * entry appears twice in the combined list.
         */
        static List<ExternalLibraryDescriptor> h2Dependencies = new ArrayList<>(
                List.of(new ExternalLibraryDescriptor("com.h2database", "h2", H2_MIN_VERSION, H2_MAX_VERSION, H2_MAX_VERSION),
                        new ExternalLibraryDescriptor("org.springframework.boot", "spring-boot-starter-test", SPRINGBOOT_MIN_VERSION, SPRINGBOOT_MAX_VERSION, SPRINGBOOT_VERSION))
        );
    }

    /**
     * Lower numbers sort first: Mockito 1, PowerMock 2, JMockit 3, anything else 4. Matching uses
     * contains on the "value:version" label.
     */
    private static int getMockFrameworkPriority(String libraryName) {
        if (libraryName.contains(MockFrameworkEnum.MOCKITO.getValue())) {
            return 1;
        } else if (libraryName.contains(MockFrameworkEnum.POWERMOCK.getValue())) {
            return 2;
        } else if (libraryName.contains(MockFrameworkEnum.JMOCKIT.getValue())) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Same scale with PowerMock and Mockito swapped, used when the module's first test framework
     * is JUnit 4.
     */
    private static int getMockFrameworkPriority4JUnit4(String libraryName) {
        if (libraryName.contains(MockFrameworkEnum.POWERMOCK.getValue())) {
            return 1;
        } else if (libraryName.contains(MockFrameworkEnum.MOCKITO.getValue())) {
            return 2;
        } else if (libraryName.contains(MockFrameworkEnum.JMOCKIT.getValue())) {
            return 3;
        } else {
            return 4;
        }
    }


    /**
     * JUnit 5 labels get 1 and JUnit 4 labels get 2. The JUnit 5 check runs first, so a label
     * containing both values ranks as JUnit 5.
     */
    private static int getTestFrameworkPriority(String libraryName) {
        if (libraryName.contains(TestFrameworkEnum.JUNIT5.getValue())) {
            return 1;
        } else if (libraryName.contains(TestFrameworkEnum.JUNIT4.getValue())) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Like isHigherVersion, but a version with a non-numeric or empty part is not treated as higher.
     */
    private static boolean isHigherLibVersion(String version1, String version2) {
        // isHigherVersion throws NumberFormatException on parts such as "RELEASE" or "0-M1", so
        // getLibraries keeps its stored version instead of failing on odd library names.
        try {
            return isHigherVersion(version1, version2);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns true only when version1 is strictly newer. Null on either side returns false, and
     * non-numeric parts throw NumberFormatException.
     */
    public static boolean isHigherVersion(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return false;
        }
        String[] v1Split = version1.split("\\.");
        String[] v2Split = version2.split("\\.");
        // Missing parts count as 0, so "1.0" equals "1" and the method returns false.
        int maxLength = Math.max(v1Split.length, v2Split.length);
        // The first differing part decides the result: for "5.10.1" against "5.9.0", 5 equals 5,
        // then 10 is greater than 9, so the result is true.
        for (int i = 0; i < maxLength; i++) {
            int v1 = i < v1Split.length ? Integer.parseInt(v1Split[i]) : 0;
            int v2 = i < v2Split.length ? Integer.parseInt(v2Split[i]) : 0;
            if (v1 > v2) {
                return true;
            } else if (v1 < v2) {
                return false;
            }
        }
        return false; // Both versions are same
    }

}
