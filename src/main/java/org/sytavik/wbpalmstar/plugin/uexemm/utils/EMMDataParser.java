/*
 * Turns strings from the page into plugin values: a certificate settings object from JSON, and a
 * file system path from the page's path schemes.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMDataParser {

    public static AppCanCertInfo parseCertInfoJson(String certInfoJson) {
        AppCanCertInfo certInfo = new AppCanCertInfo();
        try {
            // Malformed JSON is only logged, so the caller still gets an object with isCaAuth
            // false and null strings; missing keys in valid JSON read as false and "".
            JSONObject json = new JSONObject(certInfoJson);
            certInfo.setIsCaAuth(json.optBoolean("isCaAuth"));
            certInfo.setUserName(json.optString("userName"));
            certInfo.setCertPath(json.optString("certPath"));
            certInfo.setCertPassword(json.optString("certPassword"));
        } catch (JSONException e) {
            LogUtils.oe("parseCertInfoJson", e);
        }
        return certInfo;
    }

    /** The real path of a page's path: absolute, file:// or wgt:// (the widget's folder); else null. */
    public static String parsePath(WWidgetData wgtData, String path) {
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        if (path.startsWith("wgt://")) {
            return new File(wgtData.m_widgetPath, path.substring("wgt://".length())).getPath();
        }
        return path.startsWith("/") ? path : null;
    }
}
