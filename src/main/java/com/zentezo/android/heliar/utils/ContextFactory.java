/*
 * Holds one process-wide Context stored by init and returned by getInstance; calling getInstance
 * before init logs an error and returns null.
 */
package com.zentezo.android.heliar.utils;

import android.content.Context;
import android.util.Log;

/**
 * <p>ContextFactory.java</p>
 * <p>Context的工厂类</p>
 *
 */
public class ContextFactory {
    private static Context context;

    public static void init(Context con) {
        context = con;
    }

    public static Context getInstance() {
        if (context == null) {
            Log.e("Heliar-Log", "ContextFactory is null");
        }
        return context;
    }
}
