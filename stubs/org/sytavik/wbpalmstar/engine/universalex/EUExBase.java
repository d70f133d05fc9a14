/*
 * Stand-in for the hybrid-app engine's plug-in base class, with only what EUExEMM calls:
 * a callback goes to the page's view as the text of a JavaScript call.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
    protected Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
        EUExUtil.init(context);
    }

    protected abstract boolean clean();

    public void jsCallback(String name, int opCode, int dataType, String data) {
        mBrwView.loadUrl(name + "(" + opCode + "," + dataType + "," + data + ")");
    }
}
