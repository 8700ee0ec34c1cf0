package com.huawei.codemate.codecore.preprocessing.localcodesearch;

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer;

import com.huawei.codemate.localcore.tokenizers.HuggingFaceTokenizerFactory;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 DJL 的 Hugging Face 分词器 CodeLLM 分词器
 */
public class LlmTokenizer extends Tokenizer {
    private static final Logger log = LoggerFactory.getLogger(LlmTokenizer.class);
    private final CharTermAttribute charTermAttribute = addAttribute(CharTermAttribute.class);
    private final PositionIncrementAttribute positionIncrementAttribute =
            addAttribute(PositionIncrementAttribute.class);
    private final HuggingFaceTokenizer llmTokenizer;
    private int currentToken;
    private List<String> tokens;

    /**
     * Tokenizer constructor
     */
    public LlmTokenizer() {
        llmTokenizer = HuggingFaceTokenizerFactory.getInstance();
        currentToken = 0;
    }

    /**
     * Advances the stream to the next token Out: !!! The returned output must be a
     * complete lexical term !!! e.g.: 1. for input "1 + 1" must return "1", "+", "1"; 2.
     * for input "hello word" must return "hello", "word" 3. for empty input return
     * false
     *
     * @return <code>false</code> for end of stream, <code>true</code> otherwise
     */
    @Override
    public final boolean incrementToken() {
        // The whole input is read and tokenised once on the first call; later calls just step
        // through the cached list.
        if (tokens == null) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int numCharsRead;
            try {
                while ((numCharsRead = input.read(buffer)) != -1) {
                    sb.append(buffer, 0, numCharsRead);
                }
            } catch (IOException e) {
                log.info("[LlmTokenizer][incrementToken]: Exception: {}", e.toString());
            }
            String content = sb.toString();
            tokens = llmTokenizer.tokenize(content);
        }
        String token;
        if (currentToken < tokens.size()) {
            token = tokens.get(currentToken);
        } else {
            return false;
        }
        // Attributes must be cleared before writing, or text from the previous token would remain
        // in the term.
        clearAttributes();
        charTermAttribute.append(token);
        charTermAttribute.setLength(token.length());
        // Each token counts as one position, so no gaps are left between tokens.
        positionIncrementAttribute.setPositionIncrement(1);
        // Store the current position and return true
        currentToken++;
        return true;
    }


    /**
     * Resets this stream to the beginning.
     *
     * @throws IOException If an I/O error occurs
     */
    @Override
    public void reset() throws IOException {
        try {
            super.reset();
            // Clearing the cache makes the next incrementToken read the new input; without it the
            // old tokens would be replayed.
            tokens = null;
            currentToken = 0;
        } catch (IOException e) {
            log.info("[LlmTokenizer][reset]: Exception: {}", e.toString());
        }
    }
}
