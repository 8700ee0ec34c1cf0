/*
 * Stand-in for the code agent tool library's code lookup tool (com.huaweicloud.devspore.tools.jetbrains), which no
 * registry serves: answers from the project's Java PSI (call from a read action) the definition of an identifier, the
 * calls a method makes (with the callees' code where they resolve) and the test methods that call a method.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MethodInfoTool {
    private static final int MAX_TEXT = 6000;

    /** What to look up. */
    public enum Type {
        RESOLVEIDENTIFIERDEFINITION,
        RESOLVECALLEECALLCHAIN,
        RESOLVETESTCALLERS
    }

    /** The lookup: its type, the file, and the method signature or identifier name. */
    public static class CodeEntityRequest {
        private Type type;

        private String filePath;

        private String methodSignature;

        private String symbolName;

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getMethodSignature() {
            return methodSignature;
        }

        public void setMethodSignature(String methodSignature) {
            this.methodSignature = methodSignature;
        }

        public String getSymbolName() {
            return symbolName;
        }

        public void setSymbolName(String symbolName) {
            this.symbolName = symbolName;
        }
    }

    /** The answer, "" when nothing is found. */
    public String searchCodeMessage(CodeEntityRequest request, Project project) {
        PsiFile file = psiFile(request.filePath, project);
        String name = request.symbolName;
        if ((name == null || name.isBlank()) && request.methodSignature != null) {
            int paren = request.methodSignature.indexOf('(');
            name = (paren < 0 ? request.methodSignature : request.methodSignature.substring(0, paren)).trim();
        }
        if (file == null || name == null || name.isBlank() || request.type == null) {
            return "";
        }
        switch (request.type) {
            case RESOLVEIDENTIFIERDEFINITION:
                return definition(file, name);
            case RESOLVECALLEECALLCHAIN:
                return callees(file, name, request.methodSignature);
            default:
                return testCallers(project, name);
        }
    }

    private static PsiFile psiFile(String filePath, Project project) {
        if (filePath == null || filePath.isBlank()) {
            return null;
        }
        Path path = FileTools.resolve(filePath, project);
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/'));
        return virtualFile == null ? null : PsiManager.getInstance(project).findFile(virtualFile);
    }

    private static String definition(PsiFile file, String name) {
        for (PsiNamedElement element : PsiTreeUtil.findChildrenOfType(file, PsiNamedElement.class)) {
            if (name.equals(element.getName()) && (element instanceof PsiClass || element instanceof PsiMethod
                || element instanceof PsiField)) {
                return clip(element.getText());
            }
        }
        for (PsiJavaCodeReferenceElement reference : PsiTreeUtil.findChildrenOfType(file,
            PsiJavaCodeReferenceElement.class)) {
            if (name.equals(reference.getReferenceName())) {
                PsiElement target = reference.resolve();
                if (target != null && target.getContainingFile() != null) {
                    return clip(target.getText());
                }
            }
        }
        return "";
    }

    private static String callees(PsiFile file, String name, String signature) {
        PsiMethod method = findMethod(file, name, signature);
        if (method == null || method.getBody() == null) {
            return "";
        }
        Set<String> lines = new LinkedHashSet<>();
        for (PsiMethodCallExpression call : PsiTreeUtil.findChildrenOfType(method.getBody(),
            PsiMethodCallExpression.class)) {
            PsiMethod callee = call.resolveMethod();
            if (callee == null) {
                lines.add("- " + call.getMethodExpression().getText() + "(...)");
                continue;
            }
            PsiClass owner = callee.getContainingClass();
            String header = "- " + (owner == null ? "" : owner.getName() + ".") + callee.getName()
                + parameterTypes(callee);
            boolean inProject = callee.getContainingFile() != null && callee.getContainingFile().getVirtualFile() != null
                && !callee.getContainingFile().getVirtualFile().getPath().contains("!/");
            lines.add(inProject && callee.getBody() != null ? header + ":\n" + callee.getText() : header);
        }
        String text = (method.getContainingClass() == null ? "" : method.getContainingClass().getName() + ".")
            + method.getName() + parameterTypes(method) + " calls:\n" + String.join("\n", lines);
        return lines.isEmpty() ? "" : clip(text);
    }

    private static PsiMethod findMethod(PsiFile file, String name, String signature) {
        PsiMethod first = null;
        for (PsiMethod method : PsiTreeUtil.findChildrenOfType(file, PsiMethod.class)) {
            if (!name.equals(method.getName())) {
                continue;
            }
            if (first == null) {
                first = method;
            }
            if (signature != null && signature.replace(" ", "").equals((name + parameterTypes(method))
                .replace(" ", ""))) {
                return method;
            }
        }
        return first;
    }

    private static String parameterTypes(PsiMethod method) {
        List<String> types = new ArrayList<>();
        for (PsiParameter parameter : method.getParameterList().getParameters()) {
            types.add(parameter.getType().getPresentableText());
        }
        return "(" + String.join(", ", types) + ")";
    }

    private static String testCallers(Project project, String name) {
        if (project.getBasePath() == null) {
            return "";
        }
        List<Path> tests;
        try (Stream<Path> walk = Files.walk(Path.of(project.getBasePath()))) {
            tests = walk.filter(p -> {
                String fileName = p.getFileName().toString();
                return fileName.endsWith(".java") && fileName.contains("Test");
            }).collect(Collectors.toList());
        } catch (IOException e) {
            return "";
        }
        List<String> found = new ArrayList<>();
        for (Path test : tests) {
            PsiFile file = psiFile(test.toString(), project);
            if (!(file instanceof PsiJavaFile)) {
                continue;
            }
            for (PsiMethod method : PsiTreeUtil.findChildrenOfType(file, PsiMethod.class)) {
                boolean calls = method.getBody() != null && PsiTreeUtil.findChildrenOfType(method.getBody(),
                    PsiMethodCallExpression.class).stream()
                    .anyMatch(call -> name.equals(call.getMethodExpression().getReferenceName()));
                if (calls) {
                    found.add("// " + test + "\n" + method.getText());
                }
            }
        }
        return clip(String.join("\n\n", found));
    }

    private static String clip(String text) {
        return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "\n..." : text;
    }
}
