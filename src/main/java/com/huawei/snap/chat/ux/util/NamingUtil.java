/*
 * Issues unique names per base name: the first request returns the name unchanged and repeats get
 * numeric suffixes. Names are recorded either in a static map shared by every caller until
 * resetNameMap or in a per-instance local map. Also converts underscore-separated names to camel
 * and Pascal case.
 */
package com.huawei.snap.chat.ux.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class NamingUtil {

    public static final Map<String, String> imageNameNeedModify = new HashMap<>();


    /**
     * Maps each base name to a stack of the names issued for it; the stack size sets the next
     * suffix.
     */
    protected static final Map<String, Stack<String>> globalNameMap = new HashMap<>();
    private Map<String, Stack<String>> localNameMap = new HashMap<>();

    /**
     * Expects a stack for name. Each candidate that is itself a key is pushed onto this stack and
     * its key is removed. For example, after "btn" and then "btn2" have been issued, a third
     * request for "btn" skips "btn2" and returns "btn3".
     */
    private static String getUniqueName(Map<String, Stack<String>> nameMap, String name) {
        Stack<String> stack = nameMap.get(name);
        String res = String.format(Locale.ROOT, "%s%d", name, stack.size() + 1);
        while (nameMap.get(res) != null) {
            stack.add(res);
            nameMap.remove(res);
            res = String.format(Locale.ROOT, "%s%d", name, stack.size() + 1);
        }
        return res;
    }

    private static String getName(Map<String, Stack<String>> nameMap, String name) {
        Stack<String> stack = nameMap.get(name);
        String res;
        // Repeated requests for "title" yield "title", "title2", "title3".
        if (stack == null) {
            res = name;
            stack = new Stack<>();
        } else {
            res = getUniqueName(nameMap, name);
        }
        stack.add(res);
        nameMap.put(name, stack);
        return res;
    }

    public static String getNameByString(String name) {
        return getName(globalNameMap, name);
    }

    public String getLocalNameByString(String name) {
        return getName(getLocalNameMap(), name);
    }

    /**
     * Local maps are not cleared here.
     */
    public static void resetNameMap() {
        globalNameMap.clear();
        imageNameNeedModify.clear();
    }

    public String toCamelCase(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        // Only the first letter of each word changes, so "user_name" becomes "userName" and
        // "USER_NAME" becomes "uSERNAME".
        final String[] words = str.split("_");
        for (int i = 0; i < words.length; i++) {
            if (i == 0) {
                sb.append(StringUtils.uncapitalize(words[i]));
            } else {
                sb.append(StringUtils.capitalize(words[i]));
            }
        }
        return sb.toString();
    }

    /**
     * 字符串命名转换为大驼峰格式
     *
     * @param str 原字符串
     * @return 转换后的字符串
     */
    public String toPascalCase(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (final String word : str.split("_")) {
            sb.append(StringUtils.capitalize(word));
        }
        return sb.toString();
    }

    public void setLocalNameMap(Map<String, Stack<String>> localNameMap) {
        this.localNameMap = localNameMap;
    }

    public Map<String, Stack<String>> getLocalNameMap() {
        return localNameMap;
    }
}
