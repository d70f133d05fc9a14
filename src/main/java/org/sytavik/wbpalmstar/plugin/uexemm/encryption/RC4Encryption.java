/*
 * Runs RC4 over the first len bytes of in. The first loop mixes the UTF-8 key into a 256-entry
 * permutation, and each output byte is then the input byte XOR the next keystream byte.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.nio.charset.StandardCharsets;

/** RC4, the same both ways; written out since the JDK's ARCFOUR refuses keys under 5 bytes. */
public class RC4Encryption {

    public static byte[] os_decrypt(byte[] in, int len, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // & 0xff turns a signed key byte such as -1 into 255, and i % k.length repeats the key
            // across all 256 steps.
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            swap(s, i, j);
        }
        byte[] out = new byte[len];
        for (int n = 0, i = 0, j = 0; n < len; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            swap(s, i, j);
            out[n] = (byte) (in[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    private static void swap(int[] s, int i, int j) {
        int t = s[i];
        s[i] = s[j];
        s[j] = t;
    }
}
