/*
 * Lazily loads a tokenizer from the bundled resource "tokenizer/tokenizer.json" and keeps it in a
 * static field for later calls. If the resource is absent or cannot be read, the field stays null
 * and getInstance returns null.
 */
package com.huawei.codemate.localcore.tokenizers;

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for a lazily loaded HuggingFace tokenizer.
 */
public class HuggingFaceTokenizerFactory {
    private static final Logger log = LoggerFactory.getLogger(HuggingFaceTokenizerFactory.class);

    private static HuggingFaceTokenizer tokenizer;

    private HuggingFaceTokenizerFactory() {
    }

    private static void initTokenizer() {
        ClassLoader cl = HuggingFaceTokenizerFactory.class.getClassLoader();
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // The thread's context class loader is set to this class's loader while the tokenizer is
        // built, and the caller's loader is put back afterwards.
        Thread.currentThread().setContextClassLoader(cl);
        try (InputStream in = cl.getResourceAsStream("tokenizer/tokenizer.json")) {
            if (in != null) {
                tokenizer = HuggingFaceTokenizer.newInstance(in, null);
            }
        } catch (IOException e) {
            log.error("[HuggingFaceTokenizerFactory]: Exception: ", e);
        }
        Thread.currentThread().setContextClassLoader(old);
    }

    public static HuggingFaceTokenizer getInstance() {
        // Null means loading has not happened yet or did not succeed, so each such call tries
        // loading again.
        if (tokenizer == null) {
            initTokenizer();
        }
        return tokenizer;
    }


}
