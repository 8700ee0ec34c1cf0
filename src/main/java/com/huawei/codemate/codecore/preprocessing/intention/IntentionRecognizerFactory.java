/*
 * A lazily created singleton that maps a language name to a recognizer; a Java recognizer and a
 * default one are registered at construction.
 */
package com.huawei.codemate.codecore.preprocessing.intention;

import java.util.HashMap;
import java.util.Map;

public class IntentionRecognizerFactory {
    /**
     * Volatile so the double-checked locking below hands other threads a fully built factory.
     */
    private static volatile IntentionRecognizerFactory factory;
    private static String JAVA_LANG_IDENTIFIER = "java";
    private static String DEFAULT_IDENTIFIER = "default";

    private Map<String, IntentionRecognizer> intentionRecognizerMap = new HashMap<>();

    private IntentionRecognizerFactory() {
        intentionRecognizerMap.put(JAVA_LANG_IDENTIFIER, new JavaIntentionRecognizer());
        intentionRecognizerMap.put(DEFAULT_IDENTIFIER, new DefaultIntentionRecognizer());
    }

    // Return the singleton implementation of the IntentionRecognizerFactory class
    public static IntentionRecognizerFactory getInstance() {
        if (factory == null) {
            synchronized (IntentionRecognizerFactory.class) {
                // The second check stops two threads that both saw null from building two
                // factories.
                if (factory == null) {
                    factory = new IntentionRecognizerFactory();
                }
            }
        }
        return factory;
    }

    public IntentionRecognizer getRecognizerByLang(String languageName) {
        // An exact, case-sensitive match: "java" gets the Java recognizer, while "Java" or any
        // other name gets the default one.
        return intentionRecognizerMap.getOrDefault(languageName, intentionRecognizerMap.get(DEFAULT_IDENTIFIER));
    }
}
