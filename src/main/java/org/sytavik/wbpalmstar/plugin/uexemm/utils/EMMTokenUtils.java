/*
 * Keeps per-app access tokens in the SP_ACCESS_TOKEN preferences, keyed by appId with the widget's
 * appId as fallback; this is the same key EMMAgent.login writes. Also makes a per-install soft
 * token for each app key.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMTokenUtils implements EMMConsts {

    public static String getAccessTokenByAppId(String appId, WWidgetData wgtData, Context context) {
        return AppCanSPreferences.getString(context, SP_ACCESS_TOKEN, orWidgetAppId(appId, wgtData));
    }

    public static void removeAccessTokenByAppId(String appId, WWidgetData wgtData, Context context) {
        // A null value removes the key, so a later get returns "".
        AppCanSPreferences.putString(context, SP_ACCESS_TOKEN, orWidgetAppId(appId, wgtData), null);
    }

    /** This install's soft token for the app key: made once, then kept. */
    public static String getSoftToken(Context context, String appKey, String spName) {
        String key = "softToken" + appKey;
        String softToken = AppCanSPreferences.getString(context, spName, key);
        if (TextUtils.isEmpty(softToken)) {
            // MD5 of the app key plus a random UUID gives 32 hex characters; once stored, later
            // calls with the same appKey and spName return the same value.
            softToken = MD5Encryption.getMD5Code(appKey + UUID.randomUUID());
            AppCanSPreferences.putString(context, spName, key, softToken);
        }
        return softToken;
    }

    private static String orWidgetAppId(String appId, WWidgetData wgtData) {
        return TextUtils.isEmpty(appId) ? wgtData.m_appId : appId;
    }
}
