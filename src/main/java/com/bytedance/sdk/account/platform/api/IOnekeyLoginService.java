/*
 * Declares the one-tap login service. getCarrier and getNetworkStatus return at once. getPhoneInfo
 * and getAuthToken answer later through an AuthorizeCallback. cancel drops any of those answers
 * not yet handed over.
 */
package com.bytedance.sdk.account.platform.api;

import com.bytedance.sdk.account.platform.base.AuthorizeCallback;

/**
 * One-tap login through the SIM's carrier: the carrier and network of the device, the masked
 * phone number, and a login token.
 */
public interface IOnekeyLoginService {

    /** "mobile", "telecom", "unicom", or another value for a SIM that is not supported. */
    String getCarrier();

    /** 0 no network, 1 cellular, 2 wifi, 3 wifi and cellular, -1 unknown. */
    int getNetworkStatus();

    void getPhoneInfo(AuthorizeCallback callback);

    void getAuthToken(AuthorizeCallback callback);

    /** Drops every answer still on its way to a callback. */
    void cancel();
}
