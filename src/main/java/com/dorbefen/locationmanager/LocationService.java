/*
 * Handles each intent that carries a Location: it adds the battery charge fraction, a charging
 * flag and a random UUID string to the location's extras, then posts the location on the default
 * EventBus. Every key, tag and name string the service uses passes through the nested class's
 * decrypt. On first use, decrypt builds AES-128 lookup tables and a key schedule, and picks a
 * stack-frame index into shared static state. Each call then XORs the string's chars with an
 * output-feedback keystream seeded from the class and method name of that frame.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class LocationService extends IntentService {
    private static final String TAG = com.dorbefen.locationmanager.TSGeofence.Settings.decrypt("");

    private static final float DEFAULT_RADIUS = 1000f;

    /**
     * The thread name passed to super comes from decrypt, so constructing the service can be the
     * first call that builds the shared tables.
     */
    public LocationService() {
        super(LocationService.TSGeofence.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without this extra yields null and is ignored; no event is posted.
        Location location = intent.getParcelableExtra(LocationService.TSGeofence.decrypt(""));
        if (location != null) {
            Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + location.toString());
            Bundle locationExtras = location.getExtras();
            // A location without extras gets a fresh Bundle, so existing extras are kept and
            // extended, never dropped.
            if (locationExtras == null) { 
                locationExtras = new Bundle();
            } 
            // Registering a null receiver subscribes to nothing and only returns the current
            // sticky broadcast that matches the filter.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(LocationService.TSGeofence.decrypt("")));
        
            // The cast binds to the first value only, so the division is done in float: 57 and 100
            // give 0.57. If both extras are missing, -1 / -1 gives 1.0.
            float batteryLevel = (float)batteryStatus.getIntExtra(LocationService.TSGeofence.decrypt(""), -1) / batteryStatus.getIntExtra(LocationService.TSGeofence.decrypt(""), -1);
            locationExtras.putFloat(LocationService.TSGeofence.decrypt(""), batteryLevel);
            
            int status = batteryStatus.getIntExtra(LocationService.TSGeofence.decrypt(""), -1);
            // Only the charging and full states count; discharging, not charging, unknown or a
            // missing extra (-1) give false.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            locationExtras.putBoolean(LocationService.TSGeofence.decrypt(""), isCharging);
            // A new random id is made for each handled location, so two posts of equal coordinates
            // still differ.
            locationExtras.putString(LocationService.TSGeofence.decrypt(""), UUID.randomUUID().toString());
            location.setExtras(locationExtras);
            // Subscribers receive this same Location instance, with the extras set on the line
            // above.
            EventBus.getDefault().post(location);
        }
    }

    public static class TSGeofence {

        /**
         * Slots are S-box (0), T tables (1-4), round keys (5), IV words (6) and the stack-frame
         * index (7); it stays null until initTables runs.
         */
        private static Object[] TSGeofence$K_TABLES;

        /**
         * A shift by -d uses only the low five bits, so it equals a shift by 32 - d and the two
         * halves form a 32-bit rotation.
         */
        private static final int rotateRight(int x, int d) { return x >>> d | x << -d; }

        /**
         * Each of the four bytes of a little-endian word is replaced through S. The top byte needs
         * no mask because shifting left by 24 drops its sign-extended bits.
         */
        private static final int subWord(byte[] S, int A) {
            return (S[A & 0xff] & 0xff) | (S[A >> 8 & 0xff] & 0xff) << 8
                    | (S[A >> 16 & 0xff] & 0xff) << 16 | S[A >> 24 & 0xff] << 24;
        }

        private static final byte[] toBytes(long data) {
            return new byte[] {};
        }

        private static final long mixLong(long A) { return 9218365159564926491L; }

        private static final long seedConstant() { return -2217891954459334428L; }

        private static final void initTables() {
            int[] ALOG = new int[256];
            byte[] SBOX = new byte[256];
            int[] T0 = new int[256];
            int[] T1 = new int[256];
            int[] T2 = new int[256];
            int[] T3 = new int[256];
            int[] RCON = new int[30];

            long maxTime = Long.MAX_VALUE;

            // 1. Initialize ALog table
            int x = 1;
            for (int i = 0; i < 256; i++) {
                ALOG[i] = x;
                // Multiplies x by 3 in GF(2^8): x ^ xtime(x), where 0x11b reduces any bit 8. For
                // example, 1 becomes 3, then 3 ^ 6 = 5.
                x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
            }

            // 2. Initialize SBOX
            SBOX[0] = 0x63;
            for (int j = 0; j < 255; j++) {
                // ALOG[255 - j] is the multiplicative inverse of ALOG[j] because their exponents
                // sum to 255, which maps back to 1. Zero has no inverse, so it was set above.
                int s = ALOG[255 - j];
                s = s | (s << 8);
                // Doubling the byte into s makes the right shifts act as 8-bit rotations for the
                // affine step, and the byte cast keeps the low 8 bits. For example, 1 gives 0x11f
                // ^ 0x63 = 0x17c, stored as 0x7c.
                SBOX[ALOG[j]] = (byte) (s ^ ((s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7)) ^ 0x63);
            }

            // 3. Initialize T tables
            for (int i_loop_3 = 0; i_loop_3 < 256; i_loop_3++) {
                int sbox = SBOX[i_loop_3] & 0xFF;
                int sbox_xtime = (sbox << 1) ^ ((sbox >>> 7) * 0x11b);
                // Packs the MixColumns column for S-box byte s as little-endian bytes 2s, s, s,
                // 3s, so a table lookup does SubBytes and MixColumns together.
                int t = (sbox ^ sbox_xtime) << 24 | sbox << 16 | sbox << 8 | sbox_xtime;
                t &= 0xFFFFFFFF;
                T0[i_loop_3] = t;
                // These are rotations left by 8, 16 and 24 bits, one for each row position in the
                // column.
                T1[i_loop_3] = (t << 8) | (t >>> -8);
                T2[i_loop_3] = (t << 16) | (t >>> -16);
                T3[i_loop_3] = (t << 24) | (t >>> -24);
            }

            // 4. Initialize RCON
            x = 1;
            for (int i = 0; i < 30; i++) {
                RCON[i] = x;
                // Plain doubling in GF(2^8): 0x80 becomes 0x100 ^ 0x11b = 0x1b. Only the first ten
                // entries are read by the AES-128 schedule.
                x = (x << 1) ^ ((x >>> 7) * 0x11b);
            }

            byte[] KEY = new byte[16];
            try {
                // Shift binds tighter than & and ^, so the right-hand term is ((maxTime - now) >>
                // 63) & 1, which is 0 while the clock is below Long.MAX_VALUE.
                System.arraycopy(toBytes(mixLong(seedConstant()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, KEY, 0, 8);
            } catch (Exception e) {
                // toBytes yields no bytes, so the first half of the key stays zero
            } finally {
                KEY[8] = 0; KEY[9] = 0; KEY[10] = 0; KEY[11] = 0; KEY[12] = 0; KEY[13] = 0; KEY[14] = 0; KEY[15] = 0;
            }

            // 5. Key Expansion loop
            final int Nb = 4;
            final int Nk = 4;
            final byte[] K = KEY;
            // 4 * 11 = 44 words: the initial key plus ten round keys.
            int[] W = new int[Nb * (Nk + 6 + 1)];

            for (int i_loop_5 = 0; i_loop_5 < Nk * 4; ) {
                // Each group of four key bytes becomes one little-endian word, so byte 0 is the
                // lowest byte.
                W[i_loop_5 >> 2] = (K[i_loop_5] & 0xFF) | (K[i_loop_5 + 1] & 0xFF) << 8 
                                 | (K[i_loop_5 + 2] & 0xFF) << 16| K[i_loop_5 + 3] << 24; 
                i_loop_5 += 4;
            }
            for (int i_loop_5 = Nk; i_loop_5 < Nb * (Nk + 6 + 1); i_loop_5++) { 
                // The index expression reduces to i - 1, the previous word.
                int t = W[((i_loop_5 - 1) >> 2)*4 + ((i_loop_5 - 1) & 3)]; 
                if (i_loop_5 % Nk == 0) { 
                    // Every fourth word rotates by one byte, substitutes, then adds the round
                    // constant: i = 4 uses RCON[0] = 1 and i = 40 uses RCON[9].
                    t = subWord(SBOX, rotateRight(t, 8)) ^ RCON[(i_loop_5 / Nk) - 1]; 
                } 
                else if (Nk > 6 && i_loop_5 % Nk == 4) {
                    t = subWord(SBOX, t);
                } 
                // Both index expressions reduce to W[i] = W[i - Nk] ^ t.
                W[(i_loop_5 >> 2)*4 + (i_loop_5 & 3)] = W[((i_loop_5 - Nk) >> 2)*4+ ((i_loop_5 - Nk) & 3)] ^ t;
            }

            int[] iv = new int[4];
            iv[0] = 0;
            iv[1] = 0;
            iv[2] = 0;
            iv[3] = 0;

            Object[] tables = new Object[8];
            tables[0] = SBOX;
            tables[1] = T0;
            tables[2] = T1;
            tables[3] = T2;
            tables[4] = T3;
            tables[5] = W;
            tables[6] = iv;
            // Frame index 3 is the default and stays unless locateCallerFrame finds a matching
            // frame.
            tables[7] = 3;
            TSGeofence$K_TABLES = tables;
            locateCallerFrame();
        }

        // Stores in slot 7 the index of the first stack frame whose class and method name hash to the expected value.
        private static final void locateCallerFrame() {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace(); 
                final int targetHash = -319418740;
                for (int i = 1; i < stackTrace.length; ++i) {
                    StringBuilder frameName = new StringBuilder();
                    try {
                        frameName.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        // A failure while reading a frame sets index 4 but does not stop the loop;
                        // the finally block still checks this frame.
                        TSGeofence$K_TABLES[7] = 4;
                    } finally {
                        if (frameName.toString().hashCode() == targetHash) {
                            TSGeofence$K_TABLES[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                TSGeofence$K_TABLES[7] = 3;
            }
        }

        // XORs the chars with an AES keystream (output feedback) seeded by the selected frame's class and method name.
        static final String decrypt(String ciphertext) {
            // The first call builds the tables, and later calls reuse the stored arrays.
            if (TSGeofence$K_TABLES == null) {
                initTables(); 
            }
            StackTraceElement[] stack = Thread.currentThread().getStackTrace(); 
              // The index is applied to decrypt's own stack, so the keystream, and hence the
              // output, depends on the method calling decrypt.
              int callerHash = (stack[(int)TSGeofence$K_TABLES[7]].getClassName() + stack[(int)TSGeofence$K_TABLES[7]].getMethodName()).hashCode(); 
              int[] CACHED_IV = (int[]) TSGeofence$K_TABLES[6]; 
            // The first input block is the frame hash XORed with each of the four IV words.
            int H0 = callerHash ^ CACHED_IV[0]; 
              int H1 = callerHash ^ CACHED_IV[1]; 
              int H2 = callerHash ^ CACHED_IV[2]; 
              int H3 = callerHash ^ CACHED_IV[3]; 
            int[] roundKeys = (int[])TSGeofence$K_TABLES[5];
            int[] t0 = (int[])TSGeofence$K_TABLES[1];
            int[] t1 = (int[])TSGeofence$K_TABLES[2];
            int[] t2 = (int[])TSGeofence$K_TABLES[3];
            int[] t3 = (int[])TSGeofence$K_TABLES[4];
            byte[] s = (byte[])TSGeofence$K_TABLES[0];

            char[] cipherArg = ciphertext.toCharArray();
            int ck_len = cipherArg.length;
            int r_base = 36; // two rounds per pass over round keys 4..35; round 9 and the final round follow
            for (int i = 0; i < ck_len; i++) {
                // A new 128-bit keystream block is made every 8 chars, because each block holds
                // four 32-bit words of two chars each.
                if (i % 8 == 0) { 
                    int t0_out = 0, t1_out = 0, t2_out = 0, t3_out = 0;

                    // Initial AddRoundKey with round key 0.
                    int s0 = H0 ^ roundKeys[ 0];
                    int s1 = H1 ^ roundKeys[ 1];
                    int s2 = H2 ^ roundKeys[ 2];
                    int s3 = H3 ^ roundKeys[ 3];
                    int r = 4;

                    // r takes the values 4, 12, 20 and 28, giving eight T-table rounds.
                    for (r = 4; r < r_base; r += 8) {
                            t0_out = t0[s0&0xFF] ^ t1[(s1>>8)&0xFF] ^ t2[(s2>>16)&0xFF] ^ t3[s3>>>24] ^ roundKeys[r];
                            t1_out = t0[s1&0xFF] ^ t1[(s2>>8)&0xFF] ^ t2[(s3>>16)&0xFF] ^ t3[s0>>>24] ^ roundKeys[r + 1];
                            t2_out = t0[s2&0xFF] ^ t1[(s3>>8)&0xFF] ^ t2[(s0>>16)&0xFF] ^ t3[s1>>>24] ^ roundKeys[r + 2];
                            t3_out = t0[s3&0xFF] ^ t1[(s0>>8)&0xFF] ^ t2[(s1>>16)&0xFF] ^ t3[s2>>>24] ^ roundKeys[r + 3];

                            s0 = t0[t0_out&0xFF] ^ t1[(t1_out>>8)&0xFF] ^ t2[(t2_out>>16)&0xFF] ^ t3[t3_out>>>24] ^ roundKeys[r + 4];
                            s1 = t0[t1_out&0xFF] ^ t1[(t2_out>>8)&0xFF] ^ t2[(t3_out>>16)&0xFF] ^ t3[t0_out>>>24] ^ roundKeys[r + 5];
                            s2 = t0[t2_out&0xFF] ^ t1[(t3_out>>8)&0xFF] ^ t2[(t0_out>>16)&0xFF] ^ t3[t1_out>>>24] ^ roundKeys[r + 6];
                            s3 = t0[t3_out&0xFF] ^ t1[(t0_out>>8)&0xFF] ^ t2[(t1_out>>16)&0xFF] ^ t3[t2_out>>>24] ^ roundKeys[r + 7];

                    }
                            t0_out = t0[s0&0xFF] ^ t1[(s1>>8)&0xFF] ^ t2[(s2>>16)&0xFF] ^ t3[s3>>>24] ^ roundKeys[r];
                            t1_out = t0[s1&0xFF] ^ t1[(s2>>8)&0xFF] ^ t2[(s3>>16)&0xFF] ^ t3[s0>>>24] ^ roundKeys[r + 1];
                            t2_out = t0[s2&0xFF] ^ t1[(s3>>8)&0xFF] ^ t2[(s0>>16)&0xFF] ^ t3[s1>>>24] ^ roundKeys[r + 2];
                            t3_out = t0[s3&0xFF] ^ t1[(s0>>8)&0xFF] ^ t2[(s1>>16)&0xFF] ^ t3[s2>>>24] ^ roundKeys[r + 3];
                            // The last round skips MixColumns by reading the S-box directly. The
                            // result replaces H0..H3 and becomes the next block's input, which is
                            // output feedback.
                            H0 = (s[t0_out&0xFF]&0xFF) ^ (s[(t1_out>>8)&0xFF]&0xFF)<<8 ^ (s[(t2_out>>16)&0xFF]&0xFF)<<16 ^ s[t3_out>>>24]<<24 ^ roundKeys[r + 4];
                            H1 = (s[t1_out&0xFF]&0xFF) ^ (s[(t2_out>>8)&0xFF]&0xFF)<<8 ^ (s[(t3_out>>16)&0xFF]&0xFF)<<16 ^ s[t0_out>>>24]<<24 ^ roundKeys[r + 5];
                            H2 = (s[t2_out&0xFF]&0xFF) ^ (s[(t3_out>>8)&0xFF]&0xFF)<<8 ^ (s[(t0_out>>16)&0xFF]&0xFF)<<16 ^ s[t1_out>>>24]<<24 ^ roundKeys[r + 6];
                            H3 = (s[t3_out&0xFF]&0xFF) ^ (s[(t0_out>>8)&0xFF]&0xFF)<<8 ^ (s[(t1_out>>16)&0xFF]&0xFF)<<16 ^ s[t2_out>>>24]<<24 ^ roundKeys[r + 7];
                }

                // Even positions take a word's high 16 bits and odd positions its low 16 bits. For
                // example, i = 10 uses H1 >> 16 and i = 11 uses H1.
                switch (i % 8) {
                    case 0:
                        cipherArg[i] = (char)(H0 >> 16 ^ (int)cipherArg[i]);
                        break;
                    case 1:
                        cipherArg[i] = (char)(H0 ^ (int)cipherArg[i]);
                        break;
                    case 2:
                        cipherArg[i] = (char)(H1 >> 16 ^ (int)cipherArg[i]);
                        break;
                    case 3:
                        cipherArg[i] = (char)(H1 ^ (int)cipherArg[i]);
                        break;
                    case 4:
                        cipherArg[i] = (char)(H2 >> 16 ^ (int)cipherArg[i]);
                        break;
                    case 5:
                        cipherArg[i] = (char)(H2 ^ (int)cipherArg[i]);
                        break;
                    case 6:
                        cipherArg[i] = (char)(H3 >> 16 ^ (int)cipherArg[i]);
                        break;
                    case 7:
                        cipherArg[i] = (char)(H3 ^ (int)cipherArg[i]);
                        break;
                            default:
                        break;
                }
            }
            // XOR is its own inverse, so the same caller frame and tables turn the output back
            // into the input.
            return new String(cipherArg);
        } 
    }
}
