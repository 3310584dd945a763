/*
 * Stand-in for China Unicom's login SDK, which can't be had here: only what this module calls.
 * It answers at once on the caller's thread from the SIM's line number and the app's credentials,
 * except with no cellular network, where the request never reaches the gateway and no answer
 * comes.
 */
package com.unicom.xiaowo.login;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SimGateway;

public class UniAuthHelper {

    private final Context mContext;

    private UniAuthHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /** A helper that reads the device of this context. */
    public static UniAuthHelper getInstance(Context context) {
        return new UniAuthHelper(context);
    }

    /** resultData.mobile, the masked number, and resultData.accessCode. */
    public void getAccesscode(String appId, String appSecret, ResultListener listener) {
        if (refused(appId, appSecret, listener)) {
            return;
        }
        String number = SimGateway.lineNumber(mContext);
        try {
            JSONObject data = new JSONObject();
            data.put("mobile", SimGateway.mask(number));
            data.put("accessCode", accessCode(appId, appSecret, number));
            listener.onResult(success(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes only the access code that getAccesscode() gives this app and number. */
    public void getToken(String appId, String appSecret, String accessCode, ResultListener listener) {
        if (refused(appId, appSecret, listener)) {
            return;
        }
        String number = SimGateway.lineNumber(mContext);
        if (!accessCode(appId, appSecret, number).equals(accessCode)) {
            listener.onResult(error(1110, "invalid access code"));
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("access_token", SimGateway.derive("cu-token", appId, appSecret, number));
            data.put("expires_in", 3600);
            data.put("open_id", SimGateway.derive("cu-open-id", appId, number));
            listener.onResult(success(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the request ends here: refused, or with no cellular network never answered. */
    private boolean refused(String appId, String appSecret, ResultListener listener) {
        int refusal = SimGateway.refusal(mContext, appId, appSecret);
        if (refusal != 0 && refusal != 2) {
            listener.onResult(error(1100 + refusal, SimGateway.REFUSALS[refusal]));
        }
        return refusal != 0;
    }

    private static String accessCode(String appId, String appSecret, String number) {
        return SimGateway.derive("cu-access-code", appId, appSecret, number);
    }

    private static String success(JSONObject data) throws JSONException {
        return new JSONObject().put("resultCode", "0").put("resultMsg", "success").put("resultData", data).toString();
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("resultCode", String.valueOf(code)).put("resultMsg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
