/*
 * Merges generated test code into an existing Java test file through the IntelliJ PSI. The
 * constructor loads the test file's class and PSI file. generateIncrementalCode parses the
 * generated text into a separate Java file, then, inside one write command, adds missing imports,
 * class annotations, fields and methods, and for JUnit 5 also merges setUp and tearDown. A
 * generated field that shares its type with a differently named existing field is not added:
 * repeatFields maps it to the existing field, and references in copied methods are renamed to that
 * field. The result is the full text of the modified test file.
 */
package com.huawei.utcore.java.codegen.template.incremental;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.codegen.template.JUnit5Framework;
import com.huawei.utcore.java.codegen.template.Junit4Framework;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.PowerMockFramework;
import com.huawei.utcore.java.codegen.template.TestFramework;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiFileUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJavaParserFacade;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.PsiJavaParserFacadeImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class IncrementalJavaCodeGenerator
 */
public class IncrementalJavaCodeGenerator extends AbstractIncrementCodeGenerator {
    /**
     * testClass
     */
    protected PsiClass testClass;

    /**
     * testPsiFile
     */
    protected PsiJavaFile testPsiFile;

    /**
     * incrementalFile
     */
    protected PsiJavaFile incrementalFile;

    /**
     * incrementalClass
     */
    protected PsiClass incrementalClass;

    /**
     * The psiJavaParserFacade
     */
    protected PsiJavaParserFacade psiJavaParserFacade;

    /**
     * testClassPointer
     */
    protected SmartPsiElementPointer<PsiClass> testClassPointer;

    /**
     * The constructor IncrementalJavaCodeGenerator
     *
     * @param project project
     * @param originalTestFile originalTestFile
     * @param incrementalCode incrementalCode
     */
    public IncrementalJavaCodeGenerator(Project project, File originalTestFile, String incrementalCode,
        TestFramework framework, MockFramework mockFramework) {
        super(project, originalTestFile, incrementalCode, framework, mockFramework);
        psiJavaParserFacade = new PsiJavaParserFacadeImpl(project);
        setTestClass();
    }

    private void setTestClass() {
        // When the test file does not exist, testClass, testPsiFile and testClassPointer all stay
        // null.
        if (!originalTestFile.exists()) {
            return;
        }
        VirtualFile testVirtualFile = FileUtils.getVirtualFile(originalTestFile, false);
        testClass = PsiClassUtil.getValidClass(testVirtualFile, project).orElse(null);
        PsiFile psiFile = FileUtils.getPsiFile(testVirtualFile, project);
        if (psiFile instanceof PsiJavaFile) {
            testPsiFile = (PsiJavaFile) psiFile;
        }
        // A smart pointer keeps tracking the class across later PSI edits, so otherModify can
        // still reach it after imports, fields and methods have been added.
        testClassPointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(testClass);
    }

    /**
     * Called from generateIncrementalCode only for JUnit 5, inside its write command.
     */
    public void otherModify() {
        PsiClass testClassFromPoint = testClassPointer.getElement();
        setUpMethod(testClassFromPoint, incrementalClass);
    }

    /**
     * The method setUpMethod
     *
     * @param testPsiClass testPsiClass
     * @param incrementalClass incrementalClass
     */
    private void setUpMethod(PsiClass testPsiClass, PsiClass incrementalClass) {
        Optional<PsiMethod> setUpMethod = PsiMethodUtil.getSetUp(testPsiClass);
        Optional<PsiMethod> incrementalSetUpMethod = PsiMethodUtil.getSetUp(incrementalClass);
        // Nothing is merged when the generated class has no setUp, and tearDown is then left alone
        // too.
        if (incrementalSetUpMethod.isEmpty()) {
            return;
        }
        PsiMethod[] testClassMethods = testPsiClass.getMethods();
        if (setUpMethod.isEmpty()) {
            // A missing setUp is rebuilt from the generated method's text. CRLF is turned into LF
            // first because IntelliJ PSI text uses only \n line separators.
            PsiMethod psiMethod = psiJavaParserFacade.createMethodFromText(
                incrementalSetUpMethod.get().getText().replaceAll("\r\n", "\n"), null);
            // Placed before the first existing method so it leads the class, or appended when the
            // class has no methods.
            if (testClassMethods.length > 0) {
                PsiElement psiElement = testClass.addBefore(psiMethod, testClassMethods[0]);
                highlightElements.add(psiElement);
            } else {
                PsiElement add = testClass.add(psiMethod);
                highlightElements.add(add);
            }
            // tearDown is merged only when setUp was newly added; when setUp already existed, a
            // generated tearDown is ignored.
            tearDownMethod(testPsiClass, incrementalClass);
        } else {
            // With an existing setUp, only generated statements not already present (see
            // incrementalStatements) are appended to the end of its body, in generated order.
            List<PsiStatement> psiStatements = incrementalStatements(setUpMethod.get(), incrementalSetUpMethod.get());
            for (PsiStatement statement : psiStatements) {
                setUpMethod.get().getBody().add(statement);
            }
        }
    }

    private void tearDownMethod(PsiClass testPsiClass, PsiClass incrementalClass) {
        Optional<PsiMethod> tearDownMethod = PsiMethodUtil.getTearDown(testPsiClass);
        Optional<PsiMethod> incrementalTearDownMethod = PsiMethodUtil.getTearDown(incrementalClass);
        // A generated tearDown is copied only when the test class has none.
        if (tearDownMethod.isEmpty() && incrementalTearDownMethod.isPresent()) {
            PsiMethod psiMethod = psiJavaParserFacade.createMethodFromText(
                incrementalTearDownMethod.get().getText().replaceAll("\r\n", "\n"), null);
            PsiMethod[] setUp = testClass.findMethodsByName("setUp", true);
            // It is placed right after the first method found with the name setUp; if none is
            // found, tearDown is not added.
            if (setUp.length > 0) {
                PsiElement psiElement = testClass.addAfter(psiMethod, setUp[0]);
                highlightElements.add(psiElement);
            }
        }
    }

    /**
     * The method incrementalImportList
     */
    protected void incrementalImportList() {
        List<PsiImportStatementBase> importStatements = Arrays.asList(incrementalFile.getImportList().
            getAllImportStatements());
        List<PsiImportStatementBase> originImportStatements = Arrays.asList(
            testPsiFile.getImportList().getAllImportStatements());
        // Imports are compared by full text, so "import a.B;" and "import a.*;" count as
        // different. Each generated import not textually present is appended to the test file's
        // import list.
        importStatements = importStatements.stream().filter(en -> originImportStatements.stream()
            .noneMatch(state -> state.getText().equals(en.getText()))).collect(Collectors.toList());
        for (PsiImportStatementBase psiImportStatement : importStatements) {
            PsiImportList importList = testPsiFile.getImportList();
            importList.add(psiImportStatement);
        }
    }

    /**
     * The generate
     *
     * @return java.lang.String
     */
    @Override
    public String generateIncrementalCode() {
        // Blank generated code leaves the file untouched and returns its current text.
        if (StringUtils.isNotBlank(incrementalCode)) {
            PsiFile psiFile = ReadAction.compute(
                () -> PsiFileUtil.createPsiJavaFile(project, "", incrementalCode));
            // If the text does not parse into a Java file, or has no main class, the test file is
            // returned unchanged.
            if (!(psiFile instanceof PsiJavaFile)) {
                return testPsiFile.getText();
            }
            incrementalFile = (PsiJavaFile) psiFile;
            Optional<PsiClass> aClass = ReadAction.compute(() -> PsiClassUtil.getMainClass(incrementalFile));
            if (aClass.isEmpty()) {
                return testPsiFile.getText();
            }
            incrementalClass = aClass.get();
            // The steps run in this order inside one write command, which makes them a single
            // undoable edit. repeatFields is taken before any field is added, because
            // incrementalPsiFields needs it to skip mapped fields and incrementalMethod needs it
            // to rename their uses.
            Runnable runnable = () -> {
                // incremental import list
                incrementalImportList();
                // incremental annotation
                incrementalPsiAnnotations(testClass, incrementalClass);
                // incremental variable
                Map<PsiField, PsiField> repeatFields = repeatFields();
                incrementalPsiFields(repeatFields);
                // incremental method
                incrementalMethod(repeatFields);
                if (testFramework instanceof JUnit5Framework) {
                    otherModify();
                }
            };
            WriteCommandAction.runWriteCommandAction(project, runnable);
        }
        // Returns the whole modified file text, not only the added parts.
        return testPsiFile.getText();
    }

    /**
     * The method incrementalFields
     *
     * @param repeatField field
     */
    protected void incrementalPsiFields(Map<PsiField, PsiField> repeatField) {
        List<PsiField> incrementalFields = Arrays.asList(incrementalClass.getFields());
        List<PsiField> originFields = Arrays.asList(testClass.getFields());
        // A generated field is skipped when an existing field has the same name and a type that
        // compareType accepts. Fields mapped in repeatField are also skipped, since their uses are
        // renamed to the existing field.
        incrementalFields = incrementalFields.stream().filter(en -> originFields.stream().noneMatch(state ->
                compareType(en.getType(), state.getType()) && state.getName().equals(en.getName())))
            .collect(Collectors.toList());
        incrementalFields.removeAll(repeatField.keySet());
        for (PsiField field : incrementalFields) {
            addField(field, testClass);
        }
    }

    /**
     * Decides whether two field types count as the same. Types without a resolvable class, such as
     * int, are compared by presentable text. Types that PsiTypeUtil reports as generic match when
     * their text is equal. Otherwise the classes must be equal, and for class types each type
     * argument must match recursively. Example: Map<String, Long> against Map<String, Integer>
     * resolves to Map with two arguments each; String matches, but Long and Integer resolve to
     * different classes, so the result is false. Raw List against List<String> has 0 against 1
     * argument, so the result is also false.
     */
    private boolean compareType(PsiType incrementalType, PsiType originType) {
        PsiClass incrementalPsiClass = PsiTypeUtil.getPsiClass(incrementalType);
        PsiClass originPsiClass = PsiTypeUtil.getPsiClass(originType);
        if (incrementalPsiClass == null || originPsiClass == null) {
            return incrementalType.getPresentableText().equals(originType.getPresentableText());
        }
        if (PsiTypeUtil.isGenericsType(incrementalType) && PsiTypeUtil.isGenericsType(originType)
            && incrementalType.getPresentableText().equals(originType.getPresentableText())) {
            return true;
        }
        if (incrementalPsiClass.equals(originPsiClass)) {
            if (incrementalType instanceof PsiClassType && originType instanceof PsiClassType) {
                PsiType[] parameters = ((PsiClassType) incrementalType).getParameters();
                PsiType[] originParameters = ((PsiClassType) originType).getParameters();
                if (parameters.length != originParameters.length) {
                    return false;
                }
                for (int i = 0; i < parameters.length; ++i) {
                    boolean isEqual = compareType(parameters[i], originParameters[i]);
                    if (!isEqual) {
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The method incrementalMethod
     *
     * @param repeatField field
     */
    protected void incrementalMethod(Map<PsiField, PsiField> repeatField) {
        PsiMethod[] incrementalClassMethods = incrementalClass.getMethods();
        for (PsiMethod psiMethod : incrementalClassMethods) {
            // Every generated test method is copied, with no duplicate check. Renaming runs first
            // on the generated method, while its references still resolve to the generated class's
            // fields.
            if (PsiMethodUtil.isTest(psiMethod)) {
                replaceMethodCaller(psiMethod, repeatField);
                addMethod(psiMethod, testClass);
            }
        }
        // This snapshot is taken after the test methods were added, so they count as existing in
        // the check below and are not added twice.
        List<PsiMethod> originTestClassMethods = Arrays.asList(testClass.getMethods());
        for (PsiMethod incrementalClassMethod : incrementalClassMethods) {
            PsiAnnotation[] annotations = incrementalClassMethod.getAnnotations();
            boolean isRepeat = originTestClassMethods.stream().anyMatch(original ->
                original.getSignature(PsiSubstitutor.EMPTY).equals(
                    incrementalClassMethod.getSignature(PsiSubstitutor.EMPTY)));
            // Of all the generated methods, only those with no annotations and a signature (name
            // and parameter types) unlike every existing method are added; other annotated methods
            // are not copied here.
            if (annotations.length == 0 && !isRepeat) {
                replaceMethodCaller(incrementalClassMethod, repeatField);
                addMethod(incrementalClassMethod, testClass);
            }
        }
    }

    /**
     * The method incrementalStatements
     *
     * @param oldPsiMethod oldPsiMethod
     * @param newPsiMethod newPsiMethod
     * @return java.util.List<PsiStatement>
     */
    protected List<PsiStatement> incrementalStatements(PsiMethod oldPsiMethod, PsiMethod newPsiMethod) {
        List<PsiStatement> newStatements = Arrays.asList(newPsiMethod.getBody().getStatements());
        List<PsiStatement> oldStatements = Arrays.asList(oldPsiMethod.getBody().getStatements());
        newStatements.removeAll(oldStatements);
        // A generated statement is dropped when any existing statement has the same text after
        // trimming and removing spaces; tabs and line breaks inside the text are kept.
        newStatements = newStatements.stream().filter(en -> oldStatements.stream().noneMatch(state -> {
            String newStatementStr = en.getText().trim().replace(" ", "");
            String oldStatementStr = state.getText().trim().replace(" ", "");
            // For two ReflectionTestUtils.setField calls, the text from the last comma onward is
            // ignored. So setField(service,"repo",repo); and setField(service,"repo",mockRepo);
            // both become setField(service,"repo" and the new call is dropped.
            if (newStatementStr.startsWith("ReflectionTestUtils.setField")
                && oldStatementStr.startsWith("ReflectionTestUtils.setField")) {
                newStatementStr = newStatementStr.substring(0, newStatementStr.lastIndexOf(","));
                oldStatementStr = oldStatementStr.substring(0, oldStatementStr.lastIndexOf(","));
            }
            // A generated openMocks call with the class qualifier counts as equal to an existing
            // call that uses the unqualified form.
            if ("mockitoCloseable=MockitoAnnotations.openMocks(this);".equals(newStatementStr)
                && "mockitoCloseable=openMocks(this);".equals(oldStatementStr)) {
                return true;
            }
            return newStatementStr.equals(oldStatementStr);
        })).collect(Collectors.toList());
        return newStatements;
    }

    /**
     * The method getRepeatFields
     *
     * @return map of incremental field to same-typed original field
     */
    protected Map<PsiField, PsiField> repeatFields() {
        Map<PsiField, PsiField> repeatFields = new HashMap<>();
        List<PsiField> incrementalFields = Arrays.asList(incrementalClass.getFields());
        List<PsiField> originFields = Arrays.asList(testClass.getFields());
        for (int i = 0; i < incrementalFields.size(); ++i) {
            PsiField incrementalField = incrementalFields.get(i);
            // A field that already matches an existing field by name and compareType is not a
            // repeat and is skipped.
            if (originFields.stream().anyMatch(en -> compareType(incrementalField.getType(), en.getType())
                && en.getName().equals(incrementalField.getName()))) {
                continue;
            }
            // Otherwise the first existing field with an equal PsiType and a different name
            // becomes the target; PsiType.equals here is stricter than compareType. Example:
            // generated UserDao dao with existing UserDao userDao maps dao to userDao. With no
            // such field, dao is left out of the map and is added as a new field.
            List<PsiField> repeatField = originFields.stream().filter(en -> en.getType().equals(
                incrementalField.getType()) && !en.getName().equals(incrementalField.getName()))
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(repeatField)) {
                repeatFields.put(incrementalField, repeatField.get(0));
            }
        }
        return repeatFields;
    }

    private void replaceMethodCaller(PsiMethod incrementalClassMethod, Map<PsiField, PsiField> repeatFields) {
        // Visits every identifier inside the method and tries its parent, so both plain and
        // qualified uses, such as this.dao, reach replaceExpression.
        Collection<PsiIdentifier> incrementalUseIdentifiers = PsiTreeUtil.findChildrenOfType(incrementalClassMethod,
            PsiIdentifier.class);
        for (PsiIdentifier incrementalUseIdentifier : incrementalUseIdentifiers) {
            PsiElement parent = incrementalUseIdentifier.getParent();
            replaceExpression(parent, repeatFields);
        }
    }

    private void replaceExpression(PsiElement parent, Map<PsiField, PsiField> repeatFields) {
        if (parent instanceof PsiReferenceExpression) {
            Set<PsiField> repeatKeys = repeatFields.keySet();
            PsiReferenceExpression reference = (PsiReferenceExpression) parent;
            // The reference is resolved in the generated file. If it points at a mapped field, the
            // whole reference expression is replaced by the existing field's name, so this.dao
            // becomes userDao.
            PsiElement psiElement = reference.resolve();
            if (repeatKeys.contains(psiElement)) {
                PsiField psiField = repeatFields.get(psiElement);
                PsiExpression expression = psiJavaParserFacade.createExpressionFromText(psiField.getName(), null);
                parent.replace(expression);
            }
        }
    }

    @Override
    protected void incrementalPsiAnnotations(PsiClass testClass, PsiClass incrementalClass) {
        // The base copy runs first and skips annotations whose name is already on the test class.
        // So for JUnit 4 with PowerMock, the PrepareForTest values are merged here.
        super.incrementalPsiAnnotations(testClass, incrementalClass);
        if (testFramework instanceof Junit4Framework && mockFramework instanceof PowerMockFramework) {
            PsiAnnotation current = testClass.getAnnotation(
                "org.powermock.core.classloader.annotations.PrepareForTest");
            List<String> currentValues = new ArrayList<>();
            if (current != null) {
                currentValues = ContentUtil.findArrValuesInAnnotation(current, "value");
            }
            PsiAnnotation incremental = incrementalClass.getAnnotation(
                "org.powermock.core.classloader.annotations.PrepareForTest");
            // Without a generated PrepareForTest, the test class keeps its current one as is.
            if (incremental == null) {
                return;
            }
            List<String> incrementalValues = ContentUtil.findArrValuesInAnnotation(incremental, "value");
            currentValues.addAll(incrementalValues);
            if (CollectionUtils.isEmpty(currentValues)) {
                return;
            }
            // Existing values come first, then generated ones, and duplicates are removed keeping
            // the first occurrence. Existing [A.class, B.class] and generated [B.class, C.class]
            // give @PrepareForTest(value = {A.class, B.class, C.class}).
            String results = currentValues.stream().distinct().collect(Collectors.joining(", "));
            String prepareForeTestAnn = "@PrepareForTest(value = {" + results + "})";
            PsiAnnotation psiAnnotation = new PsiJavaParserFacadeImpl(project).createAnnotationFromText(
                prepareForeTestAnn, testClass.getContext());
            // An existing annotation is replaced in place; otherwise the merged one goes before
            // the modifier list's last child, as in the base copy.
            if (current != null) {
                current.replace(psiAnnotation);
            } else {
                PsiModifierList modifierList = testClass.getModifierList();
                modifierList.addBefore(psiAnnotation, modifierList.getLastChild());
            }
        }
    }
}
