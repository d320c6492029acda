/*
 * Describes one circular geofence and turns it into Play services objects. The constructor fixes a
 * transition mask from the entry and exit flags, buildGeofencingRequest wraps a never-expiring
 * fence in a request, and createPendingIntent makes a per-instance service intent to go with it.
 * The nested Settings class decrypts the string constants used across the package. Its first
 * decrypt call builds substitution and round tables and an expanded key; each call then derives a
 * key from a caller stack frame and XORs a block-round keystream into the characters.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    /**
     * Identifies the fence to Play services and is written out by toJSON.
     */
    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    /**
     * Bit mask of Geofence transition constants, set only in the constructor from the two notify
     * flags.
     */
    public int transitionTypes;
    public int loiteringDelay;
    public int responsiveness;

    public boolean notifyOnEntry;
    public boolean notifyOnExit;

    /**
     * Set by createPendingIntent; null until that is called.
     */
    public PendingIntent pendingIntent;

    /**
     * Distinct per instance, so each PendingIntent.getService call gets its own slot; with equal
     * codes and the same intent, FLAG_UPDATE_CURRENT would make fences share one PendingIntent.
     */
    private int requestCode;
    /**
     * Static and pre-incremented, so the first instance gets code 1 and later ones 2, 3 and so on.
     */
    private static int requestCounter = 0;
    private static int nextRequestCode() {
        return ++requestCounter;
    }

    public TSGeofence(String requestId, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit) {
        requestCode = nextRequestCode();
        this.requestId  = requestId;
        this.radius      = radius;
        this.latitude   = latitude;
        this.longitude  = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        // Entry only gives ENTER and exit only gives EXIT; both flags give ENTER|EXIT, and neither
        // flag also falls back to ENTER|EXIT.
        transitionTypes = 0;
        if (this.notifyOnEntry) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        } else if (!this.notifyOnEntry) {
            transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
        }
    }

    public GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Play services fires an enter event at once if the device is already inside the circle
        // when the fence is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // The request carries exactly this one fence, which never expires and so stays until it is
        // removed.
        builder.addGeofence(new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .build());

        return builder.build();
    }

    public PendingIntent createPendingIntent(BackgroundGeolocationService service) {
        // Transitions for this fence are delivered to GeofenceService.
        Intent intent = new Intent(service, GeofenceService.class);
        pendingIntent = PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Serialises only requestId, radius and the coordinates; the notify flags and transition mask
     * are left out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put(TSGeofence.Settings.decrypt(""), requestId);
            json.put(TSGeofence.Settings.decrypt(""), radius);
            json.put(TSGeofence.Settings.decrypt(""), latitude);
            json.put(TSGeofence.Settings.decrypt(""), longitude);
        } catch (JSONException e) {
            // The keys put before a JSONException stay, and the partial object is returned.
            e.printStackTrace();
        }
        return json;
    }

    public static class Settings {

        /**
         * Null until the first decrypt call. Slot 0 holds the byte substitution table, slots 1–4
         * four rotated word tables and slot 5 the expanded round keys. Slot 6 is a four-word mask
         * for the key and slot 7 the stack frame index, an Integer, that decrypt reads.
         */
        private static Object[] decodeTables;

        /**
         * Rotates a 32-bit word right; Java uses only the low five bits of a shift distance, so
         * value << -distance equals value << (32 - distance). For example, rotateRight(0x12345678,
         * 8) gives 0x78123456.
         */
        private static final int rotateRight(int value, int distance) {

            if (0 == 0)
                return (value >>> distance) | (value << -distance);
            return value + (distance + value >> 24);
        }

        /**
         * Replaces each of the four bytes of word by its sbox entry and keeps them in their
         * positions. The top byte needs no & 0xFF because shifting by 24 discards the
         * sign-extended bits.
         */
        private static final int substituteWord(byte[] sbox, int word) {

            if (0 == 0) {
                try {
                    return (sbox[word >> 24 & 0xFF]) << 24
                            |
                            (sbox[word >> 16 & 0xFF] & 0xFF) << 16
                            |
                            (sbox[word >> 8 & 0xFF] & 0xFF) << 8
                            |
                            (sbox[word & 0xFF] & 0xFF);
                } catch (Exception e) {
                }
            }
            try {
                return sbox[word & 0x7F] >> 8;
            } catch (Exception e2) {
                return sbox[14] << 16;
            }
        }

        private static final byte[] longToBytes(long x) {
            return new byte[]{};
        }

        private static final long mixLong(long seed) {
            long mixed = 31617242686693186L;
            if (0 == 0)
                return mixed;
            return seed + (mixed + seed >> 24);
        }

        private static final long getSeed() {
            return -8286200573341518433L;
        }

        // detectCallerIndex finds this method's stack frame by the hash of its class and method name.
        private static final void T6575() {

            // 'Ā' is char 256, so each table has 256 entries.
            int[] powtbl = new int['Ā'];
            byte[] sbox = new byte['Ā'];
            int[] sboxt0 = new int['Ā'];
            int[] sboxt1 = new int['Ā'];
            int[] sboxt2 = new int['Ā'];
            int[] sboxt3 = new int['Ā'];
            int[] rcon = new int[30];

            int x = 1;
            // Each step sets x to x ^ 2x, and XOR with the constant when bit 7 was set keeps x
            // below 256. powtbl thus lists successive powers in byte arithmetic.
            for (int i = 0; i < 256; i++) {
                powtbl[i] = x;
                x ^= x << 1 ^ (x >>> 7) * 283;
            }
            // No power in powtbl is zero, so the loop below never reaches entry 0; it is set here.
            sbox[0] = 99;
            try {
                for (int i = 0; i < 255; i++) {
                    // Each element powtbl[i] is mapped through powtbl[255 - i]. The x | x << 8
                    // copy lets the shifts by 4 to 7 act as byte rotations within the low 8 bits
                    // before the final mask.
                    x = powtbl[(255 - i)];
                    x |= x << 8;
                    sbox[powtbl[i]] = ((byte) (((int)((x ^
                            (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7)) & 0xFF) ^ 0x63)));
                }
                for (int i = 0; i < 256; i++) {
                    // x2 is x doubled in the same byte arithmetic. Each table word packs 3x, x, x
                    // and 2x from the top byte down, and sboxt1 to sboxt3 are that word rotated
                    // left by 8, 16 and 24 bits.
                    x = sbox[i] & 0xFF;
                    int x2 = x << 1 ^ (x >>> 7) * 283;
                    x = (x ^ x2) << 24 ^ x << 16 ^ x << 8 ^ x2;

                    sboxt0[i] = x;
                    sboxt1[i] = (x << 8 | x >>> 32 - 8);
                    sboxt2[i] = (x << 16 | x >>> 32 - 16);
                    sboxt3[i] = (x << 24 | x >>> 32 - 24);
                }
                x = 1;
                // rcon holds successive doublings starting at 1, one per key-expansion step that
                // needs it.
                for (int i = 0; i < 30; i++) {
                    rcon[i] = x;
                    x = x << 1 ^ (x >>> 7) * 283;
                }
            } catch (Exception ignored) {
            }

            // Only bytes 0 to 7 can come from the seed; the finally block sets bytes 8 to 15
            // whether or not the copy succeeds.
            byte[] seedBytes = new byte[16];
            try {
                System.arraycopy(longToBytes(mixLong(getSeed())
                        ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 0x1), 0, seedBytes, 0, 8);
            } catch (Exception ignored) {
            } finally {
                seedBytes[8] = 0;
                seedBytes[9] = 0;
                seedBytes[10] = 0;
                seedBytes[11] = 0;
                seedBytes[12] = 0;
                seedBytes[13] = 0;
                seedBytes[14] = 0;
                seedBytes[15] = 0;
            }
            // With a 16-byte key, this gives 4 key words, 11 round keys and 44 expanded words, so
            // session has 44 entries.
            int keySize = 16;
            int keySize32 = keySize / 4;
            int keySize128 = (keySize32 + 6 + 1) * 4;
            int keySize32P1 = keySize32 + 6 + 1;
            int[] session = new int[keySize32P1 * 4];
            try {
                // Packs each 4 bytes little-endian into session words 0 to 3; for example, bytes
                // 01 02 03 04 give 0x04030201.
                for (int i = 0, word = 0; i < 16; i += 4, word++) {
                    session[((word >> 2) * 4 + word & 0x3)] = (seedBytes[i] & 0xFF | (seedBytes[(i + 1)] & 0xFF) << 8 | (seedBytes[(i + 2)] & 0xFF) << 16 | seedBytes[(i + 3)] << 24);
                }
            } catch (Exception ignored) {
            }
            try {
                // Fills words 4 to 43. Each word is the word four back XORed with the previous
                // word; every fourth word first has that previous word rotated, byte-substituted
                // and XORed with the next rcon entry.
                for (int i = keySize32; i < keySize128; i++) {
                    x = session[((i - 1 >> 2) * 4 + (i - 1 & 0x3))];
                    if (i % keySize32 == 0) {
                        x = substituteWord(sbox, rotateRight(x, 8)) ^ rcon[(i / keySize32 - 1)];
                    } else if ((keySize32 > 6) && (i % keySize32 == 4))
                        x = substituteWord(sbox, x);
                    session[((i >> 2) * 4 + (i & 0x3))] = (session[((i - keySize32 >> 2) * 4 + (i - keySize32 &
                            0x3))] ^ x);
                }
            } catch (Exception ignored) {
            }
            // Slot 7 starts at 3 as the default frame index, which detectCallerIndex may replace.
            decodeTables = new Object[]{
                    sbox, sboxt0, sboxt1, sboxt2, sboxt3, session, new int[]{
                    0, 0, 0, 0
            },
                    Integer.valueOf(3)
            };
            // Must run after decodeTables is assigned, because it writes slot 7.
            detectCallerIndex();
        }

        /**
         * Walks the current stack from index 1 and stores in slot 7 the first index whose class
         * name plus method name has the fixed hash. If none matches, slot 7 keeps its earlier
         * value.
         */
        private static final void detectCallerIndex() {

            try {
                StackTraceElement[] e = Thread.currentThread().getStackTrace();
                int i = 1;
                for (int max = e.length; ; i++) {
                    if (i >= max)
                        break;
                    StringBuilder frame = new StringBuilder();
                    try {
                        frame.append(e[i].getClassName()).append(e[i].getMethodName());
                    } catch (Exception ex) {
                        // A frame whose names cannot be read sets slot 7 to 4, but the search goes
                        // on.
                        decodeTables[7] = Integer.valueOf(4);
                    }
                    if (frame.toString().hashCode() == -1190200943) {
                        decodeTables[7] = Integer.valueOf(i);
                        return;
                    }
                }
            } catch (Exception ex) {
                decodeTables[7] = Integer.valueOf(3);
            }
        }

        static final String decrypt(String ciphertext) {

            if (0 == 0) {
                // The tables are built on the first call only; later calls reuse them.
                if (decodeTables == null) {
                    T6575();
                }
            }
            // The key is the hash of the class and method name at the stored stack index, so the
            // same input gives different output depending on where decrypt is called from.
            StackTraceElement[] e = Thread.currentThread().getStackTrace();
            int key = (e[((Integer)decodeTables[7]).intValue()].getClassName() + e[((Integer)decodeTables[7]).intValue()].getMethodName()).hashCode();

            // The slot 6 mask is XORed into the key to form the starting block words.
            int k1 = key ^ ((int[])(int[])decodeTables[6])[0];
            int k2 = key ^ ((int[])(int[])decodeTables[6])[1];
            int k3 = key ^ ((int[])(int[])decodeTables[6])[2];
            int k4 = key ^ ((int[])(int[])decodeTables[6])[3];


            int[] kr = (int[])decodeTables[5];
            // Each block of 8 chars is masked with the encryption of the previous block's output.
            int b0 = k1;
            int b1 = k2;
            int b2 = k3;
            int b3 = k4;

            int i = 4;

            int[] t0 = (int[])(int[])decodeTables[1];
            int[] t1 = (int[])(int[])decodeTables[2];
            int[] t2 = (int[])(int[])decodeTables[3];
            int[] t3 = (int[])(int[])decodeTables[4];

            // toCharArray returns a fresh array, so the argument string is unchanged and the
            // output has the same length as the input.
            char[] data = ciphertext.toCharArray();
            try {
                for (int j = 0; j < data.length; j++) {
                    // A new keystream block is made every 8 chars. The current b0 to b3 are XORed
                    // with round key words 0 to 3, run through the table rounds and finished with
                    // a substitution-only round.
                    if (j % 8 == 0) {
                        b0 ^= kr[0];
                        b1 ^= kr[1];
                        b2 ^= kr[2];
                        b3 ^= kr[3];

                        i = 4;

                        // Each pass does two rounds, at i = 4, 12, 20 and 28, so the loop applies
                        // 8 rounds with key words 4 to 35 and leaves i at 36.
                        for (; i < 36; i += 8) {
                            int t0_ = t0[(b0 & 0xFF)] ^ t1[(b1 >> 8 & 0xFF)] ^
                                    t2[(b2 >> 16 & 0xFF)] ^ t3[(b3 >>> 24)] ^
                                    kr[(i + 0)];
                            int t1_ = t0[(b1 & 0xFF)] ^ t1[(b2 >> 8 & 0xFF)] ^
                                    t2[(b3 >> 16 & 0xFF)] ^ t3[(b0 >>> 24)] ^
                                    kr[(i + 1)];
                            int t2_ = t0[(b2 & 0xFF)] ^ t1[(b3 >> 8 & 0xFF)] ^
                                    t2[(b0 >> 16 & 0xFF)] ^ t3[(b1 >>> 24)] ^
                                    kr[(i + 2)];
                            int t3_ = t0[(b3 & 0xFF)] ^ t1[(b0 >> 8 & 0xFF)] ^
                                    t2[(b1 >> 16 & 0xFF)] ^ t3[(b2 >>> 24)] ^
                                    kr[(i + 3)];
                            b0 = t0[(t0_ & 0xFF)] ^ t1[(t1_ >> 8 & 0xFF)] ^ t2[(t2_ >> 16 & 0xFF)] ^ t3[(t3_ >>> 24)] ^ kr[(i + 4)];
                            b1 = t0[(t1_ & 0xFF)] ^ t1[(t2_ >> 8 & 0xFF)] ^ t2[(t3_ >> 16 & 0xFF)] ^ t3[(t0_ >>> 24)] ^ kr[(i + 4 + 1)];
                            b2 = t0[(t2_ & 0xFF)] ^ t1[(t3_ >> 8 & 0xFF)] ^ t2[(t0_ >> 16 & 0xFF)] ^ t3[(t1_ >>> 24)] ^ kr[(i + 4 + 2)];
                            b3 = t0[(t3_ & 0xFF)] ^ t1[(t0_ >> 8 & 0xFF)] ^ t2[(t1_ >> 16 & 0xFF)] ^ t3[(t2_ >>> 24)] ^ kr[(i + 4 + 3)];
                        }
                        // The ninth table round uses key words 36 to 39.
                        int t0_ = t0[(b0 & 0xFF)] ^ t1[(b1 >> 8 & 0xFF)] ^ t2[(b2 >> 16 & 0xFF)] ^ t3[(b3 >>> 24)] ^ kr[(i + 0)];
                        int t1_ = t0[(b1 & 0xFF)] ^ t1[(b2 >> 8 & 0xFF)] ^ t2[(b3 >> 16 & 0xFF)] ^ t3[(b0 >>> 24)] ^ kr[(i + 1)];
                        int t2_ = t0[(b2 & 0xFF)] ^ t1[(b3 >> 8 & 0xFF)] ^ t2[(b0 >> 16 & 0xFF)] ^ t3[(b1 >>> 24)] ^ kr[(i + 2)];
                        int t3_ = t0[(b3 & 0xFF)] ^ t1[(b0 >> 8 & 0xFF)] ^ t2[(b1 >> 16 & 0xFF)] ^ t3[(b2 >>> 24)] ^ kr[(i + 3)];
                        // The last round takes bytes straight from sbox without table mixing and
                        // XORs key words 40 to 43, the end of the 44-word schedule.
                        i += 4;
                        b0 = (((byte[])(byte[])decodeTables[0])[(t0_ & 0xFF)] & 0xFF) ^ (((byte[])(byte[])decodeTables[0])[(t1_ >> 8 & 0xFF)] & 0xFF) << 8 ^ (((byte[])(byte[])decodeTables[0])[(t2_ >> 16 & 0xFF)] & 0xFF) << 16 ^ ((byte[])(byte[])decodeTables[0])[(t3_ >>> 24)] << 24 ^ kr[(i + 0)];
                        b1 = (((byte[])(byte[])decodeTables[0])[(t1_ & 0xFF)] & 0xFF) ^ (((byte[])(byte[])decodeTables[0])[(t2_ >> 8 & 0xFF)] & 0xFF) << 8 ^ (((byte[])(byte[])decodeTables[0])[(t3_ >> 16 & 0xFF)] & 0xFF) << 16 ^ ((byte[])(byte[])decodeTables[0])[(t0_ >>> 24)] << 24 ^ kr[(i + 1)];
                        b2 = (((byte[])(byte[])decodeTables[0])[(t2_ & 0xFF)] & 0xFF) ^ (((byte[])(byte[])decodeTables[0])[(t3_ >> 8 & 0xFF)] & 0xFF) << 8 ^ (((byte[])(byte[])decodeTables[0])[(t0_ >> 16 & 0xFF)] & 0xFF) << 16 ^ ((byte[])(byte[])decodeTables[0])[(t1_ >>> 24)] << 24 ^ kr[(i + 2)];
                        b3 = (((byte[])(byte[])decodeTables[0])[(t3_ & 0xFF)] & 0xFF) ^ (((byte[])(byte[])decodeTables[0])[(t0_ >> 8 & 0xFF)] & 0xFF) << 8 ^ (((byte[])(byte[])decodeTables[0])[(t1_ >> 16 & 0xFF)] & 0xFF) << 16 ^ ((byte[])(byte[])decodeTables[0])[(t2_ >>> 24)] << 24 ^ kr[(i + 3)];
                    }
                    // Each 32-bit word masks two chars, first its high 16 bits and then its low 16
                    // bits, so one block covers 8 chars; for example, j = 5 uses the low half of
                    // b2.
                    switch (j % 8) {
                        case 0:
                            data[j] ^= (char)(b0 >> 16);
                            break;
                        case 1:
                            data[j] ^= (char)b0;
                            break;
                        case 2:
                            data[j] ^= (char)(b1 >> 16);
                            break;
                        case 3:
                            data[j] ^= (char)b1;
                            break;
                        case 4:
                            data[j] ^= (char)(b2 >> 16);
                            break;
                        case 5:
                            data[j] ^= (char)b2;
                            break;
                        case 6:
                            data[j] ^= (char)(b3 >> 16);
                            break;
                        case 7:
                            data[j] ^= (char)b3;
                    }
                }
            } catch (Exception ex) {
            }
            // If an exception occurs, the chars already processed stay changed and the rest are
            // returned as given.
            return new String(data);
        }
    }
}
