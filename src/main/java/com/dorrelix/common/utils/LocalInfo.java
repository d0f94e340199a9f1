/*
 * Process-wide holder, created eagerly, of the context that the library's calls use. It stores the
 * application context, so passing an Activity does not keep that Activity alive. getContext is
 * null until setContext runs.
 */
package com.dorrelix.common.utils;

import android.content.Context;

/**
 * Holds the app's context for the library; the app hands it in at its start.
 */
public class LocalInfo {
    private static final LocalInfo INSTANCE = new LocalInfo();
    private Context mContext;

    public static LocalInfo getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }
}
