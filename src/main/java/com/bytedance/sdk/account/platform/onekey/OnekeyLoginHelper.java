/*
 * Serves as the only entry point: a static factory that builds a new OnekeyLoginServiceImpl on
 * each call, typed as IOnekeyLoginService. The private constructor stops instances.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.content.Context;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;

/**
 * The public start of the module.
 */
public final class OnekeyLoginHelper {

    private OnekeyLoginHelper() {
    }

    /**
     * Creates the service. Throws IllegalStateException naming each of INTERNET,
     * ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE and CHANGE_NETWORK_STATE that the app lacks.
     */
    public static IOnekeyLoginService createService(Context context, OnekeyLoginConfig config) {
        return new OnekeyLoginServiceImpl(context, config);
    }
}
