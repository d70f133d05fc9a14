/*
 * Runs each EMM server call on its own background thread. request merges the page's JSON with the
 * widget's appId, the app key and the stored access token, then posts it through EMMHttpClient.
 * The raw answer goes to the EMMHandler with a what code that identifies the call.
 * initialWithAppKey has to run first, since it sets the app key used by every request. login and
 * queryUserCertFile also keep side results in preferences for later requests: the access token and
 * the certificate file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM.EMMHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanString;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/** The EMM server's calls, each off the main thread, answering through the handler. */
public class EMMAgent implements EMMConsts {
    /**
     * Written only by initialWithAppKey; public and static, so code can read it without going
     * through the singleton.
     */
    public static WWidgetData s_rootWgt;
    private static EMMAgent sInstance;
    /**
     * Null until initialWithAppKey runs; request then sends no appKey, because org.json's put with
     * a null value removes the key.
     */
    private String mAppKey;

    public static synchronized EMMAgent getInstance() {
        if (sInstance == null) {
            sInstance = new EMMAgent();
        }
        return sInstance;
    }

    public static String getServerUrl(String call) {
        // Example: with emm_server_url set to B, the call "login" gives B/login; a trailing slash
        // in the resource would give a double slash.
        return EUExUtil.getString("emm_server_url") + "/" + call;
    }

    public void initialWithAppKey(String appKey, WWidgetData wgtData, Context context) {
        s_rootWgt = wgtData;
        mAppKey = appKey;
    }

    public Boolean getIsSupportOffLineLogin(Context context, String appId) {
        // A missing value reads as "" and so gives true; only the exact text "false" saved from
        // the start report gives false, while "FALSE" gives true.
        return !"false".equals(AppCanSPreferences.getString(context, SP_APP, KEY_OFFLINE_LOGIN + appId));
    }

    /** The page's info with the widget's appId, the app key and the kept accessToken added. */
    private String request(String call, String info, WWidgetData wgtData, Context context) {
        // Null or non-JSON info becomes an empty object, so getLoginProperty's body holds only the
        // keys added here.
        String body = AppCanString.putString(info, "appId", wgtData.m_appId);
        body = AppCanString.putString(body, "appKey", mAppKey);
        // A token the page passes itself wins; otherwise the one login saved under this widget's
        // appId is used, or "" if none was saved.
        if (TextUtils.isEmpty(AppCanString.getString(body, "accessToken"))) {
            body = AppCanString.putString(body, "accessToken",
                    EMMTokenUtils.getAccessTokenByAppId(null, wgtData, context));
        }
        // A failed POST gives "", and the handler receives that text as it is.
        return EMMHttpClient.post(getServerUrl(call), body);
    }

    private void call(String call, String info, WWidgetData wgtData, EMMHandler handler,
            Context context, int what) {
        // One thread per call, so answers to overlapping calls can arrive in either order.
        new Thread(() -> handler.send2Callback(request(call, info, wgtData, context), what)).start();
    }

    public void getLoginProperty(WWidgetData wgtData, EMMHandler handler, Context context) {
        call("getLoginProperty", null, wgtData, handler, context, 1);
    }

    public void regist(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("regist", info, wgtData, handler, context, 2);
    }

    public void login(String info, WWidgetData wgtData, EMMHandler handler, Context context,
            AppCanCertInfo certInfo) {
        new Thread(() -> {
            String result = request("login", info, wgtData, context);
            String accessToken = AppCanString.getString(result, "accessToken");
            // Only a non-empty token is saved, so a failed login keeps the previous one; it is
            // kept under the widget's appId, where request looks for it.
            if (!TextUtils.isEmpty(accessToken)) {
                AppCanSPreferences.putString(context, SP_ACCESS_TOKEN, wgtData.m_appId, accessToken);
            }
            handler.send2Callback(result, 3);
        }).start();
    }

    /** Fetches and saves the user's certificate, sets its path on certInfo and keeps it. */
    public void queryUserCertFile(WWidgetData wgtData, EMMHandler handler, Context context,
            AppCanCertInfo certInfo) {
        new Thread(() -> {
            // Built from null, so the body starts as just loginName and certPassword before
            // request adds the rest.
            String info = AppCanString.putString(AppCanString.putString(null, "loginName",
                    certInfo.getUserName()), "certPassword", certInfo.getCertPassword());
            String result = request("queryUserCertFile", info, wgtData, context);
            // A missing certFile reads as "", which decodes to zero bytes and skips the save.
            byte[] cert = Base64.getDecoder().decode(AppCanString.getString(result, "certFile"));
            if (cert.length > 0) {
                // The file name is the MD5 of the user name, so each user has one file and a new
                // fetch overwrites it.
                String nameMD5 = MD5Encryption.getMD5Code(certInfo.getUserName());
                File file = new File(context.getFilesDir(), "cert/" + nameMD5 + ".p12");
                try {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), cert);
                    certInfo.setCertPath(file.getPath());
                    // The path is also kept in cert_infor under the same MD5, where later logins
                    // can find it.
                    AppCanSPreferences.putString(context, "cert_infor", nameMD5, file.getPath());
                } catch (IOException e) {
                    // After a write failure the page gets "{}", because remove turns "" into an
                    // empty object.
                    result = "";
                }
            }
            // certFile is removed here so the certificate bytes never reach the page callback.
            handler.send2Callback(AppCanString.remove(result, "certFile"), 21);
        }).start();
    }

    public void changePassword(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("changePassword", info, wgtData, handler, context, 19);
    }

    public void ssoLogin(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("ssoLogin", info, wgtData, handler, context, 4);
    }

    public void bindUserRelation(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("bindUserRelation", info, wgtData, handler, context, 5);
    }

    public void validateCode(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("validateCode", info, wgtData, handler, context, 6);
    }

    public void boundOtherInfo(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("boundOtherInfo", info, wgtData, handler, context, 7);
    }

    public void validateBindCode(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("validateBindCode", info, wgtData, handler, context, 8);
    }

    public void logout(String info, WWidgetData wgtData, EMMHandler handler, Context context) {
        call("logout", info, wgtData, handler, context, 9);
    }

    public void getVerificationImage(WWidgetData wgtData, EMMHandler handler, Context context) {
        call("getVerificationImage", null, wgtData, handler, context, 14);
    }
}
