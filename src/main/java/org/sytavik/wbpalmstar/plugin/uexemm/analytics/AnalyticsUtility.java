/*
 * Reads back the raw start-report answer that AnalyticsAgent keeps per appId; it gives "" until a
 * successful report has been kept.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsUtility implements EMMConsts {

    public static String getWidgetReportResult(Context context, WWidgetData wgtData) {
        return AppCanSPreferences.getString(context, SP_APP, KEY_REPORT_RESULT + wgtData.m_appId);
    }
}
