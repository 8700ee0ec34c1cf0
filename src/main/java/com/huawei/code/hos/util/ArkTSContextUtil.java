/*
 * Reads ArkTS syntax-tree facts about a function: whether it sits in a class, its access modifier,
 * its method name, the name of its enclosing class, namespace or interface, and a test file name
 * built from these. getTestFileName calls isClassFunction and then parseClass, which wraps the
 * enclosing class in an ArkTSClass. The editor entry point finds the function under the current
 * selection. getInstance is a reflective constructor helper.
 */
package com.huawei.code.hos.util;

import com.huawei.ace.language.psi.JavaScriptAccessibilityModifier;
import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.huawei.ace.language.psi.JavaScriptClassExpression;
import com.huawei.ace.language.psi.JavaScriptConstructorDeclaration;
import com.huawei.ace.language.psi.JavaScriptEtsClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptInterfaceDeclaration;
import com.huawei.ace.language.psi.JavaScriptMethodSignature;
import com.huawei.ace.language.psi.JavaScriptTypeMemberList;
import com.huawei.ace.language.psi.impl.JavaScriptNamespaceBodyImpl;
import com.huawei.ace.language.psi.impl.JavaScriptNamespaceDeclarationImpl;
import com.huawei.ace.language.psi.impl.JavaScriptNamespaceElementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptObjectTypeImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.utcore.arkts.utils.ArkTsPreProcessUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ArkTS Util
 *
 */
public class ArkTSContextUtil {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(ArkTSContextUtil.class);

    /**
     * getAccessibility returns these labels and compares them against the modifier's source text,
     * so each must match its keyword exactly.
     */
    public static final String ACCESS_PUBLIC = "public";
    public static final String ACCESS_PRIVTE = "private";
    public static final String ACCESS_PROTECTED = "protected";

    public static Pair<Map<String, Object>, List<Map<String, Object>>> getAllTaskParameters(JavaScriptFunction jsFunc) {
        return ArkTsPreProcessUtil.parseAllTaskParameters(jsFunc);
    }

    /**
     * Functions outside any class count as public. For a class member, the context node is
     * searched for modifier nodes, and the text is mapped only when exactly one modifier is found.
     * Zero modifiers and several modifiers both fall back to public.
     */
    public static String getAccessibility(JavaScriptFunction jsFunc) {
        if (!isClassFunction(jsFunc)) {
            return ACCESS_PUBLIC;
        }
        PsiElement parent = jsFunc.getContext();
        Collection<JavaScriptAccessibilityModifier> accessCollection = PsiTreeUtil.findChildrenOfType(parent,
            JavaScriptAccessibilityModifier.class);
        if (accessCollection.size() != 1) {
            return ACCESS_PUBLIC;
        }
        Optional<JavaScriptAccessibilityModifier> modifer = accessCollection.stream().findFirst();
        // get() cannot fail here because the size check above ensures exactly one element. Any
        // text other than the two keywords, public included, goes to the default branch.
        return switch (modifer.get().getText()) {
            case ACCESS_PROTECTED -> ACCESS_PROTECTED;
            case ACCESS_PRIVTE -> ACCESS_PRIVTE;
            default -> ACCESS_PUBLIC;
        };
    }

    /**
     * Walks from the function's context node up through every ancestor and returns true at the
     * first class element. A function nested anywhere inside a class member therefore also counts.
     * Reaching the root without one returns false.
     */
    public static boolean isClassFunction(JavaScriptFunction jsFunc) {
        PsiElement context = jsFunc.getContext();
        if (context == null) {
            return false;
        }
        while (context != null) {
            if (context instanceof JavaScriptClassElement) {
                return true;
            }
            context = context.getParent();
        }
        return false;
    }

    /**
     * A class member is named after its class, so a member of class Foo gives FooTest.ets. Any
     * other function is named after the first identifier in its subtree, so bar gives barTest.ets.
     * When parseClass recognises no class shape, the name part is empty and the result is
     * Test.ets.
     */
    public static String getTestFileName(JavaScriptFunction jsFunc) {
        if (isClassFunction(jsFunc)) {
            String className = parseClass(jsFunc);
            return String.format("%sTest.ets", className);
        } else {
            String functionName = PsiTreeUtil.findChildOfAnyType(jsFunc, new Class[] {JavaScriptIdentifierName.class})
                .getText();
            return String.format("%sTest.ets", functionName);
        }
    }

    /**
     * Calls the declared constructor whose parameter types match argClasses, in order, passing
     * initArgs. The two lists must line up one to one. The four caught reflection failures,
     * including a constructor that throws, give an empty Optional.
     */
    public static <T> Optional<T> getInstance(Class<? extends T> clazz, List<Class<?>> argClasses, List<Object> initArgs) {
        try {
            Constructor<? extends T> constructor = clazz.getDeclaredConstructor(argClasses.toArray(new Class[0]));
            return Optional.of(constructor.newInstance(initArgs.toArray(new Object[0])));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            return Optional.empty();
        }
    }

    /**
     * Returns an empty string when getArkTSClass matches no class shape.
     */
    public static String parseClass(JavaScriptFunction jsFunc) {
        Optional<ArkTSClass> optional = getArkTSClass(jsFunc);
        if (optional.isPresent()) {
            ArkTSClass arkTsClass = optional.get();
            return arkTsClass.getName();
        }

        return "";
    }

    /**
     * Looks two levels above the function, and one level higher when that node is a class element,
     * to reach the class node. Each of the three class node types is copied into an ArkTSClass
     * with its element list and name. Anything else yields empty.
     */
    private static Optional<ArkTSClass> getArkTSClass(JavaScriptFunction jsFunc) {
        PsiElement parent = jsFunc.getParent().getParent();
        if (parent instanceof JavaScriptClassElement) {
            parent = parent.getParent();
        }
        if (parent instanceof JavaScriptClassDeclaration) {
            JavaScriptClassDeclaration classDeclaration = (JavaScriptClassDeclaration) parent;
            ArkTSClass arkTsClass = new ArkTSClass(classDeclaration);
            arkTsClass.setClassElementList(classDeclaration.getClassElementList());
            arkTsClass.setName(classDeclaration.getName());
            return Optional.of(arkTsClass);
        } else if (parent instanceof JavaScriptClassExpression) {
            JavaScriptClassExpression classExpression = (JavaScriptClassExpression) parent;
            ArkTSClass arkTsClass = new ArkTSClass(classExpression);
            arkTsClass.setClassElementList(classExpression.getClassElementList());
            arkTsClass.setName(classExpression.getName());
            return Optional.of(arkTsClass);
        } else if (parent instanceof JavaScriptEtsClassDeclaration) {
            JavaScriptEtsClassDeclaration etsClassDeclaration = (JavaScriptEtsClassDeclaration) parent;
            ArkTSClass arkTSClass = new ArkTSClass(etsClassDeclaration);
            arkTSClass.setClassElementList(etsClassDeclaration.getClassElementList());
            arkTSClass.setName(etsClassDeclaration.getName());
            return Optional.of(arkTSClass);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Anything that is not a function yields an empty string rather than an error.
     */
    public static String parseMethodName(PsiElement psiElement) {
        if (psiElement instanceof JavaScriptFunction) {
            return parseMethodName((JavaScriptFunction) psiElement);
        }
        return "";
    }

    /**
     * Constructors get the fixed name constructor before any identifier lookup. Otherwise the
     * first identifier found in the function subtree is the name, and an empty string is returned
     * when there is none.
     */
    public static String parseMethodName(JavaScriptFunction jsFunc) {
        if (jsFunc instanceof JavaScriptConstructorDeclaration) {
            return "constructor";
        }
        JavaScriptIdentifierName identifierName = (JavaScriptIdentifierName) PsiTreeUtil.findChildOfAnyType(jsFunc, new Class[] {JavaScriptIdentifierName.class});
        if (identifierName == null) {
            return "";
        }
        return identifierName.getText();
    }

    /**
     * Resolves the container two levels above the element. That container can be one of the three
     * class node types, a namespace reached through its body or one of its elements, or an
     * interface reached through its object type. Any other shape gives an empty string.
     */
    public static String getParentName(PsiElement jsFunc) {
        PsiElement parent = jsFunc.getParent().getParent();
        if (parent instanceof JavaScriptClassDeclaration) {
            return ((JavaScriptClassDeclaration) parent).getName();
        } else if (parent instanceof JavaScriptClassExpression) {
            return ((JavaScriptClassExpression) parent).getName();
        } else if (parent instanceof JavaScriptEtsClassDeclaration) {
            return ((JavaScriptEtsClassDeclaration) parent).getName();
        } else if (parent instanceof JavaScriptNamespaceBodyImpl) {
            PsiElement namespaceBodyParent = parent.getParent();
            if (namespaceBodyParent instanceof JavaScriptNamespaceDeclarationImpl) {
                JavaScriptNamespaceDeclarationImpl namespaceDeclaration = (JavaScriptNamespaceDeclarationImpl) namespaceBodyParent;
                return namespaceDeclaration.getName();
            }
        } else if (parent instanceof JavaScriptObjectTypeImpl) {
            PsiElement javaScriptObjectTypeImpl = parent.getParent();
            if (javaScriptObjectTypeImpl instanceof JavaScriptInterfaceDeclaration) {
                JavaScriptInterfaceDeclaration javaScriptInterfaceDeclaration = (JavaScriptInterfaceDeclaration) javaScriptObjectTypeImpl;
                return javaScriptInterfaceDeclaration.getName();
            }
        } else if (parent instanceof JavaScriptNamespaceElementImpl) {
            // Here the declaration is two levels above the namespace element, one level further
            // than in the body case.
            PsiElement namespaceBodyParent = parent.getParent().getParent();
            if (namespaceBodyParent instanceof JavaScriptNamespaceDeclarationImpl) {
                JavaScriptNamespaceDeclarationImpl namespaceDeclaration = (JavaScriptNamespaceDeclarationImpl) namespaceBodyParent;
                return namespaceDeclaration.getName();
            }
        }
        return "";
    }

    /**
     * get selected valid JavaScriptFunction
     *
     * @param e ActionEvent
     * @return PsiElement
     */
    public static Optional<PsiElement> getValidJavaScriptFunction(@NotNull final AnActionEvent e) {
        PsiElement psiJavaScriptFunction = null;
        // Only MissingResourceException is caught and logged here. It gives an empty result, as
        // does a null lookup result when there is no editor, no function or a mismatching
        // selection.
        try {
            psiJavaScriptFunction = getSelectedJavaScriptFunction(e.getProject());
        } catch (MissingResourceException error) {
            log.error("xtsGenerate : Function for ActionEvent not found.");
        }

        return Optional.ofNullable(psiJavaScriptFunction);
    }

    /**
     * With no open text editor, the user gets a notification and null is returned. Otherwise the
     * scan starts at the leaf at the selection start and moves through following siblings while
     * their offset stays within the selection end. It stops at the first element that is a
     * function or method signature, lies inside one, or is a type member list with a function
     * child.
     */
    private static PsiElement getSelectedJavaScriptFunction(Project project) {
        // 获取编辑器
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("open.editor.and.select.text.tip"), null);
            return null;
        }
        SelectionModel selectionModel = editor.getSelectionModel();
        int start = selectionModel.getSelectionStart();
        int end = selectionModel.getSelectionEnd();
        Document document = editor.getDocument();
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(document);
        PsiElement element = psiFile.findElementAt(start);
        PsiElement methodElement = null;
        // 遍历选区内的PSI元素，在其自身、父元素或子元素中查找JavaScript方法定义
        while (element != null && element.getTextOffset() <= end) {
            if (element instanceof JavaScriptFunction || element instanceof JavaScriptMethodSignature) {
                methodElement = element;
                break;
            }
            methodElement = PsiTreeUtil.getParentOfType(element, JavaScriptFunction.class);
            if (methodElement != null) {
                break;
            }
            methodElement = PsiTreeUtil.getParentOfType(element, JavaScriptMethodSignature.class);
            if (methodElement != null){
                break;
            }
            if(element instanceof JavaScriptTypeMemberList ){
                methodElement = PsiTreeUtil.getChildOfType(element,JavaScriptFunction.class);
                if (methodElement != null){
                    break;
                }
            }
            // Only siblings are visited, so the scan never climbs above the starting leaf's
            // parent. Running past the last sibling ends the loop with no match.
            element = element.getNextSibling();
        }
        if (methodElement == null) {
            return null;
        }
        String selectedFunctionContent = methodElement.getText();
        // Rejects the match unless the selected text, with semicolons removed, appears inside the
        // found method, so a selection spanning beyond the method fails. getSelectedText is null
        // with no selection, which also rejects the match.
        String selectedText = selectionModel.getSelectedText();
        if (selectedText == null || !selectedFunctionContent.trim().contains(selectedText.replace(";", "").trim())) {
            return null;
        }
        return methodElement;
    }
}
