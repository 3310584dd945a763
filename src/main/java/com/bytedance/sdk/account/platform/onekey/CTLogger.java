/*
 * Adapts the telecom SDK's TraceLogger to android.util.Log at info level, under the tag fixed at
 * construction.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.util.Log;

import cn.com.chinatelecom.account.api.TraceLogger;

/**
 * Writes what the telecom SDK logs to android.util.Log under the configured tag.
 */
class CTLogger implements TraceLogger {

    private final String mTag;

    CTLogger(String tag) {
        mTag = tag;
    }

    @Override
    public void log(String message) {
        Log.i(mTag, message);
    }
}
