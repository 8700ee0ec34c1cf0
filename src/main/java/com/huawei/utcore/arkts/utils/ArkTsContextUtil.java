package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.JavaScriptAccessibilityModifier;
import com.huawei.ace.language.psi.JavaScriptArrowFunction;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.huawei.ace.language.psi.JavaScriptClassExpression;
import com.huawei.ace.language.psi.JavaScriptConstructorDeclaration;
import com.huawei.ace.language.psi.JavaScriptEnumDeclaration;
import com.huawei.ace.language.psi.JavaScriptEtsClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptField;
import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.huawei.ace.language.psi.JavaScriptFromClause;
import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptImportSpecifier;
import com.huawei.ace.language.psi.JavaScriptImportedBinding;
import com.huawei.ace.language.psi.JavaScriptInitializer;
import com.huawei.ace.language.psi.JavaScriptInterfaceDeclaration;
import com.huawei.ace.language.psi.JavaScriptMethodSignature;
import com.huawei.ace.language.psi.JavaScriptNamedElement;
import com.huawei.ace.language.psi.JavaScriptNamedImports;
import com.huawei.ace.language.psi.JavaScriptParameter;
import com.huawei.ace.language.psi.JavaScriptParameterList;
import com.huawei.ace.language.psi.JavaScriptPrimaryExpression;
import com.huawei.ace.language.psi.JavaScriptType;
import com.huawei.ace.language.psi.JavaScriptTypeAliasDeclaration;
import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.huawei.ace.language.psi.JavaScriptTypeArguments;
import com.huawei.ace.language.psi.JavaScriptUnionType;
import com.huawei.ace.language.psi.impl.JavaScriptAsyncMethodImpl;
import com.huawei.ace.language.psi.impl.JavaScriptConstructorDeclarationImpl;
import com.huawei.ace.language.psi.impl.JavaScriptMemberExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptMethodDefinitionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptNamespaceBodyImpl;
import com.huawei.ace.language.psi.impl.JavaScriptNamespaceDeclarationImpl;
import com.huawei.ace.language.psi.impl.JavaScriptNamespaceElementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptObjectTypeImpl;
import com.huawei.ace.language.psi.impl.JavaScriptReferenceTypeImpl;
import com.huawei.ace.language.psi.impl.JavaScriptTypeAnnotationImpl;
import com.huawei.ace.language.psi.impl.JavaScriptVariableDeclarationImpl;
import com.huawei.ace.language.psi.query.JavaScriptClass;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.language.psi.query.JavaScriptMethod;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.huawei.utcore.arkts.bean.ArkTsContextInfo;
import com.huawei.utcore.arkts.bean.CalleeEntry;
import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * ArkTsContextUtil
 *
 */
public class ArkTsContextUtil {
    /**
     * ArkTS test file root directory
     */
    public static final String ROOT_DIR = "main";

    /**
     * ArkTS hypium import
     */
    public static final String HYPIUM_IMPORT ="import { describe, beforeAll, beforeEach, afterEach, afterAll, "
        + "it, expect, MockKit, when, ArgumentMatchers } from '@ohos/hypium';";

    /**
     * Parameter types in this list are marked "basic"; the comparison is made in lower case.
     */
    private static final List<String> BASIC_TYPE = Arrays.asList("string", "number", "boolean", "array", "tuple", "any",
            "void", "null", "undefined", "unknown", "never", "object", "union");

    /**
     * This method checks the accessibility of the given PsiElement.
     *
     * @param function
     *            The PsiElement to be checked.
     * @return Returns a string indicating the accessibility of the element.
     *         If the element is not a class function, or if it has multiple or
     *         unknown access modifiers, it returns "public". If the element has
     *         "protected" access modifier, it returns "protected". If the
     *         element has "private" access modifier, it returns "private". If
     *         the element has "public" access modifier, it returns "public".
     */
    public static String getAccessibility(PsiElement function) {
        // If the element is not a class function, return "public".
        if (!isClassFunction(function)) {
            return "public";
        }
        // Get the parent of the element.
        PsiElement parent = function.getContext();
        // Find all the JavaScriptAccessibilityModifier elements in the parent.
        Collection<JavaScriptAccessibilityModifier> accessCollection = PsiTreeUtil
                .findChildrenOfType(parent, JavaScriptAccessibilityModifier.class);
        // If the element has multiple or unknown access modifiers, return "public".
        if (accessCollection.size() != 1) {
            return "public";
        }
        // Get the first JavaScriptAccessibilityModifier element.
        Optional<JavaScriptAccessibilityModifier> modifier = accessCollection.stream().findFirst();
        // Any other single modifier text, such as "public" or a keyword the parser groups with
        // them, maps to "public".
        String accessibility;
        switch (modifier.get().getText()) {
            case "protected":
                accessibility = "protected";
                break;
            case "private":
                accessibility = "private";
                break;
            default:
                accessibility = "public";
                break;
        }
        return accessibility;
    }

    /**
     * Checks if the given PsiElement is a class function.
     *
     * @param function The PsiElement to be checked.
     * @return true if the PsiElement is a class function, false otherwise.
     */
    public static boolean isClassFunction(PsiElement function) {
        PsiElement context = function.getContext();
        if (context == null) {
            return false;
        }

        // A class method sits at element, container, class; an async method adds one more wrapper
        // level, so one extra step up is taken for it.
        context = context.getParent();
        if (context != null && function instanceof JavaScriptAsyncMethodImpl) {
            context = context.getParent();
        }

        return context instanceof JavaScriptClass;
    }

    /**
     * This method checks if a given PsiElement is a constructor declaration and has private access.
     *
     * @param function The PsiElement to be checked.
     * @return true if the PsiElement is a constructor declaration and has private access, false otherwise.
     */
    public static boolean isPrivateConstructor(PsiElement function) {
        // Check if the function is an instance of JavaScriptConstructorDeclaration.
        if (function instanceof JavaScriptConstructorDeclaration) {
            // If it is, get its accessibility and compare it with "private".
            return "private".equals(getAccessibility(function));
        }
        // If it's not a constructor declaration, return false.
        return false;
    }

    /**
     * Returns the test function declaration for a given PsiElement.
     *
     * @param function The PsiElement representing the function.
     * @return The test function declaration.
     */
    public static String getTestFunctionDeclaration(PsiElement function) {
        if (isClassFunction(function)) {
            // If the function is a class method, get the class name and create a test function name.
            String className = parseClass(function);
            // A class method is named after its class, so every method of one class produces the
            // same test function and file name.
            String testFunctionName = className + "Test";
            return "export default function " + testFunctionName + "() {\n";
        }
        String functionName = "";
        PsiElement ele = PsiTreeUtil.findChildOfAnyType(function, JavaScriptIdentifierName.class);
        // Use the first identifier as the function name.
        if (ele != null) {
            functionName = ele.getText();
        }
        String testFunctionName = functionName + "Test";
        return "export default function " + testFunctionName + "() {\n";
    }

    /**
     * Returns the test suite declaration for the given function.
     *
     * @param function The JavaScriptFunction object for which the test suite
     *            declaration is to be generated.
     * @return The test suite declaration as a String.
     */
    public static String getTestSuiteDeclaration(PsiElement function) {
        String functionName = "";
        PsiElement identEle = PsiTreeUtil.findChildOfAnyType(function, JavaScriptIdentifierName.class);
        // A constructor has no identifier child, so its first token, usually "constructor", is
        // used as the suite name.
        if (function instanceof JavaScriptConstructorDeclarationImpl && function.getFirstChild() != null) {
            functionName = function.getFirstChild().getText();
        } else if (identEle != null) {
            functionName = identEle.getText();
        }
        String testSuiteName = functionName + "_testSuite";
        return String.format("\tdescribe('%s', () => {\n", testSuiteName);
    }

    /**
     * This function formats a path by removing the leading and trailing quotes.
     *
     * @param path The path to be formatted.
     * @return The formatted path without the leading and trailing quotes.
     */
    private static String formatPath(String path) {
        // Initialize formattedPath with the stripped input path.
        String formattedPath = path.strip();

        // If the path starts with a quote, remove it.
        if (path.startsWith("'") || path.startsWith("\"")) {
            formattedPath = formattedPath.substring(1);
        }

        // If the path ends with a quote, remove it.
        if (path.endsWith("'") || path.endsWith("\"")) {
            formattedPath = formattedPath.substring(0, formattedPath.length() - 1);
        }

        return formattedPath;
    }

    /**
     * Returns the import information for a given PsiElement.
     *
     * @param function The PsiElement for which to get the import information.
     * @return The import information as a string.
     */
    public static String getImportInformation(PsiElement function) {
        List<String> importArr = new ArrayList<>();

        // Find all import declarations in the containing file of the given function.
        PsiTreeUtil.findChildrenOfType(function.getContainingFile(), JavaScriptImportDeclaration.class)
                .forEach(javaScriptImportDeclaration -> {
            // Find the import specifier of the import declaration.
            JavaScriptImportSpecifier specifier = PsiTreeUtil
                    .findChildOfAnyType(javaScriptImportDeclaration, JavaScriptImportSpecifier.class);
            // Find the named imports of the import declaration.
            JavaScriptNamedImports namedImports = PsiTreeUtil
                .findChildOfAnyType(javaScriptImportDeclaration, JavaScriptNamedImports.class);
            // Find the imported binding of the import declaration.
            JavaScriptImportedBinding importedBinding = PsiTreeUtil
                .findChildOfAnyType(javaScriptImportDeclaration, JavaScriptImportedBinding.class);
            // If the import specifier is present together with named imports or an imported binding,
                    // format the import path and add it to the
                    // importArr list.
            if (specifier != null && (importedBinding != null || namedImports != null)) {
                String importPath = formatPath(specifier.getText());
                // Named imports win over a default binding when a declaration has both; "import A,
                // { b } from 'x'" becomes "import { b } from 'x'".
                String importedComponent = namedImports != null ? namedImports.getText() : importedBinding.getText();
                // Anything not starting with '@' is treated as relative, including bare package
                // names, which are rewritten against the test directory.
                if (isRelativePath(importPath)) {
                    importPath = calculateRelativePath(importPath, function);
                }
                String importStr = "import " + importedComponent + " from '" + importPath + "';";
                importArr.add(importStr);
            }
        });
        // Join the importArr list with a new line character and return it.
        return String.join("\n", importArr);
    }

    /**
     * Determines whether a given import path is a relative path.
     *
     * @param path The import path, represented as a String.
     * @return true if the path does not start with '@', false otherwise.
     */
    private static boolean isRelativePath(String path) {
        // Check if the path starts with the '@' symbol.
        return !path.startsWith("@");
    }

    /**
     * This function calculates the relative path of a file from a given function.
     *
     * @param originalPath The original path of the file.
     * @param function The JavaScript function element.
     * @return The relative path of the file from the given function.
     */
    public static String calculateRelativePath(String originalPath, PsiElement function) {
        // Get the containing file of the given function.
        PsiFile file = function.getContainingFile();
        // Get the parent directory of the containing file.
        PsiDirectory fileDir = file.getParent();
        // Initialize a list to store the path parts.
        List<String> pathParts = new ArrayList<>();
        if (fileDir == null) {
            LogUtil.error("fileDir cannot be null");
            return "";
        }

        // The separators normalised to '\\' first, so the path reads alike on every OS.
        String fileString = fileDir.toString().replace('/', '\\');
        // Find the index of the last '\\src\\' in the file string.
        int srcIndex = fileString.lastIndexOf("\\src\\");
        // If '\\src\\' is not found, return an empty string.
        if (srcIndex == -1) {
            return "";
        }

        // The directory name directly below src is the stopping point of the upward walk below.
        // For a file in "...\src\main\ets\pages", the walk collects [ets, pages] and stops at
        // "main".
        int nextSlashIndex = fileString.indexOf("\\", srcIndex + "\\src\\".length());
        // If '\\' is not found, return an empty string.
        if (nextSlashIndex == -1) {
            return "";
        }

        String substring = fileString.substring(srcIndex + "\\src\\".length(), nextSlashIndex);
        // Traverse up the directory tree until the desired path prefix is found.
        while (fileDir != null) {
            String pathPrefix = fileDir.getName();
            if (substring.equals(pathPrefix)) {
                break;
            }
            pathParts.add(pathPrefix);
            fileDir = fileDir.getParent();
        }
        Collections.reverse(pathParts);
        return getDependencyIdentifierLocation(originalPath, pathParts, substring);
    }

    /**
     * Returns the dependency identifier location.
     *
     * @param originalPath The original path of the file.
     * @param fullPath The full path of the file.
     * @param substring The name of the directory directly below "src" that contains the source file.
     * @return The dependency identifier location.
     */
    private static String getDependencyIdentifierLocation(String originalPath, List<String> fullPath, String substring) {
        // Create stacks to store the file paths.
        Stack<String> sourceFilePathStack = new Stack<>();
        Stack<String> testFilePathStack = new Stack<>();

        // Push the substring and "test" to the stacks.
        sourceFilePathStack.push(substring);
        testFilePathStack.push("test");

        // Push the full path components to the stacks.
        for (String pathPart : fullPath) {
            sourceFilePathStack.push(pathPart);
            testFilePathStack.push(pathPart);
        }

        // Split the original path into components.
        String[] originalPathPart = originalPath.split("/");
        for (String pathPart : originalPathPart) {
            // If the component is "..", pop the last element from the source file path stack.
            if ("..".equals(pathPart) && !sourceFilePathStack.isEmpty()) {
                sourceFilePathStack.pop();
            } else if (!".".equals(pathPart)) {
                sourceFilePathStack.push(pathPart);
            }
        }

        // If the original path has a last component, push it to the test file path stack.
        if (originalPathPart.length > 0) {
            testFilePathStack.push(originalPathPart[originalPathPart.length - 1]);
        }

        // Create a list to store the relative path.
        List<String> testFileImportRelativePath = new ArrayList<>();

        // Pop the components from the source file path stack and add them to the relative path.
        while (!sourceFilePathStack.isEmpty()) {
            String pathPart = sourceFilePathStack.pop();
            testFileImportRelativePath.add(pathPart);
        }

        // Pop the components from the test file path stack and add ".." to the relative path.
        while (!testFilePathStack.isEmpty()) {
            testFilePathStack.pop();
            testFileImportRelativePath.add("..");
        }

        // Reverse the relative path and join it with "/".
        Collections.reverse(testFileImportRelativePath);
        return String.join("/", testFileImportRelativePath);
    }

    /**
     * Returns the original component import string for a given test function.
     *
     * @param function the test function to get the component import string for
     * @return the component import string
     */
    public static String getOriginalComponentImport(PsiElement function) {
        // Check if javaScriptFunction is null
        if (function == null) {
            return "";
        }
        PsiElement context = function.getContext();
        // Check if javaScriptFunction is a class function
        if (!isClassFunction(function)) {
            if (context != null) {
                String functionText = context.getText();
                if (function instanceof JavaScriptFunctionDeclaration functionDeclaration
                    && StringUtils.isNotBlank(functionText)
                    && functionText.contains("export function")
                    && function.getContainingFile() != null) {
                    // Get the function declaration name
                    String functionDeclarationName = functionDeclaration.getName();
                    // Get the containing file name
                    String fileName = function.getContainingFile().getName();
                    if (fileName.contains(".")) {
                        // Remove extension from file name
                        fileName = fileName.split("\\.")[0];
                    }
                    // Calculate the relative path
                    String from = calculateRelativePath(String.format(".%s%s", "/", fileName), function);
                    return String.format("import %s from '%s';",
                        String.format("{ %s }", functionDeclarationName), from);
                }
                return "";
            }
            return "";
        }
        // Get the containing file
        PsiFile containingFile = function.getContainingFile();
        if (containingFile == null) {
            return "";
        }
        // Only methods directly in a class element, or in a method definition inside one, get a
        // class import; other class-function shapes give "".
        if (!(context instanceof JavaScriptClassElement)
            && !(context instanceof JavaScriptMethodDefinitionImpl
                && context.getParent() instanceof JavaScriptClassElement)) {
            return "";
        }
        // Get the class name
        String className = parseClass(function);
        // Get the file name
        String fileName = containingFile.getName();
        if (fileName.contains(".")) {
            // Remove extension from file name
            fileName = fileName.split("\\.")[0];
        }
        String finalFileName = fileName;
        return getArkTsClass(function)
            .map(arkTsClass -> {
                JavaScriptClass javaScriptClass = arkTsClass.getJavaScriptClass();
                // Calculate the relative path
                String fromPath = calculateRelativePath(String.format(".%s%s", "/", finalFileName), function);
                String imported = className;
                // Only a class directly under an export declaration is imported by name. Otherwise
                // the default-import form is used, and a class with no export still gets that
                // line.
                if (javaScriptClass.getParent() instanceof JavaScriptExportDeclaration) {
                    imported = String.format("{ %s }", imported);
                }
                return String.format("import %s from '%s';", imported, fromPath);
            })
            .orElse(null);
    }

    /**
     * Returns the test file name for a given JavaScript function.
     * If the function is a class function, the test file name will be in the format of "ClassNameTest.ets".
     * If the function is not a class function, the test file name will be in the format of "FunctionNameTest.ets".
     *
     * @param function the PsiElement to get the test file name for
     * @return the test file name
     */
    public static String getTestFileName(PsiElement function) {
        // Check if the provided function is a class function
        if (isClassFunction(function)) {
            // Get the class name
            String className = parseClass(function);
            // Return the test file name in the format "ClassNameTest.ets"
            return String.format("%sTest.ets", className);
        }
        String functionName = "";
        PsiElement ele = PsiTreeUtil.findChildOfAnyType(function, JavaScriptIdentifierName.class);
        if (ele != null) {
            functionName = ele.getText();
        }
        return String.format("%sTest.ets", functionName);
    }

    /**
     * This function is used to instantiate a class of type T, passing in a list of argument classes and
     * initialization args.
     *
     * @param clazz The class of type T to be instantiated.
     * @param argClasses A list of argument classes to be passed to the constructor of the class.
     * @param initArgs A list of initialization arguments to be passed to the constructor of the class.
     * @return An optional of type T, containing the instantiated object, or an empty optional if an exception
     *         occurs.
     */
    public static <T> Optional<T> getInstance(Class<? extends T> clazz, List<Class<?>> argClasses,
            List<Object> initArgs) {
        // Only reflection failures give empty. Exceptions thrown by the constructor are wrapped in
        // InvocationTargetException and also give empty, while an argument mismatch throws
        // IllegalArgumentException to the caller.
        try {
            // Get the constructor of the class with the given argument classes
            Constructor<? extends T> constructor = clazz.getDeclaredConstructor(argClasses.toArray(new Class[0]));
            // Instantiate the object using the constructor and initialization arguments
            return Optional.of(constructor.newInstance(initArgs.toArray(new Object[0])));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                 | NoSuchMethodException e) {
            return Optional.empty();
        }
    }

    /**
     * This method parses the calleeInformation of a given PsiElement function and returns a set of strings
     * representing the method calls within the function.
     *
     * @param function The PsiElement function to parse.
     * @return A set of strings representing the method calls within the function.
     */
    public static Set<String> parseCalleeInformation(PsiElement function) {
        Set<String> calleeInformation = new HashSet<>();
        PsiTreeUtil.findChildrenOfType(function, JavaScriptCallExpression.class)
                .forEach(expression -> PsiTreeUtil.findChildrenOfType(expression, JavaScriptMemberExpressionImpl.class)
                        .forEach(memberExp -> {
                            if (memberExp.getIdentifyingElement() != null) {
                                calleeInformation.add(memberExp.getIdentifyingElement().getText());
                            }
                        }));
        return calleeInformation;
    }

    /**
     * Determines if a given PsiElement is a class method.
     *
     * @param function The PsiElement to be checked.
     * @return True if the PsiElement is a class method, false otherwise.
     */
    public static boolean isClassMethod(PsiElement function) {
        return isClassFunction(function);
    }

    /**
     * Determines if a given PsiElement is a static class method.
     *
     * @param function The PsiElement to be checked.
     * @return True if the PsiElement is a static class method, false otherwise.
     */
    public static boolean isStatic(PsiElement function) {
        // Retrieves the parent element from the function.
        PsiElement parent = function.getContext();
        // If the parent is null, return false.
        if (parent == null) {
            return false;
        }
        // Checks if the element is a class function.
        if (!isClassFunction(function)) {
            return false;
        }
        // Iterates through the parent elements until a JavaScriptClassElement is found.
        while (parent != null && !(parent instanceof JavaScriptClassElement)) {
            parent = parent.getParent();
        }

        ASTNode parentNode = Objects.requireNonNull(parent).getNode();

        ASTNode firstChildNode = parentNode.getFirstChildNode();

        // Iterates through the child elements of the parent element to check if it is static.
        while (firstChildNode != null) {
            // Only direct child tokens of the class element are checked, so "static" nested
            // deeper, for example inside a method body, is not matched.
            if (firstChildNode instanceof LeafPsiElement && "static".equals(firstChildNode.getText())) {
                return true;
            }
            firstChildNode = firstChildNode.getTreeNext();
        }
        return false;
    }

    /**
     * Determines if a given PsiElement is a singleton class method.
     *
     * @param function The PsiElement to be checked.
     * @return True if the PsiElement is a singleton class method, false otherwise.
     */
    public static boolean isSingleton(PsiElement function) {
        // An AtomicBoolean is used so the lambda below can set the flag.
        AtomicBoolean hasPrivateClassConstructor = new AtomicBoolean(false);
        // Checks if the element is a class function.
        if (!isClassFunction(function)) {
            return false;
        }

        // Find all the constructors in the containing file.
        Collection<JavaScriptConstructorDeclaration> constructorCollections =
                PsiTreeUtil.findChildrenOfType(function.getContainingFile(), JavaScriptConstructorDeclaration.class);

        // If the constructors are empty, return false.
        if (constructorCollections.isEmpty()) {
            return false;
        }

        // Check if the constructors are private.
        constructorCollections.forEach(element -> {
            if (isPrivateConstructor(element)) {
                hasPrivateClassConstructor.set(true);
            }
        });
        return hasPrivateClassConstructor.get();
    }


    /**
     * This method generates the test class context for a given PsiElement.
     *
     * @param function The PsiElement for which the test class context is generated.
     * @return The test class context as a string.
     */
    public static String getTestClassContext(PsiElement function) {
        String sourceClassImports = getImportInformation(function);

        String testFunctionDeclaration = getTestFunctionDeclaration(function);

        String testSuiteDeclaration = getTestSuiteDeclaration(function);

        String originalFileImport = getOriginalComponentImport(function);

        return sourceClassImports + "\n" + HYPIUM_IMPORT + "\n" + originalFileImport + "\n"
                + testFunctionDeclaration + testSuiteDeclaration + "\n    beforeEach(() => {\n\n    });\n    afterEach"
                + "(() => {\n\n    });\n";
    }

    /**
     * Parses the parameters of the given JavaScriptFunction and returns a set of them.
     *
     * @param function The JavaScriptFunction to parse.
     * @return The set of parsed parameters.
     */
    public static Set<String> parseParameters(PsiElement function) {
        // Initialize a set to store the parsed parameters
        Set<String> parameters = new LinkedHashSet<>();

        if (function instanceof JavaScriptFunction scriptFunction) {
            if (scriptFunction.getParameterList() == null) {
                return parameters;
            }

            // Get the list of parameter definitions from the function's parameter list
            List<JavaScriptParameter> paramList = scriptFunction.getParameterList().getParameterList();

            // Loop through each parameter definition and add it to the set of parameters
            for (JavaScriptParameter param : paramList) {
                parameters.add(param.getText());
            }
        }

        if (function instanceof JavaScriptFieldDefinition scriptFieldDefinition) {
            Set<JavaScriptParameter> javaScriptParameters = scriptFieldDefinitionParameter(scriptFieldDefinition);
            // Add the parameters of the arrow functions assigned to the field
            for (JavaScriptParameter javaScriptParameter : javaScriptParameters) {
                parameters.add(javaScriptParameter.getText());
            }
        }

        return parameters;
    }

    /**
     * Retrieves a set of parameters from a JavaScriptFieldDefinition element.
     *
     * @param function The JavaScriptFieldDefinition element to parse.
     * @return A set of JavaScriptParameter elements.
     */
    public static Set<JavaScriptParameter> scriptFieldDefinitionParameter(JavaScriptFieldDefinition function) {
        // Creates a LinkedHashSet to store the parameters.
        Set<JavaScriptParameter> parameters = new LinkedHashSet<>();
        // Gets the initializer from the JavaScriptFieldDefinition element.
        JavaScriptInitializer initializer = function.getInitializer();

        if (initializer == null) {
            return parameters;
        }

        // Walks down the chain of last children of the initializer, looking for JavaScriptArrowFunctions.
        for (PsiElement lastChild = initializer.getLastChild(); lastChild != null;
             lastChild = lastChild.getLastChild()) {
            if (lastChild instanceof JavaScriptArrowFunction scriptArrowFunction) {
                // If a JavaScriptArrowFunction is found, it gets its parameter list.
                JavaScriptParameterList parameterList = scriptArrowFunction.getParameterList();
                // If a parameter list is found, it adds all the parameters to the set.
                if (parameterList != null) {
                    parameters.addAll(parameterList.getParameterList());
                }
            }
        }
        // Returns the set of parameters.
        return parameters;
    }

    /**
     * Parses the parameters of a given JavaScriptFunction and returns a map of parameter names and their
     * constructors.
     *
     * @param function The JavaScriptFunction to parse.
     * @return A map of parameter names and their constructors.
     */
    public static Map<String, String> parseSourceMethodParameterConstructors(PsiElement function) {
        // Initialize a map to store parameter names and their constructors.
        Map<String, String> parameters = new HashMap<>();

        if (function instanceof JavaScriptFunction func) {
            // Check if the first child is an async method.
            if (function.getFirstChild() instanceof JavaScriptAsyncMethodImpl) {
                // If it is, cast the first child as a JavaScriptFunction.
                func = (JavaScriptFunction) function.getFirstChild();
            }

            // Check if the function has a parameter list.
            if (func.getParameterList() == null) {
                return parameters;
            }

            // Get the list of parameters.
            List<JavaScriptParameter> paramList = func.getParameterList().getParameterList();

            // Iterate through the parameters.
            for (JavaScriptParameter param : paramList) {
                // Get the type annotation for the parameter.
                JavaScriptTypeAnnotation typeAnnotation = param.getTypeAnnotation();

                if (typeAnnotation == null) {
                    continue;
                }

                // Get the type of the parameter.
                PsiElement paramType = typeAnnotation.getType();

                if (paramType == null) {
                    continue;
                }

                // Get the constructor for the parameter type.
                String constructor = getDataTypeEleConstructor(paramType);

                // Put the parameter name and its constructor in the map.
                String mapKey = param.getText();
                parameters.put(mapKey, constructor);
            }
            // Retrieves the set of parameters from the JavaScriptFieldDefinition element.
        } else if (function instanceof JavaScriptFieldDefinition scriptFieldDefinition) {
            // Get the set of parameters from the JavaScriptFieldDefinition element.
            Set<JavaScriptParameter> javaScriptParameters = scriptFieldDefinitionParameter(scriptFieldDefinition);
            // Iterate through the parameters.
            for (JavaScriptParameter javaScriptParameter : javaScriptParameters) {
                // Get the type annotation for the parameter.
                JavaScriptTypeAnnotation typeAnnotation = javaScriptParameter.getTypeAnnotation();
                if (typeAnnotation == null) {
                    continue;
                }

                // Get the type of the parameter.
                JavaScriptType type = typeAnnotation.getType();
                if (type == null) {
                    continue;
                }
                String constructor = getDataTypeEleConstructor(type);
                String mapKey = javaScriptParameter.getText();
                parameters.put(mapKey, constructor);
            }
        }
        return parameters;
    }

    /**
     * Parses the fields of a JavaScriptFunction and returns a set of their text.
     *
     * @param function The JavaScriptFunction to parse.
     * @return The set of fields as a text.
     */
    public static Set<String> parseFields(JavaScriptFunction function) {
        Set<String> fields = new LinkedHashSet<>();
        Optional<ArkTsClass> optional = getArkTsClass(function);
        if (optional.isPresent()) {
            ArkTsClass arkTsClass = optional.get();
            List<JavaScriptClassElement> classElements = arkTsClass.getClassElementList();
            classElements.stream().filter(classElement -> classElement.getField() != null).forEach(classElement -> {
                JavaScriptField javaScriptField = classElement.getField();
                // At most 10 fields are kept, in declaration order.
                if (fields.size() < 10) {
                    fields.add(javaScriptField.getText());
                }
            });
        }
        return fields;
    }

    /**
     * Returns the name of the class that contains the given JavaScriptFunction,
     * or an empty string if the function is not contained in a class.
     *
     * @param function the JavaScriptFunction to search for
     * @return the name of the class that contains the function, or an empty string if not found
     */
    public static String parseClass(PsiElement function) {
        // Attempt to get the class name
        Optional<ArkTsClass> optional = getArkTsClass(function);
        // If the class name is present, return it
        if (optional.isPresent()) {
            ArkTsClass arkTsClass = optional.get();
            return arkTsClass.getName();
        }

        // Return an empty string if the class name is not present
        return "";
    }

    /**
     * Gets the class that contains the given JavaScriptFunction.
     *
     * @param function - The JavaScriptFunction to get the class from.
     * @return The class that contains the given JavaScriptFunction, or an empty Optional if the
     *         function is not in a class.
     */
    private static Optional<ArkTsClass> getArkTsClass(PsiElement function) {
        // The class is expected at the grandparent, or one level higher when the grandparent is a
        // class element. Top-level functions give an empty result, and a function with no
        // grandparent throws a NullPointerException.
        PsiElement parent = function.getParent().getParent();
        if (parent instanceof JavaScriptClassElement) {
            parent = parent.getParent();
        }
        if (parent instanceof JavaScriptClassDeclaration classDeclaration) {
            ArkTsClass arkTsClass = new ArkTsClass(classDeclaration);
            arkTsClass.setClassElementList(classDeclaration.getClassElementList());
            arkTsClass.setName(classDeclaration.getName());
            return Optional.of(arkTsClass);
        } else if (parent instanceof JavaScriptClassExpression classExpression) {
            ArkTsClass arkTsClass = new ArkTsClass(classExpression);
            arkTsClass.setClassElementList(classExpression.getClassElementList());
            arkTsClass.setName(classExpression.getName());
            return Optional.of(arkTsClass);
        } else if (parent instanceof JavaScriptEtsClassDeclaration etsClassDeclaration) {
            ArkTsClass arkTSClass = new ArkTsClass(etsClassDeclaration);
            arkTSClass.setClassElementList(etsClassDeclaration.getClassElementList());
            arkTSClass.setName(etsClassDeclaration.getName());
            return Optional.of(arkTSClass);
        }
        return Optional.empty();
    }

    /**
     * This function parses the constructor of a given JavaScriptFunction.
     *
     * @param function the JavaScriptFunction to be parsed
     * @return the constructor as a String
     */
    public static String parseConstructor(PsiElement function) {
        // Get the JavaScriptClass that the function is part of
        Optional<ArkTsClass> optional = getArkTsClass(function);
        // Get the list of JavaScriptClassElements that are part of the JavaScriptClass
        if (optional.isPresent()) {
            ArkTsClass arkTsClass = optional.get();
            List<JavaScriptClassElement> classElements = arkTsClass.getClassElementList();
            // Find the first JavaScriptConstructorDeclaration that is part of the
            // JavaScriptClassElements
            Optional<JavaScriptConstructorDeclaration> constructorDeclaration = classElements.stream()
                    .map(JavaScriptClassElement::getConstructorDeclaration).filter(Objects::nonNull).findFirst();
            // If the JavaScriptConstructorDeclaration is present, return the text of the
            // constructor
            if (constructorDeclaration.isPresent()) {
                return constructorDeclaration.get().getText();
            }
            // A class with no explicit constructor reports the implicit empty one, while a
            // function outside any class reports "".
            return "constructor() {}";
        }
        return "";
    }

    /**
     * Wraps a constructor string into a list of strings.
     *
     * @param ctor The constructor string to wrap.
     * @return A list containing the constructor, or an empty list if it is empty.
     */
    public static List<String> parseSourceClassConstructors(String ctor) {
        // Initialize an empty list to store the parsed constructors.
        List<String> ctorList = new ArrayList<>();

        // If the constructor is not empty, add it to the list.
        if (!ctor.isEmpty()) {
            ctorList.add(ctor);
        }

        // Return the list of parsed constructors.
        return ctorList;
    }

    /**
     * Parses the method signature of the given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to parse.
     * @return The method signature of the given JavaScriptFunction.
     */
    public static String parseMethodSignature(PsiElement function) {
        // Check if the function is a class method.
        if (isClassMethod(function)) {
            // If it is a class method, get the parent classFunctionNode.
            String methodSignature = function.getParent().getText();

            // Extract the first part of the text, then trim it.
            methodSignature = methodSignature.split("\\{")[0].trim();
            return methodSignature;
        }
        // If the function is not a class method, iterate through all children of the
        // function.
        StringBuilder sig = new StringBuilder();
        for (PsiElement child = function.getFirstChild(); child != null; child = child.getNextSibling()) {
            // If the child is a JavaScriptBlockStatement, break out of the loop.
            if (child instanceof JavaScriptBlockStatement) {
                break;
            }
            // Add the text of the child to the signature.
            sig.append(child.getText());
        }
        return sig.toString();
    }

    /**
     * Parses the import information from the given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to parse the import information from.
     * @return A List of Strings containing the import information.
     */
    public static List<String> parseImportInfo(PsiElement function) {
        // Find all the JavaScriptImportDeclaration elements in the containing file of the given function, and
        // map them to their respective text.
        return (List) PsiTreeUtil.findChildrenOfType(function.getContainingFile(), JavaScriptImportDeclaration.class)
                .stream().map(PsiElement::getText).collect(Collectors.toList());
    }

    /**
     * Get a list of other methods in the same class or file.
     *
     * @param function the function to get the other methods from
     * @return a list of other methods in the same class or file
     */
    public static List<String> parseOtherMethods(JavaScriptFunction function) {
        // Initialize the list of other methods
        List<String> otherMethods = new ArrayList<>();

        // Check if the function is a class method
        if (isClassMethod(function)) {
            // If it is, get the class from the function
            getArkTsClass(function).ifPresent(arkTsClass -> {
                // Get the signatures of the other functions in the class
                List<String> list = PsiTreeUtil.findChildrenOfType(arkTsClass.getJavaScriptClass(), JavaScriptFunction.class)
                        .stream().filter(javaScriptFunction -> !function.equals(javaScriptFunction))
                        .map(ArkTsContextUtil::parseMethodSignature).toList();

                // Add it to the list of other methods
                otherMethods.addAll(list);
            });

            // Return the first 10 other methods
            if (otherMethods.size() > 10) {
                return otherMethods.subList(0, 10);
            }
            return otherMethods;
        }

        // Otherwise collect the other functions of the whole file
        otherMethods.addAll(PsiTreeUtil
                .findChildrenOfType(function.getContainingFile(), JavaScriptFunction.class).stream()
                .filter(javaScriptFunction -> !function.equals(javaScriptFunction))
                .map(ArkTsContextUtil::parseMethodSignature).toList());

        // Return the first 10 other methods
        if (otherMethods.size() > 10) {
            return otherMethods.subList(0, 10);
        }
        return otherMethods;
    }

    /**
     * Parses the method name from the given JavaScriptFunction.
     *
     * @param psiElement The JavaScriptFunction to parse.
     * @return The method name as a String.
     */
    public static String parseMethodName(PsiElement psiElement) {
        if (psiElement instanceof JavaScriptFunction function) {
            // The pattern variable has the static type JavaScriptFunction, so this calls the
            // overload below rather than this method again.
            return parseMethodName(function);
        } else if (psiElement instanceof JavaScriptFieldDefinition fieldDefinition) {
            JavaScriptIdentifierName identifierName = PsiTreeUtil
                    .findChildOfAnyType(fieldDefinition, JavaScriptIdentifierName.class);
            if (identifierName == null) {
                return "";
            }
            return identifierName.getText();
        }
        return "";
    }

    /**
     * Retrieves the name of the method from the given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to extract the method name from.
     * @return The name of the method, or an empty string if the method name cannot be determined.
     */
    public static String parseMethodName(JavaScriptFunction function) {
        // Checks if the function is a constructor declaration.
        if (function instanceof JavaScriptConstructorDeclaration) {
            // If it is, returns "constructor".
            return "constructor";
        }
        // Otherwise, finds the JavaScriptIdentifierName of the function.
        JavaScriptIdentifierName identifierName = PsiTreeUtil
                .findChildOfAnyType(function, JavaScriptIdentifierName.class);

        if (identifierName == null) {
            return "";
        }
        // Returns the text of the JavaScriptIdentifierName.
        return identifierName.getText();
    }

    /**
     * Returns the name of the enclosing class, interface or namespace of the given element, or an empty
     * string if none is found.
     *
     * @param function - The element to get the parent name from.
     * @return The name of the enclosing class, interface or namespace, or an empty string if none is found.
     */
    public static String getParentName(PsiElement function) {
        // Get the grandparent of the given element.
        PsiElement parent = function.getParent().getParent();

        // Check if the parent is a JavaScriptClassDeclaration.
        if (parent instanceof JavaScriptClassDeclaration) {
            // If it is, return its name.
            return ((JavaScriptClassDeclaration) parent).getName();
        } else if (parent instanceof JavaScriptClassExpression) {
            return ((JavaScriptClassExpression) parent).getName();
        } else if (parent instanceof JavaScriptEtsClassDeclaration) {
            // If it is a JavaScriptEtsClassDeclaration, return its name.
            return ((JavaScriptEtsClassDeclaration) parent).getName();
        } else if (parent instanceof JavaScriptNamespaceBodyImpl) {
            PsiElement namespaceBodyParent = parent.getParent();
            if (namespaceBodyParent instanceof JavaScriptNamespaceDeclarationImpl namespaceDeclaration) {
                return namespaceDeclaration.getName();
            }
        } else if (parent instanceof JavaScriptObjectTypeImpl) {
            PsiElement javaScriptObjectTypeImpl = parent.getParent();
            if (javaScriptObjectTypeImpl instanceof JavaScriptInterfaceDeclaration javaScriptInterfaceDeclaration) {
                return javaScriptInterfaceDeclaration.getName();
            }
        } else if (parent instanceof JavaScriptNamespaceElementImpl) {
            PsiElement namespaceBodyParent = parent.getParent().getParent();
            if (namespaceBodyParent instanceof JavaScriptNamespaceDeclarationImpl namespaceDeclaration) {
                return namespaceDeclaration.getName();
            }
        }

        // If we reach this point, no matching parent was found, so return an empty string.
        return "";
    }

    /**
     * Get the PsiElement of a JavaScript function that is valid for the given AnActionEvent.
     *
     * @param anActionEvent The AnActionEvent to get the function from.
     * @return An Optional containing the PsiElement of the function, or an empty Optional if the function is
     *         not valid.
     */
    public static Optional<PsiElement> getValidJavaScriptFunction(@NotNull AnActionEvent anActionEvent) {
        PsiElement method = null;
        try {
            // Get the PsiElement of the function
            if (getSelectedJavaScriptFunction(anActionEvent.getProject()).isPresent()) {
                method = getSelectedJavaScriptFunction(anActionEvent.getProject()).get();
            }

        } catch (MissingResourceException error) {
            // Log an error if the function is not found
            LogUtil.error("xtsGenerate : Function for ActionEvent not found.", error);
        }
        // Return an Optional containing the PsiElement of the function
        return Optional.ofNullable(method);
    }

    /**
     * Returns the currently selected JavaScript function in the given project.
     *
     * @param project Project to get the selected JavaScript function from.
     * @return Optional containing the selected JavaScript function, or an empty Optional if no function is
     *         selected.
     */
    private static Optional<PsiElement> getSelectedJavaScriptFunction(Project project) {

        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

        if (editor == null) {
            CommonUtil.notificationInfo(I18nBundle.message("open.editor.and.select.text.tip"), project);
            return Optional.empty();
        }
        // Get the selection model from the current text editor
        SelectionModel selectionModel = editor.getSelectionModel();
        // Get the start and end positions of the selection
        int start = selectionModel.getSelectionStart();
        int end = selectionModel.getSelectionEnd();
        // Get the current document from the editor
        Document document = editor.getDocument();
        // Get the PSI file from the document
        PsiFile psiFile = PsiDocumentManager.getInstance(Objects.requireNonNull(editor.getProject()))
                .getPsiFile(document);
        PsiElement element = Objects.requireNonNull(psiFile).findElementAt(start);

        PsiElement function = null;
        // Look for a function or a method signature at or around the selection.
        while (element != null && element.getTextOffset() <= end) {
            if (element instanceof JavaScriptFunction) {
                // Find the first function element
                function = element;
                break;
            }
            function = PsiTreeUtil.getParentOfType(element, JavaScriptFunction.class);
            if (function != null) {
                // Get the parent function element
                break;
            }
            function = PsiTreeUtil.getParentOfType(element, JavaScriptMethodSignature.class);
            if (function != null) {
                break;
            }
            element = element.getNextSibling();
        }
        // If no function was selected, return an empty optional
        if (function == null) {
            return Optional.empty();
        }
        // If nothing is selected or the function text does not contain the selected text, return
        // an empty optional
        String selectedText = selectionModel.getSelectedText();
        if (selectedText == null || !function.getText().trim().contains(selectedText.trim())) {
            return Optional.empty();
        }
        return Optional.of(function);
    }

    /**
     * Gets the name of the namespace that the given JavaScriptFunction belongs to.
     *
     * @param function The JavaScriptFunction to get the namespace name from.
     * @return The name of the namespace that the given JavaScriptFunction belongs to, or an empty string if it does not belong to a namespace.
     */
    public static String getNamespaceName(PsiElement function) {
        PsiElement parent = function.getParent().getParent();
        if (parent instanceof JavaScriptNamespaceBodyImpl) {
            PsiElement namespaceBodyParent = parent.getParent();
            if (namespaceBodyParent instanceof JavaScriptNamespaceDeclarationImpl namespaceDeclaration) {
                return namespaceDeclaration.getName();
            }
        } else if (parent instanceof JavaScriptNamespaceElementImpl) {
            PsiElement namespaceBodyParent = parent.getParent().getParent();
            if (namespaceBodyParent instanceof JavaScriptNamespaceDeclarationImpl namespaceDeclaration) {
                return namespaceDeclaration.getName();
            }
        }

        return "";
    }

    /**
     * Checks if the given JavaScriptFunction belongs to a namespace.
     *
     * @param function The JavaScriptFunction to check.
     * @return True if the function belongs to a namespace, false otherwise.
     */
    public static boolean isNamespace(PsiElement function) {
        String namespaceName = getNamespaceName(function);
        return !namespaceName.isEmpty();
    }

    /**
     * Get the constructor of a data type element.
     *
     * @param element the element to get the constructor from
     * @return the constructor of the element
     */
    public static String getDataTypeEleConstructor(PsiElement element) {
        if (!(element instanceof JavaScriptReferenceTypeImpl)) {
            return "";
        }
        List<JavaScriptReferenceTypeImpl> referenceBottomTypes = new ArrayList<>();
        // Get all the child elements of the given element
        List<JavaScriptReferenceTypeImpl> referenceTypes = PsiTreeUtil
                .findChildrenOfType(element, JavaScriptReferenceTypeImpl.class).stream().toList();

        // Check if the child elements are empty or not
        if (referenceTypes.isEmpty()) {
            // A reference type with no nested reference types is itself the only leaf; otherwise
            // only the innermost leaves, such as the T in Foo<T>, are resolved.
            referenceBottomTypes.add(((JavaScriptReferenceTypeImpl) element));
        } else {
            referenceBottomTypes = PsiTreeUtil.findChildrenOfType(element, JavaScriptReferenceTypeImpl.class).stream()
                    .filter(ArkTsContextUtil::isBottomType).toList();
        }

        if (referenceBottomTypes.isEmpty()) {
            return "";
        }

        List<PsiElement> customDataTypes = referenceBottomTypes.stream()
                .map(ArkTsContextUtil::getCustomDataType).filter(Objects::nonNull).toList();
        if (customDataTypes.isEmpty()) {
            return "";
        }
        // Map each child element to its constructor
        List<String> constructors = customDataTypes
                .stream().map(ArkTsContextUtil::getClassConstructor)
                .filter(constructor -> !constructor.isEmpty()).toList();
        // Check if the constructors are empty or not
        if (constructors.isEmpty()) {
            // A custom type was resolved, but none of its classes declare a constructor, so the
            // implicit no-argument form is reported.
            return "constructor()";
        }

        return constructors.get(0);
    }

    /**
     * Checks if a given PsiElement is a bottom type.
     *
     * @param element The PsiElement to check.
     * @return True if the PsiElement is a bottom type, false otherwise.
     */
    public static Boolean isBottomType(PsiElement element) {
        List<JavaScriptReferenceTypeImpl> referenceTypes =
                PsiTreeUtil.findChildrenOfType(element, JavaScriptReferenceTypeImpl.class).stream().toList();

        // Checks if the referenceTypes list is empty.
        return referenceTypes.isEmpty();
    }

    /**
     * Gets the custom data type from a given PsiElement.
     *
     * @param element The PsiElement to get the custom data type from.
     * @return The custom data type, or null if it cannot be found.
     */
    public static PsiElement getCustomDataType(PsiElement element) {
        PsiElement typeEle = element.getLastChild();
        return LSPRefactorUtil.getDefinitionElement(typeEle);
    }

    /**
     * Retrieves the constructor of the given class data type element.
     *
     * @param element the class data type element
     * @return the constructor of the class data type element, or an empty string if none is found
     */
    public static String getClassConstructor(PsiElement element) {

        List<JavaScriptClassElement> classDataTypes = getClassElement(element);

        // Find the first JavaScriptConstructorDeclaration that is part of
        // JavaScriptClassElement
        Optional<JavaScriptConstructorDeclaration> constructorDeclaration = classDataTypes.stream()
                .map(JavaScriptClassElement::getConstructorDeclaration).filter(Objects::nonNull).findFirst();

        // If JavaScriptConstructorDeclaration is present, return the text before
        // the first '{'
        if (constructorDeclaration.isPresent()) {
            String constructorStr = constructorDeclaration.get().getText();
            // Only the signature before the body is kept, for example "constructor(a: number)".
            return constructorStr.split("\\{")[0].trim();
        }

        return "";
    }

    /**
     * Gets the list of class elements for the given PsiElement.
     *
     * @param element The PsiElement for which to get the class elements.
     * @return The list of class elements for the given PsiElement.
     */
    public static List<JavaScriptClassElement> getClassElement(PsiElement element) {
        // Get the grandparent of the given element
        PsiElement parent = element.getParent().getParent();
        // Walks up from a resolved name through a method definition and a class element, if
        // present, to reach the class. Any other shape gives an empty list.
        if (parent instanceof JavaScriptMethodDefinitionImpl) {
            parent = parent.getParent();
        }
        if (parent instanceof JavaScriptClassElement) {
            parent = parent.getParent();
        }

        List<JavaScriptClassElement> classElements = new ArrayList<>();
        // Get the list of class declaration data types
        if (parent instanceof JavaScriptClassDeclaration classDeclaration) {
            classElements = classDeclaration.getClassElementList();
        } else if (parent instanceof JavaScriptClassExpression classExpression) {
            classElements = classExpression.getClassElementList();
        } else if (parent instanceof JavaScriptEtsClassDeclaration etsClassDeclaration) {
            classElements = etsClassDeclaration.getClassElementList();
        }
        return classElements;
    }

    /**
     * This function retrieves a list of CalleeEntry objects from a given PsiElement.
     *
     * @param function The PsiElement to be analyzed.
     * @return A list of CalleeEntry objects, representing the functions called by the input PsiElement.
     */
    public static List<CalleeEntry> getCalleeList(PsiElement function) {
        List<CalleeEntry> callees = new ArrayList<>();
        if (!(function instanceof JavaScriptFunction)) {
            return callees;
        }
        // Retrieves the callee nodes of the given JavaScriptFunction.
        Set<PsiElement> calleeInformation = getCalleeNode(((JavaScriptFunction) function));
        for (PsiElement callee : calleeInformation) {
            PsiElement calleeEle = LSPRefactorUtil.getDefinitionElement(callee);
            // A callee whose definition lies outside any function, such as a field, is skipped. A
            // null definition also gives null here and is skipped.
            JavaScriptFunction callFunc = PsiTreeUtil.getParentOfType(calleeEle, JavaScriptFunction.class);
            // If the callee definition is not inside a JavaScriptFunction, continue with the next callee.
            if (callFunc == null) {
                continue;
            }
            CalleeEntry calleeEntry = new CalleeEntry();
            calleeEntry.setConstructor(parseConstructor(callFunc));
            String paramTypeAndDefinition =  Constant.GSON.toJson(parseParamTypeAndDefinition(callFunc));
            calleeEntry.setParameterList(paramTypeAndDefinition);
            // Create a list of modifiers.
            List<String> modifierList = new ArrayList<>();
            if (isStatic(callFunc)) {
                modifierList.add("static");
            }

            String accessibility = getAccessibility(callFunc);
            if (!accessibility.isEmpty()) {
                modifierList.add(accessibility);
            }
            calleeEntry.setModifiers(modifierList);

            boolean isNamespace = isNamespace(callee);
            if (isNamespace) {
                calleeEntry.setClassName("");
                calleeEntry.setNamespaceName(getNamespaceName(callFunc));
            } else {
                calleeEntry.setClassName(parseClass(callFunc));
                calleeEntry.setNamespaceName("");
            }

            // These calls overwrite the class and namespace names set just above, so both are
            // always filled from callFunc whatever isNamespace returned.
            calleeEntry.setClassName(parseClass(callFunc));
            calleeEntry.setMethodName(parseMethodName(callFunc));
            calleeEntry.setNamespaceName(getNamespaceName(callFunc));
            Map<String, String> returnType = parseReturnTypeAndDefinition(callFunc);
            calleeEntry.setReturnType(Constant.GSON.toJson(returnType));
            String type = returnType.get("type");
            // A constructor is recorded only when the return type resolved to a class; it is the
            // constructor of the returned class.
            if (StringUtils.isNotBlank(type) && "class".equals(type)) {
                calleeEntry.setReturnTypeConstructor(getReturnTypeConstructor(callFunc));
            }
            if (callFunc.getContainingFile() != null) {
                calleeEntry.setFileName(callFunc.getContainingFile().getName());
            }
            callees.add(calleeEntry);
        }
        return callees;
    }

    /**
     * Returns a set of CalleeNodes representing the functions called by a given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to analyze.
     * @return A set of CalleeNodes.
     */
    public static Set<PsiElement> getCalleeNode(JavaScriptFunction function) {
        Set<PsiElement> calleeInformation = new HashSet<>();
        Map<String, Boolean> calleeInfoMap = new HashMap<>();
        // Find all JavaScriptCallExpression elements in the function
        PsiTreeUtil.findChildrenOfType(function, JavaScriptCallExpression.class)
                .forEach(expression -> {
            // Find all JavaScriptMemberExpressionImpl elements in the expression and add their identifying element
            // to the calleeInformation set if the member expression text is not already in the map.
                    PsiTreeUtil.findChildrenOfType(expression, JavaScriptMemberExpressionImpl.class)
                            .forEach(memberExp -> {
                                // The text key is checked before insertion so that different PSI
                                // nodes for the same call text add only one element to the set.
                                if (memberExp.getIdentifyingElement() != null
                                        && !calleeInfoMap.containsKey(memberExp.getText())) {
                                    calleeInformation.add(memberExp.getIdentifyingElement());
                                    calleeInfoMap.put(memberExp.getText(), true);
                                }
                            });
                });

        return calleeInformation;
    }

    /**
     * Get the return type of a given function.
     *
     * @param function The function to get the return type of.
     * @return The return type of the given function, as a string.
     */
    public static String getReturnTypeStr(PsiElement function) {
        Optional<PsiElement> returnTypeEle = getReturnTypeEle(function);
        if (returnTypeEle.isEmpty()) {
            return "";
        }
        return returnTypeEle.get().getText();
    }

    /**
     * Gets the return type constructor of a given function.
     *
     * @param function The function to get the return type constructor of.
     * @return The return type constructor of the given function.
     */
    public static String getReturnTypeConstructor(PsiElement function) {
        // Get the return type of the function
        Optional<PsiElement> returnTypeEle = getReturnTypeEle(function);
        if (returnTypeEle.isEmpty()) {
            return "";
        }

        // Get the constructor of the return type
        return getDataTypeEleConstructor(returnTypeEle.get());
    }

    /**
     * Returns the return type element of a given function.
     *
     * @param function - The function to get the return type element from.
     * @return Optional - An optional containing the return type element, if present.
     */
    public static Optional<PsiElement> getReturnTypeEle(PsiElement function) {
        // Get all the children of the given function and stream them.
        List<PsiElement> children = Arrays.stream(function.getChildren()).toList();
        for (PsiElement child : children) {
            // If the child is a JavaScriptTypeAnnotationImpl, get the return data type element from it.
            if (child instanceof JavaScriptTypeAnnotationImpl) {
                return getReturnDataTypeEle(child);
            }
        }
        return Optional.empty();
    }

    /**
     * This function parses the return data type of a given PsiElement.
     *
     * @param typeEle The PsiElement to be parsed.
     * @return The return data type of the given PsiElement.
     */
    public static Optional<PsiElement> getReturnDataTypeEle(PsiElement typeEle) {
        // Get the children of the given PsiElement.
        List<PsiElement> typeChildren = List.of(typeEle.getChildren());
        for (PsiElement typeChild : typeChildren) {
            // If the child is a white space or a colon, ignore it.
            if (typeChild instanceof PsiWhiteSpaceImpl || typeChild.getText().equals(":")) {
                continue;
            }
            // Otherwise, return the child.
            return Optional.of(typeChild);
        }
        return Optional.empty();
    }

    /**
     * Parses the fields of a given JavaScriptFunction and returns a Set of Strings.
     * The fields are parsed from the enclosing class or namespace.
     *
     * @param function The JavaScriptFunction to parse.
     * @return A Set of Strings containing the parsed fields.
     */
    public static Set<String> parseFieldsByFile(PsiElement function) {

        // Initialize an empty set to store the parsed fields.
        Set<String> fields = new LinkedHashSet<>();
        // Get the class element for the given JavaScriptFunction.
        JavaScriptClassElement callClz = PsiTreeUtil.getParentOfType(function, JavaScriptClassElement.class);
        JavaScriptNamespaceElementImpl callNamespace =
                PsiTreeUtil.getParentOfType(function, JavaScriptNamespaceElementImpl.class);
        if (callClz != null) {
            // Get the class data types for the given JavaScriptFunction.
            Optional<ArkTsClass> optional = getArkTsClass(function);
            if (optional.isPresent()) {
                ArkTsClass arkTsClass = optional.get();
                List<JavaScriptClassElement> classElements = arkTsClass.getClassElementList();

                // Keep only the field elements and collect their text.
                classElements.stream()
                        .filter(classElement -> classElement != null
                                && (classElement.getField() != null || classElement.getFieldDefinition() != null))
                        .forEach(classElement -> fields.add(classElement.getText()));
            }
        } else if (callNamespace != null) {
            @NotNull
            List<JavaScriptExportDeclaration> children = callNamespace.getExportDeclarationList();
            for (PsiElement child : children) {
                // Namespace exports are kept unless the export wraps a function; exported
                // variables, classes and enums count as fields.
                if (!(child.getLastChild() instanceof JavaScriptFunction)) {
                    fields.add(child.getText());
                }
            }
        }
        return fields;
    }

    /**
     * This function retrieves all the methods from a given PsiFile.
     *
     * @param file The PsiFile to be analyzed.
     * @return A list of JavaScriptFunction objects, representing all the methods in the PsiFile.
     */
    public static List<PsiElement> getAllMethodsByFile(PsiFile file) {
        // Find all the JavaScriptFunction objects in the file.
        Collection<JavaScriptFunction> functions = PsiTreeUtil.findChildrenOfType(file, JavaScriptFunction.class);
        // Return the list of functions, excluding the "JavaScriptAsyncMethodImpl" objects.
        return functions.stream().filter(func -> !(func instanceof JavaScriptAsyncMethodImpl)).collect(Collectors.toList());
    }

    /**
     * Get the text content of the given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to get the text content of.
     * @return The text content of the given JavaScriptFunction.
     */
    public static String getFunctionText(PsiElement function) {
        // Check if javaScriptFunction is null
        if (function == null) {
            LogUtil.error("javaScriptFunction is null , please check the info");
            return StringUtils.EMPTY;
        }
        // Get the text content of the javaScriptFunction
        String functionText = function.getText();
        // If javaScriptFunction is a JavaScriptMethod, set functionText to the parent text
        // content
        if (function instanceof JavaScriptMethod) {
            // Methods report the text of their parent element, and class functions are then
            // widened again to the enclosing class element text. Later steps override earlier
            // ones.
            functionText = function.getParent().getText();
        }
        // If javaScriptFunction is a class function, loop through its parent
        if (isClassFunction(function)) {
            PsiElement parent = function;
            while (parent != null) {
                if (parent instanceof JavaScriptClassElement) {
                    functionText = parent.getText();
                    break;
                }
                parent = parent.getParent();
            }
        }
        return functionText;
    }

    /**
     * Returns a list of other methods within the same class, or within the same file if the source method
     * is not located within a class.
     *
     * @param function the source method
     * @return a list of other methods within the same class or file
     */
    public static List<String> parseOtherMethodsByFile(PsiElement function) {
        // Initialize a list to store the other methods
        List<String> otherMethods = new ArrayList<>();

        // If the function is a class method, get the other methods within the class
        if (isClassMethod(function)) {
            // Get the class data type of the function
            getArkTsClass(function).ifPresent(arkTsClass -> {
                // Get the class elements of the class
                List<String> list = PsiTreeUtil.findChildrenOfType(arkTsClass.getJavaScriptClass(),
                                JavaScriptFunction.class).stream()
                        .filter(javaScriptFunction -> {
                    // An async method is wrapped by its method definition, so the wrapper is
                    // excluded as the "same" function; async wrappers are dropped everywhere to
                    // avoid listing a method twice.
                    if (function instanceof JavaScriptAsyncMethodImpl) {
                        return !javaScriptFunction.equals(function.getParent());
                    }
                    return !javaScriptFunction.equals(function);
                })
                        .filter(javaScriptFunction -> !(javaScriptFunction instanceof JavaScriptAsyncMethodImpl))
                        .map(ArkTsContextUtil::parseMethodSignature)
                        .toList();

                otherMethods.addAll(list);
            });
            return otherMethods;
        }

        // If the function is not a class method, get the other methods from the same file
        otherMethods.addAll(PsiTreeUtil
                .findChildrenOfType(function.getContainingFile(), JavaScriptFunction.class).stream()
                .filter(javaScriptFunction -> !function.equals(javaScriptFunction))
                .filter(javaScriptFunction -> !(javaScriptFunction instanceof JavaScriptAsyncMethodImpl))
                .map(ArkTsContextUtil::parseMethodSignature).toList());
        return otherMethods;
    }

    /**
     * Parses the source class constructor map from the given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to parse.
     * @return A map of the source class constructor, with the type, name, and definition.
     */
    public static Map<String, String> parseSourceClassConstructorMap(PsiElement function) {
        // Uses only the first declared constructor; with none, the map holds the implicit empty
        // constructor.
        Optional<ArkTsClass> optional = getArkTsClass(function);
        if (optional.isPresent()) {
            ArkTsClass arkTsClass = optional.get();
            List<JavaScriptClassElement> classElements = arkTsClass.getClassElementList();

            // Get the constructor from the class data type list.
            Optional<JavaScriptConstructorDeclaration> constructorDeclaration = classElements.stream()
                    .map(JavaScriptClassElement::getConstructorDeclaration).filter(Objects::nonNull).findFirst();

            // If the constructor is present, parse the type, name, and definition.
            if (constructorDeclaration.isPresent()) {
                JavaScriptConstructorDeclaration declaration = constructorDeclaration.get();

                // Get the type of the constructor.
                String type =
                        declaration.getTypeAnnotation() != null ? declaration.getTypeAnnotation().getText() : "";

                // Get the name of the constructor.
                String name = declaration.getName() != null ? declaration.getName() : "";

                // Get the definition of the constructor.
                String text = declaration.getText();

                // Return a map of the type, name, and definition.
                return Map.of("type", type, "name", name, "definition", text);
            }
        }
        // If no constructor is present, return a map with an empty type and name, and a default definition.
        return Map.of("type", "", "name", "", "definition", "constructor() {}");
    }

    /**
     * This function parses the parameter type and definition from the given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to parse.
     * @return The parameter type and definition as a List of Maps.
     */
    public static List<Map<String, String>> parseParamTypeAndDefinition(PsiElement function) {
        List<Map<String, String>> parametersDictList = new ArrayList<>();
        if (function instanceof JavaScriptFunction) {
            JavaScriptFunction scriptFunction = (JavaScriptFunction) function;

            // Get the parameter list of the given function.
            JavaScriptParameterList parameterList = scriptFunction.getParameterList();
            if (parameterList == null) {
                return parametersDictList;
            }

            // Get the parameter definitions from the parameter list.
            List<JavaScriptParameter> parameterDefinitions = parameterList.getParameterList();

            // Iterate through the parameter definitions.
            for (JavaScriptParameter parameterDefinition : parameterDefinitions) {
                Map<String, String> paramDef = getParameterDefinitionMap(function, parameterDefinition);
                parametersDictList.add(paramDef);
            }
        }
        if (function instanceof JavaScriptFieldDefinition) {
            JavaScriptFieldDefinition javaScriptFieldDefinition = (JavaScriptFieldDefinition) function;
            Set<JavaScriptParameter> javaScriptParameters = scriptFieldDefinitionParameter(javaScriptFieldDefinition);
            for (JavaScriptParameter javaScriptParameter : javaScriptParameters) {
                Map<String, String> parameterDefinitionMap = getParameterDefinitionMap(function, javaScriptParameter);
                parametersDictList.add(parameterDefinitionMap);
            }
        }
        return parametersDictList;
    }

    private static Map<String, String> getParameterDefinitionMap(PsiElement function,
            JavaScriptParameter parameterDefinition) {
        String type = "";
        String param = parameterDefinition.getText() == null ? "" : parameterDefinition.getText();
        String paramType = "";

        // Checks if the type is in the basic list.
        if (parameterDefinition.getTypeAnnotation() != null) {
            JavaScriptType paramDefinitionType = parameterDefinition.getTypeAnnotation().getType();
            if (paramDefinitionType != null) {
                paramType = getName(paramDefinitionType);
                // Matching ignores case with Locale.ROOT, so "String" and "string" both count as
                // basic, and the result does not depend on the default locale.
                if (BASIC_TYPE.contains(paramType.toLowerCase(Locale.ROOT))) {
                    type = "basic";
                }
            }
        }

        String typeName = paramType;
        // Type arguments are removed before the lookup, so "Array<Foo>" is resolved as "Array".
        // Promise unwrapping in getDefinitionFromImportFile therefore never applies on this path.
        if (typeName.contains("<")) {
            typeName = typeName.substring(0, typeName.indexOf("<"));
        }

        Pair<String, String> definitionAndType = getDefinitionFromImportFile(function, typeName);
        String definition = definitionAndType.getLeft();

        // When no definition is found, the parameter's own text (name, type and any default) is
        // used as the definition.
        if (definition.isEmpty()) {
            definition = parameterDefinition.getText();
        }
        if (!definitionAndType.getRight().isEmpty()) {
            type = definitionAndType.getRight();
        }
        // With neither a basic type nor a resolved type, the definition is cleared. An untyped
        // parameter thus reports an empty type and an empty definition.
        if (StringUtils.isBlank(type)) {
            definition = "";
        }

        return Map.of("type", type, "name", param, "definition", definition);
    }

    /**
     * Returns the definition and type of the given type name, parsed from the import file associated with the
     * given JavaScriptFunction.
     *
     * @param function JavaScriptFunction containing the type name
     * @param typeName Type name to be parsed
     * @return Pair containing the definition and type of the given type name
     */
    private static Pair<String, String> getDefinitionFromImportFile(PsiElement function, String typeName) {
        AtomicReference<String> definition = new AtomicReference<>("");
        AtomicReference<String> type = new AtomicReference<>("");
        PsiFile containingFile = function.getContainingFile();
        // Array markers are dropped before any lookup, so "Foo[]" resolves the same way as "Foo".
        String clzName = typeName.replace("[]", "");
        if (clzName.contains("<") && clzName.contains(">")) {
            // If the type is a Promise, use its type argument without the angle brackets

            if ("Promise".equals(clzName.substring(0, clzName.indexOf("<")))) {
                clzName = clzName.substring(clzName.indexOf("<") + 1, clzName.lastIndexOf(">"));
            }
        }

        String subClzName;
        if (clzName.contains(".")) {
            // If the type name contains a dot, extract the part before the dot as the class
            // name and the part after the dot as the sub-class name
            clzName = clzName.substring(0, clzName.indexOf("."));
            subClzName = typeName.substring(typeName.indexOf(".") + 1).replace("[]", "");
        } else {
            subClzName = clzName;
        }

        String finalTypeName = clzName;
        PsiTreeUtil.findChildrenOfType(containingFile, JavaScriptImportDeclaration.class).stream()
                .filter(Objects::nonNull).forEach(importDeclaration -> {
            // Iterate over all the import declarations in the containing file
            AtomicReference<String> imp = getImportOfType(importDeclaration, finalTypeName);
            // For a default import, getImportOfType returns the binding text whatever its name is,
            // so this equality check is the only filter that keeps other default imports out.
            if (!finalTypeName.equals(imp.get())) {
                return;
            }
            setDefFromFileByPath(function, definition, importDeclaration, subClzName, type);
        });
        // This runs after the import scan, and setDefByClz returns at once when an import already
        // set a definition or type, so imports take priority over the enclosing class and the
        // current file.
        setDefByClz(definition, function, finalTypeName, type);

        return Pair.of(definition.get(), type.get());
    }

    /**
     * Sets the definition from file by path.
     *
     * @param function          The JavaScriptFunction to get the definition from.
     * @param definition        The AtomicReference to store the definition.
     * @param importDeclaration The JavaScriptImportDeclaration to get the file path from.
     * @param subClzName        The String to store the sub class name.
     * @param type              The AtomicReference to store the type.
     */
    private static void setDefFromFileByPath(PsiElement function,
                                             AtomicReference<String> definition,
                                             JavaScriptImportDeclaration importDeclaration,
                                             String subClzName,
                                             AtomicReference<String> type) {
        PsiFile containingFile = function.getContainingFile();
        Project project = function.getProject();

        // Get the file path from the JavaScriptImportDeclaration
        JavaScriptFromClause fromClause = importDeclaration.getFromClause();
        String canonicalPath = containingFile.getVirtualFile().getParent().getCanonicalPath();
        if (fromClause == null || fromClause.getImportSpecifier() == null) {
            return;
        }
        // Only single quotes are removed, so a double-quoted module specifier keeps its quotes and
        // will not resolve to a file.
        String replace = fromClause.getImportSpecifier().getStringLiteral().getText().replace("'", "");
        String[] split = replace.split("/");
        StringBuilder path = new StringBuilder();
        // Process each "from" string
        for (String fromStr : split) {
            // The check runs again on each segment because each ".." shortens canonicalPath. Once
            // no '/' is left, a ".." is appended as a literal segment instead of climbing further.
            boolean isValidPath = canonicalPath != null
                    && !"/".equals(canonicalPath)
                    && canonicalPath.contains("/");
            // Set the path by the type of "from" string
            if ("..".equals(fromStr) && isValidPath) {
                canonicalPath = canonicalPath.substring(0, canonicalPath.lastIndexOf("/"));
            } else if (!(".".equals(fromStr) && isValidPath)) {
                path.append("/").append(fromStr);
            }
        }

        // Combine the canonical path and the from string
        String fileStr = canonicalPath + path.toString();
        try {
            // Look for the imported file as a .ts or an .ets file
            File tsFile = new File(fileStr + ".ts");
            VirtualFile tsVirtualFile = FileUtils.getVirtualFile(tsFile, false);
            File etsFile = new File(fileStr + ".ets");
            VirtualFile etsVirtualFile = FileUtils.getVirtualFile(etsFile, false);
            // A .ts file takes priority over an .ets file with the same base name; the .ets one is
            // used only when no .ts file exists.
            if (tsVirtualFile != null) {
                // If a .ts file exists, look up the definition there
                setDefFromFile(definition, project, subClzName, tsVirtualFile, type);
            } else if (etsVirtualFile != null) {
                // Otherwise look up the definition in the .ets file
                setDefFromFile(definition, project, subClzName, etsVirtualFile, type);
            }
        } catch (Exception e) {
            LogUtil.error("virtual file error", e);
        }
    }

    private static void setDefByClz(AtomicReference<String> definition,
                                    PsiElement function,
                                    String finalTypeName,
                                    AtomicReference<String> type) {
        // Both the import lookup and this method write into the same references, so an earlier
        // result must not be overwritten here.
        if (!definition.get().isEmpty() || !type.get().isEmpty()) {
            return;
        }
        getArkTsClass(function).ifPresent(clz -> {
            // The enclosing class wins only if no later match in the file replaces it, because
            // setDefFromFile below runs on the same references without checking them first.
            if (finalTypeName.equals(clz.getName())) {
                type.set("class");
                definition.set(clz.getJavaScriptClass().getText());
            }
        });
        VirtualFile virtualFile = FileUtils.getVirtualFile(function.getContainingFile());
        setDefFromFile(definition, function.getProject(), finalTypeName, virtualFile, type);
        // An unresolved or basic type ends with the bare type name as its definition. This
        // replaces the whole file text that setDefFromFile stores before it finds a matching
        // declaration.
        if (type.get().isEmpty() || type.get().equals("basic")) {
            definition.set(finalTypeName);
        }

    }

    private static AtomicReference<String> getImportOfType(JavaScriptImportDeclaration importDeclaration, String finalTypeName) {
        AtomicReference<String> imp = new AtomicReference<>("");
        if (importDeclaration.getNamedImports() != null) {
            List<JavaScriptImportedBinding> importedBindingList = importDeclaration.getNamedImports().getImportedBindingList();
            importedBindingList.forEach(binding -> {
                if (finalTypeName.equals(binding.getText())) {
                    imp.set(binding.getText());
                }
            });
        } else if (importDeclaration.getImportedBinding() != null && importDeclaration.getFromClause() != null) {
            imp.set(importDeclaration.getImportedBinding().getText());
        }
        return imp;
    }

    /**
     * This function sets the definition and type of a given class name from a given imported file.
     *
     * @param definition  Reference to the definition of the class.
     * @param project     The project in which the file is located.
     * @param clzName     The name of the class.
     * @param virtualFile The file to search in.
     * @param type        Reference to the type of the class.
     */
    private static void setDefFromFile(AtomicReference<String> definition, Project project,
                                       String clzName, VirtualFile virtualFile, AtomicReference<String> type) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);

        if (psiFile == null || !psiFile.isValid()) {
            return;
        }
        // Update the definition to the content of psifile
        definition.set(psiFile.getText());

        // Find all children of the psifile that match the given class names
        PsiTreeUtil.findChildrenOfAnyType(psiFile, JavaScriptInterfaceDeclaration.class,
                JavaScriptClassDeclaration.class, JavaScriptClassExpression.class, JavaScriptEtsClassDeclaration.class,
                JavaScriptFunctionDeclaration.class, JavaScriptEnumDeclaration.class,
                JavaScriptTypeAliasDeclaration.class, JavaScriptFieldDefinition.class)
                .forEach(child -> {
                    if (child == null) {
                        return;
                    }
                    String name = child.getName();
                    if (name != null && name.equals(clzName)) {
                        // get a class of the type of this child
                        type.set(parseType(child));
                        // Update the definition by the text of this child
                        definition.set(child.getText());
                        // Returning only ends this lambda call, so iteration goes on and the last
                        // declaration with a matching name wins.
                        return;
                    }
                });
    }

    /**
     * Returns the type of a JavaScriptNamedElement.
     *
     * @param element The JavaScriptNamedElement to parse.
     * @return The type of the JavaScriptNamedElement.
     */
    private static String parseType(JavaScriptNamedElement element) {
        // Check if the element is an interface declaration.
        if (element instanceof JavaScriptInterfaceDeclaration) {
            return "interface";
            // Check if the element is a class declaration, class expression, or ets class declaration.
        } else if (element instanceof JavaScriptClassDeclaration || element instanceof JavaScriptClassExpression ||
                element instanceof JavaScriptEtsClassDeclaration) {
            return "class";
            // Check if the element is an enum declaration.
        } else if (element instanceof JavaScriptEnumDeclaration) {
            return "enum";
            // Check if the element is a function declaration.
        } else if (element instanceof JavaScriptFunctionDeclaration) {
            return "function";
            // Check if the element is a type alias declaration.
        } else if (element instanceof JavaScriptTypeAliasDeclaration) {
            return "type";
            // Check if the element is a field definition.
        } else if (element instanceof JavaScriptFieldDefinition) {
            return "field";
        }
        // Otherwise, return basic type
        return "basic";
    }

    /**
     * Parse the return type and definition of a given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to parse.
     * @return A Map containing the type, name, and definition of the JavaScriptFunction's return type.
     */
    public static Map<String, String> parseReturnTypeAndDefinition(PsiElement function) {
        String type = "";
        // Name of the return type
        String name = "";
        // Get the method type of the function
        JavaScriptType methodType = getMethodType(function);
        String definition;
        if (methodType != null) {
            if (methodType instanceof JavaScriptReferenceTypeImpl) {
                // If the methodType is a JavaScriptReferenceTypeImpl, get the result string
                name = getResultString((JavaScriptReferenceTypeImpl) methodType);
            }
            if (StringUtils.isBlank(name)) {
                name = getName(methodType);
            }

            Pair<String, String> definitionFromImportFile = getDefinitionFromImportFile(function, name);
            if (!definitionFromImportFile.getLeft().isEmpty()) {
                // If the definition is not empty, set it to the definition from the
                // importFile
                definition = definitionFromImportFile.getLeft();
            } else {
                definition = methodType.getText();
            }
            if (!definitionFromImportFile.getRight().isEmpty()) {
                type = definitionFromImportFile.getRight();
            } else {
                // A return type that resolves through no import or class is reported as "basic".
                type = "basic";
            }
        } else {
            // Without an explicit or predicted return type, the type stays "" and the name comes
            // from the first type annotation child, if any.
            name = getReturnTypeStr(function);
            definition = getReturnTypeConstructor(function);

        }

        return Map.of("type", type, "name", name, "definition", definition);
    }

    /**
     * Retrieves the name of the given JavaScriptType.
     *
     * @param scriptType The JavaScriptType to get the name from.
     * @return The name of the given JavaScriptType.
     */
    private static String getName(JavaScriptType scriptType) {
        String name = "";
        if (scriptType instanceof JavaScriptUnionType) {
            // Finds the first child of type JavaScriptReferenceTypeImpl
            JavaScriptReferenceTypeImpl childOfAnyType =
                    PsiTreeUtil.getChildOfAnyType(scriptType,
                            JavaScriptReferenceTypeImpl.class);
            if (childOfAnyType != null) {
                name = childOfAnyType.getText();
            }
        } else if (scriptType instanceof JavaScriptReferenceTypeImpl) {
            name = getResultString((JavaScriptReferenceTypeImpl) scriptType);
        }

        if (StringUtils.isBlank(name)) {
            name = scriptType.getText();
        }
        return name;
    }

    /**
     * This method returns the name of the first type argument of a given JavaScriptReferenceTypeImpl.
     *
     * @param scriptType The JavaScriptReferenceTypeImpl to get the type argument from.
     * @return The name of the first type argument, or an empty string if there is none.
     */
    private static String getResultString(JavaScriptReferenceTypeImpl scriptType) {
        String name = "";
        JavaScriptTypeArguments typeArguments = scriptType.getTypeArguments();
        if (typeArguments != null) {
            // Only the first type argument is used, so "Promise<Foo>" gives "Foo" and "Map<K, V>"
            // gives "K". Without type arguments the result is "".
            List<JavaScriptType> javaScriptTypes = typeArguments.getTypeArgumentList().getTypeList().stream().toList();
            if (!javaScriptTypes.isEmpty()) {
                JavaScriptType resultScriptType = javaScriptTypes.get(0);
                name = getName(resultScriptType);
            }
        }
        return name;
    }

    /**
     * Parses the fieldUse information from a given JavaScriptFunction.
     *
     * @param function The JavaScriptFunction to be parsed.
     * @return A List of Maps containing the fieldUse information.
     */
    public static List<Map<String, String>> parseFieldUse(PsiElement function) {
        List<Map<String, String>> fieldUses = new ArrayList<>();
        // find enum or const
        Map<String, String> enumMap = PsiTreeUtil.findChildrenOfType(function, JavaScriptPrimaryExpression.class)
                .stream()
                .map(LSPRefactorUtil::getDefinitionElement)
                .filter(Objects::nonNull)
                .distinct()
                .map(PsiElement::getContext)
                .filter(Objects::nonNull)
                .map(PsiElement::getContext)
                .filter(candidate -> candidate instanceof JavaScriptEnumDeclaration)
                .map(candidate -> (JavaScriptEnumDeclaration) candidate)
                // Several members of the same enum lead to the same enum declaration
                .collect(Collectors.toMap(NavigationItem::getName, PsiElement::getText, (first, second) -> first));
        if (!enumMap.isEmpty()) {
            enumMap.forEach((key, value) -> {
                fieldUses.add(Map.of("type", "enum", "name", key,
                        "definition", value));
            });
        }
        Map<String, JavaScriptIdentifierName> identifierNameMap = new HashMap<>();
        PsiTreeUtil.findChildrenOfType(function, JavaScriptPrimaryExpression.class)
                .stream()
                .map(LSPRefactorUtil::getDefinitionElement)
                .filter(Objects::nonNull)
                .distinct()
                .map(PsiElement::getContext)
                .filter(Objects::nonNull)
                .filter(candidate -> candidate instanceof JavaScriptIdentifierName)
                .map(candidate -> (JavaScriptIdentifierName) candidate)
                .forEach(javaScriptIdentifierName -> {
                    // Later identifiers with the same name replace earlier ones, so each name
                    // keeps one declaration.
                    identifierNameMap.put(javaScriptIdentifierName.getName(), javaScriptIdentifierName);
                });
        for (Map.Entry<String, JavaScriptIdentifierName> entry : identifierNameMap.entrySet()) {
            PsiElement context = entry.getValue().getContext();
            // Only names declared by a variable declaration count as constants. The declaration
            // three levels up is skipped when its text already appears in the function body, which
            // is the case for locals.
            if (!(context instanceof JavaScriptVariableDeclarationImpl)) {
                continue;
            }
            PsiElement contextContext = context.getContext();
            if (contextContext == null) {
                continue;
            }
            PsiElement psiElement = contextContext.getContext();
            if (psiElement == null) {
                continue;
            }
            String elementText = psiElement.getText();
            String functionText = function.getText();
            if (StringUtils.isNotBlank(elementText) && !functionText.contains(elementText)) {
                fieldUses.add(Map.of("type", "const", "name", entry.getKey(),
                        "definition", elementText));
            }
        }
        return fieldUses;
    }

    private static JavaScriptType getMethodType(PsiElement function) {
        JavaScriptType methodType = null;
        // A type annotation takes priority over a predicted type. Other function kinds, such as
        // constructors and arrow functions, give null.
        if (function instanceof JavaScriptMethodDefinitionImpl methodDefinition) {
            if (methodDefinition.getTypeAnnotation() != null) {
                methodType = methodDefinition.getTypeAnnotation().getType();
            } else if (methodDefinition.getTypePredict() != null) {
                methodType = methodDefinition.getTypePredict().getType();
            }
        } else if (function instanceof JavaScriptAsyncMethodImpl asyncMethod) {
            if (asyncMethod.getTypeAnnotation() != null) {
                methodType = asyncMethod.getTypeAnnotation().getType();
            } else if (asyncMethod.getTypePredict() != null) {
                methodType = asyncMethod.getTypePredict().getType();
            }
        } else if (function instanceof JavaScriptFunctionDeclaration functionDecl) {
            if (functionDecl.getTypeAnnotation() != null) {
                methodType = functionDecl.getTypeAnnotation().getType();
            } else if (functionDecl.getTypePredict() != null) {
                methodType = functionDecl.getTypePredict().getType();
            }
        }
        return methodType;
    }

    /**
     * Parse the context information of the given function and return an ArkTsContextInfo.
     *
     * @param function JavaScriptFunction to parse the context information from.
     * @return ArkTsContextInfo containing the parsed context information.
     */
    public static ArkTsContextInfo parseContextInfo(PsiElement function) {
        ArkTsContextInfo arkTsContextInfo = new ArkTsContextInfo();
        // Any exception in a step leaves the info partly filled. The fields set before the failure
        // are kept and returned.
        try {
            arkTsContextInfo.setCode(function.getText());
            arkTsContextInfo.setCls(parseClass(function));

            arkTsContextInfo.setFields(new ArrayList<>(parseFieldsByFile(function)));

            arkTsContextInfo.setParametersDefinitions(new ArrayList<>(parseParameters(function)));

            arkTsContextInfo.setSourceMethodSignature(parseMethodSignature(function));

            arkTsContextInfo.setSourceClassConstructor(parseConstructor(function));

            arkTsContextInfo.setSourceFileImportInfo(Constant.GSON.toJson(parseImportInfo(function)));

            arkTsContextInfo.setOtherFunctions(parseOtherMethodsByFile(function));

            arkTsContextInfo.setSourceMethodName(parseMethodName(function));

            // This calls parseFieldsByFile a second time, so the PSI walk runs twice. The same
            // fields end up here as JSON and in setFields as a list.
            arkTsContextInfo.setVariableFields(Constant.GSON.toJson(parseFieldsByFile(function)));

            arkTsContextInfo.setIsStaticMethod(isStatic(function));

            arkTsContextInfo.setIsPrivateMethod(getAccessibility(function).equals("private"));

            arkTsContextInfo.setIsSingleton(isSingleton(function));

            arkTsContextInfo.setIsClassMethod(isClassMethod(function));

            arkTsContextInfo.setTestClassContext(getTestClassContext(function));

            // namespace
            arkTsContextInfo.setNamespace(getNamespaceName(function));
            arkTsContextInfo.setIsNamespace(isNamespace(function));

            List<CalleeEntry> calleeEntries = getCalleeList(function);
            arkTsContextInfo.setCallees(calleeEntries);

            arkTsContextInfo.setSourceMethodCodeFormat(getFunctionText(function));

            arkTsContextInfo.setReturnTypeConstructor(getReturnTypeConstructor(function));

            arkTsContextInfo.setCalleeList(Constant.GSON.toJson(calleeEntries));

            // Reports the parent text, for example the method definition wrapping the function
            // node, so modifiers are included.
            String testCode = function.getParent() != null ? function.getParent().getText() : function.getText();
            arkTsContextInfo.setTestCode(testCode);

            arkTsContextInfo.setSourceClassConstructors(parseConstructors(function));

            arkTsContextInfo.setSourceCalleeSignatures(parseCalleeInformation(function));

            arkTsContextInfo.setSourceMethodParameterConstructors(
                    Constant.GSON.toJson(parseSourceMethodParameterConstructors(function)));

            arkTsContextInfo.setSourceMethodBranchInstructs(PathCollector.collectPaths(function));

            String testFilePath =
                    ArkTsFileUtil.getTestFileUrl(function, arkTsContextInfo.getSourceMethodName());
            arkTsContextInfo.setTestFilePath(testFilePath);
            arkTsContextInfo.setLanguage(Language.ARKTS.getValue());
            arkTsContextInfo.setIde(IdeNameEnum.DEVECO.getName());
            arkTsContextInfo.setSourceClassConstructorMap(parseSourceClassConstructorMap(function));
            arkTsContextInfo.setParamTypeAndDefinition(parseParamTypeAndDefinition(function));
            arkTsContextInfo.setReturnTypeAndDefinition(parseReturnTypeAndDefinition(function));
            arkTsContextInfo.setUsedFields(parseFieldUse(function));
            return arkTsContextInfo;
        } catch (Exception e) {
            LogUtil.error("extract ArkTsContextInfo error", e);
        }
        return arkTsContextInfo;
    }

    /**
     * Parses the given {@link PsiElement} to get the constructors associated with it.
     *
     * @param function The {@link PsiElement} to parse.
     * @return A list of strings representing the constructors associated with the given {@link PsiElement}.
     */
    public static List<String> parseConstructors(PsiElement function) {
        List<String> constructors = new ArrayList<>();
        // Check if the given psiElement is null.
        if (function == null) {
            return constructors;
        }

        // Parse the psiElement to get the constructor.
        String constructorString = parseConstructor(function);

        // If the constructor string is not empty, add it to the list of constructors.
        if (StringUtils.isNotEmpty(constructorString)) {
            constructors.add(constructorString);
        }
        return constructors;
    }
}
