package com.huawei.utcore.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the unit-test generators: names, lines and line breaks.
 */
public class CommonContentUtil {
    /**
     * A name that ends in a number: group 1 is the name, group 2 the digits.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("^(.*?[^0-9])(\\d+)$");

    /**
     * The backslash must stay first, or it would re-escape the backslashes added for the other
     * characters.
     */
    private static final String[] REGEX_SPECIAL_WORDS = {
        "\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"
    };

    /**
     * Indexes 0 to 19; num2Word uses it below 20 and for hundreds digits.
     */
    private static final String[] NUMBER_WORDS = {
        "Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
        "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"
    };

    /**
     * Indexed by the tens digit; slots 0 and 1 stay empty because numbers below 20 use
     * NUMBER_WORDS.
     */
    private static final String[] TENS_WORDS = {
        "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"
    };

    private CommonContentUtil() {
    }

    /**
     * Returns name if no name in names equals it, else name followed by the first free number from 1.
     * The returned name is added to names.
     *
     * @param names names already taken
     * @param name  wished name
     * @return a name not in names before the call
     */
    public static String getUniqueName(Set<String> names, String name) {
        String unique = name;
        int index = 1;
        // Example: with foo and foo1 taken, foo gives foo2, which is then added to names.
        while (names.contains(unique)) {
            unique = name + index;
            index++;
        }
        names.add(unique);
        return unique;
    }

    /**
     * Splits text into lines at "\r\n", "\n" or "\r"; an empty text has one empty line.
     */
    public static List<String> getLines(String content) {
        if (content == null) {
            return new ArrayList<>();
        }
        // "\r\n" is tried first so it is not split twice; limit -1 keeps trailing empty lines, so
        // "a\n" gives [a, ""].
        return new ArrayList<>(Arrays.asList(content.split("\r\n|\n|\r", -1)));
    }

    /**
     * The line break the text uses: "\r\n" when it has one, else "\n".
     */
    public static String getLineBreak(String content) {
        // A text with any "\r\n" counts as CRLF, even if it mixes in other line breaks.
        if (content != null && content.contains("\r\n")) {
            return "\r\n";
        }
        return "\n";
    }

    /**
     * testFooBar becomes test_foo_bar; every upper-case letter becomes "_" and its lower case.
     */
    public static String camel2Snake(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (char ch : name.toCharArray()) {
            // Each capital gets its own underscore: getURL becomes get_u_r_l, and Foo becomes
            // _foo.
            if (Character.isUpperCase(ch)) {
                builder.append('_').append(Character.toLowerCase(ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * test_foo_bar becomes testFooBar.
     */
    public static String snake2Camel(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        boolean upper = false;
        for (char ch : name.toCharArray()) {
            if (ch == '_') {
                // Leading, repeated and trailing underscores are dropped: __a__b_ becomes aB.
                upper = builder.length() > 0;
                continue;
            }
            builder.append(upper ? Character.toUpperCase(ch) : ch);
            upper = false;
        }
        return builder.toString();
    }

    public static String uppercaseFirstLetter(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        // Locale.ROOT keeps the result the same whatever the default locale is.
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    public static String lowercaseFirstLetter(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return name.substring(0, 1).toLowerCase(Locale.ROOT) + name.substring(1);
    }

    /**
     * Escapes the characters that have a meaning in a regular expression.
     */
    public static String escapeExprSpecialWord(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return keyword;
        }
        String escaped = keyword;
        for (String word : REGEX_SPECIAL_WORDS) {
            if (escaped.contains(word)) {
                escaped = escaped.replace(word, "\\" + word);
            }
        }
        return escaped;
    }

    /**
     * A number in English words, each word capitalised: 21 becomes TwentyOne.
     */
    public static String num2Word(int num) {
        if (num < 0) {
            // Example: -5 becomes MinusFive.
            return "Minus" + num2Word(-num);
        }
        if (num < 20) {
            return NUMBER_WORDS[num];
        }
        if (num < 100) {
            return TENS_WORDS[num / 10] + (num % 10 == 0 ? "" : NUMBER_WORDS[num % 10]);
        }
        if (num < 1000) {
            // Example: 305 gives ThreeHundredFive; 300 gives ThreeHundred.
            return NUMBER_WORDS[num / 100] + "Hundred" + (num % 100 == 0 ? "" : num2Word(num % 100));
        }
        if (num < 1000000) {
            // Example: 21000 gives TwentyOneThousand; 1500 gives OneThousandFiveHundred.
            return num2Word(num / 1000) + "Thousand" + (num % 1000 == 0 ? "" : num2Word(num % 1000));
        }
        // From one million up, the digits are returned as they are.
        return String.valueOf(num);
    }
}
