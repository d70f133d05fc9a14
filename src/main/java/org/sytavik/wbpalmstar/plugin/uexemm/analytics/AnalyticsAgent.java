/*
 * Sends the app's start report and keeps the policy fields of a successful answer in preferences.
 * It then answers the page on cbHandler's thread, queueing the answers until the page has called
 * initEMM. Events go out as fire-and-forget POSTs; begun events wait in a map until the matching
 * end adds a duration. setErrorReport puts a reporter in front of the default uncaught-exception
 * handler; it posts the stack trace, then hands the exception on.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanString;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/** The start report, analytics events and error reports, sent to the EMM server. */
public class AnalyticsAgent implements EMMConsts {
    private static AnalyticsAgent sInstance;
    /** Begun events by event id and keyword, with their begin time. */
    private static final Map<String, JSONObject> sBegunEvents = new HashMap<String, JSONObject>();
    /**
     * The default handler at the moment the reporter went in; it is called after each report and
     * restored when the reporter is turned off.
     */
    private static Thread.UncaughtExceptionHandler sPreviousHandler;
    private static final Thread.UncaughtExceptionHandler ERROR_REPORTER = (thread, ex) -> {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        Thread sender = send("errorReport", AppCanString.putString(null, "error", trace.toString()));
        try {
            // Waits at most 10 s for the POST, so the report can leave before the previous handler
            // runs.
            sender.join(10000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the previous handler still sees it.
            Thread.currentThread().interrupt();
        }
        if (sPreviousHandler != null) {
            sPreviousHandler.uncaughtException(thread, ex);
        }
    };
    private EUExEMM mEUExEMM;

    public static synchronized AnalyticsAgent getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsAgent();
        }
        return sInstance;
    }

    public void setEUExEMMInstance(EUExEMM euexEMM) {
        mEUExEMM = euexEMM;
    }

    public void startWithAppKey(String appKey, WWidgetData wgtData, Context context, boolean isDebug) {
        // Taken at call time, so a later setEUExEMMInstance doesn't redirect this report's answer.
        EUExEMM euexEMM = mEUExEMM;
        new Thread(() -> {
            String report = null;
            try {
                report = new JSONObject().put("appId", wgtData.m_appId).put("appKey", appKey)
                        .put("version", wgtData.m_ver).put("channelCode", wgtData.m_channelCode).toString();
            } catch (JSONException e) {
                LogUtils.oe("startWithAppKey", e);
            }
            String result = EMMHttpClient.post(EMMAgent.getServerUrl("startReport"), report);
            LogUtils.logDebug(isDebug, "start report: " + result);
            // Only status ok counts; "" from a failed POST parses as an empty object and so fails.
            boolean isOk = "ok".equals(AppCanString.getString(result, "status"));
            if (isOk) {
                for (String key : new String[]{"appParam", "disablePlugins", "disableWindows"}) {
                    AppCanSPreferences.putString(context, "saveData", key, AppCanString.getString(result, key));
                }
                AppCanSPreferences.putString(context, SP_APP, KEY_OFFLINE_LOGIN + wgtData.m_appId,
                        AppCanString.getString(result, KEY_OFFLINE_LOGIN));
                AppCanSPreferences.putString(context, SP_APP, KEY_REPORT_RESULT + wgtData.m_appId, result);
                // Read back from the value just saved, so it is true unless the answer said
                // "false".
                EUExEMM.isSupportOffLineLogin = EMMAgent.getInstance().getIsSupportOffLineLogin(context,
                        wgtData.m_appId);
            }
            // Set even when the report failed; it only marks that the report finished.
            EUExEMM.startedReport = true;
            // Posted as one runnable, so the flag check runs on cbHandler's thread and the report
            // answer (22 on success, 23 on failure) always precedes the patch answer.
            euexEMM.cbHandler.post(() -> {
                answer(euexEMM, result, isOk ? 22 : 23);
                String patch = AppCanString.getString(result, "patch");
                if (!TextUtils.isEmpty(patch)) {
                    answer(euexEMM, patch, 20);
                }
            });
        }).start();
    }

    /** Hands the answer on, or queues it until the page has called initEMM. */
    private static void answer(EUExEMM euexEMM, String result, int what) {
        if (EUExEMM.isEMMInit) {
            euexEMM.cbHandler.send2Callback(result, what);
        } else {
            // Queued answers keep their order and their what codes in EUExEMM.initCbList.
            EUExEMM.initCbList.add(euexEMM.cbHandler.new CbHandlerInfo(result, what));
        }
    }

    private static Thread send(String call, String body) {
        // Returns the started thread so ERROR_REPORTER can join it; the other callers don't wait.
        Thread sender = new Thread(() -> EMMHttpClient.post(EMMAgent.getServerUrl(call), body));
        sender.start();
        return sender;
    }

    private static JSONObject event(String appId, String eventId, String keyWord,
            Map<String, String> attributes) throws JSONException {
        // put drops a null keyWord, so setEvent's body has no keyWord; time is the creation time
        // in milliseconds.
        return new JSONObject().put("appId", appId).put("eventId", eventId).put("keyWord", keyWord)
                .put("attributes", new JSONObject(attributes)).put("time", System.currentTimeMillis());
    }

    public static void setEvent(String appId, String eventId, Map<String, String> attributes)
            throws JSONException {
        send("event", event(appId, eventId, null, attributes).toString());
    }

    public static synchronized void beginEvent(String appId, String eventId, String keyWord,
            Map<String, String> attributes) throws JSONException {
        // Example: eventId read with keyWord page1 gives the key read/page1; beginning the same
        // pair again replaces the earlier start.
        sBegunEvents.put(eventId + "/" + keyWord, event(appId, eventId, keyWord, attributes));
    }

    /** Sends the matching begun event with the time since it began. */
    public static synchronized void endEvent(String appId, String eventId, String keyWord)
            throws JSONException {
        JSONObject event = sBegunEvents.remove(eventId + "/" + keyWord);
        // An end with no matching begin sends nothing.
        if (event != null) {
            // Example: begun at 1000 and ended at 1450 gives a duration of 450; the event keeps
            // its begin time.
            event.put("duration", System.currentTimeMillis() - event.getLong("time"));
            send("event", event.toString());
        }
    }

    public static synchronized void setErrorReport(boolean isOn) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The identity check keeps a second "on" from recording the reporter as its own previous
        // handler, which would make it call itself forever.
        if (isOn && current != ERROR_REPORTER) {
            sPreviousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(ERROR_REPORTER);
        } else if (!isOn && current == ERROR_REPORTER) {
            Thread.setDefaultUncaughtExceptionHandler(sPreviousHandler);
        }
    }
}
