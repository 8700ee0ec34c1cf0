/*
 * Resolves an identifier at a given line of either the test file or the source file to its class,
 * method or variable declaration, and records the declaration text, class path, package path,
 * modifiers, a signature and a type tag in taskParameters. execute copies the request values from
 * xmlParser into fields, picks the file, asks PsiFileUtil for the identifier kind and lets
 * handleVariableType dispatch to one find method, which reads those fields and fills the shared
 * map. A copy of the finished map is then stored in the workflow context under its signature,
 * where ContextRetrieveInContextTool later looks it up by snippet name.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.PsiFileUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiVariable;
import com.intellij.refactoring.introduceParameter.Util;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ContextRetrieveInCodeSnippetsTool extends AbstractTool {
    /**
     * Request state set by execute and read by the find methods, so those methods depend on
     * execute having filled it first.
     */
    protected Project project;
    protected int lineNum;
    protected String identifierName;
    protected String codeSnippetsName;
    protected PsiFile psiFile;

    @Override
    public Map<String, Object> execute() {
        this.project = xmlParser.getProject();
        this.lineNum = xmlParser.getLineNum();
        this.identifierName = xmlParser.getIdentifierName();
        // search the test file or the source file, depending on the requested snippet
        this.psiFile = "test_code".equals(xmlParser.getCodeSnippetsName())
            ? xmlParser.getTestFile()
            : WorkFlowContext.getInstance(xmlParser.getProject()).getSourceFile();
        // The returned kind is matched against "class", "variable" and "method"; for any other
        // value no declaration data is added, and only the three request fields below reach a
        // fresh map.
        String variableType = PsiFileUtil.determineIdentifierType(identifierName, lineNum, psiFile);
        handleVariableType(variableType);
        taskParameters.put("identifier_name", this.identifierName);
        taskParameters.put("code_snippets_name", xmlParser.getCodeSnippetsName());
        taskParameters.put("tool_result_scene", "context_retrieve_in_code_snippets");
        // Stores a copy so later changes to taskParameters do not alter the recorded entry; if no
        // find method set a signature, String.valueOf makes the key the text "null".
        WorkFlowContext.getInstance(project).getPreviousSignatures()
            .put(String.valueOf(taskParameters.get("signature")), new HashMap<>(taskParameters));
        return taskParameters;
    }

    /**
     * The checks are independent, but one kind string can match only one of them, so at most one
     * find method runs per call.
     */
    void handleVariableType(String variableType) {
        if (variableType.equals("class")) {
            findClassDeclaration();
        }
        if (variableType.equals("variable")) {
            findVariableDeclaration();
        }
        if (variableType.equals("method")) {
            findMethodDeclaration();
        }
    }

    void findMethodDeclaration() {
        // Leaves the map unchanged when no method is found at the line.
        Optional<PsiMethod> psiMethodOptional = PsiFileUtil.findMethod(psiFile, lineNum, identifierName);
        if (psiMethodOptional.isPresent()) {
            PsiMethod psiMethod = psiMethodOptional.get();
            taskParameters.put("content", psiMethod.getText());
            PsiClass containingClass = psiMethod.getContainingClass();
            // A method outside any class gets an empty class path, which getPackagePath turns into
            // an empty package path; a class without a qualified name, such as an anonymous one,
            // yields null, so both path keys are skipped and the signature starts with "null".
            String classPath = containingClass != null
                ? containingClass.getQualifiedName()
                : "";
            if (classPath != null) {
                String packagePath = getPackagePath(classPath);
                taskParameters.put("class_path", classPath);
                taskParameters.put("package_path", packagePath);
            }
            PsiParameter[] parameters = psiMethod.getParameterList().getParameters();
            String params = Arrays.stream(parameters)
                .map(param -> {
                    String paramType = param.getType().getPresentableText();
                    String paramName = param.getName();
                    return paramType + " " + paramName;
                })
                .collect(Collectors.joining(", "));
            String modifiers = getModifier(psiMethod.getModifierList());
            taskParameters.put("modifier", modifiers);
            // Parameter types use short names, for example class com.example.Foo and method
            // bar(int count, List<String> names) give com.example.Foo::bar(int count, List<String>
            // names).
            taskParameters.put("signature", classPath + "::" + identifierName + "(" + params + ")");
            taskParameters.put("type", "method");
        }
    }

    void findClassDeclaration() {
        Optional<PsiClass> psiClassOptional = PsiFileUtil.findClass(psiFile, lineNum, identifierName);
        if (psiClassOptional.isPresent()) {
            PsiClass psiClass = psiClassOptional.get();
            taskParameters.put("content", psiClass.getText());
            String className = psiClass.getQualifiedName();
            if (className != null) {
                String packagePath = getPackagePath(className);
                taskParameters.put("class_path", className);
                taskParameters.put("package_path", packagePath);
            }
            // Unlike methods and variables, the raw source text of the modifier list is stored
            // here rather than the keyword list built by getModifier.
            PsiModifierList modifierList = psiClass.getModifierList();
            String modifiers = modifierList != null
                ? modifierList.getText()
                : "";
            taskParameters.put("modifier", modifiers);
            // The signature is the qualified name alone and is null for a class without one.
            taskParameters.put("signature", className);
            taskParameters.put("type", "class");
        }
    }

    void findVariableDeclaration() {
        Optional<PsiVariable> psiVariableOptional = PsiFileUtil.findVariable(psiFile, lineNum, identifierName);
        if (psiVariableOptional.isPresent()) {
            PsiVariable psiVariable = psiVariableOptional.get();
            taskParameters.put("content", psiVariable.getText());
            // A class path and signature are built only when the declaration's navigation element
            // is itself a variable; otherwise the signature stays empty.
            PsiElement navigationElement = psiVariable.getNavigationElement();
            String signature = "";
            if (navigationElement instanceof PsiVariable) {
                PsiFile containingFile = navigationElement.getContainingFile();
                Optional<PsiClass> optionalPsiClass = PsiClassUtil.getMainClass(containingFile);
                // Returning here leaves content in the map but no signature or type, so execute
                // stores the entry under the key "null".
                if (optionalPsiClass.isEmpty()) {
                    return;
                }
                PsiClass containingClass = optionalPsiClass.get();
                // The path comes from the main class of the file holding the declaration, falling
                // back to its simple name when it has no qualified name.
                String classPath = containingClass.getQualifiedName() != null
                    ? containingClass.getQualifiedName()
                    : containingClass.getName();
                if (classPath != null) {
                    String packagePath = getPackagePath(classPath);
                    taskParameters.put("class_path", classPath);
                    taskParameters.put("package_path", packagePath);
                }
                PsiMethod containingMethod = Util.getContainingMethod(psiVariable);
                // Fields are checked first so they never get a method part; for example count in
                // com.example.Foo gives com.example.Foo::count as a field and
                // com.example.Foo::run::count as a local in run.
                if (psiVariable instanceof PsiField) {
                    signature = classPath + "::" + identifierName;
                } else if (containingMethod != null) {
                    String methodName = containingMethod.getName();
                    signature = classPath + "::" + methodName + "::" + identifierName;
                } else {
                    signature = classPath + "::" + identifierName;
                }
            }
            // When the variable has no modifier list the modifier key is not written at all.
            PsiModifierList modifierList = psiVariable.getModifierList();
            if (modifierList != null) {
                String modifiers = getModifier(modifierList);
                taskParameters.put("modifier", modifiers);
            }
            taskParameters.put("signature", signature);
            taskParameters.put("type", "variable");
        }
    }

    private static String getPackagePath(String classPath) {
        // Cuts at the last dot, so com.example.Foo gives com.example.
        int lastIndex = classPath.lastIndexOf('.');
        // classes in the default package have no package path
        return lastIndex < 0 ? "" : classPath.substring(0, lastIndex);
    }

    /**
     * Checks eleven keywords in a fixed order and joins the matches with spaces, so source order
     * is not kept: static public is reported as public static, and a list with none of them gives
     * an empty string.
     */
    private static String getModifier(PsiModifierList modifierList) {
        List<String> modifiers = new ArrayList<>();
        if (modifierList.hasModifierProperty("public")) {
            modifiers.add("public");
        }
        if (modifierList.hasModifierProperty("private")) {
            modifiers.add("private");
        }
        if (modifierList.hasModifierProperty("protected")) {
            modifiers.add("protected");
        }
        if (modifierList.hasModifierProperty("static")) {
            modifiers.add("static");
        }
        if (modifierList.hasModifierProperty("final")) {
            modifiers.add("final");
        }
        if (modifierList.hasModifierProperty("abstract")) {
            modifiers.add("abstract");
        }
        if (modifierList.hasModifierProperty("native")) {
            modifiers.add("native");
        }
        if (modifierList.hasModifierProperty("synchronized")) {
            modifiers.add("synchronized");
        }
        if (modifierList.hasModifierProperty("transient")) {
            modifiers.add("transient");
        }
        if (modifierList.hasModifierProperty("volatile")) {
            modifiers.add("volatile");
        }
        if (modifierList.hasModifierProperty("default")) {
            modifiers.add("default");
        }
        return String.join(" ", modifiers.toArray(new String[0]));
    }
}
