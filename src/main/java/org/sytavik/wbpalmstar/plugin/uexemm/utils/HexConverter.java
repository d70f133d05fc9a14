/*
 * Converts bytes to lowercase two-digit hex and back; for example, bytes {10, -1} give "0aff", and
 * "0aff" gives them back.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public class HexConverter {

    public static String BinaryToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] HexStringToBinary(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt with radix 16 accepts upper and lower case alike.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
