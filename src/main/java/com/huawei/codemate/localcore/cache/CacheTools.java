/*
 * String helpers for the completion cache: whitespace collapsing, Jaccard similarity over token
 * counts, a windowed "near text" around the cursor, and the last few words before it. Similarity
 * splits text on braces, parentheses, whitespace and dot runs, counts tokens by their String hash
 * codes, and compares the counts as multisets.
 */
package com.huawei.codemate.localcore.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CacheTools {
    private static final String REPLACE_SPACE_PATTERN = "\\s+";

    /**
     * Split points for tokens: each brace or parenthesis, any whitespace character, or a run of
     * dots.
     */
    private static final String CUT_STRING_PATTERN = "\\{|\\}|\\(|\\)|\\s|\\.+";

    // Replace continuous blank space to one blank space
    public static String replaceSpace(String text) {
        return text.replaceAll(REPLACE_SPACE_PATTERN, " ");
    }

    // jaccard similarity algorithm
    private static double jaccardSimilarity(Map<Integer, Integer> a, Map<Integer, Integer> b) {
        int intersection = 0;
        // The union starts at the total count of both maps, and each shared token subtracts its
        // minimum. E.g. {x:2, y:1} and {x:1} give 4, intersection 1, union 3, similarity 1/3. Two
        // empty maps give 0.0/0, which is NaN.
        int union = calculateSum(a) + calculateSum(b);

        for (int entry : a.keySet()) {
            if (b.containsKey(entry)) {
                int min = Math.min(a.get(entry), b.get(entry));
                intersection += min;
                union -= min;
            }
        }

        return (double) intersection / union;
    }

    private static int calculateSum(Map<Integer, Integer> map) {
        int sum = 0;
        for (int value : map.values()) {
            sum += value;
        }
        return sum;
    }

    public static HashMap<Integer, Integer> hashString(String text) {
        text = replaceSpace(text);
        String[] words = text.split(CUT_STRING_PATTERN);
        HashMap<Integer, Integer> hash = new HashMap<>();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            // Tokens are keyed by hashCode, so two different words with the same hash count as one
            // token.
            int token = word.hashCode();
            if (!hash.containsKey(token)) {
                hash.put(token, 1);
            } else {
                hash.put(token, hash.get(token) + 1);
            }
        }
        return hash;
    }

    /**
     * get two string surronding text similarity
     *
     * @param a cache key like text
     * @param b cache key like text
     * @return two param similarity
     */
    public static double getSurrondingTextsSimilarity(String a, String b) {
        HashMap<Integer, Integer> tokenA = hashString(a);
        HashMap<Integer, Integer> tokenB = hashString(b);
        return jaccardSimilarity(tokenA, tokenB);
    }

    /**
     * get near text(above & following text)
     *
     * @param aboveText     above string
     * @param followingText following string
     * @return above + following text
     */
    public static String getNearText(String aboveText, String followingText) {
        // split drops trailing empty strings, so trailing newlines add no lines; the ten above
        // lines and ten following lines nearest the cursor are kept.
        String[] aboveLines = aboveText.split(String.valueOf('\n'));
        String[] followingLines = followingText.split(String.valueOf('\n'));
        if (aboveLines.length > 10) {
            aboveLines = Arrays.copyOfRange(aboveLines, aboveLines.length - 10, aboveLines.length);
        }
        if (followingLines.length > 10) {
            followingLines = Arrays.copyOfRange(followingLines, 0, 10);
        }
        aboveText = String.join(String.valueOf('\n'), aboveLines);
        followingText = String.join(String.valueOf('\n'), followingLines);
        // Joined with a space and then collapsed, so the result is one line.
        return replaceSpace(aboveText + " " + followingText);
    }

    /**
     * get recent words(at most 5)
     *
     * @param aboveText   above string
     * @return above recent words
     */
    public static String getRecentWords(String aboveText) {
        // Only the last 1000 characters count. Cut characters become spaces before splitting, e.g.
        // "x = foo(bar.baz)" gives "x = foo bar baz". A leading cut character yields an empty
        // first word.
        if (aboveText.length() > 1000) {
            aboveText = aboveText.substring(aboveText.length() - 1000);
        }
        aboveText = aboveText.replaceAll(CUT_STRING_PATTERN, " ");
        aboveText = replaceSpace(aboveText);
        String[] words = aboveText.split(" ");
        // Keeps the five words nearest the end.
        if (words.length > 5) {
            words = Arrays.copyOfRange(words, words.length - 5, words.length);
        }
        return String.join(" ", words);
    }
}
