/*
 * Builds a Robolectric app with widget data, a view, the EUExEMM plug-in and a local EMMServer,
 * then runs calls-file lines on them. call invokes the EUExEMM String[] method that a line names,
 * pumps the main looper until callbacks go quiet and returns only those that the line added to the
 * ever-growing view.callbacks.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import emmserver.EMMServer;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The engine's part: a fresh start of the app with the EMM server's stand-in, the main widget,
 * its view and the plug-in; then the page's calls, one line each, as the engine makes them.
 */
class Page {
    final Context context = RuntimeEnvironment.getApplication();
    final WWidgetData widget = new WWidgetData();
    final EBrowserView view = new EBrowserView(widget);
    final EUExEMM plugin;
    EMMServer server;
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    /**
     * Kept so that a later "network on" line can restore it.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    Page() throws Exception {
        // These fields are static, so they are reset for each new Page.
        EUExEMM.isEMMInit = false;
        EUExEMM.initCbList.clear();
        widget.m_appId = "demoApp";
        widget.m_channelCode = "web";
        widget.m_ver = "1.0.0";
        widget.m_widgetPath = new File(context.getFilesDir(), "widget").getPath();
        plugin = new EUExEMM(context, view);
        // Made after the plug-in, because its base constructor hands EUExUtil the context that
        // getString reads.
        server = new EMMServer(URI.create(EUExUtil.getString("emm_server_url")).getPort(),
                "stubs/emm-policy.json");
    }

    /** Runs one line of a calls file and answers the callbacks that it brought. */
    List<String> call(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return new ArrayList<String>();
        }
        System.out.println("> " + line);
        if (line.startsWith("network ")) {
            shadowOf(connectivity).setActiveNetworkInfo(line.endsWith("on") ? network : null);
            return new ArrayList<String>();
        }
        int space = line.indexOf(' ');
        // For login ["bob","pw"] this calls login with two strings; a line with no space calls the
        // method with no arguments.
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        String[] params = new String[args.length()];
        for (int i = 0; i < params.length; i++) {
            params[i] = args.getString(i);
        }
        int before = view.callbacks.size(), seen = before;
        try {
            // The (Object) cast passes params as the one argument, not as varargs.
            EUExEMM.class.getMethod(space < 0 ? line : line.substring(0, space), String[].class)
                    .invoke(plugin, (Object) params);
        } catch (ReflectiveOperationException e) {
            // An exception thrown by the plug-in arrives wrapped, so its cause is printed.
            System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
        }
        // New callbacks or a busy server restart the quiet clock; waiting ends after 300 ms of
        // quiet once a callback came, after 1500 ms if none came, or after 30 s in all.
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            long now = System.currentTimeMillis();
            if (view.callbacks.size() != seen || server.isBusy()) {
                seen = view.callbacks.size();
                quietSince = now;
            } else if (now - quietSince > (seen > before ? 300 : 1500)) {
                break;
            }
            Thread.sleep(20);
        }
        // A copy, so later calls can't change it.
        return new ArrayList<String>(view.callbacks.subList(before, view.callbacks.size()));
    }
}
