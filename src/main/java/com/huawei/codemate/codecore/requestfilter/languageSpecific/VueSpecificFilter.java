/*
 * Decides whether a completion request in a Vue single-file component should be dropped, returning
 * true to drop it. The constructor cuts the text around the cursor down to the enclosing template,
 * script or style section, which it finds by tag lines. The pause and Enter checks then apply
 * rules for that section. A template request survives only inside an open tag or a {{ }}
 * interpolation outside comments. In script, Enter after a return statement, break or continue is
 * dropped. In style, lines with paths or px endings, or a cursor between @import lines, are
 * dropped.
 */
package com.huawei.codemate.codecore.requestfilter.languageSpecific;

import com.huawei.codemate.codecore.requestfilter.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VueSpecificFilter implements LanguageSpecificFilter {

    private static final Logger log = LoggerFactory.getLogger(VueSpecificFilter.class);

    private static final List<Character> vueSpecialChars = List.of(';');
    /**
     * Unlike the general filter, ')' and '>' are absent here, so a pause right after them is not
     * dropped by isEndsWithSpecialChar.
     */
    private static final List<Character> vueRightSymbols = Arrays.asList('\'', '\"', '}');
    private final List<Character> templateEmptySymbols = Arrays.asList(' ', '\n', '\t');
    private final String aboveText;
    private final String belowText;
    private final String sectionAbove;
    private final String sectionBelow;
    private final String sectionType;

    public VueSpecificFilter(String aboveText, String belowText) {
        this.aboveText = aboveText;
        this.belowText = belowText;
        // The array holds the section text above the cursor, the section text below it, and the
        // section name without its '<', such as "template".
        String[] sectionInfo = extractSection(aboveText, belowText);
        this.sectionAbove = sectionInfo[0];
        this.sectionBelow = sectionInfo[1];
        this.sectionType = sectionInfo[2];
    }

    @Override
    public boolean filterByPause() {
        String[] aboveLines = sectionAbove.trim().split("\n");
        String lastAboveLine = "";
        if (aboveLines.length > 0) {
            lastAboveLine = aboveLines[aboveLines.length - 1];
        }
        if (isEndsWithSpecialChar(aboveText, belowText)) {
            log.info("[LocalCore][PoorRequest][Vue]: End with right symbol, semicolon or digit.");
            return true;
        }
        if (Objects.equals(sectionType, "template")) {
            // More "<!--" than "-->" above means the cursor is inside a comment, but a comment
            // opener just typed at the end is let through.
            if (inTemplateComment(sectionAbove) && !sectionAbove.stripTrailing().endsWith("!--")) {
                log.info("[LocalCore][PoorRequest][Vue]: In template comments");
                return true;
            }
            // Inside an unclosed tag the request is kept, without the interpolation test.
            if (triggerInTag(sectionAbove)) {
                return false;
            }
            if (!isInInterpolant(sectionAbove, sectionBelow)) {
                log.info("[LocalCore][PoorRequest][Vue]: Not interpolant content in " +
                        "TEMPLATE(out tag)");
                return true;
            }
            // isInInterpolant succeeds only when sectionAbove contains '>', so the string is not
            // empty here.
            Character lastChar = sectionAbove.charAt(sectionAbove.length() - 1);
            if (!templateEmptySymbols.contains(lastChar)) {
                log.info("[LocalCore][PoorRequest][Vue]: Not end with empty char in " +
                        "TEMPLATE(out tag)");
                return true;
            }
        } else if (Objects.equals(sectionType, "style")) {
            if (lastAboveLine.contains("url") || lastAboveLine.contains("import")) {
                log.info("[LocalCore][PoorRequest][Vue]: Include information with local path in" +
                        " STYLE");
                return true;
            }
            if (lastAboveLine.endsWith("px")) {
                log.info("[LocalCore][PoorRequest][Vue]: Endswith px in STYLE");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean filterByEnter() {
        String[] aboveLines = sectionAbove.trim().split("\n");
        String lastAboveLine = "";
        if (aboveLines.length > 0) {
            lastAboveLine = aboveLines[aboveLines.length - 1];
        }
        if (Objects.equals(sectionType, "template")) {
            if (inTemplateComment(sectionAbove) && !sectionAbove.stripTrailing().endsWith("!--")) {
                log.info("[LocalCore][PoorRequest][Vue]: In template comments");
                return true;
            }
            if (triggerInTag(sectionAbove)) {
                return false;
            }
            if (!isInInterpolant(sectionAbove, sectionBelow)) {
                log.info("[LocalCore][PoorRequest][Vue]: Not interpolant content in " +
                        "TEMPLATE(out tag)");
                return true;
            }
        } else if (Objects.equals(sectionType, "script")) {
            // This branch reads the whole aboveText rather than the section, and its answer is
            // final.
            return isEndOfReturns(aboveText);
        } else if (Objects.equals(sectionType, "style")) {
            // For example, a last line "@import 'a.css';" above and "@import 'b.css';" starting
            // the text below drops the request.
            if (lastAboveLine.contains("@import") && sectionBelow.stripLeading().startsWith("@import")) {
                log.info("[LocalCore][PoorRequest][Vue]: Between import contents in STYLE");
                return true;
            }
        }
        return false;
    }

    private boolean isEndOfReturns(String aboveText) {
        String singleLineCommentRegex = "//.*";
        String multiLineCommentRegex = "/\\*[\\s\\S]*?\\*/";
        String quoteRegex = "([\"'])([^\"']*)\\1";
        String aboveTextNoComments = aboveText.strip()
                .replaceAll(singleLineCommentRegex, "")
                .replaceAll(multiLineCommentRegex, "");
        String[] aboveLines = aboveText.strip().split("\n");
        String[] aboveTextNoCommentsLines = aboveTextNoComments.split("\n");
        if (aboveLines.length == 0) {
            return false;
        }
        String lastLine = aboveLines[aboveLines.length - 1];
        // The break and continue test reads the last raw line, while the statement search below
        // reads lines with comments removed.
        if (lastLine.strip().startsWith("break") || lastLine.strip().startsWith("continue")) {
            return true;
        }

        // Walk back until braces and parentheses balance to find the start of the last statement
        long bracketCount = 0;
        long braceCount = 0;
        String lastStatement = "";
        for (int i = aboveTextNoCommentsLines.length - 1; i >= 0; i--) {
            // Quoted spans are removed so braces inside strings don't count; bracketCount tallies
            // braces and braceCount parentheses. For lines "return {", "a: 1,", "}" the brace
            // count goes to -1, stays there, and returns to 0 on "return {", giving true.
            lastStatement = aboveTextNoCommentsLines[i].replaceAll(quoteRegex, "");
            bracketCount += countCharacterStream(lastStatement, '{') - countCharacterStream(lastStatement, '}');
            braceCount += countCharacterStream(lastStatement, '(') - countCharacterStream(lastStatement, ')');
            if (bracketCount == 0 && braceCount == 0) {
                break;
            }
        }
        // If the counts never balance, lastStatement is the first line.
        return lastStatement.stripLeading().startsWith("return");
    }

    private long countCharacterStream(String origin, Character c) {
        return origin.chars().filter(ch -> ch == c).count();
    }

    public static boolean isEndsWithSpecialChar(String aboveText, String belowText) {
        String trimAbove = Utils.trimEnd(aboveText, List.of(' '));
        String trimBelow = Utils.trimStart(belowText, List.of(' '));
        int length = aboveText.length();
        if (trimAbove.endsWith("\n") || trimBelow.startsWith("\n") || length == 0) {
            return false;
        }

        Character lastChar = aboveText.charAt(length - 1);
        return vueSpecialChars.contains(lastChar) || vueRightSymbols.contains(lastChar) || Character.isDigit(lastChar);
    }

    /**
     * Scans up from the cursor for the nearest line starting with an opening section tag, and down
     * for the first line starting with a closing one, keeping that closing line. Tags must sit at
     * column 0. When no tag is found, that side keeps the whole text and the name stays "". For
     * above "<template>\n<p>{{ a" the section is "template".
     */
    private static String[] extractSection(String above, String below) {
        String sectionAbove = above;
        String sectionBelow = below;
        String section = "";
        String[] sectionStartTags = new String[]{"<template", "<script", "<style"};
        String[] sectionEndTags = new String[]{"</template", "</script", "</style"};

        String[] aboveLines = above.split("\n");
        for (int i = aboveLines.length - 1; i >= 0; i--) {
            int startLine = -1;
            String line = aboveLines[i];
            for (String tag : sectionStartTags) {
                if (line.startsWith(tag)) {
                    startLine = i;
                    section = tag.substring(1);
                    break;
                }
            }
            if (startLine != -1) {
                sectionAbove = String.join("\n", Arrays.copyOfRange(aboveLines, startLine, aboveLines.length));
                break;
            }
        }
        String[] belowLines = below.split("\n");
        for (int i = 0; i < belowLines.length; i++) {
            int endLine = -1;
            for (String tag : sectionEndTags) {
                if (belowLines[i].startsWith(tag)) {
                    endLine = i;
                    break;
                }
            }
            if (endLine != -1) {
                sectionBelow = String.join("\n", Arrays.copyOfRange(belowLines, 0, endLine + 1));
                break;
            }
        }
        return new String[]{sectionAbove, sectionBelow, section};
    }

    private boolean triggerInTag(String sectionAbove) {
        // Complete comments are dropped first so brackets inside them are ignored. The cursor is
        // in a tag when the last '<' follows the last '>', as in "<div class=".
        String cleanedString = sectionAbove.replaceAll("<!--[\\s\\S]*?-->","");
        int leftIndex = cleanedString.lastIndexOf('<');
        int rightIndex = cleanedString.lastIndexOf('>');
        return leftIndex > rightIndex;
    }

    private boolean isInInterpolant(String sectionAbove, String sectionBelow) {
        sectionAbove = sectionAbove.replaceAll("<!--[\\s\\S]*?-->","");
        sectionBelow = sectionBelow.replaceAll("<!--[\\s\\S]*?-->","");
        int startIndex = sectionAbove.lastIndexOf('>');
        int endIndex = sectionBelow.lastIndexOf('<');
        // Looks for "{{" after the last '>' above and "}}" before the last '<' below. For above
        // "<p>{{ " and below "msg }}</p>\n</template>" both hold, so the cursor is in an
        // interpolation.
        if (startIndex != -1 && endIndex != -1 && sectionAbove.substring(startIndex).contains("{{") &&
                sectionBelow.substring(0, endIndex).contains("}}")) {
            return true;
        }
        return false;

    }

    private boolean inTemplateComment(String sectionAbove) {
        int leftCount = 0;
        int rightCount = 0;
        int leftIndex = sectionAbove.indexOf("<!--");
        int rightIndex = sectionAbove.indexOf("-->");

        // Counts every "<!--" here and every "-->" below. More openers than closers means a
        // comment is still open; for example, "<!-- a --> <!-- b" gives 2 against 1.
        while (leftIndex != -1) {
            leftCount++;
            leftIndex = sectionAbove.indexOf("<!--", leftIndex + 4);
        }

        while (rightIndex != -1) {
            rightCount++;
            rightIndex = sectionAbove.indexOf("-->", rightIndex + 3);
        }

        return leftCount > rightCount;
    }
}
