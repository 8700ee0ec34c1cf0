/*
 * Finds the C++ function definition around an editor offset through the PSI tree, and builds
 * TriggerPoint objects when a newline is typed in the editor. canTrigger wraps canTriggerOhCpp in
 * a read action. canTriggerOhCpp splits the document text at the caret, caps each side at 20000
 * characters, and attaches the declarator text of the enclosing function from
 * getSignatureOfFunction. The static helpers derive the indentation, a signature with the body
 * removed, and cleaned leading comment text from that definition, and functionTrigger combines
 * them into a "function"-mode trigger point.
 */
package com.huawei.code.spirit.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.ideacpp.psi.CPPCompoundStatement;
import com.huawei.ideacpp.psi.CPPFunctionDeclarator;
import com.huawei.ideacpp.psi.CPPFunctionDefinition;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oh-cpp语言支持
 */
public class OhCppLanguageSupport {
    private static final Logger log = LoggerFactory.getLogger(OhCppLanguageSupport.class);

    public static OhCppLanguageSupport getInstance() {
        // Resolves the application-level service through the platform container, so callers share
        // one instance instead of constructing their own.
        return ApplicationManager.getApplication().getService(OhCppLanguageSupport.class);
    }

    /**
     * 获取当前Editor中函数签名
     *
     * @param editor editor object
     * @param offset offset
     * @return signature string
     */
    private String getSignatureOfFunction(Editor editor, int offset) {
        // Every failure path returns an empty string rather than null, so the signature slot of a
        // TriggerPoint is never null when filled from here.
        Project project = editor.getProject();
        if (project == null) {
            log.info("[OhCppLanguageSupport] project is empty!");
            return "";
        }

        try {
            // A document with no PSI file behind it yields null here.
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psiFile == null) {
                log.info("[OhCppLanguageSupport] psiFile is empty!");
                return "";
            }

            Optional<CPPFunctionDefinition> functionDefinitionOptional = getFunctionDefinitionByOffSet(psiFile, offset);

            if (functionDefinitionOptional.isPresent()) {
                CPPFunctionDeclarator funcDeclarator = functionDefinitionOptional.get().getFunctionDeclarator();
                // Only the declarator's text is returned, not the text of the whole definition.
                return funcDeclarator.getText();
            } else {
                log.info("[OhCppLanguageSupport] no function definition found!");
                return "";
            }
        } catch (Exception e) {
            log.info("[OhCppLanguageSupport] failed to get signature because of the following exception: {}", e.toString());
            return "";
        }
    }

    /**
     * 根据offset 获取函数定义
     *
     * @param psiFile psiFile
     * @param offset  offset
     * @return FunctionDefinition object
     */
    public static Optional<CPPFunctionDefinition> getFunctionDefinitionByOffSet(PsiFile psiFile, int offset) {
        try {
            PsiElement psiElement = psiFile.findElementAt(offset);
            // getParentOfType is strict by default, so only ancestors of the leaf are matched, and
            // a null leaf (for example an offset past the end of the file) gives null and an empty
            // Optional.
            CPPFunctionDefinition functionDefintionElement = PsiTreeUtil.getParentOfType(psiElement, CPPFunctionDefinition.class);
            if (functionDefintionElement == null) {
                log.info("[OhCppLanguageSupport] unable to find a parent of CPPFunctionDefinition type for the current element!");
                return Optional.empty();
            }

            return Optional.of(functionDefintionElement);
        } catch (Exception e) {
            log.info("[OhCppLanguageSupport] failed to get function definition element, exception: " + e);
        }

        return Optional.empty();
    }


    public Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        // PSI and document reads need read access, which ReadAction.compute supplies around the
        // whole check.
        return ReadAction.compute(() ->
                canTriggerOhCpp(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newlineSwitch));
    }

    public Optional<TriggerPoint> canTriggerOhCpp(Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        log.info("OhCppLanguageSupport canTrigger");
        if (editor.getProject() == null) {
            return Optional.empty();
        }

        Project currentProject = editor.getProject();
        if (currentProject == null) {
            return Optional.empty();
        }

        PsiFile psiFile = PsiDocumentManager.getInstance(currentProject).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return Optional.empty();
        }

        // 获取用户回车的位置的坐标
        PsiElement element = psiFile.findElementAt(preLineEndOffset - 1);
        if (proactivelyTrigger) {
            element = psiFile.findElementAt(preLineEndOffset);
        }
        if (element == null) {
            return Optional.empty();
        }

        // 给出用户回车位置的上下文
        String aboveText = editor.getDocument().getText().substring(0, editor.getCaretModel().getOffset());
        String followingText = editor.getDocument().getText().substring(editor.getCaretModel().getOffset());
        String mode = "rawtext";

        // keep only last 20k chars
        if (!proactivelyTrigger) {
            // The extra newline is added before trimming, so it counts toward the 20000-character
            // limit.
            aboveText += "\n";
        }
        // For a 25000-character prefix, characters 5000 to 24999 remain, which are the ones
        // nearest the caret.
        if (aboveText.length() > 20000) {
            aboveText = aboveText.substring(aboveText.length() - 20000, aboveText.length());
        }
        if (followingText.length() > 20000) {
            // This keeps the first 20000 characters of the following text, which are the ones
            // nearest the caret; for a 25000-character tail, characters 0 to 19999
            // remain.
            followingText = followingText.substring(0, 20000);
        }
        // trigger point
        if (newlineSwitch.equals("off")) {
            return Optional.empty();
        }
        // The doc comment, whitespace and retrieved context slots, which functionTrigger fills,
        // are left empty here; the signature is looked up at newLineOffset.
        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, "", getSignatureOfFunction(editor, newLineOffset), "", "", mode));
    }

    private static Optional<TriggerPoint> functionTrigger(PsiFile psiFile, PsiElement element,
                                                          Editor editor,
                                                          Integer newLineOffset,
                                                          Integer preLineEndOffset, boolean proactivelyTrigger, String aboveText, String followingText) {
        // The whitespace and doc comment come back null when the element has no enclosing function
        // definition.
        String mode = "function";


        String whiteSpace = getWhiteSpace(element, editor);
        CPPFunctionDefinition cppFunctionDef = findFunction(element);
        Project project = editor.getProject();
        String methodSignature = findFunctionSignature(cppFunctionDef, project);
        // 获取所在函数的注释内容
        String docComment = findDocComment(element);
        String retrievedContext = "";

        return Optional.of(new TriggerPoint(newLineOffset + 1,
                preLineEndOffset,
                proactivelyTrigger,
                aboveText,
                followingText,
                docComment,
                methodSignature,
                whiteSpace,
                retrievedContext,
                mode));
    }

    /**
     * 获取函数前一个相邻元素的文本（去掉首字符）
     *
     * @param element 光标上下文元素
     * @param editor  当前编辑器
     * @return 文本
     */
    public static String getWhiteSpace(PsiElement element, Editor editor) {
        // Unlike findFunction, the test starts with the element itself, so a definition passed in
        // is used directly.
        while (element != null) {
            // 向上查找所在的函数定义
            if (element instanceof CPPFunctionDefinition) {
                break;
            }
            element = element.getParent();
        }

        if (element == null) {
            return null;
        }

        // The sibling's text is read from the document through its text range rather than from the
        // PSI element.
        PsiElement sib = element.getPrevSibling();
        int functionStartOffset = sib.getTextRange().getStartOffset();
        int functionEndOffset = sib.getTextRange().getEndOffset();
        // Keeps only what follows the previous sibling's last newline, so for a sibling "\n\n    "
        // the result is the four spaces of indentation.
        String sibText = editor.getDocument().getText().substring(functionStartOffset, functionEndOffset);
        return sibText.substring(sibText.lastIndexOf('\n') + 1);
    }

    /**
     * 查找元素所在的函数定义
     *
     * @param psiElement 需要解析的元素
     * @return 函数的PSI定义
     */
    public static CPPFunctionDefinition findFunction(PsiElement psiElement) {
        // Only parents are tested, so the nearest strictly enclosing definition is returned; a
        // definition passed in directly yields its own enclosing definition, or null.
        while (psiElement != null) {
            if (psiElement.getParent() != null && psiElement.getParent() instanceof CPPFunctionDefinition) {
                return (CPPFunctionDefinition) psiElement.getParent();
            }
            psiElement = psiElement.getParent();
        }
        return null;
    }

    /**
     * 解析一个函数的签名
     *
     * @param funcDef 函数定义
     * @param project 当前项目对象
     * @return 函数签名
     */
    public static String findFunctionSignature(CPPFunctionDefinition funcDef, Project project) {
        // Function body is replaced by ';'
        StringBuilder ret = new StringBuilder();

        // Each child's text is followed by a space, and the compound body becomes ';', so children
        // "A" and "B" followed by a body give "A B ;".
        for (PsiElement child : funcDef.getChildren()) {
            if (child instanceof CPPCompoundStatement) {
                ret.append(';');
            } else {
                ret.append(child.getText() + " ");
            }
        }

        return ret.toString().trim();
    }


    /**
     * 获取注释
     *
     * @param element 需要解析的元素
     * @return 获取函数体注释
     */
    public static String findDocComment(PsiElement element) {
        String content;
        CPPFunctionDefinition funcDef = findFunction(element);
        if (funcDef == null) {
            return null;
        }

        // Only a comment that is the definition's own first child is read; comments sitting before
        // the definition as siblings are not seen.
        PsiElement firstChild = funcDef.getFirstChild();

        if (firstChild instanceof PsiComment) {
            content = firstChild.getText();
            String[] arr = content.split(String.valueOf('\n'));
            // The token type is matched by its string name.
            if (((PsiComment) firstChild).getTokenType().toString().equals("BLOCK_COMMENT")) {
                StringBuilder b = new StringBuilder();
                for (String s : arr) {
                    String temp = s.trim();
                    if (temp.startsWith("/*")) {
                        temp = temp.replaceFirst("/\\*", "").trim();
                    }
                    if (temp.endsWith("*/")) {
                        temp = temp.replace("*/", "");
                    }
                    if (temp.startsWith("*")) {
                        temp = temp.replaceFirst("\\*", "").trim();
                    }
                    if (!temp.startsWith("@")) {
                        b.append(temp);
                    }
                }
                return b.toString();
            } else if (((PsiComment) firstChild).getTokenType().toString().equals("EOL_COMMENT")) {
                StringBuilder b = new StringBuilder();
                for (String s : arr) {
                    // Only the first "//" on each line is removed, so "/// x" becomes "/ x".
                    b.append(s.trim().replaceFirst("//", ""));
                }
                return b.toString();
            } else {
                // Comments of any other token type are returned unchanged.
                return content;
            }
        }
        return null;
    }

}
