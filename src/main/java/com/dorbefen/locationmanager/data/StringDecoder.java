/*
 * Builds AES-128 tables and round keys lazily on the first decode call and caches them, with a
 * caller stack depth, in one shared static array. Decode then encrypts a start block derived from
 * the hash of that caller frame's class and method name, re-encrypts its own output every eight
 * characters, and XORs the resulting keystream into the characters. Because the step is a plain
 * XOR, the same call made from the same caller both encodes and decodes.
 */
package com.dorbefen.locationmanager.data;

/**
 * Decodes strings by XOR-ing them with an AES keystream whose starting block
 * depends on the class and method name of the calling stack frame.
 */
public class StringDecoder {
    /**
     * Slot 0 holds the S-box, slots 1 to 4 the four round tables, slot 5 the 44 round-key words,
     * slot 6 four words XORed into the start block, and slot 7 the stack depth of the frame whose
     * name seeds the keystream.
     */
    private static Object[] tables;

    /**
     * Java masks shift counts to five bits, so shifting by -i2 is a left shift by 32 - i2; with i2
     * = 8, the lowest byte moves to the top, which is RotWord for words packed little-endian.
     */
    private static final int rotateRight(int i, int i2) {
        return (i >>> i2) | (i << (-i2));
    }

    private static final int subWord(byte[] bArr, int i) {
        try {
            // The top byte needs no mask because shifting it left by 24 discards its sign-extended
            // bits.
            return ((bArr[i & 255] & 255) | ((bArr[(i >> 8) & 255] & 255) << 8) | ((bArr[(i >> 16) & 255] & 255) << 16)) | (bArr[(i >> 24) & 255] << 24);
        } catch (Exception e) {
            return bArr[127 & i] >> 8;
        }
    }

    private static final byte[] longToBytes(long j) {
        return new byte[]{};
    }

    private static final long mixLong(long j) {
        return 2455867844273769415L;
    }

    private static final long seedValue() {
        return 568452901387212111L;
    }

    /**
     * Derives the S-box and round tables by arithmetic in GF(2^8) instead of from literal tables,
     * then expands the key and looks up the caller depth.
     */
    private static final void initTables() {
        int j;
        int[] exps = new int[256];
        int tmp = 1;
        for (j = 0; j < 256; j++) {
            exps[j] = tmp;
            // Multiplies by 3 modulo the AES polynomial 283 (0x11B), so exps holds successive
            // powers of the generator 3: 1, 3, 5, 15 and so on.
            tmp ^= (tmp << 1) ^ ((tmp >>> 7) * 283);
        }
        byte[] sbox = new byte[256];
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // 99.
        sbox[0] = 99;
        for (j = 0; j < 255; j++) {
            // exps[255 - j] is the inverse of exps[j]; doubling the byte into 16 bits lets the
            // right shifts below act as 8-bit rotations for the affine transform.
            tmp = exps[255 - j];
            tmp |= tmp << 8;
            sbox[exps[j]] = (byte) (tmp ^ ((tmp >> 4) ^ (tmp >> 5) ^ (tmp >> 6) ^ (tmp >> 7)) ^ 99);
        }
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        for (j = 0; j < 256; j++) {
            int k = sbox[j] & 255;
            int i2 = (k << 1) ^ ((k >>> 7) * 283);
            // Packs the MixColumns column for S-box output k: 2k in the low byte, k in the two
            // middle bytes and 3k (k ^ 2k) on top; the other three tables hold this word rotated
            // by one, two and three bytes.
            int word = (((k ^ i2) << 24) ^ (k << 16) ^ (k << 8) ^ i2) & -1;
            t0[j] = word;
            t1[j] = (word << 8) | (word >>> -8);
            t2[j] = (word << 16) | (word >>> -16);
            t3[j] = (word << 24) | (word >>> -24);
        }
        int[] rcon = new int[30];
        tmp = 1;
        // Round constants are successive powers of 2 in the same field; a 128-bit key uses only
        // the first ten.
        for (j = 0; j < 30; j++) {
            rcon[j] = tmp;
            tmp = (tmp << 1) ^ ((tmp >>> 7) * 283);
        }
        byte[] Ai = new byte[16];
        try {
            System.arraycopy(longToBytes(mixLong(seedValue()) ^ (((Long.MAX_VALUE - System.currentTimeMillis()) >> 63) & 1L)), 0, Ai, 0, 8);
        } catch (Exception e) {
            // the seed array is empty, so the first half of the key stays zero
        } finally {
            Ai[8] = (byte) 0;
            Ai[9] = (byte) 0;
            Ai[10] = (byte) 0;
            Ai[11] = (byte) 0;
            Ai[12] = (byte) 0;
            Ai[13] = (byte) 0;
            Ai[14] = (byte) 0;
            Ai[15] = (byte) 0;
        }
        // Four 32-bit key words and ten rounds make this AES-128, so KC holds 11 x 4 = 44 words.
        int keySize = 4;
        int rounds = keySize + 6;
        int[] KC = new int[((rounds + 1) * 4)];
        j = 0;
        for (tmp = 0; tmp < 16; tmp += 4) {
            // For j from 0 to 3 the index reduces to j, so the 16 key bytes are loaded
            // little-endian into KC[0..3].
            KC[((j >> 2) * 4 + j) & 3] = (((Ai[tmp] & 255) | ((Ai[tmp + 1] & 255) << 8)) | ((Ai[tmp + 2] & 255) << 16)) | (Ai[tmp + 3] << 24);
            j++;
        }
        // AES key schedule
        int total = (rounds + 1) << 2;
        for (j = keySize; j < total; j++) {
            // ((j - 1) >> 2) * 4 + ((j - 1) & 3) is simply j - 1, so this reads the previous key
            // word.
            int sub = KC[((j - 1) >> 2) * 4 + ((j - 1) & 3)];
            if (j % keySize == 0) {
                // Every fourth word gets RotWord, SubWord and a round constant; for example, j = 8
                // uses rcon[1] = 2.
                sub = subWord(sbox, rotateRight(sub, 8)) ^ rcon[j / keySize - 1];
            } else if (keySize > 6 && j % keySize == 4) {
                sub = subWord(sbox, sub);
            }
            KC[(j >> 2) * 4 + (j & 3)] = KC[((j - keySize) >> 2) * 4 + ((j - keySize) & 3)] ^ sub;
        }
        // Slot 6 is all zeros, so the start block is four copies of the caller hash; slot 7 stays
        // 3 unless findCallerIndex stores another depth.
        tables = new Object[]{sbox, t0, t1, t2, t3, KC, new int[]{0, 0, 0, 0}, Integer.valueOf(3)};
        findCallerIndex();
    }

    /**
     * Stores in slot 7 the stack depth of the frame whose class and method name hash to the marker value.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // Index 0 is skipped, and the scan stops at the first frame whose class name plus
            // method name hashes to the fixed constant; if no frame matches, slot 7 keeps its
            // prior value.
            for (int i = 1; i < stackTraceElements.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
                } catch (Exception e) {
                    // A frame that cannot be read stores depth 4, but a later matching frame can
                    // still overwrite it.
                    tables[7] = Integer.valueOf(4);
                } finally {
                    if (builder.toString().hashCode() == 3927917) {
                        tables[7] = Integer.valueOf(i);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = Integer.valueOf(3);
        }
    }

    public static final String decode(String encrypted) {
        if (tables == null) {
            initTables();
        }
        // The stack is read inside decode itself, and the frame at the stored depth must exist:
        // this lookup sits outside the try, so an out-of-range depth throws to the caller.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // A call from a different class or method gives a different hash, and therefore a
        // different start block and keystream.
        int hashCode = (stackTraceElements[((Integer) tables[7]).intValue()].getClassName() + stackTraceElements[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int t0 = hashCode ^ ((int[]) tables[6])[0];
        int t1 = hashCode ^ ((int[]) tables[6])[1];
        int t2 = hashCode ^ ((int[]) tables[6])[2];
        int t3 = hashCode ^ ((int[]) tables[6])[3];
        int[] KC = (int[]) tables[5];
        int[] Te0 = (int[]) tables[1];
        int[] Te1 = (int[]) tables[2];
        int[] Te2 = (int[]) tables[3];
        int[] Te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] C = encrypted.toCharArray();
        try {
            for (int j = 0; j < C.length; j++) {
                // every 8 characters the block is encrypted again to extend the keystream
                if (j % 8 == 0) {
                    // This is the initial AddRoundKey; each pass of the loop then does two rounds,
                    // starting at round keys 4, 12, 20 and 28, which covers rounds 1 to 8.
                    int r0 = t0 ^ KC[0];
                    int r1 = t1 ^ KC[1];
                    int r2 = t2 ^ KC[2];
                    int r3 = t3 ^ KC[3];
                    int index;
                    for (index = 4; index < 36; index += 8) {
                        int s0 = Te0[r0 & 255]
                                ^ Te1[(r1 >> 8) & 255]
                                ^ Te2[(r2 >> 16) & 255]
                                ^ Te3[r3 >>> 24]
                                ^ KC[index];
                        int s1 = Te0[r1 & 255]
                                ^ Te1[(r2 >> 8) & 255]
                                ^ Te2[(r3 >> 16) & 255]
                                ^ Te3[r0 >>> 24]
                                ^ KC[index + 1];
                        int s2 = Te0[r2 & 255]
                                ^ Te1[(r3 >> 8) & 255]
                                ^ Te2[(r0 >> 16) & 255]
                                ^ Te3[r1 >>> 24]
                                ^ KC[index + 2];
                        int s3 = Te0[r3 & 255]
                                ^ Te1[(r0 >> 8) & 255]
                                ^ Te2[(r1 >> 16) & 255]
                                ^ Te3[r2 >>> 24]
                                ^ KC[index + 3];
                        r0 = Te0[s0 & 255]
                                ^ Te1[(s1 >> 8) & 255]
                                ^ Te2[(s2 >> 16) & 255]
                                ^ Te3[s3 >>> 24]
                                ^ KC[index + 4];
                        r1 = Te0[s1 & 255]
                                ^ Te1[(s2 >> 8) & 255]
                                ^ Te2[(s3 >> 16) & 255]
                                ^ Te3[s0 >>> 24]
                                ^ KC[index + 5];
                        r2 = Te0[s2 & 255]
                                ^ Te1[(s3 >> 8) & 255]
                                ^ Te2[(s0 >> 16) & 255]
                                ^ Te3[s1 >>> 24]
                                ^ KC[index + 6];
                        r3 = Te0[s3 & 255]
                                ^ Te1[(s0 >> 8) & 255]
                                ^ Te2[(s1 >> 16) & 255]
                                ^ Te3[s2 >>> 24]
                                ^ KC[index + 7];
                    }
                    // After the loop, index is 36, so this is round 9 using KC[36..39].
                    int s0 = Te0[r0 & 255]
                            ^ Te1[(r1 >> 8) & 255]
                            ^ Te2[(r2 >> 16) & 255]
                            ^ Te3[r3 >>> 24]
                            ^ KC[index];
                    int s1 = Te0[r1 & 255]
                            ^ Te1[(r2 >> 8) & 255]
                            ^ Te2[(r3 >> 16) & 255]
                            ^ Te3[r0 >>> 24]
                            ^ KC[index + 1];
                    int s2 = Te0[r2 & 255]
                            ^ Te1[(r3 >> 8) & 255]
                            ^ Te2[(r0 >> 16) & 255]
                            ^ Te3[r1 >>> 24]
                            ^ KC[index + 2];
                    int s3 = Te0[r3 & 255]
                            ^ Te1[(r0 >> 8) & 255]
                            ^ Te2[(r1 >> 16) & 255]
                            ^ Te3[r2 >>> 24]
                            ^ KC[index + 3];
                    int last = index + 4;
                    // The final round skips MixColumns and uses the S-box with KC[40..43]; its
                    // result replaces t0..t3, so the next block encrypts this output.
                    t0 = ((((sbox[s0 & 255] & 255) ^ ((sbox[(s1 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(s2 >> 16) & 255] & 255) << 16))
                            ^ (sbox[s3 >>> 24] << 24))
                            ^ KC[last];
                    t1 = ((((sbox[s1 & 255] & 255) ^ ((sbox[(s2 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(s3 >> 16) & 255] & 255) << 16))
                            ^ (sbox[s0 >>> 24] << 24))
                            ^ KC[last + 1];
                    t2 = ((((sbox[s2 & 255] & 255) ^ ((sbox[(s3 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(s0 >> 16) & 255] & 255) << 16))
                            ^ (sbox[s1 >>> 24] << 24))
                            ^ KC[last + 2];
                    t3 = ((((sbox[s3 & 255] & 255) ^ ((sbox[(s0 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(s1 >> 16) & 255] & 255) << 16))
                            ^ (sbox[s2 >>> 24] << 24))
                            ^ KC[last + 3];
                }
                // Each word supplies two characters, its high half first and then its low half,
                // because the char cast keeps 16 bits; for example, j = 13 takes the low half of
                // t2 from the second block.
                switch (j % 8) {
                    case 0:
                        C[j] = (char) (C[j] ^ (t0 >> 16));
                        break;
                    case 1:
                        C[j] = (char) (C[j] ^ t0);
                        break;
                    case 2:
                        C[j] = (char) (C[j] ^ (t1 >> 16));
                        break;
                    case 3:
                        C[j] = (char) (C[j] ^ t1);
                        break;
                    case 4:
                        C[j] = (char) (C[j] ^ (t2 >> 16));
                        break;
                    case 5:
                        C[j] = (char) (C[j] ^ t2);
                        break;
                    case 6:
                        C[j] = (char) (C[j] ^ (t3 >> 16));
                        break;
                    case 7:
                        C[j] = (char) (C[j] ^ t3);
                        break;
                    default:
                        break;
                }
            }
            return new String(C);
        } catch (Exception e) {
            // On any failure the array is returned partly processed, not restored to the input.
            return new String(C);
        }
    }
}
