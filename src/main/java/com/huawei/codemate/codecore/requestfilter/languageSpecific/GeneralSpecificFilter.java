/*
 * Decides whether a completion request made on a typing pause should be dropped, for languages
 * without their own rules. A request is dropped when the cursor sits mid-line right after a
 * semicolon, a closing quote, brace, parenthesis or angle bracket, or a digit. A request made by
 * pressing Enter is never dropped here.
 */
package com.huawei.codemate.codecore.requestfilter.languageSpecific;

import com.huawei.codemate.codecore.requestfilter.Utils;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralSpecificFilter implements LanguageSpecificFilter {

    private static final Logger log = LoggerFactory.getLogger(GeneralSpecificFilter.class);

    private static final List<Character> specialChars = List.of(';');
    private static final List<Character> rightSymbols = Arrays.asList('\'', '\"', '}', ')', '>');
    private final String aboveText;
    private final String belowText;

    public GeneralSpecificFilter(String aboveText, String belowText) {
        this.aboveText = aboveText;
        this.belowText = belowText;
    }

    @Override
    public boolean filterByPause() {
        if (isEndsWithSpecialChar()) {
            log.info("[PoorRequest]: End with right symbol, semicolon or digit.");
            return true;
        }
        return false;
    }

    @Override
    public boolean filterByEnter() {
        return false;
    }

    /**
     * Returns false when the cursor starts or ends a line, judged after trimming spaces on each
     * side, or when there is no text above. Otherwise it tests the untrimmed last character, so a
     * trailing space never matches. For example, above "foo(1)" with below "" gives ')' and true.
     */
    public boolean isEndsWithSpecialChar() {
        String trimAbove = Utils.trimEnd(aboveText, List.of(' '));
        String trimBelow = Utils.trimStart(belowText, List.of(' '));
        int length = aboveText.length();
        if (trimAbove.endsWith("\n") || trimBelow.startsWith("\n") || length == 0) {
            return false;
        }

        Character lastChar = aboveText.charAt(length - 1);
        return specialChars.contains(lastChar) || rightSymbols.contains(lastChar) || Character.isDigit(lastChar);
    }


}
