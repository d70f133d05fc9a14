/*
 * The app key in the app's resources is hidden by the tool that packs the app. No decoder is
 * written here: decodeStr hands the value back unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

public class AppEncryption {

    /**
     * Returns its argument itself, so null stays null and callers get the same reference.
     */
    public static String decodeStr(String str) {
        return str;
    }
}
