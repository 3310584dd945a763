/*
 * Stand-in for China Mobile's login SDK, which can't be had here: only what this module calls.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {

    void onGetTokenComplete(JSONObject result);
}
