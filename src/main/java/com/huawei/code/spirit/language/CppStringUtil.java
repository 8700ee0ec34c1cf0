/*
 * Finds the signature, indentation and block comment of the function that the text above the caret
 * ends inside, by scanning that text rather than PSI. It also offers static PSI helpers that climb
 * to an enclosing function definition and read its signature, its leading comment and the
 * indentation before it. The constructor runs findFunctionCpp and then getFunctionSignature.
 * findFunctionCpp strips line comments, preprocessor lines and access specifiers, then records
 * candidate signatures while it tracks brace depth. getFunctionSignature takes the last candidate,
 * pulls out its block comment and splits the rest into indentation and signature text. Results
 * stay in the public fields, and whiteBeforeSignature, Signature and docComment remain null when
 * the text does not end inside a function.
 */
package com.huawei.code.spirit.language;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.impl.OCFunctionDefinitionImpl;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CppStringUtil {

    public String aboveText;
    /**
     * Every chunk that ended in ") {" outside a function, in scan order; only the last one is
     * used.
     */
    public ArrayList<String> functionSignature;
    /**
     * True when the scanned text ends inside a function body whose opening brace was never closed.
     */
    public boolean inFunction;
    public String whiteBeforeSignature;
    public String Signature;
    public String docComment;

    public CppStringUtil(String aboveText) {
        this.aboveText = aboveText;
        this.functionSignature = new ArrayList<>();
        process();
    }

    public void getFunctionSignature() {
        if (inFunction) {
            String lastSignature = functionSignature.get(functionSignature.size() - 1);

            //去除注释，获取注释，获取空白字符和函数签名
            lastSignature = getAndRemoveDocComment(lastSignature);
            int whiteIndex = 0;

            for (; whiteIndex >= lastSignature.length() || lastSignature.charAt(whiteIndex) == ' ' ||
                    lastSignature.charAt(whiteIndex) == '\t'; ) {
                whiteIndex++;
            }
            this.whiteBeforeSignature = lastSignature.substring(0, whiteIndex);
            this.Signature = lastSignature.substring(whiteIndex, lastSignature.length());
            return;
        }
    }

    public String getAndRemoveDocComment(String str) {
        ArrayList<String> comments = new ArrayList<>();
        String regex = "/\\*[\\s\\S]*?\\*/";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);

        while (matcher.find()) {
            comments.add(matcher.group());
        }
        str = str.replaceAll(regex, "");
        regex = "^\\s*\\n";
        str = str.replaceFirst(regex, "");
        if (!comments.isEmpty()) {
            this.docComment = comments.get(comments.size() - 1);
        }
        return str;
    }

    private void process() {
        findFunctionCpp();

        getFunctionSignature();

    }

    public void findFunctionCpp() {
        String aboveTextFuction = this.aboveText;

        //去除注释
        String regex = "//.*";
        // Line comments are removed before the scan, so braces or semicolons inside them do not
        // move the depth; block comments are kept for getAndRemoveDocComment.
        aboveTextFuction = aboveTextFuction.replaceAll(regex, "");

        //去除预处理指令
        regex = "#[^\\r\\n]*";
        aboveTextFuction = aboveTextFuction.replaceAll(regex, "");

        //去除public、private、protected及其后的空白字符
        regex = "(public:|private:|protected:)\\s*";
        aboveTextFuction = aboveTextFuction.replaceAll(regex, "");
        char[] aboveTextChar;

        aboveTextChar = aboveTextFuction.toCharArray();

        // lastChar skips spaces, tabs and newlines, so ") {" and ")\n{" both count as a function
        // opening.
        char lastChar = 0;
        int top = 0;
        boolean inFunction = false;
        int functionTop = 0;
        StringBuilder lastSentences = new StringBuilder();
        for (char c : aboveTextChar) {
            // A newline is dropped while the buffer is empty, so a chunk never starts with one;
            // every other character is kept.
            if (c != '\n' | lastSentences.length() != 0) {
                lastSentences.append(String.valueOf(c));
            }

            if (c == '{') {
                top++;
            }
            if (c == '}') {
                top--;
                // Closing below the function's opening depth ends the function, and the depth is
                // reset to zero.
                if (top < functionTop) {
                    inFunction = false;
                    top = 0;
                }
            }

            // A "{" right after ")" outside a function records the chunk since the last "}" or
            // ";", brace included, and saves the depth. For "int f(int a) {" the chunk is recorded
            // at depth 1; a later "if (a) {" inside it is skipped because inFunction is set.
            if (c == '{' && lastChar == ')' && !inFunction) {
                functionSignature.add(lastSentences.toString());
                inFunction = true;
                functionTop = top;
            }
            // A statement or block end starts a fresh chunk, so each chunk holds only the text
            // after the previous statement.
            if (c == '}' || c == ';') {
                lastSentences = new StringBuilder();
            }

            if (c != '\n' && c != ' ' && c != '\t') {
                lastChar = c;
            }
        }
        this.inFunction = inFunction;

    }

    /**
     * Returns the nearest strict ancestor that is an OCFunctionDefinitionImpl. The element itself
     * is never returned, and null means no ancestor matched.
     */
    public static OCFunctionDefinition findFunction(PsiElement psiElement) {
        while (psiElement != null) {
            if (psiElement.getParent() != null && psiElement.getParent() instanceof OCFunctionDefinitionImpl) {
                return (OCFunctionDefinition) psiElement.getParent();
            }
            psiElement = psiElement.getParent();
        }
        return null;
    }

    /**
     * funcDef must not be null; the text comes from the definition's symbol for the given project.
     */
    public static String findFunctionSignature(OCFunctionDefinition funcDef, Project project) {
        return funcDef.getSymbol().getSignature(project);
    }

    public static String findDocComment(PsiElement psiElement) {

        OCFunctionDefinition funcDef = findFunction(psiElement);
        if (funcDef == null) {
            return null;
        }
        PsiElement ele = funcDef.getFirstChild();
        if (ele instanceof PsiComment) {
            String content = ele.getText();
            String[] arr = content.split(String.valueOf('\n'));
            if (((PsiComment) ele).getTokenType().toString().equals("BLOCK_COMMENT")) {
                StringBuilder b = new StringBuilder();
                for (String line : arr) {
                    String temp = line.trim();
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
            } else if (((PsiComment) ele).getTokenType().toString().equals("EOL_COMMENT")) {
                StringBuilder b = new StringBuilder();
                for (String line : arr) {
                    b.append(line.trim().replaceFirst("//", ""));
                }
                return b.toString();
            } else {
                return content;
            }
        }
        return null;
    }

    /**
     * Unlike findFunction, the element itself counts if it is a function definition. Returns null
     * when no definition is found or the definition has no previous sibling.
     */
    public static String getWhiteSpace(PsiElement element, Editor editor) {
        while (element != null && !(element instanceof OCFunctionDefinition)) {
            element = element.getParent();
        }
        if (element == null) {
            return null;
        }
        PsiElement sib = element.getPrevSibling();
        if (sib == null) {
            return null;
        }
        int functionStartOffset = sib.getTextRange().getStartOffset();
        int functionEndOffset = sib.getTextRange().getEndOffset();
        // Keeps only what follows the sibling's last newline, so for whitespace "\n\n    " the
        // result is the four spaces.
        String sibText = editor.getDocument().getText().substring(functionStartOffset, functionEndOffset);
        return sibText.substring(sibText.lastIndexOf('\n') + 1);
    }
}
