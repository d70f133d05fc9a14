/*
 * Shared preference file names and key prefixes; each KEY_ prefix gets an appId appended.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public interface EMMConsts {
    String SP_APP = "app";
    String SP_ACCESS_TOKEN = "accessToken";
    String KEY_OFFLINE_LOGIN = "isSupportOffLineLogin";
    String KEY_REPORT_RESULT = "reportResult";
}
