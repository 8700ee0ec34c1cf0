/*
 * Builds a RetrievalOnlyQuery from the whitespace element at a cursor in a C/C++ file. At file,
 * namespace, struct or declaration level after a comment, the comment text becomes a comment
 * search. Inside an empty lazy function body, or right after the opening brace of an eager block,
 * extractSignatureOfBlockStmt supplies the function's signature for a signature search. All other
 * cases yield the normal, non-retrieval query with empty text.
 */
package com.huawei.code.spirit.retrieval;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCEagerBlockStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCLazyBlockStatementImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrievalOnlyUtils {
    private static final Logger log = LoggerFactory.getLogger(RetrievalOnlyUtils.class);
    /**
     * The first three values go into retrievalType; the last three are post-process strategies
     * placed in the query's list.
     */
    public static final String NORMAL_TYPE = "normal";
    public static final String SEARCH_BY_COMMENT = "search_by_comment";
    public static final String SEARCH_BY_SIGNATURE = "search_by_signature";
    public static final String ADD_NEW_LINE_AT_BEGINNING = "add_new_line_at_beginning";
    public static final String REMOVE_SIGNATURE = "remove_signature";
    public static final String EXTRACT_FUNCTION_BODY = "extract_function_body";

    /**
     * 通过请求中的光标位置提取RetrievalOnly的检索 query字段
     *
     * @param psiFile 当前psiFile文件
     * @param offSet  光标位置
     * @return 检索请求，无法提取时为normal类型
     */
    public static RetrievalOnlyQuery extractRetrievalOnlyQuery(PsiFile psiFile, int offSet) {
        PsiElement currentElement = psiFile.findElementAt(offSet);

        // currElement为null
        if (currentElement == null) {
            log.warn("[RetrievalOnlyUtils]: currElement is null");
            return new RetrievalOnlyQuery(false,
                    "",
                    NORMAL_TYPE,
                    new ArrayList<String>());
        }

        // currElement 是否不是空白
        if (!(currentElement instanceof PsiWhiteSpace)) {
            log.warn("[RetrievalOnlyUtils]: currElement is null");
            return new RetrievalOnlyQuery(false,
                    "",
                    NORMAL_TYPE,
                    new ArrayList<String>());
        }

        // The parent's type chooses the branch below; the previous sibling supplies the comment or
        // opening brace.
        PsiElement parentElement = currentElement.getParent();
        PsiElement previousSibling = currentElement.getPrevSibling();
        // previousSibling is null
        if (previousSibling == null) {
            log.warn("[RetrievalOnlyUtils]: previousSibling is null");
            return new RetrievalOnlyQuery(false,
                    "",
                    NORMAL_TYPE,
                    new ArrayList<String>());
        }
        // 全局域触发 comment
        if (parentElement instanceof OCFile
                || parentElement instanceof OCCppNamespace
                || parentElement instanceof OCStruct
                || parentElement instanceof OCDeclaration) {
            if (previousSibling instanceof PsiComment) {
                PsiComment element = (PsiComment) previousSibling;
                List<String> postProcess = new ArrayList<>();
                // 如果在行尾，补一个/n
                if (!currentElement.getText().substring(0, offSet - currentElement.getTextOffset()).contains("\n")) {
                    postProcess.add(ADD_NEW_LINE_AT_BEGINNING);
                }

                // Token types are compared by their string names.
                if (element.getTokenType().toString().equals("EOL_COMMENT")) {
                    List<String> content = new ArrayList<>();
                    content.add(element.getText());
                    // Walks back over end-of-line comments and short whitespace; for two stacked
                    // comments a and b, content becomes b, newline, a, and the reversal restores
                    // source order.
                    PsiElement prevSib = element.getPrevSibling();
                    // 向上收集连续的行尾注释及其间的空白
                    while (isStillEolComment(prevSib)) {
                        content.add(prevSib.getText());
                        prevSib = prevSib.getPrevSibling();
                    }
                    // 顺序反转
                    Collections.reverse(content);
                    // 去除起始空格
                    String query = StringUtils.stripStart(StringUtils.join(content, ""),
                            " \n\r\t");
                    return new RetrievalOnlyQuery(true, query, SEARCH_BY_COMMENT, postProcess);
                } else if (element.getTokenType().toString().equals("BLOCK_COMMENT")
                        || element.getTokenType().toString().equals("DOC_COMMENT")) {
                    // A block or doc comment is used whole, with no walk over earlier siblings.
                    return new RetrievalOnlyQuery(true,
                            element.getText(),
                            SEARCH_BY_COMMENT,
                            postProcess);
                } else {
                    log.info("[RetrievalOnlyUtils]: previousSibling not a comment!");
                }
            }
        } else if (parentElement instanceof OCLazyBlockStatementImpl) {
            // 判断是否是空函数体 {} 中
            List<String> postProcess = new ArrayList<>();
            // The whitespace sits directly between the braces, so the body holds nothing else.
            PsiElement prevSibling = currentElement.getPrevSibling();
            PsiElement nextSibling = currentElement.getNextSibling();
            if (prevSibling != null && prevSibling.getText().equals("{") &&
                    nextSibling != null && nextSibling.getText().equals("}")) {
                // 记录后处理策略
                postProcess.add(REMOVE_SIGNATURE);
                postProcess.add(EXTRACT_FUNCTION_BODY);
                if (!currentElement.getText().substring(0, offSet - currentElement.getTextOffset()).contains("\n")) {
                    postProcess.add(ADD_NEW_LINE_AT_BEGINNING);
                }
                String sig = extractSignatureOfBlockStmt(parentElement);
                return new RetrievalOnlyQuery(true,
                        sig,
                        SEARCH_BY_SIGNATURE,
                        postProcess);
            } else {
                log.info("[RetrievalOnlyUtils]: not an empty function!");
            }
        } else if (parentElement instanceof OCEagerBlockStatementImpl) {
            // 判断光标是否紧跟在 { 之后
            List<String> postProcess = new ArrayList<>();
            // Only the opening brace before the cursor is checked, so code may follow it;
            // EXTRACT_FUNCTION_BODY is not added here.
            PsiElement prevSibling = currentElement.getPrevSibling();
            if (prevSibling != null && prevSibling.getText().equals("{")) {
                // 记录后处理策略
                postProcess.add(REMOVE_SIGNATURE);
                // 防止用户函数没换行的情况
                if (!currentElement.getText().substring(0, offSet - currentElement.getTextOffset()).contains("\n")) {
                    postProcess.add(ADD_NEW_LINE_AT_BEGINNING);
                }
                return new RetrievalOnlyQuery(true,
                        extractSignatureOfBlockStmt(parentElement),
                        SEARCH_BY_SIGNATURE,
                        postProcess);
            } else {
                log.info("[RetrievalOnlyUtils]: previousSibling is not signature!");
            }
        }
        log.info("[RetrievalOnlyUtils]: Triggered in: {}", parentElement.getClass().toString());
        // 默认返回
        return new RetrievalOnlyQuery(false,
                "",
                NORMAL_TYPE,
                new ArrayList<String>());
    }

    /**
     * 判断prevSib是否仍属于连续的行尾注释
     *
     * @param prevSib 前面一个兄弟节点
     * @return prevSib是否满足上提注释条件
     */
    private static boolean isStillEolComment(PsiElement prevSib) {
        // Splitting with limit -1 keeps trailing empty parts, so a newline plus indent gives 2
        // parts and passes, while two newlines give 3 and end the run at a blank line.
        return prevSib != null &&
                // 空白节点，且最多只跨一个换行
                ((prevSib instanceof PsiWhiteSpace &&
                        prevSib.getText().split("\n", -1).length <= 2) ||
                        // 或者上一个节点还是行尾注释
                        (prevSib instanceof PsiComment &&
                                ((PsiComment) prevSib).getTokenType().toString().equals("EOL_COMMENT")));
    }

    /**
     * 提取指定blockElement（lazyBlock/eagerBlock)中函数的函数签名
     *
     * @param blockElement block节点
     * @return 函数签名，无法提取时为空串
     */
    public static String extractSignatureOfBlockStmt(PsiElement blockElement) {
        // The signature is the declaration's text from its start up to the block's start: a
        // declaration at 50 with its block at 72 yields its first 22 characters, including any
        // space before the brace. A parent that is not a function declaration, or a block at the
        // very start, gives an empty string.
        PsiElement funcDeclarationElement = blockElement.getParent();
        if (!(funcDeclarationElement instanceof OCFunctionDeclaration)) {
            return "";
        }
        String funcContent = funcDeclarationElement.getText();
        int offSet = blockElement.getTextRange().getStartOffset() -
                funcDeclarationElement.getTextRange().getStartOffset();
        if (offSet > 0) {
            return funcContent.substring(0, offSet);
        }
        return "";
    }
}
