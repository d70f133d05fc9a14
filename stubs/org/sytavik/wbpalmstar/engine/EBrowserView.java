/*
 * Stand-in for the engine's web view: holds the page's widget and window, prints each
 * callback that reaches the page on a line of its own and keeps them for the caller.
 */
package org.sytavik.wbpalmstar.engine;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EBrowserView {
    public final List<String> callbacks = new ArrayList<String>();
    private final WWidgetData mWidget;
    private final EBrowserWindow mWindow = new EBrowserWindow();

    public EBrowserView(WWidgetData widget) {
        mWidget = widget;
    }

    public WWidgetData getCurrentWidget() {
        return mWidget;
    }

    public EBrowserWindow getBrowserWindow() {
        return mWindow;
    }

    public void loadUrl(String js) {
        System.out.println(js);
        callbacks.add(js);
    }
}
