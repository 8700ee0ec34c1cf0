/*
 * Builds a JSON tree of methods related to the method found at a given line of a project file. The
 * file is resolved relative to the guessed project directory, the 0-based line becomes a character
 * range, and the method covering that range becomes the root. buildMethodTree then recurses
 * through the methods it calls (subNodes) and the methods referencing it (formerNodes), limited by
 * depth and by a per-list breadth. A shared MethodContext keeps each signature-and-path pair to
 * one node in the whole tree, and any exception yields an empty methodChain.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

public class RelatedMethodExtractToolJava {
    /**
     * One tree node, holding a signature without parameter names and a project-relative path; a
     * node built at depth 0 keeps formerNodes null and subNodes empty.
     */
    private static class MethodNode {
        String signature;
        String path;
        List<MethodNode> formerNodes;
        List<MethodNode> subNodes;

        public MethodNode(String signature, String path) {
            this.signature = signature;
            this.path = path;
            this.subNodes = new ArrayList<>();
        }

        public void setFormerNodes(List<MethodNode> formerNodes) {
            this.formerNodes = formerNodes;
        }

        public void setSubNodes(List<MethodNode> subNodes) {
            this.subNodes = subNodes;
        }
    }

    /**
     * Top-level JSON shape; methodChain holds the root node or nothing.
     */
    private static class OutputResult {
        List<MethodNode> methodChain = new ArrayList<>();

        public OutputResult() {
        }
    }

    /**
     * Shared across one whole tree build, so a method reached twice, through several callers or a
     * cycle, appears only at its first visit.
     */
    private static class MethodContext {
        Set<String> visitedPaths = new HashSet<>();

        public boolean isVisited(String signature, String path) {
            String key = signature + ":" + path;
            return visitedPaths.contains(key);
        }
        public void markVisited(String signature, String path) {
            String key = signature + ":" + path;
            visitedPaths.add(key);
        }
    }

    /**
     * lineNumber is 0-based, because getOffsetByLineNumber counts lines from 0. Gson leaves out
     * null fields by default, so leaf nodes print no formerNodes key.
     */
    public static String getRelatedFunctions(Project project, String path,
                                             Integer lineNumber, Integer depth, Integer breadth) {
        try{
            OutputResult result = new OutputResult();
            // Null when the file, line or method cannot be found; buildMethodTree then returns
            // null and the output has an empty methodChain.
            PsiMethod method = findPsiMethod(project, path, lineNumber);
            MethodNode rootNode = buildMethodTree(project,method,depth,breadth,new MethodContext());
            if (rootNode!=null){
                result.methodChain.add(rootNode);
            }
            return new GsonBuilder().setPrettyPrinting().create().toJson(result);
        }catch (Exception e){
            return new GsonBuilder().setPrettyPrinting().create().toJson(new OutputResult());
        }

    }

    private static PsiMethod findPsiMethod(Project project,String filePath, int lineNumber){
        PsiFile file = findPsiFileByRelativePath(filePath, project);
        if (file == null){
         return null;
        }
        Pair<Integer,Integer> offset = getOffsetByLineNumber(file,lineNumber);
        // A (0,0) range means an empty first line, which is treated as holding no method.
        if (offset == null || (offset.getFirst() == 0 && offset.getSecond() == 0)){
            return null;
        }
        return findPsiMethodFromOffset(file,offset.getFirst(),offset.getSecond());
    }

    /**
     * Returns null for methods outside the project directory, for methods already visited, or when
     * there is no signature. With maxDepth 1 the root gets its callees and callers as leaves.
     * Candidates come from HashSets, so which ones fill the maxBreadth slots follows hash order,
     * not source order.
     */
    private static MethodNode buildMethodTree(Project project, PsiMethod method, int maxDepth, int maxBreadth, MethodContext methodContext) {
        if (method==null){
            return null;
        }

        String relativePath = getRelativePath(project, method);
        if (relativePath==null || relativePath.equals("")){
            return null;
        }
        String signature = buildSignatureWithoutParameterNames(method);
        if (signature == null){
            return null;
        }
        // Marking before recursing stops a cycle, such as a calling b calling a, from looping.
        if (methodContext.isVisited(signature,relativePath)){
            return null;
        }
        methodContext.markVisited(signature,relativePath);

        MethodNode currentNode = new MethodNode(signature, relativePath);
        if (maxDepth > 0) {
            Set<PsiMethod> dependentMethods = getDependentMethod(method);
            Set<PsiElement> fromElements = getUsedFunctions(method,project);
            List<MethodNode> dependentNodes = new ArrayList<>();
            for (PsiMethod dependentMethod : dependentMethods){
                // Only nodes actually built count toward the limit, so visited or unresolvable
                // methods use up no breadth.
                if (dependentNodes.size() < maxBreadth){
                    MethodNode dependentNode = buildMethodTree(project,dependentMethod,maxDepth-1,maxBreadth,methodContext);
                    if (dependentNode!=null){
                        dependentNodes.add(dependentNode);
                    }
                }
            }
            List<MethodNode> fromNodes = new ArrayList<>();
            for (PsiElement element : fromElements){
                if (fromNodes.size() < maxBreadth){
                    // getUsedFunctions can return enclosing fields; they get no node here.
                    if (!(element instanceof PsiMethod)){
                        continue;
                    }
                    PsiMethod fromMethod = (PsiMethod) element;
                    MethodNode fromNode = buildMethodTree(project,fromMethod,maxDepth-1,maxBreadth,methodContext);
                    if (fromNode!=null){
                        fromNodes.add(fromNode);
                    }
                }
            }
            currentNode.setFormerNodes(fromNodes);
            currentNode.setSubNodes(dependentNodes);
        }
        return currentNode;
    }

    /**
     * Builds text such as "public static String getDiff(String, String)". It joins modifiers in
     * the fixed order below, the return type if any (constructors have none), the name, the
     * parameter types with varargs shown as T..., and a throws clause by short names. Overloads
     * stay distinct, while renaming a parameter keeps the same key.
     */
    private static String buildSignatureWithoutParameterNames(PsiMethod method) {
        StringBuilder signature = new StringBuilder();

        PsiModifierList modifierList = method.getModifierList();
        String[] orderedModifiers = {"abstract", "default", "final", "native", "public", "protected", "private", "static", "synchronized", "strictfp"};
        for (String modifier : orderedModifiers) {
            if (modifierList.hasModifierProperty(modifier)) {
                signature.append(modifier).append(" ");
            }
        }

        // return type declaration
        PsiType returnType = method.getReturnType();
        if (returnType != null) {
            signature.append(returnType.getPresentableText()).append(" ");
        }

        signature.append(method.getName()).append("(");

        // parameter list declaration, ignoring parameter names
        PsiParameter[] parameters = method.getParameterList().getParameters();
        for (int i = 0; i < parameters.length; i++) {
            PsiParameter param = parameters[i];
            PsiType type = param.getType();

            if (param.isVarArgs() && type instanceof PsiEllipsisType) {
                PsiType componentType = ((PsiEllipsisType) type).getComponentType();
                signature.append(componentType.getPresentableText()).append("...");
            } else {
                signature.append(type.getPresentableText());
            }

            if (i < parameters.length - 1) {
                signature.append(", ");
            }
        }
        signature.append(")");

        PsiReferenceList throwsList = method.getThrowsList();
        if (throwsList == null) {
            return signature.toString();
        }
        PsiJavaCodeReferenceElement[] exceptions = throwsList.getReferenceElements();
        if (exceptions.length > 0) {
            signature.append(" throws ");
            for (int i = 0; i < exceptions.length; i++) {
                signature.append(exceptions[i].getReferenceName());
                if (i < exceptions.length - 1) {
                    signature.append(", ");
                }
            }
        }
        return signature.toString();
    }

    /**
     * Returns "" when there is no guessable project directory, no containing file, or the file is
     * not under that directory; buildMethodTree skips such methods.
     */
    private static String getRelativePath(Project project, PsiElement element) {
        VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
        if (baseDir == null) {
            return "";
        }
        PsiFile file = element.getContainingFile();
        if (file!=null){
            String relativePath = VfsUtilCore.getRelativePath(file.getVirtualFile(), baseDir, '/');
            if (relativePath!=null){
                return relativePath;
            }
        }
        return "";
    }

    /**
     * Resolves every call expression anywhere inside the method, nested ones included;
     * unresolvable calls are skipped and repeats collapse in the set.
     */
    private static Set<PsiMethod> getDependentMethod(PsiMethod method){
        Collection<PsiMethodCallExpression> callMethods = PsiTreeUtil.findChildrenOfType(method, PsiMethodCallExpression.class);
        Set<PsiMethod> ret = new HashSet<>();
        for (PsiMethodCallExpression callMethod : callMethods){
            PsiMethod resolvedMethod = callMethod.resolveMethod();
            if (resolvedMethod != null){
                ret.add(resolvedMethod);
            }
        }
        return ret;
    }

    /**
     * Takes the leaf elements at the first and last character of the line and finds their common
     * ancestor. It returns the first descendant method whose range overlaps the line, otherwise
     * the method enclosing that ancestor, or null.
     */
    private static PsiMethod findPsiMethodFromOffset(PsiFile file,int startOffset,int endOffset){
        PsiElement startElement = file.findElementAt(startOffset);
        PsiElement endElement = file.findElementAt(endOffset-1);
        if (startElement == null || endElement == null) {
            return null;
        }
        PsiElement commonParent = PsiTreeUtil.findCommonParent(startElement,endElement);
        if (commonParent==null){
            return null;
        }
        Collection<PsiMethod> methods = PsiTreeUtil.findChildrenOfType(commonParent,PsiMethod.class);
        for(PsiMethod method : methods){
            // Overlap test: the method starts no later than the line end and ends after the line
            // start.
            if (method.getTextRange().getStartOffset() <= endOffset) {
                if (startOffset <method.getTextRange().getEndOffset()) {
                    return method;
                }
            }
        }
        return PsiTreeUtil.getParentOfType(commonParent, PsiMethod.class, false);
    }

    /**
     * Walks up from a reference to its enclosing method; if it reaches the file first, it returns
     * the outermost field passed on the way, or null.
     */
    private static PsiElement findPsiMethodFromParent(PsiElement element){
        PsiElement field = null;
        while (element != null &&
                !(element instanceof PsiMethod) && !(element instanceof PsiFile)) {
            if (element instanceof PsiField){
                field = element;
            }
            element = element.getParent();
        }
        if (element instanceof PsiMethod){
            return element;
        }
        return field;
    }
    /**
     * Runs a project-scope reference search for every node built, so the cost grows with depth and
     * breadth.
     */
    private static Set<PsiElement> getUsedFunctions(PsiMethod method, Project project){
        Collection<PsiReference> references = ReferencesSearch.search(
            method,
            GlobalSearchScope.projectScope(project)
        ).findAll();
        Set<PsiElement> ret = new HashSet<>();
        for (PsiReference ref : references) {
            PsiElement resolved = ref.getElement();
            PsiElement usedMethod = findPsiMethodFromParent(resolved);
            if (usedMethod!=null){
                ret.add(usedMethod);
            }
        }
        return ret;
    }
    /**
     * Resolves against the same guessed project directory that getRelativePath uses as its base.
     */
    private static PsiFile findPsiFileByRelativePath(String relativePath, Project project) {
        VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
        if (baseDir == null) {
            return null;
        }
        VirtualFile targetFile = baseDir.findFileByRelativePath(relativePath);
        if (targetFile != null){
            return PsiManager.getInstance(project).findFile(targetFile);
        }
        return null;
    }

    private static Pair<Integer, Integer> getOffsetByLineNumber(PsiFile file, int lineNumber){
        String text = file.getText();
        int currentLine = 0;
        int start = 0;
        for (int i=0;i<text.length();i++){
            if (text.charAt(i)=='\n'){
                if (currentLine==lineNumber){
                    return new Pair<>(start,i);
                }
                currentLine++;
                start = i+1;
            }
        }
        if (currentLine==lineNumber){
            return new Pair<>(start,text.length());
        }
        return null;
    }
}
