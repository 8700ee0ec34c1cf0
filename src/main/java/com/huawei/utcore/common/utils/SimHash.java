/*
 * Computes a SimHash fingerprint of whitespace-separated tokens and compares two fingerprints by
 * Hamming distance. The constructor hashes each token to hashBit bits with hash, then runs a
 * per-bit vote and keeps the result both as a BigInteger and as a bit string. hammingDistance then
 * counts the bits that differ between two instances.
 */
package com.huawei.utcore.common.utils;

import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * SimHash 海明距离算子
 */
public class SimHash {
    //默认simhash比特位数
    private static final int DEFAULT_HASH_BIT = 64;
    //默认SIMHASH_ARRAY左移位数
    private static final int SIM_HASH_ARRAY_SHITF_SIZE = 7;
    //默认StringBuilder的初始容量
    private static final int DEFAULT_LIST_MAP_SIZE = 16;
    private static final String ONE = "1";
    private static final String ZERO = "0";
    /**
     * 需要判断的内容分词
     */
    private String tokens;
    /**
     * simhash的字符串结构
     */
    private String strSimHash;
    /**
     * SIMHASH 整数形式
     */
    private BigInteger intSimHash;

    /**
     * 简hash的比特位数
     */
    private int hashBit = DEFAULT_HASH_BIT;

    public SimHash(String tokens) {
        this.tokens = tokens;
        this.intSimHash = this.simHash();
    }

    /**
     * hashBit must be set before simHash runs, because both the vote array and the hash mask
     * depend on it; a width of 0 gives BigInteger.ZERO and an empty bit string.
     */
    public SimHash(String tokens, int hashBit) {
        this.tokens = tokens;
        this.hashBit = hashBit;
        this.intSimHash = this.simHash();
    }

    /**
     * 获取simHash整数值
     */
    private BigInteger simHash() {
        int[] vs = new int[this.hashBit];
        // StringTokenizer splits on space, tab, newline, carriage return and form feed; empty or
        // all-blank input gives no tokens, so every counter stays 0 and all bits end up 1.
        StringTokenizer stringTokens = new StringTokenizer(this.tokens);
        //每个分词的hash值
        while (stringTokens.hasMoreTokens()) {
            String temp = stringTokens.nextToken();
            BigInteger t = this.hash(temp);
            //对每一个hash值，查看他的第i位是什么
            for (int i = 0; i < this.hashBit; i++) {
                //左移之后符号还是一样
                BigInteger bitmask = BigInteger.ONE.shiftLeft(i);
                //按位与查看二进制是0还是1
                if (t.and(bitmask).signum() != 0) {
                    //是1加一，0减一
                    vs[i] += 1;
                } else {
                    vs[i] -= 1;
                }
            }
        }
        BigInteger fingerprint = BigInteger.ZERO;
        StringBuilder stringBuilder = new StringBuilder(DEFAULT_LIST_MAP_SIZE);
        for (int i = 0; i < this.hashBit; i++) {
            // Ties count as 1: if token "a" sets bit 0 and token "b" clears it, vs[0] is 0 and bit
            // 0 is set.
            if (vs[i] >= 0) {
                //向量大于等于零就是一
                fingerprint = fingerprint.add(BigInteger.ONE.shiftLeft(i));
                // The string is built from bit 0 upward, so its first character is the lowest bit,
                // the reverse of BigInteger.toString(2).
                stringBuilder.append(ONE);
            } else {
                stringBuilder.append(ZERO);
            }
        }
        this.strSimHash = stringBuilder.toString();
        return fingerprint;
    }

    /**
     * 对分词进行hash
     *
     * @param source 源分词
     * @return BigInteger对象
     */
    private BigInteger hash(String source) {
        if (source == null || source.length() == 0) {
            return BigInteger.ZERO;
        }
        char[] sourceArray = source.toCharArray();
        // Seeds with the first character shifted left by SIM_HASH_ARRAY_SHITF_SIZE, then for every
        // character, the first included again, multiplies, xors in the character and masks, and
        // finally xors in the length. For "a" (97): 97<<7 = 12416; 12416*1000003 = 12416037248,
        // xor 97 = 12416037345; xor length 1 = 12416037344.
        BigInteger x = BigInteger.valueOf(((long) sourceArray[0]) << SIM_HASH_ARRAY_SHITF_SIZE);
        BigInteger mBigInt = new BigInteger("1000003");
        // mask is 2^hashBit - 1, so each step keeps only the low hashBit bits and the value never
        // goes negative.
        BigInteger mask = BigInteger.TWO.pow(this.hashBit).subtract(BigInteger.ONE);
        for (char item : sourceArray) {
            BigInteger temp = BigInteger.valueOf(item);
            x = x.multiply(mBigInt).xor(temp).and(mask);
        }
        x = x.xor(new BigInteger(String.valueOf(source.length())));
        if (x.equals(new BigInteger("-1"))) {
            x = new BigInteger("-2");
        }
        return x;
    }

    /**
     * 计算海明距离
     */
    public int hammingDistance(SimHash other) {
        BigInteger m = this.intSimHash.xor(other.intSimHash);
        int tot = 0;
        //统计不同的位数
        while (m.signum() != 0) {
            tot += 1;
            m = m.and(m.subtract(BigInteger.ONE));
        }
        return tot;
    }

    public String getTokens() {
        return tokens;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public String getStrSimHash() {
        return strSimHash;
    }

    public void setStrSimHash(String strSimHash) {
        this.strSimHash = strSimHash;
    }

    public BigInteger getIntSimHash() {
        return intSimHash;
    }

    public void setIntSimHash(BigInteger intSimHash) {
        this.intSimHash = intSimHash;
    }

    public int getHashBit() {
        return hashBit;
    }

    public void setHashBit(int hashBit) {
        this.hashBit = hashBit;
    }
}
