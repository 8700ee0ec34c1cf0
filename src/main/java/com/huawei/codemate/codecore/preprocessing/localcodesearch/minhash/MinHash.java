package com.huawei.codemate.codecore.preprocessing.localcodesearch.minhash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * b-bit MinHash signatures of texts: the text is split into terms by the analyzer, each of the num hash functions
 * keeps its smallest value over the terms, and the lowest hashBit bits of each minimum go into the signature. Two
 * signatures are compared by the share of equal bits, which grows with the overlap of the two term sets.
 */
public final class MinHash {
    private MinHash() {
    }

    /**
     * An analyzer that splits texts with the tokenizer and remembers how signatures are built.
     *
     * @param tokenizer tokenizer
     * @param hashBit bits kept of each minimum
     * @param seed seed of the first hash function (the i-th uses seed + i)
     * @param num number of hash functions
     * @return the analyzer
     */
    public static Analyzer createAnalyzer(Tokenizer tokenizer, int hashBit, int seed, int num) {
        return new MinHashAnalyzer(tokenizer, hashBit, seed, num);
    }

    /**
     * Signature of a text.
     *
     * @param analyzer analyzer made by {@link #createAnalyzer}
     * @param text text
     * @return the signature, num * hashBit bits
     * @throws IOException when the text cannot be read
     */
    public static byte[] calculate(Analyzer analyzer, String text) throws IOException {
        MinHashAnalyzer minHashAnalyzer = (MinHashAnalyzer) analyzer;
        List<String> terms = new ArrayList<>();
        // The analyzer hands every stream the same tokenizer instance (global reuse), so two texts
        // cannot be split at once.
        synchronized (minHashAnalyzer) {
            // A null text is treated as empty.
            try (TokenStream stream = analyzer.tokenStream("content", text == null ? "" : text)) {
                CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
                stream.reset();
                while (stream.incrementToken()) {
                    terms.add(term.toString());
                }
                stream.end();
            }
        }
        FastBitSet bits = new FastBitSet(minHashAnalyzer.num * minHashAnalyzer.hashBit);
        for (int i = 0; i < minHashAnalyzer.num; i++) {
            HashFunction function = minHashAnalyzer.functions[i];
            // With no terms the minimum stays Integer.MAX_VALUE. Every empty text then gets the
            // same signature, with all of its bits set when hashBit is at most 31.
            int min = Integer.MAX_VALUE;
            for (String term : terms) {
                min = Math.min(min, function.hashString(term, StandardCharsets.UTF_8).asInt());
            }
            for (int j = 0; j < minHashAnalyzer.hashBit; j++) {
                // Function i fills bits i*hashBit up to (i+1)*hashBit-1, lowest bit first. For
                // example, with hashBit 1 and num 128 the signature is 128 bits, or 16 bytes.
                bits.set(i * minHashAnalyzer.hashBit + j, ((min >>> j) & 1) == 1);
            }
        }
        return bits.toByteArray();
    }

    /**
     * Similarity of two signatures: the share of equal bits.
     *
     * @param data1 signature
     * @param data2 signature
     * @return 0 to 1 (0 when the signatures differ in length)
     */
    public static float compare(byte[] data1, byte[] data2) {
        if (data1 == null || data2 == null || data1.length != data2.length || data1.length == 0) {
            return 0;
        }
        int equalBits = 0;
        for (int i = 0; i < data1.length; i++) {
            // XOR marks the differing bits, and NOT turns that into the equal ones. The 0xff mask
            // drops the 24 high bits that the sign-extended byte would otherwise count as equal.
            equalBits += Integer.bitCount(~(data1[i] ^ data2[i]) & 0xff);
        }
        return (float) equalBits / (data1.length * 8);
    }

    private static final class MinHashAnalyzer extends Analyzer {
        private final Tokenizer tokenizer;

        private final int hashBit;

        private final int num;

        private final HashFunction[] functions;

        private MinHashAnalyzer(Tokenizer tokenizer, int hashBit, int seed, int num) {
            super(Analyzer.GLOBAL_REUSE_STRATEGY);
            this.tokenizer = tokenizer;
            this.hashBit = hashBit;
            this.num = num;
            this.functions = new HashFunction[num];
            for (int i = 0; i < num; i++) {
                // Signatures are comparable only when they are built with the same seed, num and
                // hashBit.
                functions[i] = Hashing.murmur3_32_fixed(seed + i);
            }
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            return new TokenStreamComponents(tokenizer);
        }
    }
}
