/*
 * Stand-in for China Mobile's login SDK, which can't be had here: only what this module calls.
 * It answers at once on the caller's thread from the SIM's line number and the app's credentials.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SimGateway;

public class AuthnHelper {

    private final Context mContext;
    private long mOverTime;

    private AuthnHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /** A helper that reads the device of this context. */
    public static AuthnHelper getInstance(Context context) {
        return new AuthnHelper(context);
    }

    /** The longest a request may take; this stand-in answers at once. */
    public void setOverTime(long overTime) {
        mOverTime = overTime;
    }

    /** The masked number as securityphone. */
    public void getPhoneInfo(String appId, String appKey, TokenListener listener) {
        JSONObject result = check(appId, appKey);
        if (result.has("resultDesc")) {
            listener.onGetTokenComplete(result);
            return;
        }
        put(result, "securityphone", SimGateway.mask(SimGateway.lineNumber(mContext)));
        listener.onGetTokenComplete(result);
    }

    /** A login token for this app and number. */
    public void loginAuth(String appId, String appKey, TokenListener listener) {
        JSONObject result = check(appId, appKey);
        if (result.has("resultDesc")) {
            listener.onGetTokenComplete(result);
            return;
        }
        String number = SimGateway.lineNumber(mContext);
        put(result, "token", SimGateway.derive("cm-token", appId, appKey, number));
        put(result, "openId", SimGateway.derive("cm-open-id", appId, number));
        put(result, "authType", "gateway");
        put(result, "authTypeDes", "number read by the carrier's gateway over mobile data");
        listener.onGetTokenComplete(result);
    }

    /** resultCode "103000" alone, or a refusal's code with resultDesc. */
    private JSONObject check(String appId, String appKey) {
        JSONObject result = new JSONObject();
        int refusal = SimGateway.refusal(mContext, appId, appKey);
        if (refusal == 0) {
            put(result, "resultCode", "103000");
        } else {
            put(result, "resultCode", String.valueOf(200100 + refusal));
            put(result, "resultDesc", SimGateway.REFUSALS[refusal]);
        }
        return result;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
