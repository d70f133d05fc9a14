/*
 * Encrypts a file in place by reading it whole, running the bytes through RC4 with KEY and writing
 * MARKER followed by the result. Decrypting checks for MARKER, strips it and runs the same
 * transform again, which restores the plain bytes because RC4 is its own inverse.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/** An encrypted file: MARKER, then the file's bytes through RC4. */
public class FileEncryption {
    private static final byte[] MARKER = "uexEMM.enc1".getBytes(StandardCharsets.UTF_8);
    private static final String KEY = "uexEMM.FileEncryption";

    /**
     * MARKER isn't checked here, so encrypting twice wraps the file twice and needs two decrypts.
     */
    public static boolean encryptFile(File file) {
        try {
            byte[] plain = Files.readAllBytes(file.toPath());
            // copyOf grows MARKER to the final length with a zero tail, which arraycopy then
            // fills; a 3-byte file becomes MARKER.length + 3 bytes.
            byte[] out = Arrays.copyOf(MARKER, MARKER.length + plain.length);
            System.arraycopy(RC4Encryption.os_decrypt(plain, plain.length, KEY), 0, out,
                    MARKER.length, plain.length);
            Files.write(file.toPath(), out);
            return true;
        } catch (IOException e) {
            LogUtils.oe("encryptFile", e);
            return false;
        }
    }

    /**
     * Source and destination are the same file, so the decrypted bytes replace the encrypted ones.
     */
    public static boolean decryptFile(File file) {
        return decryptFileInCoverly(file, file);
    }

    public static boolean decryptFileInCoverly(File srcFile, File dstFile) {
        try {
            byte[] data = Files.readAllBytes(srcFile.toPath());
            // copyOf pads a file shorter than MARKER with zeros, so the file fails this check
            // instead of throwing.
            if (!Arrays.equals(MARKER, Arrays.copyOf(data, MARKER.length))) {
                LogUtils.o("decrypt: " + srcFile + " is not encrypted");
                return false;
            }
            byte[] cipher = Arrays.copyOfRange(data, MARKER.length, data.length);
            Files.write(dstFile.toPath(), RC4Encryption.os_decrypt(cipher, cipher.length, KEY));
            return true;
        } catch (IOException e) {
            LogUtils.oe("decryptFile", e);
            return false;
        }
    }
}
