/*
 * Stand-in for China Telecom's login SDK, which can't be had here: only what this module calls.
 * It answers at once on the caller's thread from the SIM's line number and the app's credentials.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SimGateway;

public class CtAuth {

    private static final CtAuth sInstance = new CtAuth();

    private Context mContext;
    private String mAppKey;
    private String mAppSecret;
    private TraceLogger mLogger;

    public static CtAuth getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context, String appKey, String appSecret, TraceLogger logger) {
        mContext = context.getApplicationContext();
        mAppKey = appKey;
        mAppSecret = appSecret;
        mLogger = logger;
    }

    /** result 0 with data.number, the masked number, and data.accessCode; else result and msg. */
    public synchronized void requestPreLogin(CtSetting setting, ResultListener listener) {
        if (mLogger != null) {
            mLogger.log("requestPreLogin, timeout " + setting.mTotalTimeout + " ms");
        }
        JSONObject result = new JSONObject();
        try {
            if (mContext == null) {
                result.put("result", 80100);
                result.put("msg", "init was not called");
            } else {
                int refusal = SimGateway.refusal(mContext, mAppKey, mAppSecret);
                result.put("result", refusal == 0 ? 0 : 80100 + refusal);
                if (refusal == 0) {
                    String number = SimGateway.lineNumber(mContext);
                    JSONObject data = new JSONObject();
                    data.put("number", SimGateway.mask(number));
                    data.put("accessCode", SimGateway.derive("ct-access-code", mAppKey, mAppSecret, number));
                    result.put("msg", "success");
                    result.put("data", data);
                } else {
                    result.put("msg", SimGateway.REFUSALS[refusal]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onResult(result.toString());
    }
}
