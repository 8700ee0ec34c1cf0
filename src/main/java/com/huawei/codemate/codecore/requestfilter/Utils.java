/*
 * Static text heuristics over the text before and after the cursor, used by PoorRequestFilter to
 * classify a position. Most checks split on "\r?\n" and inspect only the last above line or the
 * first below line with prefix regexes. isInBlockCommentOrString instead scans all of the above
 * text with a small state machine, and isEndOfMethodOrClass consults the PSI tree. getLanguage and
 * isHiddenFile read the file backing the editor's document.
 */
package com.huawei.codemate.codecore.requestfilter;

import com.huawei.codemate.codecore.requestfilter.languageSpecific.LanguageSpecificTools;
import com.huawei.localcore.common.util.LanguageMapUtil;
import com.huawei.localcore.common.utils.IDEUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Utils {
    /**
     * Threshold for isPromptTooShort, compared against the length after strip.
     */
    private static final int MIN_PROMPT_CHARS = 10;
    private static final String pythonMultiLineCommentType1 = "\"\"\"";
    private static final String pythonMultiLineCommentType2 = "'''";
    /**
     * Matches a line that is exactly "if", optional whitespace, then "(", used by isInHalfIf.
     */
    private static final String HALF_IF_TYPE = "^if\\s*\\($";
    private static final String CONTAIN_LETTER = "\".*[a-zA-Z]+.*\"";

    public static boolean isPromptTooShort(String aboveText) {
        return aboveText.strip().length() < MIN_PROMPT_CHARS;
    }

    /**
     * Finds the PSI element at the last character that is not space, newline or tab. aboveText
     * starts at document offset 0, so its indices line up with file offsets. True when that
     * element is a '}' whose parent is a code block owned by a method, or whose parent is a class,
     * e.g. "void f() {\n}\n  " ends on the method's closing brace.
     */
    public static boolean isEndOfMethodOrClass(String aboveText, PsiFile psiFile) {
        String ext = psiFile.getFileType().getDefaultExtension().toLowerCase(Locale.ROOT);
        if (ext.equals("java") && IDEUtils.hasEnableJavaPlugin()) {
            List<Character> emptyChars = Arrays.asList(' ', '\n', '\t');
            String trimEndAbove = trimEnd(aboveText, emptyChars);
            int pos = trimEndAbove.length() - 1;
            PsiElement element = psiFile.findElementAt(pos);
            if (element instanceof PsiJavaToken && ((PsiJavaToken) element).getTokenType() == JavaTokenType.RBRACE) {
                if (element.getParent() != null && element.getParent().getParent() != null
                    && element.getParent() instanceof PsiCodeBlock && element.getParent().getParent() instanceof PsiMethod) {
                    return true;
                }
                return element.getParent() != null && element.getParent() instanceof PsiClass;
            }
        }
        return false;
    }

    public static boolean isStartWithPackage(String belowText) {
        // Stripping first skips leading blank lines, so the test applies to the first non-blank
        // line below the cursor.
        String[] belowLines = belowText.strip().split("\r?\n");
        if (belowLines.length == 0) {
            return false;
        }
        String startBelowLine = belowLines[0];

        return startBelowLine.strip().startsWith("package");
    }

    public static boolean isMiddleOfImports(String aboveText, String belowText) {
        // aboveText is not stripped, but split drops trailing empty strings, so "import a;\n"
        // yields ["import a;"] and a fresh line under an import still matches. Text made only of
        // newlines yields an empty array, hence the guard.
        String[] aboveLines = aboveText.split("\r?\n");
        String[] belowLines = belowText.strip().split("\r?\n");
        String lastAboveLine = aboveLines.length == 0 ? "" : aboveLines[aboveLines.length - 1];
        // Safe to index: after strip, split returns at least one element, [""] when nothing is
        // left.
        String startBelowLine = belowLines[0];

        String regex = "(import|require|include).*";
        return lastAboveLine.strip().matches(regex) || startBelowLine.strip().matches(regex);
    }

    public static boolean isEndOfReturns(String aboveText) {
        String[] aboveLines = aboveText.strip().split("\r?\n");
        // Stripping means blank lines between the cursor and the last statement are ignored.
        String lastLine = aboveLines[aboveLines.length - 1].strip();

        String regex = "(return|break|continue).*";
        return lastLine.matches(regex);
    }

    public static boolean isMiddleOfLineComments(String aboveText) {
        if (aboveText.endsWith("\n")) { // 编辑处位于行注释后面的一行空行
            return false;
        }
        String[] aboveLines = aboveText.split("\r?\n");
        String lastLine = aboveLines[aboveLines.length - 1];

        return ((lastLine.strip().startsWith("//") && !Objects.equals(lastLine.strip(), "//"))
                || (lastLine.strip().startsWith("#") && !Objects.equals(lastLine.strip(), "#")));
    }

    public static boolean isInBlockCommentOrString(String aboveText) {
        aboveText = aboveText.strip();
        List<Character> emptyChars = Arrays.asList(' ', '\n', '\t', '*');
        List<Character> stringBeginChars = Arrays.asList('\'', '\"', '`');
        String trimAbove = trimEnd(aboveText, emptyChars);
        if (aboveText.endsWith("*") && trimAbove.endsWith("/")) {
            return false;
        }
        boolean multiLineComment = false;
        boolean singleLineComment = false;
        int commentQuotes = 0;
        boolean isInString = false;
        char stringChar = ' ';
        for (int i = 0; i < aboveText.length(); i++) {
            char c = aboveText.charAt(i);
            if (c == '\\') {
                i++;
            } else if (isInString) {
                if (c == stringChar) {
                    isInString = false;
                }
            } else if (singleLineComment) {
                if (c == '\n') {
                    singleLineComment = false;
                }
            } else if (i < aboveText.length() - 2 &&
                    (aboveText.startsWith("\"\"\"", i) || aboveText.startsWith("'''", i))) {
                commentQuotes++;
                i += 2;
            } else if (stringBeginChars.contains(c) && (commentQuotes % 2 == 0) && !multiLineComment) {
                isInString = true;
                stringChar = c;
            } else if (c == '#' || (c == '/' && i < aboveText.length() - 1 && aboveText.charAt(i + 1) == '/')) {
                singleLineComment = true;
            } else if (c == '/' && i < aboveText.length() - 1 && aboveText.charAt(i + 1) == '*') {
                multiLineComment = true;
            } else if (c == '*' && i < aboveText.length() - 1 && aboveText.charAt(i + 1) == '/') {
                multiLineComment = false;
            }
        }

        return multiLineComment || (commentQuotes % 2 == 1) || isInString;
    }

    public static String trimEnd(String input, List<Character> charList) {
        int end = input.length() - 1;
        // Stops at index 0, so the first character is never removed: trimEnd("  ", [' ']) gives "
        // ", while "" gives "" since end starts at -1.
        while (end > 0 && charList.contains(input.charAt(end))) {
            end--;
        }
        return input.substring(0, end + 1);
    }

    public static String trimStart(String input, List<Character> charList) {
        int start = 0;
        int length = input.length();
        // Unlike trimEnd, this can strip every character and return "".
        while (start < length && charList.contains(input.charAt(start))) {
            start++;
        }
        return input.substring(start, length);
    }

    public static String getLanguage(Editor editor) {
        Document document = editor.getDocument();
        VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
        // Stays "" when the document has no backing file; otherwise it is whatever LanguageMapUtil
        // maps the extension to.
        String language = "";
        if (virtualFile != null) {
            language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
        }
        return language;
    }

    public static boolean isHiddenFile(Editor editor) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (file != null) {
            String fileName = file.getName();
            // Any name starting with '.', e.g. ".env", counts as hidden; a document without a
            // backing file does not.
            return fileName.startsWith(".");
        }
        return false;
    }

    public static boolean isInHalfIf(String aboveText, String belowText) {
        // Which lines these are is defined by LanguageSpecificTools; here the lines fetched with
        // indices 1 and 2 from the end of aboveText and index 1 from belowText are compared after
        // strip.
        String aboveLastLine = LanguageSpecificTools.getBackwardsLine(aboveText, 1).strip();
        String belowFirstLine = LanguageSpecificTools.getLine(belowText, 1).strip();
        String commentCheckLine = LanguageSpecificTools.getBackwardsLine(aboveText, 2).strip();
        if (("if".equals(aboveLastLine) && "".equals(belowFirstLine)) ||
                (aboveLastLine.matches(HALF_IF_TYPE) && ")".equals(belowFirstLine))) {
            return !commentCheckLine.startsWith("//") && !commentCheckLine.endsWith("*/");
        }
        return false;
    }

    public static boolean isAfterTerminator(String aboveText) {
        // Exact suffix test with no trimming, so trailing whitespace or a newline after ';' gives
        // false.
        return aboveText.endsWith(";");
    }
}
