/*
 * Stand-in for the engine's resource helper: the app's string resource of a name.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {
    private static Context sContext;

    static void init(Context context) {
        sContext = context;
    }

    public static String getString(String name) {
        return sContext.getString(sContext.getResources().getIdentifier(name, "string",
                sContext.getPackageName()));
    }
}
