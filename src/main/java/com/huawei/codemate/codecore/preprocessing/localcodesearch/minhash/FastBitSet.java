/*
 * Packs bits into a byte array, one bit per index, and exposes the bytes directly. Bit i lives in
 * byte i / 8 at position i % 8, with position 0 as the least significant bit. The constructor
 * fixes the array size from numBit. set rewrites one bit in place. toByteArray hands back that
 * same array, so later calls to set are visible through it.
 */
package com.huawei.codemate.codecore.preprocessing.localcodesearch.minhash;

public class FastBitSet {

    final byte[] data;

    final int numBit;

    static final int BASE = 8;


    public FastBitSet(int numBit) {
        this.numBit = numBit;
        // Only zero is rejected here.
        if (numBit == 0) {
            throw new IllegalArgumentException("numBit is above 0.");
        }
        // Rounds up to whole bytes: numBit 8 gives 7 / 8 + 1 = 1 byte, and numBit 9 gives 8 / 8 +
        // 1 = 2 bytes.
        this.data = new byte[((numBit - 1) / BASE) + 1];
    }

    public void set(int bitIndex, boolean value) {
        int pos = bitIndex / BASE;
        int offset = bitIndex % BASE;
        // An index past the last byte is ignored without error. Indices at or above numBit that
        // still fall inside the last byte are written.
        if (pos >= this.data.length) {
            return;
        }
        // Each case first clears the target bit with the complement mask, then ORs in the
        // single-bit mask when value is true. For example, offset 3 uses & 0xf7 to clear and |
        // 0x08 to set.
        switch (offset) {
            case 0:
                data[pos] = (byte) (data[pos] & 0xfe);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x01);
                }
                break;
            case 1:
                data[pos] = (byte) (data[pos] & 0xfd);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x02);
                }
                break;
            case 2:
                data[pos] = (byte) (data[pos] & 0xfb);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x04);
                }
                break;
            case 3:
                data[pos] = (byte) (data[pos] & 0xf7);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x08);
                }
                break;
            case 4:
                data[pos] = (byte) (data[pos] & 0xef);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x10);
                }
                break;
            case 5:
                data[pos] = (byte) (data[pos] & 0xdf);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x20);
                }
                break;
            case 6:
                data[pos] = (byte) (data[pos] & 0xbf);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x40);
                }
                break;
            case 7:
                data[pos] = (byte) (data[pos] & 0x7f);
                if (value) {
                    data[pos] = (byte) (data[pos] | 0x80);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Returns the live backing array rather than a copy.
     */
    public byte[] toByteArray() {
        return data;
    }
}
