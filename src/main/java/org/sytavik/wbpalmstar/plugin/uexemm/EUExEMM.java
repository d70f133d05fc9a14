/*
 * Bridges a JavaScript-facing plugin object to EMMAgent and local storage for login, registration,
 * tokens, analytics events, file encryption and report start-up. Each public method takes a
 * String[] of script arguments and either calls EMMAgent with cbHandler or computes a result
 * itself. Every result, network or local, goes to EMMHandler.send2Callback with a numeric code,
 * and handleMessage maps that code to a named uexEMM callback through jsCallback. Login is
 * stateful: a successful online login caches a digest and an encoded copy of the result per
 * domainName, and offline login later checks that cache. A certificate lookup can pause login
 * until message 21 arrives.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanString;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Implements EMMConsts, so its constants are usable unqualified. The CB_ and ON_ strings are the
 * script function names that handleMessage passes to jsCallback.
 */
public class EUExEMM extends EUExBase implements EMMConsts {
    public static final String TAG = "uexEMM";
    public static final boolean DEBUG = false;
    private static final String CB_initEMM = "uexEMM.cbInitEMM";
    private static final String CB_getLoginProperty = "uexEMM.cbGetLoginProperty";
    private static final String CB_regist = "uexEMM.cbRegist";
    private static final String CB_login = "uexEMM.cbLogin";
    private static final String CB_logout = "uexEMM.cbLogout";
    private static final String CB_ssoLogin = "uexEMM.cbSsoLogin";
    private static final String CB_bindUserRelation = "uexEMM.cbBindUserRelation";
    private static final String CB_boundOtherInfo = "uexEMM.cbBoundOtherInfo";
    private static final String CB_updateParams = "uexEMM.cbUpdateParams";
    private static final String CB_getAccessToken = "uexEMM.cbGetAccessToken";
    private static final String CB_validateCode = "uexEMM.cbValidateCode";
    private static final String CB_validateBindCode = "uexEMM.cbValidateBindCode";
    private static final String CB_getDisablePlugins = "uexEMM.cbGetDisablePlugins";
    private static final String CB_getDisableWindows = "uexEMM.cbGetDisableWindows";
    private static final String CB_getWidgetInfo = "uexEMM.cbGetWidgetInfo";
    private static final String CB_reportResult = "uexEMM.cbGetWidgetReportResult";
    private static final String CB_getSoftToken = "uexEMM.cbGetSoftToken";
    private static final String CB_fileEncrypt = "uexEMM.cbFileEncrypt";
    private static final String CB_fileDecrypt = "uexEMM.cbFileDecrypt";
    private static final String CB_getVerificationImage = "uexEMM.cbGetVerificationImage";
    private static final String CB_changePassword = "uexEMM.cbChangePassword";
    private static final String ON_widgetPatchUpdate = "uexEMM.onWidgetPatchUpdate";
    private static final String ON_StartReportComplete ="uexEMM.onStartReportComplete";
    public static boolean startedReport = false;
    /**
     * Callback results queued before initEMM runs; initEMM replays them through cbHandler in list
     * order and then clears the list. Being static, the queue is shared by every instance.
     */
    public static LinkedList<EMMHandler.CbHandlerInfo> initCbList = new LinkedList<EMMHandler.CbHandlerInfo>();
    /**
     * Set by initEMM; nothing in this class ever sets it back to false.
     */
    public static boolean isEMMInit = false;

    /**
     * Raw login JSON from the most recent online attempt, as script passed it. Handler case 3
     * reads it when a login succeeds to build the offline cache keys, so it must be set before
     * mAgent.login is called. Being static, a later login from any instance replaces it.
     */
    private static String loginInfoStr = "";
    /**
     * Boxed so it can hold null. getLoginProperty and offLineLogin then resolve it through
     * mAgent.getIsSupportOffLineLogin. It starts as true, so the lookup only runs if other code
     * clears it.
     */
    public static Boolean isSupportOffLineLogin = true;

    /**
     * True only while loginEmm is waiting for the certificate query that it started. Case 21
     * resets it and then either resumes the login with the two temporary fields below or reports
     * failure.
     */
    private boolean isLoggingIn = false;
    private AppCanCertInfo mTempCertInfo = null;
    private String mTempLoginInfo = null;

    /**
     * Created by a field initializer during construction, so it uses the constructing thread's
     * Looper. Posts from AsyncTask background threads are therefore delivered on that thread.
     */
    public EMMHandler cbHandler = new EMMHandler();
    private EMMAgent mAgent;
    private WWidgetData mCurWData;
    /**
     * Preferences file name used for appParam, disablePlugins and disableWindows. The main widget
     * uses one fixed name, and each sub widget gets its own by appending its appId, so for appId
     * "123" the name is "saveData123".
     */
    private String mSPName;

    public EUExEMM(Context context, EBrowserView view) {
        super(context, view);
        mAgent = EMMAgent.getInstance();
        mCurWData = view.getCurrentWidget();

        AnalyticsAgent.getInstance().setEUExEMMInstance(this);

        // Only the main widget (m_wgtType 0) decodes the packaged appkey resource into m_appkey.
        // Sub widgets keep whatever m_appkey they already carry, which getSoftToken later uses.
        if (mCurWData.m_wgtType == 0) {
            String appkey = EUExUtil.getString("appkey");
            mCurWData.m_appkey = AppEncryption.decodeStr(appkey);
            mSPName = "saveData";
        } else {
            mSPName = "saveData" + mCurWData.m_appId;
        }
    }

    @Override
    protected boolean clean() {
        // Returning false leaves all static state (init flag, queued callbacks, login string)
        // untouched when the plugin is cleaned.
        return false;
    }

    /**
     * Turns numeric result codes into script callbacks on the Looper thread. Codes are fixed
     * pairs: for example 3 maps to cbLogin and 21 to the certificate-query step. Adding a new
     * callback needs a case here and a decision about isNeedNetwork.
     */
    public class EMMHandler extends Handler {

        /**
         * Every result path in this class funnels through here, so the empty-result substitution
         * below applies uniformly, including to callbacks replayed from initCbList.
         */
        public void send2Callback(String result, int what) {

            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = result;
            // An empty or null result for a network-backed code is treated as a failed request.
            // For example, send2Callback(null, 3) reaches script as
            // {"status":"fail","info":<network error text>}. Local codes such as 15 keep their
            // empty string so script can detect failure itself.
            if (isNeedNetwork(what) && TextUtils.isEmpty(result)) {
                msg.obj = handleNetError(result, msg);
            }

            sendMessage(msg);
        }

        /**
         * Codes listed here come from local storage, token utilities, analytics or file work, so
         * an empty value is a valid answer. Any other code, including 26 from initEMM, is treated
         * as network-backed.
         */
        private boolean isNeedNetwork(int what) {
            return what != 10 && what != 11
                    && what != 12 && what != 13
                    && what != 0 && what != 16
                    && what != 15 && what != 17
                    && what != 18;
        }

        /**
         * Code 1 (login property) turns an empty result into "" rather than a failure JSON. The
         * JSONException catch only matters if building the object throws, in which case the
         * original empty value is returned.
         */
        private String handleNetError(String result, Message msg) {
            try {
                if (msg.what == 1) {
                    result = "";
                } else {
                    result = new JSONStringer().object().key("status").value("fail").key("info")
                            .value(EUExUtil.getString("plugin_uexemm_msg_network_error")).endObject().toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Pairs a result string with its handler code so that results arriving before initEMM can
         * be stored in initCbList and delivered later.
         */
        public class CbHandlerInfo {
            public int what;
            public String result;

            public CbHandlerInfo(String result, int what) {
                this.what = what;
                this.result = result;
            }
        }

        /**
         * Everything runs inside one try block, so a bad cast or JSON parse error in one case is
         * logged and that callback is dropped. The Looper keeps running.
         */
        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.what) {
                    case 1:
                        jsCallback(CB_getLoginProperty, 0, 1, (String) msg.obj);
                        // When offline login is enabled, the property result is cached whatever it
                        // contains, including the empty string produced on network failure.
                        // getLoginProperty serves this cached value when there is no connection.
                        if (isSupportOffLineLogin) {
                            AppCanSPreferences.putString(mContext, "app", "loginPropertyResult",
                                    (String) msg.obj);
                        }
                        break;
                    case 2:
                        jsCallback(CB_regist, 0, 1, (String) msg.obj);
                        break;
                    // Script gets the login result first. The offline cache is then built only
                    // when status is "ok", so failed logins never overwrite a cached successful
                    // one.
                    case 3:
                        String loginResult = (String) msg.obj;

                        jsCallback(CB_login, 0, 1, loginResult);
                        String loginStatus = AppCanString.getString(loginResult, "status");
                        // Unboxes isSupportOffLineLogin, so the flag must be non-null by the time
                        // a login result is handled.
                        if ("ok".equals(loginStatus) && isSupportOffLineLogin) {
                            String domainName = AppCanString.getString(loginInfoStr,
                                    "domainName");
                            // isFirstLogin is removed before hashing, and offLineLogin removes it
                            // too. The stored digest therefore matches the same credentials
                            // whether or not the caller included that key. The digest is stored
                            // under the domainName key in "loginInfo", so each domain keeps only
                            // its latest successful login.
                            String offlineLoginInfo = AppCanString.remove(loginInfoStr,
                                    "isFirstLogin");
                            String loginInfoMD5 = MD5Encryption.getMD5Code(offlineLoginInfo);
                            AppCanSPreferences.putString(mContext, "loginInfo", domainName,
                                    loginInfoMD5);
                            // The result bytes pass through RC4Encryption.os_decrypt keyed by
                            // domainName and are stored as hex under "loginResult". offLineLogin
                            // reverses this by hex-decoding and calling the same routine with the
                            // same key.
                            byte[] loginResultBytes = loginResult.getBytes();
                            byte out[] = RC4Encryption.os_decrypt(loginResultBytes,
                                    loginResultBytes.length, domainName);
                            String rc4String = HexConverter.BinaryToHexString(out);
                            AppCanSPreferences.putString(mContext, "loginResult", domainName,
                                    rc4String);
                        }
                        break;
                    case 4:
                        jsCallback(CB_ssoLogin, 0, 1, (String) msg.obj);
                        break;
                    case 5:
                        jsCallback(CB_bindUserRelation, 0, 1, (String) msg.obj);
                        break;
                    case 6:
                        jsCallback(CB_validateCode, 0, 1, (String) msg.obj);
                        break;
                    case 7:
                        jsCallback(CB_boundOtherInfo, 0, 1, (String) msg.obj);
                        break;
                    case 8:
                        jsCallback(CB_validateBindCode, 0, 1, (String) msg.obj);
                        break;
                    case 9:
                        jsCallback(CB_logout, 0, 1, (String) msg.obj);
                        break;
                    case 10:
                        jsCallback(CB_updateParams, 0, 1, (String) msg.obj);
                        break;
                    case 11:
                        jsCallback(CB_getAccessToken, 0, 0, (String) msg.obj);
                        break;
                    case 12:
                        jsCallback(CB_getDisablePlugins, 0, 1, (String) msg.obj);
                        break;
                    case 13:
                        jsCallback(CB_getDisableWindows, 0, 1, (String) msg.obj);
                        break;
                    case 14:
                        jsCallback(CB_getVerificationImage, 0, 1, (String) msg.obj);
                        break;
                    case 0:
                        if (DEBUG) {
                            LogUtils.i(TAG, "start report success!");
                        }
                        jsCallback(CB_reportResult, 0, 1, (String) msg.obj);
                        break;
                    case 15:
                        jsCallback(CB_fileEncrypt, 0, 0, (String) msg.obj);
                        break;
                    case 16:
                        jsCallback(CB_fileDecrypt, 0, 0, (String) msg.obj);
                        break;
                    case 17:
                        jsCallback(CB_getWidgetInfo, 0, 1, (String) msg.obj);
                        break;
                    case 18:
                        jsCallback(CB_getSoftToken, 0, 0, (String) msg.obj);
                        break;
                    case 19:
                        jsCallback(CB_changePassword, 0, 1, (String) msg.obj);
                        break;
                    case 20:
                        jsCallback(ON_widgetPatchUpdate, 0, 1, (String) msg.obj);
                        break;
                    case 22:
                    case 23:
                        // 22 reports success (0), 23 reports failure (1)
                        jsCallback(ON_StartReportComplete, msg.what - 22, 1,
                                (String) msg.obj);
                        break;
                    // Message 21 is the certificate-query reply. A network failure arrives as the
                    // substituted fail JSON, so parsing succeeds and the else branch reports the
                    // error to cbLogin. An unparseable string throws and is only logged.
                    case 21:
                        String status = new JSONObject((String) msg.obj).optString("status", "fail");
                        // Login resumes only if loginEmm is still waiting. It installs the fetched
                        // certificate on EMMHttpClient before calling mAgent.login with the login
                        // JSON and certInfo saved when the query started.
                        if ("ok".equals(status) && isLoggingIn) {
                            isLoggingIn = false;
                            EMMHttpClient.setAppCanCertificate(mTempCertInfo);
                            mAgent.login(mTempLoginInfo, mCurWData, cbHandler, mContext,
                                    mTempCertInfo);
                        } else {
                            // A failed query, or a reply with no pending login, clears the flag
                            // and sends a fixed resource message to cbLogin rather than the
                            // server's reply.
                            isLoggingIn = false;
                            jsCallback(CB_login, 0, 0,
                                    EUExUtil.getString("plugin_uexemm_get_cert_file"));
                        }
                        break;
                    // msg.obj is ignored here. The fail JSON that send2Callback substitutes for
                    // code 26's null result never reaches script.
                    case 26:
                        jsCallback(CB_initEMM, 0, 0, null);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.oe("EMMHandleMessageCallback", e);
            }
        }
    }

    /**
     * Marks the plugin initialised and sends cbInitEMM first, then replays queued results. All of
     * these are posted to the same Handler in order, so script sees cbInitEMM before any replayed
     * callback.
     */
    public void initEMM(String[] params) {
        if (DEBUG) {
            LogUtils.logDebug(DEBUG, "into initEMM");
        }
        isEMMInit = true;
        cbHandler.send2Callback(null, 26);
        for (int i = 0; i < initCbList.size(); i++) {
            EMMHandler.CbHandlerInfo info = initCbList.get(i);
            cbHandler.send2Callback(info.result, info.what);
        }
        // The queue is cleared after the loop, so entries are delivered exactly once. Anything
        // added to initCbList while this loop runs is cleared without being sent.
        initCbList.clear();
    }

    /**
     * With a connection the property comes from the server through mAgent. Without one, the cached
     * copy is returned if offline login is supported; otherwise no callback fires at all.
     */
    public void getLoginProperty(String[] params) {
        if (DEBUG) {
            LogUtils.i(TAG, "getLoginProperty");
        }
        boolean isConnect = NetworkUtils.isNetworkAvailable(mContext);
        if (isConnect) {
            mAgent.getLoginProperty(mCurWData, cbHandler, mContext);
        } else {
            // 离线登录
            if (isSupportOffLineLogin == null) {
                isSupportOffLineLogin = mAgent.getIsSupportOffLineLogin(mContext,
                        EMMAgent.s_rootWgt.m_appId);
            }
            // The cached property gets isOfflineLogin set to "true" so script can tell it apart
            // from a live answer. Both paths end at handler case 1.
            if (isSupportOffLineLogin) {
                String offlineLoginPropertyInfo = AppCanSPreferences.getString(mContext, "app",
                        "loginPropertyResult");
                String resultInfo = AppCanString.putString(offlineLoginPropertyInfo, "isOfflineLogin",
                        "true");
                cbHandler.send2Callback(resultInfo, 1);
            }
        }
    }

    /**
     * Each forwarding method from here on does nothing when no argument is given, so script gets
     * no callback for an empty call.
     */
    public void regist(String[] params) {
        if (params.length > 0) {
            String registInfo = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "Regist");
            }
            mAgent.regist(registInfo, mCurWData, cbHandler, mContext);
        }
    }

    /**
     * Starts a certificate query without the pending-login state. Its reply still arrives as code
     * 21 and, because isLoggingIn is false, takes the failure branch to cbLogin.
     */
    public void queryUserCertFile(String[] params) {
        if (DEBUG) {
            LogUtils.i(TAG, "into  queryUserCertFile");
        }
        if (params.length >= 1) {
            String certInfoStr = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "Login " + certInfoStr);
            }
            AppCanCertInfo certInfo = EMMDataParser.parseCertInfoJson(certInfoStr);
            mAgent.queryUserCertFile(mCurWData, cbHandler, mContext, certInfo);
        }
    }

    /**
     * Certificate paths are stored in "cert_infor" keyed by the MD5 of the login name. The default
     * is "", which loginEmm treats as no certificate stored yet.
     */
    private String getCertPathByLoginName(String loginName) {
        return AppCanSPreferences.getString(mContext, "cert_infor",
                MD5Encryption.getMD5Code(loginName), "");
    }

    /**
     * Online login. The login JSON gets isFirstLogin=false, and an optional second argument holds
     * certificate settings. Without a second argument, a fresh AppCanCertInfo is passed unchanged
     * to mAgent.login.
     */
    private void loginEmm(String[] params) {
        AppCanCertInfo certInfo = new AppCanCertInfo();
        // Must be stored before mAgent.login runs, because handler case 3 reads this static field
        // to build the offline cache.
        loginInfoStr = params[0];
        String addIsFirstLogin = AppCanString.putString(loginInfoStr, "isFirstLogin",
                String.valueOf(false));
        JSONObject json = new JSONObject();
        boolean isParamsValid = true;
        // Exactly two arguments are needed for certificate handling; with three or more, the extra
        // ones and the certificate are both ignored.
        if (2 == params.length) {
            String certInfoStr = params[1];
            certInfo = EMMDataParser.parseCertInfoJson(certInfoStr);
            String loginName = AppCanString.getString(addIsFirstLogin , "loginName");
            try {
                // CA authentication needs loginName inside the login JSON. If it is missing, the
                // exception below turns into a "fail" reply on code 3 and no request is sent.
                if (certInfo.getIsCaAuth()) {
                    if (TextUtils.isEmpty(loginName)) {
                        throw new Exception("Wrong Cert Params");
                    } else {
                        certInfo.setUserName(loginName);
                        String path = getCertPathByLoginName(loginName);
                        // With no stored certificate path, the login is parked: the flag and
                        // temporary fields are set, then the certificate query runs and this
                        // method returns. Handler case 21 finishes the login, so these fields must
                        // be written before the query is started.
                        if (TextUtils.isEmpty(path)) {
                            isLoggingIn = true;
                            mTempCertInfo = certInfo;
                            mTempLoginInfo = addIsFirstLogin;
                            // The return right after this call means mAgent.login is not called
                            // twice; only case 21 may call it for this attempt.
                            mAgent.queryUserCertFile(mCurWData, cbHandler, mContext, certInfo);
                            return;
                        } else {
                            certInfo.setCertPath(path);
                            EMMHttpClient.setAppCanCertificate(certInfo);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the certificate block, including the thrown "Wrong Cert
                // Params", marks the parameters invalid and prepares the plugin_uexemm_parm_error
                // reply.
                e.printStackTrace();
                LogUtils.oe("login", e);
                isParamsValid = false;
                try {
                    json.put("status", "fail");
                    json.put("info", EUExUtil.getString("plugin_uexemm_parm_error"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (DEBUG) {
            LogUtils.i(TAG, "Login");
        }
        // Invalid parameters are reported as a login result on code 3, where the status is not
        // "ok", so the offline cache is left alone.
        if (isParamsValid) {
            mAgent.login(addIsFirstLogin, mCurWData, cbHandler, mContext, certInfo);
        } else {
            cbHandler.send2Callback(json.toString(), 3);
        }
    }

    /**
     * Offline login compares the given credentials with the digest cached by the last successful
     * online login for the same domainName. When offline support is off it returns without any
     * callback.
     */
    private void offLineLogin(String[] params) {
        if (DEBUG) {
            LogUtils.logDebug(DEBUG, "into offLineLogin");
        }
        if (isSupportOffLineLogin == null) {
            isSupportOffLineLogin = mAgent.getIsSupportOffLineLogin(mContext,
                    EMMAgent.s_rootWgt.m_appId);
        }
        if (isSupportOffLineLogin) {
            // This local loginInfoStr hides the static field, so an offline attempt never changes
            // the value that handler case 3 uses.
            String loginInfoStr = AppCanString.remove(params[0], "isFirstLogin");
            String domainName = AppCanString.getString(loginInfoStr, "domainName");
            String loginInfoMD5 = AppCanSPreferences.getString(mContext, "loginInfo", domainName);
            String loginResult;
            // Only a digest that exactly matches the one stored for this domain unlocks the cached
            // result. Any change in the credential JSON, even key content, makes the digests
            // differ and sends the offline-login error.
            if (MD5Encryption.getMD5Code(loginInfoStr).equals(loginInfoMD5)) {
                String loginResultRC4 = AppCanSPreferences.getString(mContext, "loginResult",
                        domainName);
                // Undoes the storage step in handler case 3: hex back to bytes, then the same
                // os_decrypt call keyed by domainName.
                byte[] loginResultBytes = HexConverter.HexStringToBinary(loginResultRC4);
                byte[] out = RC4Encryption.os_decrypt(loginResultBytes, loginResultBytes.length,
                        domainName);
                // The restored result is marked with isOfflineLogin "true" before it goes to
                // cbLogin.
                loginResult = AppCanString.putString(new String(out), "isOfflineLogin", "true");
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "fail");
                    json.put("info", EUExUtil.getString("plugin_uexemm_offline_login_error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loginResult = json.toString();
            }
            // Goes through code 3 like an online login. If the restored status is "ok", handler
            // case 3 rebuilds the cache from the static loginInfoStr, which still holds the last
            // online login's JSON.
            cbHandler.send2Callback(loginResult, 3);
        }
    }

    /**
     * Online or offline is chosen once per call from the connection state. Both helpers read
     * params[0], which the length check guarantees.
     */
    public void login(String[] params) {
        if (params.length > 0) {
            boolean isConnect = NetworkUtils.isNetworkAvailable(mContext);
            if (isConnect) {
                loginEmm(params);
            } else {
                offLineLogin(params);
            }
        } else {
            LogUtils.e(TAG, "login params error, len = " + params.length);
        }
    }

    /**
     * Result arrives as code 19 (cbChangePassword), which counts as network-backed, so an empty
     * reply becomes a fail JSON.
     */
    public void changePassword(String[] params) {
        if (params.length > 0) {
            String changePasswordInfo = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "Login");
            }
            mAgent.changePassword(changePasswordInfo, mCurWData, cbHandler, mContext);
        }
    }

    /**
     * ssoLogin, bindUserRelation, validateCode, validateBindCode and boundOtherInfo below all
     * follow the same pattern. Each passes the first argument unchanged to mAgent and gets its
     * reply on codes 4, 5, 6, 8 and 7 respectively.
     */
    public void ssoLogin(String[] params) {
        if (params.length > 0) {
            String ssoLoginInfo = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "ssoLogin " + ssoLoginInfo);
            }
            mAgent.ssoLogin(ssoLoginInfo, mCurWData, cbHandler, mContext);
        }
    }

    public void bindUserRelation(String[] params) {
        if (params.length > 0) {
            String bindInfo = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "bindUserRelation " + bindInfo);
            }
            mAgent.bindUserRelation(bindInfo, mCurWData, cbHandler, mContext);
        }
    }

    public void validateCode(String[] params) {
        if (params.length > 0) {
            String validateInfo = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "validateCode " + validateInfo);
            }
            mAgent.validateCode(validateInfo, mCurWData, cbHandler, mContext);
        }
    }

    public void validateBindCode(String[] params) {
        if (params.length > 0) {
            String bindValidateInfo = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "validateBindCode " + bindValidateInfo);
            }
            mAgent.validateBindCode(bindValidateInfo, mCurWData, cbHandler, mContext);
        }
    }

    public void boundOtherInfo(String[] params) {
        if (params.length > 0) {
            String otherInfo = params[0];
            if (DEBUG) {
                LogUtils.i(TAG, "boundOtherInfo " + otherInfo);
            }
            mAgent.boundOtherInfo(otherInfo, mCurWData, cbHandler, mContext);
        }
    }

    public void logout(String[] params) {
        if (DEBUG) {
            LogUtils.i(TAG, "logout");
        }
        try {
            if (params.length > 0) {
                String logoutInfo = params[0];
                if (DEBUG) {
                    LogUtils.i(TAG, "logout " + logoutInfo);
                }
                mAgent.logout(logoutInfo, mCurWData, cbHandler, mContext);
            } else {
                // With no argument, logout still runs with a null info value; the reply arrives as
                // code 9.
                mAgent.logout(null, mCurWData, cbHandler, mContext);
            }
        } catch (Exception e) {
            LogUtils.oe("logout", e);
            e.printStackTrace();
        }
    }

    /**
     * Takes no arguments. The image result arrives as code 14, so an empty result becomes the
     * network-failure JSON.
     */
    public void getVerificationImage(String[] params) {
        try {
            mAgent.getVerificationImage(mCurWData, cbHandler, mContext);
        } catch (Exception e) {
            LogUtils.oe("getVerificationImage", e);
            e.printStackTrace();
        }
    }

    /**
     * Accepts one or two arguments: an event id and an optional JSON object of attributes. Any
     * other count returns silently, and nothing is recorded for an empty id.
     */
    public void setEvent(String[] parm) {
        String inEventId;
        String inAttri = null;
        Log.i(TAG, "setEvent");
        try {
            if (parm.length == 2) {
                inEventId = parm[0];
                inAttri = parm[1];
            } else if (parm.length == 1) {
                inEventId = parm[0];
            } else {
                return;
            }
            if (!TextUtils.isEmpty(inEventId)) {
                Map<String, String> map = new HashMap<String, String>();
                // Attributes are flattened to strings, so {"count":3} becomes count→"3". Malformed
                // JSON is logged and the event is still recorded with an empty map.
                if (!TextUtils.isEmpty(inAttri)) {
                    try {
                        JSONObject json = new JSONObject(inAttri);
                        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                            String key = iterator.next();
                            map.put(key, json.getString(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Events are only recorded while the browser view has a window.
                if (mBrwView.getBrowserWindow() != null) {
                    AnalyticsAgent.setEvent(mCurWData.m_appId, inEventId, map);
                }
            }
        } catch (Exception e) {
            LogUtils.oe("setEvent", e);
            e.printStackTrace();
        }
    }

    /**
     * Like setEvent, but the optional second argument is a keyword passed to
     * AnalyticsAgent.beginEvent. With three arguments, the third holds the attribute JSON.
     */
    public void beginEvent(String[] parm) {
        String inEventId;
        String inKeyWord = null;
        String inAttri = null;
        Log.i(TAG, "beginEvent");
        try {
            if (parm.length == 3) {
                inEventId = parm[0];
                inKeyWord = parm[1];
                inAttri = parm[2];
            } else if (parm.length == 2) {
                inEventId = parm[0];
                inKeyWord = parm[1];
            } else if (parm.length == 1) {
                inEventId = parm[0];
            } else {
                return;
            }
            if (!TextUtils.isEmpty(inEventId)) {
                Map<String, String> map = new HashMap<String, String>();
                if (!TextUtils.isEmpty(inAttri)) {
                    try {
                        JSONObject json = new JSONObject(inAttri);
                        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                            String key = iterator.next();
                            map.put(key, json.getString(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mBrwView.getBrowserWindow() != null) {
                    AnalyticsAgent.beginEvent(mCurWData.m_appId, inEventId, inKeyWord, map);
                }
            }
        } catch (Exception e) {
            LogUtils.oe("beginEvent", e);
            e.printStackTrace();
        }
    }

    /**
     * Ends an event started by beginEvent, identified by the event id and the optional keyword. No
     * attributes are accepted.
     */
    public void endEvent(String[] parm) {
        String inEventId;
        String inKeyWord = null;
        Log.i(TAG, "endEvent");
        try {
            if (parm.length == 2) {
                inEventId = parm[0];
                inKeyWord = parm[1];
            } else if (parm.length == 1) {
                inEventId = parm[0];
            } else {
                return;
            }

            if (!TextUtils.isEmpty(inEventId)) {
                if (mBrwView.getBrowserWindow() != null) {
                    AnalyticsAgent.endEvent(mCurWData.m_appId, inEventId, inKeyWord);
                }
            }
        } catch (Exception e) {
            LogUtils.oe("endEvent", e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored appParam value from this widget's preferences file. Code 10 is local, so an
     * empty value reaches cbUpdateParams unchanged.
     */
    public void updateParams(String[] parm) {
        String paramsStr = AppCanSPreferences.getString(mContext, mSPName, "appParam");
        cbHandler.send2Callback(paramsStr, 10);
    }

    /**
     * Without an argument the appId is null, and EMMTokenUtils decides which token that means. The
     * result goes to cbGetAccessToken on code 11, where an empty token stays empty.
     */
    public void getAccessToken(String[] parm) {
        String appId = null;
        if (parm.length > 0) {
            appId = parm[0];
        }
        String accessToken = EMMTokenUtils.getAccessTokenByAppId(appId, mCurWData, mContext);
        cbHandler.send2Callback(accessToken, 11);
    }

    /**
     * Gives no callback, so script cannot tell whether a token was removed.
     */
    public void removeAccessToken(String[] parm) {
        String appId = null;
        if (parm.length > 0) {
            appId = parm[0];
        }
        EMMTokenUtils.removeAccessTokenByAppId(appId, mCurWData, mContext);
    }

    /**
     * getDisablePlugins and getDisableWindows read per-widget lists stored under mSPName and
     * return them on local codes 12 and 13.
     */
    public void getDisablePlugins(String[] parm) {
        String disablePluginsStr = AppCanSPreferences.getString(mContext, mSPName, "disablePlugins");
        cbHandler.send2Callback(disablePluginsStr, 12);
    }

    public void getDisableWindows(String[] parm) {
        String disableWindowsStr = AppCanSPreferences.getString(mContext, mSPName, "disableWindows");
        cbHandler.send2Callback(disableWindowsStr, 13);
    }

    /**
     * Requires exactly one argument. Only the string "1" turns error reporting on; any other
     * value, including "true", turns it off.
     */
    public void setErrorReport(String[] parm) {
        if (parm.length != 1) {
            if (DEBUG) {
                LogUtils.e(TAG, "setErrorReport paramsError");
            }
            return;
        }
        if (mBrwView.getBrowserWindow() != null) {
            if ("1".equals(parm[0])) {
                AnalyticsAgent.setErrorReport(true);
            } else {
                AnalyticsAgent.setErrorReport(false);
            }
        }
    }

    /**
     * Builds {"appId","channelCode","version"} from the current widget data. A null field is
     * written through JSONStringer.value as null.
     */
    public void getWidgetInfo(String[] parm) {
        if (DEBUG) {
            LogUtils.i(TAG, "getWidgetInfo");
        }
        try {
            String appId = mCurWData.m_appId;
            String channelCode = mCurWData.m_channelCode;
            String version = mCurWData.m_ver;
            String widgetInfo = new JSONStringer().object().key("appId").value(appId).key("channelCode").
                    value(channelCode).key("version").value(version).endObject().toString();
            cbHandler.send2Callback(widgetInfo, 17);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The report result is computed locally and sent on code 0, which is exempt from the network
     * substitution. Any exception is only logged, with no callback.
     */
    public void getWidgetReportResult(String[] parm) {
        if (DEBUG) {
            LogUtils.i(TAG, "getWidgetReportResult");
        }
        try {

            String widgetReportResult = AnalyticsUtility.getWidgetReportResult(mContext, mCurWData);

            cbHandler.send2Callback(widgetReportResult, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the widget's m_appkey, which for the main widget the constructor decoded. Code 18 is
     * local, so an empty token is passed through as is.
     */
    public void getSoftToken(String[] parm) {
        if (DEBUG) {
            LogUtils.i(TAG, "getSoftToken");
        }
        try {
            String softToken = EMMTokenUtils.getSoftToken(mContext, mCurWData.m_appkey, "app");
            cbHandler.send2Callback(softToken, 18);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts a single file given as the first argument. The path is resolved through
     * EMMDataParser.parsePath. The callback carries the absolute path on success and "" on
     * failure.
     */
    public void fileEncrypt(String[] params) {
        if (DEBUG) {
            LogUtils.i(TAG, "fileEncrypt");
        }
        if (params.length < 1) {
            if (DEBUG) {
                LogUtils.e(TAG, "fileEncrypt paramsError");
            }
            return;
        }
        // The work runs on an AsyncTask background thread. The result still reaches script on
        // cbHandler's Looper thread because send2Callback only posts a Message.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... parm) {
                String path = params[0];
                path = EMMDataParser.parsePath(mCurWData, path);
                // An argument that parsePath cannot resolve gives an empty string and an immediate
                // empty result on code 15. The file is not touched.
                if (TextUtils.isEmpty(path)) {
                    LogUtils.o("fileEncrypt: path--> " + path + " <--format error");
                    cbHandler.send2Callback("", 15);
                } else {
                    File file = new File(path);
                    boolean isSuccess = FileEncryption.encryptFile(file);
                    cbHandler.send2Callback(isSuccess ? file.getAbsolutePath() : "", 15);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Needs a source path and a destination path. Both are checked for emptiness before and after
     * parsePath, and any empty value yields "" on code 16.
     */
    public void fileDecrypt(String[] params) {
        if (DEBUG) {
            LogUtils.i(TAG, "fileDecrypt");
        }
        if (params.length < 2) {
            if (DEBUG) {
                LogUtils.e(TAG, "fileDecrypt paramsError");
            }
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... parm) {
                String srcPath = params[0];
                String dstPath = params[1];
                if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
                    LogUtils.o("fileDecrypt: srcPath--> " + srcPath + " <--  dstPath--> " + dstPath
                            + " <--path params error");
                    cbHandler.send2Callback("", 16);
                } else {
                    srcPath = EMMDataParser.parsePath(mCurWData, srcPath);
                    dstPath = EMMDataParser.parsePath(mCurWData, dstPath);
                    if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
                        LogUtils.o("fileDecrypt: srcPath--> " + srcPath + " <--  dstPath--> " + dstPath
                                + " <--format error");
                        cbHandler.send2Callback("", 16);
                    } else {
                        File srcFile = new File(srcPath);
                        File dstFile = new File(dstPath);
                        boolean isSuccess;
                        // Identical resolved paths decrypt the file in place. Otherwise
                        // decryptFileInCoverly writes to the destination file.
                        if (srcPath.equals(dstPath)) {
                            isSuccess = FileEncryption.decryptFile(srcFile);
                        } else {
                            isSuccess = FileEncryption.decryptFileInCoverly(srcFile, dstFile);
                        }
                        // Success reports the destination's absolute path, which equals the source
                        // path in the in-place case.
                        cbHandler.send2Callback(isSuccess ? dstFile.getAbsolutePath() : "",
                                16);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Only the main widget starts reporting. It decodes the appkey again, initialises EMMAgent
     * with it, and then starts AnalyticsAgent with false as the last argument. Sub widgets only
     * get a log line and no callback.
     */
    public void widgetStartReport(String[] params) {
        if (DEBUG) {
            LogUtils.i(TAG, "widgetStartReport");
        }
        if (mCurWData.m_wgtType == 0) {
            if (DEBUG) {
                LogUtils.i(TAG, "main widget");
            }
            String appkey = EUExUtil.getString("appkey");
            appkey = AppEncryption.decodeStr(appkey);
            EMMAgent.getInstance().initialWithAppKey(appkey, mCurWData, mContext);
            AnalyticsAgent.getInstance().startWithAppKey(appkey, mCurWData, mContext, false);
        } else {
            LogUtils.o("widgetStartReport error: sub widget or isReported!");
        }
    }
}
