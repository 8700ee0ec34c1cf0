/*
 * Holds the settings and selections for generating one test class from a source PSI class. The
 * constructor derives the project, file, default test class name and test package from that class.
 * Every other setting starts at a default (basic template strategy, JUnit 5, Mockito, merge write
 * mode, static mocking and data enhancement on) and is changed through setters. The method and
 * mock-member lists are only appended to, and the getters return the live internal lists, so a
 * caller that adds through a getter changes the model. Class-type mock members are expanded with
 * the related classes that PsiClassUtil.parseMockClasses puts into a set.
 */
package com.huawei.utcore.java.codegen;

import com.huawei.utcore.common.bean.AssertionFrameworkEnum;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.java.codegen.template.model.SourceClass;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * generate tests model
 *
 */
public class GenerateTestsModel {
    private final Project project;

    private final PsiFile psiFile;

    private final PsiClass srcClass;

    /**
     * Not final, unlike the PSI fields, so setSourceClass can replace the wrapper built in the
     * constructor.
     */
    private SourceClass sourceClass;

    private String testClassName;

    private String testPackageName;

    /**
     * The methods chosen for testing, kept apart from allMethods. Each list is filled only through
     * its own add methods, and neither removes duplicates.
     */
    private final List<PsiMethod> selectedMethods = new ArrayList<>();

    private final List<PsiMethod> allMethods = new ArrayList<>();

    private GenerateStrategyEnum generateStrategy = GenerateStrategyEnum.TEMPLATE_BASIC;

    private TestFrameworkEnum testFramework = TestFrameworkEnum.JUNIT5;

    /**
     * Stays null until setTestDirectory is called, because the constructor never sets it.
     */
    private String testDirectory;

    private boolean isStaticMock = true;

    private MockFrameworkEnum mockFramework = MockFrameworkEnum.MOCKITO;

    private WriteMode writeMode = WriteMode.MERGE;

    /**
     * A boxed Boolean, so setBatch(null) is accepted and getBatch then returns null rather than
     * false.
     */
    private Boolean isBatch = false;

    private boolean isEnhancesData = true;

    /**
     * When false, BasicStrategy narrows each static-mock class set to the classes in
     * selectedMockMembers; when true, it mocks the whole set.
     */
    private boolean isMergeSa = false;

    private AssertionFrameworkEnum assertionFramework = AssertionFrameworkEnum.JUNIT;

    /**
     * BasicStrategy matches this list by qualified name for static-call mocking and by element
     * equality for field mocking.
     */
    private final List<PsiMember> mockMembers = new ArrayList<>();

    private final List<PsiMember> selectedMockMembers = new ArrayList<>();

    /**
     * 初始化GenerateTestsModel
     *
     * @param psiClass  psiClass
     */
    public GenerateTestsModel(PsiClass psiClass) {
        srcClass = psiClass;
        sourceClass = new SourceClass(psiClass);
        psiFile = psiClass.getContainingFile();
        project = psiClass.getProject();
        testClassName = FileUtil.getTestFileName(psiClass);
        PsiDirectory srcDir = psiClass.getContainingFile().getContainingDirectory();
        // JavaDirectoryService reads the PSI model, which the IntelliJ platform allows only under
        // read access, so the lookup is wrapped in ReadAction.compute.
        PsiPackage testPackage = ReadAction.compute(() -> JavaDirectoryService.getInstance().getPackage(srcDir));
        // A directory with no package maps to the empty string, and LLMCodeGenerator then writes
        // no package declaration.
        testPackageName = (testPackage == null) ? "" : testPackage.getQualifiedName();
    }

    public Project getProject() {
        return project;
    }

    public PsiClass getSrcClass() {
        return srcClass;
    }

    public SourceClass getSourceClass() {
        return sourceClass;
    }

    public String getTestClassName() {
        return testClassName;
    }

    public String getTestPackageName() {
        return testPackageName;
    }

    public void setSourceClass(SourceClass sourceClass) {
        this.sourceClass = sourceClass;
    }

    public void setTestPackageName(String testPackageName) {
        this.testPackageName = testPackageName;
    }

    public void setTestClassName(String testClassName) {
        this.testClassName = testClassName;
    }

    public List<PsiMethod> getSelectedMethods() {
        return selectedMethods;
    }

    public void addMethod(PsiMethod psiMethod) {
        selectedMethods.add(psiMethod);
    }

    public void addMethods(Collection<PsiMethod> psiMethods) {
        selectedMethods.addAll(psiMethods);
    }

    public List<PsiMethod> getAllMethods() {
        return allMethods;
    }

    public void addAllMethod(PsiMethod psiMethod) {
        allMethods.add(psiMethod);
    }

    public void addAllMethods(Collection<PsiMethod> psiMethods) {
        allMethods.addAll(psiMethods);
    }

    public GenerateStrategyEnum getGenerateStrategy() {
        return generateStrategy;
    }

    public void setGenerateStrategy(GenerateStrategyEnum generateStrategy) {
        this.generateStrategy = generateStrategy;
    }

    public TestFrameworkEnum getTestFramework() {
        return testFramework;
    }

    public void setTestFramework(TestFrameworkEnum testFramework) {
        this.testFramework = testFramework;
    }

    public String getTestDirectory() {
        return testDirectory;
    }

    public void setTestDirectory(String testDirectory) {
        this.testDirectory = testDirectory;
    }

    public boolean getStaticMock() {
        return isStaticMock;
    }

    public void setStaticMock(boolean isStaticMock) {
        this.isStaticMock = isStaticMock;
    }

    public MockFrameworkEnum getMockFramework() {
        return mockFramework;
    }

    public void setMockFramework(MockFrameworkEnum mockFramework) {
        this.mockFramework = mockFramework;
    }

    public Boolean getBatch() {
        return isBatch;
    }

    public void setBatch(Boolean batch) {
        isBatch = batch;
    }

    public boolean isEnhancesData() {
        return isEnhancesData;
    }

    public void setEnhancesData(boolean enhancesData) {
        isEnhancesData = enhancesData;
    }

    public boolean isMergeSa() {
        return isMergeSa;
    }

    public void setMergeSa(boolean mergeSa) {
        isMergeSa = mergeSa;
    }

    public AssertionFrameworkEnum getAssertionFramework() {
        return assertionFramework;
    }

    public void setAssertionFramework(AssertionFrameworkEnum assertionFramework) {
        this.assertionFramework = assertionFramework;
    }

    /**
     * For a class, the set is seeded with the class itself so that it comes first, and
     * parseMockClasses then adds related classes. The LinkedHashSet keeps insertion order and
     * removes repeats within this one call, but the list still accepts repeats across calls. Any
     * non-class member is added unchanged.
     */
    public void addMockMembers(PsiMember psiMember) {
        if (psiMember instanceof PsiClass) {
            Set<PsiClass> psiClassSet = new LinkedHashSet<>();
            PsiClass psiClass = (PsiClass) psiMember;
            psiClassSet.add(psiClass);
            PsiClassUtil.parseMockClasses(psiClass, psiClassSet);
            mockMembers.addAll(psiClassSet);
        } else {
            mockMembers.add(psiMember);
        }
    }

    public void addMockMembers(PsiMember psiMember, List<MemberInfo> selectedMember) {
        if (psiMember instanceof PsiClass) {
            Set<PsiClass> psiClassSet = new LinkedHashSet<>();
            PsiClass psiClass = (PsiClass) psiMember;
            psiClassSet.add(psiClass);
            PsiClassUtil.parseMockClasses(psiClass, psiClassSet);
            // Keeps a class only when some selected MemberInfo wraps a PsiClass equal to it. This
            // filter also applies to the seed class, so if the user did not select the root class,
            // it is dropped as well.
            psiClassSet.removeIf(e -> selectedMember.stream().noneMatch(
                    m -> m.getMember() instanceof PsiClass && e.equals(m.getMember())));
            mockMembers.addAll(psiClassSet);
        } else {
            mockMembers.add(psiMember);
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<PsiMember> getMockMembers() {
        return mockMembers;
    }

    public void addSelectedMockMembers(List<PsiMember> psiMembers) {
        this.selectedMockMembers.addAll(psiMembers);
    }

    public List<PsiMember> getSelectedMockMembers() {
        return selectedMockMembers;
    }

    public PsiFile getPsiFile() {
        return psiFile;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    public void setWriteMode(WriteMode writeMode) {
        this.writeMode = writeMode;
    }

    @Override
    public String toString() {
        return "GenerateTestsModel{" + "testClassName='" + testClassName + '\'' + ", testPackageName='"
                + testPackageName + '\'' + ", selectedMethods=" + selectedMethods + ", testFramework=" + testFramework
                + ", isStaticMock=" + isStaticMock + ", mockFramework=" + mockFramework + ", writeMode=" + writeMode
                + ", isBatch=" + isBatch + ", isEnhancesData=" + isEnhancesData + ", assertionFramework="
                + assertionFramework + ", mockMembers=" + mockMembers + '}';
    }
}
