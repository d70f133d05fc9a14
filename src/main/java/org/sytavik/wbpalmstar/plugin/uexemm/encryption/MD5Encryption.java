/*
 * Hashes the text's UTF-8 bytes with MD5 and turns the 16-byte digest into 32 lowercase hex
 * characters through HexConverter. A missing MD5 provider surfaces as IllegalStateException.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

public class MD5Encryption {

    public static String getMD5Code(String text) {
        try {
            return HexConverter.BinaryToHexString(MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
