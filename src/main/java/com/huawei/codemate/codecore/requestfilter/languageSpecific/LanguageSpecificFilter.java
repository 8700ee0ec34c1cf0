package com.huawei.codemate.codecore.requestfilter.languageSpecific;

/**
 * Language specific rules for filtering completion requests.
 */
public interface LanguageSpecificFilter {
    /**
     * Checks the request made when typing pauses.
     *
     * @return Whether the request should be filtered out
     */
    boolean filterByPause();

    /**
     * Checks the request made after pressing Enter.
     *
     * @return Whether the request should be filtered out
     */
    boolean filterByEnter();
}
