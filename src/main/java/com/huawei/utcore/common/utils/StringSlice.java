/*
 * Represents the range [sp, ep) of a backing String without copying characters. CharSequence-style
 * indexes (charAt, indexOf, subslice) are relative to sp, while sp and ep themselves are absolute
 * positions in str. New slices from subslice, trim, subSequence and split share the same backing
 * string. Comparison, equality and hashing look only at the visible characters, so slices of
 * different strings with equal content compare equal.
 */
package com.huawei.utcore.common.utils;

import java.util.ArrayList;
import java.util.List;

public class StringSlice implements CharSequence, Comparable<StringSlice> {
    private static final StringSlice[] EMPTY_SLICE_LIST = new StringSlice[0];
    transient String str;
    /**
     * The constructors store sp and ep as given; only subslice checks indexes against this slice's
     * length.
     */
    transient int sp, ep;

    public StringSlice(String str) {
        this(str, 0);
    }

    public StringSlice(String str, int sp) {
        this(str, sp, str.length());
    }

    public StringSlice(String str, int sp, int ep) {
        this.str = str;
        this.sp = sp;
        this.ep = ep;
    }

    public static StringSlice of(String str) {
        return new StringSlice(str);
    }

    public static StringSlice of(String str, int sp, int ep) {
        return new StringSlice(str, sp, ep);
    }

    @Override
    public String toString() {
        // A slice spanning the whole string returns the backing string itself instead of a
        // substring copy.
        if (!isSlice()) {
            return str;
        }
        return str.substring(sp, ep);
    }

    public boolean isSlice() {
        return !(sp == 0 && ep == str.length());
    }

    /**
     * 删除首尾空格等非打印符号，<= 32
     */
    public StringSlice trim() {
        int tep = ep;
        int tsp = sp;
        // tsp and tep are absolute positions in str; every character at or below ' ' (code 32) is
        // stripped from both ends, e.g. "\t ab \n" becomes "ab".
        while (tsp < tep && str.charAt(tsp) <= ' ') {
            tsp++;
        }
        while (tsp < tep && str.charAt((tep - 1)) <= ' ') {
            tep--;
        }
        // When nothing was stripped, the same instance is returned.
        if ((tsp <= sp) && (tep >= ep)) {
            return this;
        } else {
            // subslice takes positions relative to this slice
            return this.subslice(tsp - sp, tep - sp);
        }
    }

    public String getMainString() {
        return this.str;
    }

    public int getStartPosition() {
        return sp;
    }

    public int getEndPosition() {
        return ep;
    }

    @Override
    public int length() {
        return ep - sp;
    }

    @Override
    public char charAt(int index) {
        return str.charAt(sp + index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new StringSlice(str, sp + start, sp + end);
    }

    @Override
    public int compareTo(StringSlice ss) {
        // Orders lexicographically by char value, then by length: "ab" vs "abc" matches for 2
        // chars and returns 2 - 3 = -1, while "b" vs "abc" returns a positive value at the first
        // char.
        int len1 = length(), len2 = ss.length();
        int lim = Math.min(len1, len2);
        for (int i = 0; i < lim; i++) {
            char c1 = charAt(i), c2 = ss.charAt(i);
            if (c1 != c2) {
                return Character.compare(c1, c2);
            }
        }
        return len1 - len2;
    }


    @Override
    public boolean equals(Object obj) {
        return equalTo(obj);
    }

    public boolean equalTo(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any CharSequence with the same characters counts as equal, a plain String included.
        if (obj instanceof CharSequence) {
            CharSequence cs = (CharSequence) obj;
            if (length() != cs.length()) {
                return false;
            } else {
                for (int i = 0; i < length(); i++) {
                    if (charAt(i) != cs.charAt(i)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same formula as String.hashCode over the visible characters, so a slice and its
        // toString() hash alike; for "ab" it is 97*31 + 98 = 3105.
        int hash = 0;
        for (int i = sp; i < ep; i++) {
            hash = hash * 31 + str.charAt(i);
        }
        return hash;
    }

    public boolean startsWith(CharSequence cs) {
        if (cs == null) {
            return false;
        }
        if (cs instanceof String) {
            // The length check keeps String.startsWith from matching characters that lie past ep.
            return cs.length() <= this.length() && str.startsWith((String) cs, sp);
        }
        if (cs.length() > this.length()) {
            return false;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (this.charAt(i) != cs.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(CharSequence cs) {
        if (cs == null) {
            return false;
        }
        if (cs.length() > this.length()) {
            return false;
        }
        for (int i = 0; i < cs.length(); i++) {
            // Walks backward from ep - 1 in the backing string and from the last character of cs.
            if (str.charAt(ep - i - 1) != cs.charAt(cs.length() - i - 1)) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(int ch) {
        return indexOf(ch, 0);
    }

    public int indexOf(int ch, int sp) {
        // The parameter sp shadows the field and is a start index relative to the slice; the
        // result is relative too, or -1.
        for (int p = sp; p < this.length(); p++) {
            if (charAt(p) == ch) {
                return p;
            }
        }
        return -1;
    }

    public int lastIndexOf(int ch) {
        return lastIndexOf(ch, length() - 1);
    }

    public int lastIndexOf(int ch, int ep) {
        // ep here is a relative index where the backward scan starts, shadowing the field.
        for (int p = ep; p >= 0; p--) {
            if (charAt(p) == ch) {
                return p;
            }
        }
        return -1;
    }

    public int indexOf(CharSequence cs) {
        return indexOf(cs, 0);
    }

    public int indexOf(CharSequence cs, int sp) {
        if (cs == null) {
            return -1;
        }
        // The last candidate start is length() - cs.length(), so a pattern longer than the slice
        // gives -1, and an empty cs matches at sp whenever sp <= length().
        for (int p = sp; p < this.length() - cs.length() + 1; p++) {
            boolean matches = true;
            for (int i = 0; i < cs.length(); i++) {
                if (charAt(p + i) != cs.charAt(i)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return p;
            }
        }
        return -1;
    }

    public int lastIndexOf(CharSequence cs) {
        return lastIndexOf(cs, this.length() - 1);
    }

    public int lastIndexOf(CharSequence cs, int ep) {
        if (cs == null) {
            return -1;
        }
        // Starts where a match would end exactly at ep, i.e. at ep - cs.length() + 1, and moves
        // toward 0.
        for (int p = ep - cs.length() + 1; p >= 0; p--) {
            boolean found = true;
            for (int i = 0; i < cs.length(); i++) {
                if (charAt(p + i) != cs.charAt(i)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return p;
            }
        }
        return -1;
    }

    public StringSlice subslice(int beginIndex) {
        // beginIndex may equal length(), which yields an empty slice at the end.
        if (beginIndex < 0 || beginIndex > length()) {
            throw new StringIndexOutOfBoundsException(beginIndex);
        }
        return new StringSlice(str, sp + beginIndex, ep);
    }

    public StringSlice substring(int beginIndex) {
        return subslice(beginIndex);
    }

    public StringSlice substring(int beginIndex, int endIndex) {
        return subslice(beginIndex, endIndex);
    }

    public StringSlice subslice(int beginIndex, int endIndex) {
        // Both indexes are relative to this slice, and endIndex may equal length().
        if (beginIndex < 0 || beginIndex > length()) {
            throw new StringIndexOutOfBoundsException(beginIndex);
        }
        if (endIndex < beginIndex || endIndex > length()) {
            throw new StringIndexOutOfBoundsException(beginIndex);
        }
        return new StringSlice(str, sp + beginIndex, sp + endIndex);
    }

    public boolean contains(CharSequence cs) {
        return indexOf(cs) > -1;
    }

    public boolean isEmpty() {
        return length() == 0;
    }

    public StringSlice[] split(CharSequence sep) {
        List<StringSlice> list = new ArrayList<>();
        // An empty slice splits into an empty array, not into one empty piece.
        if (this.isEmpty()) {
            return EMPTY_SLICE_LIST;
        }

        // pos and tp are positions relative to this slice
        int tp;
        // Each piece runs from pos to the next separator, and pos then jumps past it. For "a,b,"
        // split on ",": pieces "a" and "b", then indexOf from 4 finds nothing and the empty tail
        // from 4 to 4 is added, giving three pieces.
        for (int pos = 0; pos != -1; pos = (tp + sep.length())) {
            tp = indexOf(sep, pos);
            if (tp == -1) {
                list.add(new StringSlice(str, sp + pos, ep));
                break;
            } else {
                list.add(new StringSlice(str, sp + pos, sp + tp));
            }
        }
        return list.toArray(EMPTY_SLICE_LIST);
    }
}
