/*
 * Each call carries an event name, such as one_click_carrier_response, and its JSON fields.
 */
package com.bytedance.sdk.account.platform.onekey;

import org.json.JSONObject;

/**
 * Handed in by the caller through OnekeyLoginConfig; gets each step of the service as an event.
 */
public interface IOnekeyMonitor {

    void onEvent(String event, JSONObject params);
}
