/*
 * Runs one-click phone login against three carrier SDKs: getPhoneInfo and getAuthToken read the
 * carrier and network status, run that carrier's enable, mobile-data and permission checks, then
 * call the matching SDK and turn its asynchronous JSON into either a success Bundle or an
 * OnekeyLoginErrorResponse. SDK results are posted as messages to a main-looper Handler, so
 * callbacks for them fire on the main thread, and each step also reports a JSON event to the
 * optional monitor. State shared across calls: isCancel, set by cancel() and cleared at every
 * public entry; cached access codes that let a token request reuse a code from an earlier
 * phone-info call; and a timeout flag plus a delayed message that bound the unicom requests.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;
import com.bytedance.sdk.account.platform.base.AuthorizeCallback;
import com.bytedance.sdk.account.platform.base.OneLoginCallback;
import com.bytedance.sdk.account.platform.base.OnekeyLoginErrorResponse;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.unicom.xiaowo.login.ResultListener;
import com.unicom.xiaowo.login.UniAuthHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks are never stored on the instance; each request carries its AuthorizeCallback through
 * its listeners and inside OnekeyResponseCallable, so queued results reach the callback that
 * started them.
 */
class OnekeyLoginServiceImpl implements IOnekeyLoginService {

    /**
     * Carrier names written to the monitor's "carrier" field; these differ from the net_type
     * strings ("mobile", "telecom", "unicom") that callers receive in Bundles and error responses.
     */
    private static final String CM_EVENT_CARRIER = "china_mobile";
    private static final String CT_EVENT_CARRIER = "china_telecom";
    private static final String CU_EVENT_CARRIER = "china_unicom";
    private static final String GET_CARRIER_EVENT = "one_click_carrier_response";
    private static final String GET_NETWORK_STATUS_EVENT = "one_click_network_response";
    /**
     * Response events are reported when a request ends and include result_value; the *_SEND events
     * are reported just before an SDK request starts and have no result, error or duration fields.
     */
    private static final String GET_PHONE_EVENT = "one_click_number_request_response";
    private static final String GET_PHONE_SEND_EVENT = "one_click_number_request_send";
    private static final String GET_TOKEN_EVENT = "one_click_login_token_response";
    private static final String GET_TOKEN_SEND_EVENT = "one_click_login_token_send";
    /**
     * what value of a delayed Message posted before each unicom request; if the SDK answers first
     * the message is removed, otherwise handleCuRequestTimeout reports a -8 error.
     */
    private static final int MSG_CU_REQUEST_TIME_OUT = 1003;
    private static final String OTHERS_EVENT_CARRIER = "others";

    /**
     * SDK singletons fetched once in the constructor with the application context.
     */
    private AuthnHelper mAuthHelper;
    private UniAuthHelper mUniAuthHelper;
    private Context mApplicationContext;
    private OnekeyLoginConfig.CTSettingConfig mCTSettingConfig;
    private OnekeyLoginConfig.CMSettingConfig mCMSettingConfig;
    private OnekeyLoginConfig.CUSettingConfig mCUSettingConfig;
    private IOnekeyMonitor mMonitor;

    /**
     * Access code from a successful telecom pre-login; a following telecom getAuthToken hands it
     * back as access_token without a new SDK call and then clears it, so it is used at most once.
     */
    private String mCTAccessCode;
    /**
     * Access code from a successful unicom phone-info call; getAuthToken uses it to skip the
     * access-code step. It is cleared on failure, on timeout, on cancel and whenever a token
     * result arrives.
     */
    private String mCUAccessCode;

    /**
     * volatile so that a write by cancel() is visible to reads made on other threads, such as the
     * main-thread handler.
     */
    private volatile boolean isCancel;

    /**
     * Set true only by handleCuRequestTimeout; once set, unicom SDK results that arrive later are
     * dropped so the callback is not answered twice. getPhoneInfo, getAuthToken and cancel reset
     * it.
     */
    private boolean mIsCuReqTimeout;

    /**
     * Every SDK-driven success, error and unicom timeout ends here, so the AuthorizeCallback for
     * those paths runs on the main thread regardless of which thread the SDK listener used.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // cancel() also removes queued messages and sendOneKeyMessage refuses to post while
            // cancelled; this check drops anything already being dispatched.
            if (isCancel) return;
            OnekeyResponseCallable response = null; // 都携带了OnekeyResponseCallable参数对象
            // Any other obj leaves response null, and every case below then does nothing.
            if (msg.obj != null && msg.obj instanceof OnekeyResponseCallable)
                response = (OnekeyResponseCallable) msg.obj;

            switch (msg.what) {
                // Fires only if no unicom result removed the pending message first.
                case MSG_CU_REQUEST_TIME_OUT:
                    handleCuRequestTimeout(response);
                    break;
                // Success path: delivered only when the payload is a Bundle.
                case 1011:
                    if (response != null && response.mCallback != null && response.response instanceof Bundle) {
                        response.mCallback.onSuccess((Bundle) response.response);
                    }
                    break;
                // Error path used by postLoginErrorResponse: delivered only when the payload is an
                // OnekeyLoginErrorResponse.
                case 1012:
                    if (response != null && response.mCallback != null && response.response instanceof OnekeyLoginErrorResponse)
                        response.mCallback.onError((OnekeyLoginErrorResponse) response.response);
                    break;
            }
        }
    };

    /**
     * Checked by checkPermission at construction; all four must be granted or the constructor
     * throws.
     */
    private static ArrayList<String> neededPermission = new ArrayList<String>() {
        {
            add(Manifest.permission.INTERNET);
            add(Manifest.permission.ACCESS_WIFI_STATE);
            add(Manifest.permission.ACCESS_NETWORK_STATE);
            add(Manifest.permission.CHANGE_NETWORK_STATE);
        }
    };

    /**
     * Reads the three carrier configs and the monitor, obtains the SDK singletons and sets
     * timeouts. A null config for a carrier is allowed here; that carrier's requests then fail
     * later with -3 sdk_init_error.
     */
    OnekeyLoginServiceImpl(Context context, OnekeyLoginConfig config) {
        mApplicationContext = context.getApplicationContext();
        mCMSettingConfig = config.getCMSettingConfig();
        mCTSettingConfig = config.getCTSettingConfig();
        mCUSettingConfig = config.getCUSettingConfig();
        mMonitor = config.getMonitor();

        mAuthHelper = AuthnHelper.getInstance(mApplicationContext);
        mUniAuthHelper = UniAuthHelper.getInstance(mApplicationContext);
        mIsCuReqTimeout = false;

        // Falls back to 3000 ms for the mobile SDK when OnekeySettingManager has no instance yet.
        long cmTimeout = OnekeySettingManager.instance() != null ? OnekeySettingManager.instance().getCMTimeout() : 3 * 1000L;
        mAuthHelper.setOverTime(cmTimeout);

        // The telecom SDK is initialised only when a telecom config exists; with logging on it
        // gets a CTLogger using the configured tag, otherwise null.
        if (mCTSettingConfig != null) {
            if (mCTSettingConfig.isShowLog()) {
                CtAuth.getInstance().init(mApplicationContext, mCTSettingConfig.mCTAppKey,
                        mCTSettingConfig.mCTAppSecret, new CTLogger(mCTSettingConfig.getLogTag()));
            } else {
                CtAuth.getInstance().init(mApplicationContext, mCTSettingConfig.mCTAppKey,
                        mCTSettingConfig.mCTAppSecret, null);
            }
        }

        // Runs after the SDKs are set up; if it throws, the constructor fails and no instance is
        // returned.
        checkPermission();
    }

    /**
     * Collects every missing permission before throwing, so the message lists them all; e.g. with
     * ACCESS_WIFI_STATE and CHANGE_NETWORK_STATE denied, both appear in the exception text.
     */
    private void checkPermission() {
        ArrayList<String> lackPermission = new ArrayList<>();
        for (String s : neededPermission) {
            int result = ContextCompat.checkSelfPermission(mApplicationContext, s);
            if (result != PackageManager.PERMISSION_GRANTED) {
                lackPermission.add(s);
            }
        }
        if (!lackPermission.isEmpty()) {
            String msg = "please request permission as listed: " + lackPermission;
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Clears isCancel so an earlier cancel() does not suppress this new flow, then reports the
     * carrier event. getPhoneInfo and getAuthToken compare the result with "mobile", "telecom" and
     * "unicom"; anything else takes their unsupported branch.
     */
    @Override
    public String getCarrier() {
        // 重置标志
        isCancel = false;

        String carrierType = NetworkTypeHelper.getCarrierType(mApplicationContext);
        onGetCarrierEvent(carrierType);
        return carrierType;
    }

    /**
     * Also clears isCancel and reports a network event; the int is one of the NetworkTypeHelper
     * constants mapped by getNetStatusStr.
     */
    @Override
    public int getNetworkStatus() {
        // 重置标志
        isCancel = false;

        int networkStatus = NetworkTypeHelper.getNetworkStatus(mApplicationContext);
        onGetNetworkStatusEvent(networkStatus);
        return networkStatus;
    }

    /**
     * Phone-number lookup; every error from this flow carries errorType 1. Calling getCarrier and
     * getNetworkStatus here means each lookup also sends the carrier and network monitor events.
     */
    @Override
    public void getPhoneInfo(AuthorizeCallback callback) {
        // 重置标志
        isCancel = false;
        // A timeout from an earlier unicom request must not cause this request's results to be
        // dropped.
        mIsCuReqTimeout = false;

        String carrier = getCarrier();
        int networkStatus = getNetworkStatus();
        if ("mobile".equals(carrier)) {
            getCMPhoneInfo(networkStatus, callback);
        } else if ("telecom".equals(carrier)) {
            getCTPhoneInfo(networkStatus, callback);
        } else if ("unicom".equals(carrier)) {
            getCuPhoneInfo(networkStatus, callback);
        } else { // 运营商错误或者没有开启网络，失败回调
            // This error is delivered directly on the caller's thread rather than through the
            // handler; code -2 with errorType 1.
            if (callback != null && !isCancel) {
                OnekeyLoginErrorResponse response = new OnekeyLoginErrorResponse();
                response.netType = carrier;
                response.netStatus = networkStatus;
                response.errorType = 1;
                response.platformErrorCode = "-2";
                response.platformErrorMsg = "not support operator";
                callback.onError(response);
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-2", "not support operator", 0, carrier, networkStatus, callback);
                mMonitor.onEvent(GET_PHONE_EVENT, monitorJson);
            }
        }
    }

    /**
     * Checks run in a fixed order, each stopping the flow: no config (-3), carrier disabled (-5),
     * mobile data required but off (-6), READ_PHONE_STATE required but not granted (-7). Errors
     * from these checks call the callback synchronously; only SDK results go through the handler.
     */
    private void getCMPhoneInfo(int networkStatus, AuthorizeCallback callback) {
        if (mCMSettingConfig == null) {
            if (callback != null && !isCancel) {
                OnekeyLoginErrorResponse response = getErrorResponse("-3", "sdk_init_error", "mobile", networkStatus, 1, null);
                callback.onError(response);
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-3", "sdk_init_error", 0, CM_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_PHONE_EVENT, monitorJson);
            }
            return;
        }

        if (!OnekeySettingManager.instance().isCMEnable()) {
            postCarrierDisableError("mobile", networkStatus, GET_PHONE_EVENT, 1, callback);
            return;
        }
        boolean mobileEnabled = NetworkTypeHelper.isMobileEnabled(networkStatus);
        if (OnekeySettingManager.instance().needCMDataMobile() && !mobileEnabled) {
            postDataMobileDisableError("mobile", networkStatus, GET_PHONE_EVENT, 1, callback);
            return;
        }
        if (OnekeySettingManager.instance().needCMPhonePermission() && !CommonUtils.hasPermission(mApplicationContext, Manifest.permission.READ_PHONE_STATE)) {
            postNoPermissionError("mobile", networkStatus, GET_PHONE_EVENT, 1, callback);
            return;
        }
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(CM_EVENT_CARRIER, networkStatus, callback);
            mMonitor.onEvent(GET_PHONE_SEND_EVENT, monitorJson);
        }
        // Start time for the duration reported to the monitor and in error responses.
        final long startTime = System.currentTimeMillis();
        try {
            mAuthHelper.getPhoneInfo(mCMSettingConfig.mCMAppId, mCMSettingConfig.mCMAppKey,
                    new TokenListener() {
                        @Override
                        public void onGetTokenComplete(JSONObject jsonObject) {
                            long duration = System.currentTimeMillis() - startTime;
                            if (jsonObject != null) {
                                // Success is decided by the presence of "securityphone", not by
                                // the SDK's result code; the masked number goes out as
                                // security_phone with the full JSON as raw_result.
                                if (jsonObject.has("securityphone")) {
                                    String securityphone = jsonObject.optString("securityphone");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("security_phone", securityphone);
                                    bundle.putString("net_type", "mobile");
                                    bundle.putString("raw_result", jsonObject.toString());
                                    sendOneKeyMessage(1011, new OnekeyResponseCallable<Bundle>(callback, bundle));
                                    if (mMonitor != null) {
                                        JSONObject monitorJson = getMonitorJson(true, null, null, duration, CM_EVENT_CARRIER, networkStatus, callback);
                                        mMonitor.onEvent(GET_PHONE_EVENT, monitorJson);
                                    }
                                } else {
                                    // Without "securityphone", the SDK's own resultCode and
                                    // resultDesc become the platform error code and message.
                                    String resultCode = jsonObject.optString("resultCode");
                                    String resultDesc = jsonObject.optString("resultDesc");
                                    postLoginErrorResponse(resultCode, resultDesc, "mobile", networkStatus, 1,
                                            System.currentTimeMillis() - startTime, jsonObject, callback);

                                }
                            } else {
                                // A null result from the SDK is reported as -1 invalid_response.
                                postLoginErrorResponse("-1", "invalid_response", "mobile", networkStatus, 1,
                                        System.currentTimeMillis() - startTime, jsonObject, callback);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            postLoginErrorResponse("-1", e.getMessage(), "mobile", networkStatus, 1,
                    System.currentTimeMillis() - startTime, null, callback);
        }
    }

    /**
     * Shares getCtInfo with the token flow; passing GET_PHONE_EVENT makes getCtInfo use errorType
     * 1 and the phone send event.
     */
    private void getCTPhoneInfo(int networkStatus, AuthorizeCallback callback) {
        getCtInfo(GET_PHONE_EVENT, networkStatus, callback);
    }

    /**
     * Clears the cached code first, so a failure anywhere in this flow leaves getAuthToken with
     * nothing to reuse. Unlike the mobile flow there is no READ_PHONE_STATE check here.
     */
    public void getCuPhoneInfo(int networkStatus, AuthorizeCallback callback) {
        mCUAccessCode = "";
        if (mCUSettingConfig == null) {
            if (callback != null && !isCancel) {
                callback.onError(getErrorResponse("-3", "sdk_init_error", "unicom", networkStatus, 1, null));
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-3", "sdk_init_error", 0, CU_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_PHONE_EVENT, monitorJson);
            }
            return;
        }
        if (!OnekeySettingManager.instance().isCUEnable()) {
            postCarrierDisableError("unicom", networkStatus, GET_PHONE_EVENT, 1, callback);
            return ;
        }
        boolean mobileEnabled = NetworkTypeHelper.isMobileEnabled(networkStatus);
        if (OnekeySettingManager.instance().needCUDataMobile() && !mobileEnabled) {
            postDataMobileDisableError("unicom", networkStatus, GET_PHONE_EVENT, 1, callback);
            return;
        }
        // The timeout is posted before the SDK call and carries a prebuilt -8 error with errorType
        // 1, which handleCuRequestTimeout delivers as is. With a CU timeout of 5000 the error
        // fires 5000 ms after posting unless a result removes it first.
        long cuTimeout = OnekeySettingManager.instance().getCUTimeout();
        OnekeyLoginErrorResponse errorResponse = getErrorResponse("-8", "cu_request_time_out", "unicom", networkStatus, 1, null);
        sendOneKeyMessageDelay(MSG_CU_REQUEST_TIME_OUT, new OnekeyResponseCallable<>(callback, errorResponse), cuTimeout);
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(CU_EVENT_CARRIER, networkStatus, callback);
            mMonitor.onEvent(GET_PHONE_SEND_EVENT, monitorJson);
        }
        final long startTime = System.currentTimeMillis();
        try {
            mUniAuthHelper.getAccesscode(mCUSettingConfig.mCUAppId, mCUSettingConfig.mCUAppSecret,
                    new ResultListener() {
                        @Override
                        public void onResult(String resultJson) {
                            // The callback already received the -8 timeout error, so a late result
                            // is ignored.
                            if (mIsCuReqTimeout) {
                                return;
                            }
                            // Removing the pending timeout keeps it from firing after this result
                            // has been delivered.
                            if (mainHandler != null && mainHandler.hasMessages(MSG_CU_REQUEST_TIME_OUT)) {
                                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
                            }
                            long duration = System.currentTimeMillis() - startTime;
                            if (!TextUtils.isEmpty(resultJson)) {
                                JSONObject resultObj = null;
                                try {
                                    resultObj = new JSONObject(resultJson);
                                    // Success needs resultCode "0" plus a resultData object
                                    // containing "mobile"; the accompanying accessCode is cached
                                    // so a following getAuthToken can go straight to the token
                                    // request.
                                    if ("0".equals(resultObj.optString("resultCode"))) {
                                        JSONObject resultData = (JSONObject) resultObj.opt("resultData");
                                        if (resultData != null) {
                                            if (resultData.has("mobile")){
                                                String mobile = resultData.optString("mobile");
                                                mCUAccessCode = resultData.optString("accessCode");
                                                Bundle bundle = new Bundle();
                                                bundle.putString("security_phone", mobile);
                                                bundle.putString("net_type", "unicom");
                                                bundle.putString("raw_result", resultJson);
                                                sendOneKeyMessage(1011, new OnekeyResponseCallable<Bundle>(callback, bundle));
                                                if (mMonitor != null) {
                                                    JSONObject monitorJson = getMonitorJson(true, null, null, duration, CU_EVENT_CARRIER, networkStatus, callback);
                                                    mMonitor.onEvent(GET_PHONE_EVENT, monitorJson);
                                                }
                                                return;
                                            }
                                        }
                                    }
                                    // Reached for non-zero codes and also for "0" without
                                    // resultData or "mobile"; in that case the reported code is
                                    // "0" with whatever resultMsg says.
                                    String resultCode = resultObj.optString("resultCode");
                                    String resultMsg = resultObj.optString("resultMsg");
                                    mCUAccessCode = "";
                                    postLoginErrorResponse(resultCode, resultMsg, "unicom", networkStatus, 1,
                                            System.currentTimeMillis() - startTime, resultObj, callback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mCUAccessCode = "";
                                    postLoginErrorResponse("-1", "unknown", "unicom", networkStatus, 1,
                                            System.currentTimeMillis() - startTime, resultObj, callback);
                                }
                            } else {
                                mCUAccessCode = "";
                                postLoginErrorResponse("-1", "invalid_response", "unicom", networkStatus, 1,
                                        System.currentTimeMillis() - startTime, null, callback);
                            }
                        }
                    });
        } catch (Exception e) {
            // A synchronous throw means no result will come, so the pending timeout is removed
            // before reporting -1.
            if (mainHandler != null) mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
            postLoginErrorResponse("-1", e.getMessage(), "unicom", networkStatus, 1,
                    System.currentTimeMillis() - startTime, null, callback);
        }
    }


    /**
     * Token request; errors carry errorType 2, except the unicom access-code step which uses 3.
     * The mobile branch checks enablement and READ_PHONE_STATE but not mobile data, the telecom
     * branch only enablement, and the unicom branch picks between a cached access code and a fresh
     * access-code request.
     */
    @Override
    public void getAuthToken(AuthorizeCallback callback) {
        // 重置标志
        isCancel = false;
        mIsCuReqTimeout = false;

        String carrier = getCarrier();
        int networkStatus = getNetworkStatus();
        if ("mobile".equals(carrier)) {
            if (!OnekeySettingManager.instance().isCMEnable()) {
                postCarrierDisableError(carrier, networkStatus, GET_TOKEN_EVENT, 2, callback);
                return;
            }
            if (OnekeySettingManager.instance().needCMPhonePermission() && !CommonUtils.hasPermission(mApplicationContext, Manifest.permission.READ_PHONE_STATE)) {
                postNoPermissionError("mobile", networkStatus, GET_TOKEN_EVENT, 2, callback);
                return;
            }
            getCmAuthToken(networkStatus, callback);
        } else if ("telecom".equals(carrier)) {
            if (!OnekeySettingManager.instance().isCTEnable()) {
                postCarrierDisableError(carrier, networkStatus, GET_TOKEN_EVENT, 2, callback);
                return;
            }
            getCtInfo(GET_TOKEN_EVENT, networkStatus, callback);
        } else if ("unicom".equals(carrier)) {
            if (!OnekeySettingManager.instance().isCUEnable()) {
                postCarrierDisableError(carrier, networkStatus, GET_TOKEN_EVENT, 2, callback);
                return;
            }
            // Passed to getCuAuthToken so duration runs from here when a cached code is reused.
            long startTime = System.currentTimeMillis();
            // No code cached from getCuPhoneInfo: run the two-step access code then token flow;
            // otherwise use the cached code and let getCuAuthToken post its own timeout.
            if (TextUtils.isEmpty(mCUAccessCode)) {
                getCuAuthAccessCode(networkStatus, callback);
            } else {
                getCuAuthToken(mCUAccessCode, networkStatus, startTime, true, callback);
            }
        } else { // 运营商错误或者没有开启网络，失败回调
            // Delivered synchronously with code -2 and errorType 2; the monitor records the
            // carrier as "others".
            if (callback != null) {
                OnekeyLoginErrorResponse response = new OnekeyLoginErrorResponse();
                response.netType = carrier;
                response.netStatus = networkStatus;
                response.errorType = 2;
                response.platformErrorCode = "-2";
                response.platformErrorMsg = "not support operator";
                callback.onError(response);
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-2", "not support operator", 0, OTHERS_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_TOKEN_EVENT, monitorJson);
            }
        }
    }

    /**
     * Sets the flag, removes every queued message including a pending unicom timeout and
     * undelivered results, and clears both cached codes. No SDK call is made here; results that
     * arrive later reach sendOneKeyMessage, which does not post while isCancel is true.
     */
    @Override
    public void cancel() {
        this.isCancel = true;
        // 取消和清空所有和UI相关的回调
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        mCTAccessCode = "";
        mCUAccessCode = "";
        mIsCuReqTimeout = false;
    }

    /**
     * Called by getAuthToken after its enable and permission checks; only the missing-config check
     * is repeated here.
     */
    public void getCmAuthToken(int networkStatus, AuthorizeCallback callback) {
        if (mCMSettingConfig == null) {
            if (callback != null && !isCancel) {
                OnekeyLoginErrorResponse response = getErrorResponse("-3", "sdk_init_error", "mobile", networkStatus, 2, null);
                callback.onError(response);
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-3", "sdk_init_error", 0, CM_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_TOKEN_EVENT, monitorJson);
            }
            return;
        }
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(CM_EVENT_CARRIER, networkStatus, callback);
            mMonitor.onEvent(GET_TOKEN_SEND_EVENT, monitorJson);
        }
        final long startTime = System.currentTimeMillis();
        try {
            mAuthHelper.loginAuth(mCMSettingConfig.mCMAppId, mCMSettingConfig.mCMAppKey,
                    new TokenListener() {
                        @Override
                        public void onGetTokenComplete(JSONObject jsonObject) {
                            long duration = System.currentTimeMillis() - startTime;
                            if (jsonObject != null) {
                                // Only resultCode "103000" counts as success, and the JSON must
                                // also contain "token"; openId, authType and authTypeDes are
                                // copied as given, with optString yielding "" when absent.
                                if ("103000".equals(jsonObject.optString("resultCode"))) {
                                    if (jsonObject.has("token")) {
                                        String token = jsonObject.optString("token");
                                        String openId = jsonObject.optString("openId");
                                        String authType = jsonObject.optString("authType");
                                        String authTypeDes = jsonObject.optString("authTypeDes");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("access_token", token);
                                        bundle.putString("net_type", "mobile");
                                        bundle.putString("openId", openId);
                                        bundle.putString("authType", authType);
                                        bundle.putString("authTypeDes", authTypeDes);
                                        bundle.putString("raw_result", jsonObject.toString());
                                        sendOneKeyMessage(1011, new OnekeyResponseCallable<Bundle>(callback, bundle));
                                        if (mMonitor != null) {
                                            JSONObject monitorJson = getMonitorJson(true, null, null, duration, CM_EVENT_CARRIER, networkStatus, callback);
                                            mMonitor.onEvent(GET_TOKEN_EVENT, monitorJson);
                                        }
                                    } else {
                                        // Code "103000" without a token is reported with that code
                                        // and message invalid_response.
                                        String resultCode = jsonObject.optString("resultCode");
                                        postLoginErrorResponse(resultCode, "invalid_response", "mobile", networkStatus, 2,
                                                System.currentTimeMillis() - startTime, jsonObject, callback);
                                    }
                                } else {
                                    // Any other code is passed through with the fixed message
                                    // "unknown"; the SDK's description text is not used here.
                                    String resultCode = jsonObject.optString("resultCode");
                                    postLoginErrorResponse(resultCode, "unknown", "mobile", networkStatus, 2,
                                            System.currentTimeMillis() - startTime, jsonObject, callback);
                                }
                            } else {
                                postLoginErrorResponse("-1", "invalid_response", "mobile", networkStatus, 2,
                                        System.currentTimeMillis() - startTime, jsonObject, callback);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            postLoginErrorResponse("-1", e.getMessage(), "mobile", networkStatus, 2,
                    System.currentTimeMillis() - startTime, null, callback);
        }
    }

    /**
     * Shared by the phone-info and token flows; actionType selects errorType 1 or 2, the send
     * event and the event name used for results.
     */
    private void getCtInfo(final String actionType, int networkStatus, AuthorizeCallback callback) {
        if (isCancel) { // 如果sdk的调用方触发了外部的取消操作，所有和UI相关的回调都不再响应
            return;
        }

        if (mCTSettingConfig == null) {
            if (callback != null && !isCancel) {
                // GET_PHONE_EVENT maps to errorType 1; any other actionType, in practice
                // GET_TOKEN_EVENT, maps to 2.
                OnekeyLoginErrorResponse response = actionType.equals(GET_PHONE_EVENT)
                        ? getErrorResponse("-3", "sdk_init_error", "telecom", networkStatus, 1, null)
                        : getErrorResponse("-3", "sdk_init_error", "telecom", networkStatus, 2, null);
                callback.onError(response);
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-3", "sdk_init_error", 0, CT_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(actionType, monitorJson);
            }
            return;
        }
        // The send event is reported before the cached-code shortcut below, so a token request
        // served from the cache still produces a send event.
        if (mMonitor != null) {
            if (actionType.equals(GET_PHONE_EVENT)) {
                JSONObject monitorJson = getMonitorJson(CT_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_PHONE_SEND_EVENT, monitorJson);
            } else {
                JSONObject monitorJson = getMonitorJson(CT_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_TOKEN_SEND_EVENT, monitorJson);
            }
        }
        // 天翼存在获取accessCode之后，再获取token的流程
        if (actionType.equals(GET_TOKEN_EVENT) && !TextUtils.isEmpty(mCTAccessCode)) {
            // Returns the code cached by an earlier pre-login as access_token with net_type
            // "telecom_v2" and duration 0, then clears it so a second token request runs a fresh
            // pre-login.
            Bundle bundle = new Bundle();
            bundle.putString("net_type", "telecom_v2");
            bundle.putString("access_token", mCTAccessCode);
            sendOneKeyMessage(1011, new OnekeyResponseCallable<Bundle>(callback, bundle));
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(true, null, null, 0, CT_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(actionType, monitorJson);
            }
            mCTAccessCode = "";
            return;
        }

        // The configured timeout is cast to int and the same value is passed for all three
        // CtSetting arguments.
        int timeout = (int) OnekeySettingManager.instance().getCTTimeout();
        CtSetting ctSetting = new CtSetting(timeout, timeout, timeout);
        final long startTime = System.currentTimeMillis();
        try {
            // Both flows use pre-login; a token request without a cached code therefore gets
            // security_phone and access_token together in one Bundle.
            CtAuth.getInstance().requestPreLogin(ctSetting, new cn.com.chinatelecom.account.api.ResultListener() {
                @Override
                public void onResult(String resultJson) {
                    // Cleared before parsing so any failure below leaves no stale code.
                    mCTAccessCode = "";
                    long duration = System.currentTimeMillis() - startTime;
                    String resultCode = "-1";
                    String resultMsg = "invalid_response";
                    JSONObject resultObj = null;
                    if (!TextUtils.isEmpty(resultJson)) {
                        try {
                            resultObj = new JSONObject(resultJson);
                            // Success needs an integer "result" of 0 plus a "data" object
                            // containing "number"; the accessCode is both returned and cached for
                            // a later token request.
                            if (resultObj.optInt("result") == 0) {
                                JSONObject resultData = (JSONObject) resultObj.opt("data");
                                if (resultData != null) {
                                    if (resultData.has("number")){
                                        String mobile = resultData.optString("number");
                                        mCTAccessCode = resultData.optString("accessCode");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("security_phone", mobile);
                                        bundle.putString("net_type", "telecom_v2");
                                        bundle.putString("access_token", mCTAccessCode);
                                        sendOneKeyMessage(1011, new OnekeyResponseCallable<Bundle>(callback, bundle));
                                        if (mMonitor != null) {
                                            JSONObject monitorJson = getMonitorJson(true, null, null, duration, CT_EVENT_CARRIER, networkStatus, callback);
                                            mMonitor.onEvent(actionType, monitorJson);
                                        }
                                        return;
                                    }
                                }
                            }
                            // Reached for non-zero results and for 0 without data or number; e.g.
                            // result 0 with no "data" is reported as code "0" with the "msg" text.
                            resultCode = String.valueOf(resultObj.optInt("result"));
                            resultMsg = resultObj.optString("msg");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The code stays "-1"; only the message changes to "unknown".
                            resultMsg = "unknown";
                        }
                    }
                    if (actionType.equals(GET_PHONE_EVENT)) {
                        postLoginErrorResponse(resultCode, resultMsg, "telecom_v2", networkStatus, 1,
                                System.currentTimeMillis() - startTime, resultObj, callback);
                    } else {
                        postLoginErrorResponse(resultCode, resultMsg, "telecom_v2", networkStatus, 2,
                                System.currentTimeMillis() - startTime, resultObj, callback);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (actionType.equals(GET_PHONE_EVENT)) {
                postLoginErrorResponse("-1", e.getMessage(), "telecom_v2", networkStatus, 1,
                        System.currentTimeMillis() - startTime, null, callback);
            } else {
                postLoginErrorResponse("-1", e.getMessage(), "telecom_v2", networkStatus, 2,
                        System.currentTimeMillis() - startTime, null, callback);
            }
        }
    }

    /**
     * First half of the unicom token flow when no code is cached. Its errors use errorType 3,
     * which the monitor maps to the token event. On success it chains into getCuAuthToken with
     * canTimeout false and the same startTime, so the timeout posted here and the reported
     * duration cover both steps.
     */
    private void getCuAuthAccessCode(int networkStatus, AuthorizeCallback callback) {
        mCUAccessCode = "";
        if (mCUSettingConfig == null) {
            if (callback != null && !isCancel) {
                OnekeyLoginErrorResponse response = getErrorResponse("-3", "sdk_init_error", "unicom", networkStatus, 3, null);
                callback.onError(response);
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-3", "sdk_init_error", 0, CU_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_TOKEN_EVENT, monitorJson);
            }
            return;
        }
        long cuTimeout = OnekeySettingManager.instance().getCUTimeout();
        // errorType 3 makes handleCuRequestTimeout report this timeout under the token event.
        OnekeyLoginErrorResponse errorResponse = getErrorResponse("-8", "cu_request_time_out", "unicom", networkStatus, 3, null);
        sendOneKeyMessageDelay(MSG_CU_REQUEST_TIME_OUT, new OnekeyResponseCallable<>(callback, errorResponse), cuTimeout);
        final long startTime = System.currentTimeMillis();
        try {
            mUniAuthHelper.getAccesscode(mCUSettingConfig.mCUAppId, mCUSettingConfig.mCUAppSecret,
                    new ResultListener() {
                        @Override
                        public void onResult(String resultJson) {
                            String resultCode = "-1";
                            String resultMsg = "invalid_response";
                            JSONObject resultObj = null;
                            if (!TextUtils.isEmpty(resultJson)) {
                                try {
                                    resultObj = new JSONObject(resultJson);
                                    if ("0".equals(resultObj.optString("resultCode"))) {
                                        JSONObject resultData = (JSONObject) resultObj.opt("resultData");
                                        if (resultData != null) {
                                            // Success needs resultCode "0" and an "accessCode" in
                                            // resultData; the timeout message stays pending and
                                            // getCuAuthToken checks mIsCuReqTimeout before sending
                                            // the token request.
                                            if (resultData.has("accessCode")){
                                                mCUAccessCode = resultData.optString("accessCode");
                                                getCuAuthToken(mCUAccessCode, networkStatus, startTime, false, callback);
                                                return;
                                            }
                                        }
                                    }
                                    resultCode = resultObj.optString("resultCode");
                                    resultMsg = resultObj.optString("resultMsg");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    resultMsg = "unknown";
                                }
                            }

                            // Failure path: the timeout flag is checked only here, after parsing,
                            // so a late failure is dropped without a callback while a fresh one
                            // removes the pending timeout and reports with errorType 3.
                            mCUAccessCode = "";
                            if (mIsCuReqTimeout) {
                                return;
                            }
                            if (mainHandler != null && mainHandler.hasMessages(MSG_CU_REQUEST_TIME_OUT)) {
                                mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
                            }
                            postLoginErrorResponse(resultCode, resultMsg, "unicom", networkStatus, 3,
                                    System.currentTimeMillis() - startTime, resultObj, callback);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous throw means no result will arrive, so the pending timeout is removed.
            if (mainHandler != null) mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
            postLoginErrorResponse("-1", e.getMessage(), "unicom", networkStatus, 3,
                    System.currentTimeMillis() - startTime, null, callback);
        }
    }

    /**
     * canTimeout is true when getAuthToken reuses a cached code, so this call posts its own
     * timeout; it is false when chained from getCuAuthAccessCode, whose timeout is still pending.
     * startTime comes from the caller so duration spans the whole flow.
     */
    public void getCuAuthToken(String accessCode, int networkStatus, final long startTime, boolean canTimeout, AuthorizeCallback callback) {
        // After cancel() the code is discarded and no callback or monitor event follows.
        if (isCancel) {
            mCUAccessCode = "";
            return;
        }
        if (mCUSettingConfig == null) {
            if (callback != null && !isCancel) {
                OnekeyLoginErrorResponse response = getErrorResponse("-3", "sdk_init_error", "unicom", networkStatus, 2, null);
                callback.onError(response);
            }
            if (mMonitor != null) {
                JSONObject monitorJson = getMonitorJson(false, "-3", "sdk_init_error", startTime, CU_EVENT_CARRIER, networkStatus, callback);
                mMonitor.onEvent(GET_TOKEN_EVENT, monitorJson);
            }
            mCUAccessCode = "";
            return;
        }
        // The access-code step already timed out and the callback has the -8 error, so the token
        // request is not sent.
        if (mIsCuReqTimeout) {
            mCUAccessCode = "";
            return;
        }

        // 发起请求才计时
        if (canTimeout) {
            // The timeout error here carries errorType 3, so a timeout reports under the token
            // event like the access-code step.
            long cuTimeout = OnekeySettingManager.instance().getCUTimeout();
            OnekeyLoginErrorResponse errorResponse = getErrorResponse("-8", "cu_request_time_out", "unicom", networkStatus, 3, null);
            sendOneKeyMessageDelay(MSG_CU_REQUEST_TIME_OUT, new OnekeyResponseCallable<>(callback, errorResponse), cuTimeout);
        }
        // 发送获取token请求
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(CU_EVENT_CARRIER, networkStatus, callback);
            mMonitor.onEvent(GET_TOKEN_SEND_EVENT, monitorJson);
        }
        try {
            // The access code is consumed by this request; the listener clears the cache on any
            // result.
            mUniAuthHelper.getToken(mCUSettingConfig.mCUAppId, mCUSettingConfig.mCUAppSecret, accessCode, new ResultListener() {
                @Override
                public void onResult(String resultJson) {
                    // Cleared before the timeout check so a dropped late result still discards the
                    // used code.
                    mCUAccessCode = "";
                    if (mIsCuReqTimeout) {
                        return;
                    }
                    if (mainHandler != null && mainHandler.hasMessages(MSG_CU_REQUEST_TIME_OUT)) {
                        mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
                    }
                    String resultCode = "-1";
                    String resultMsg = "unknown";
                    JSONObject resultObj = null;
                    long duration = System.currentTimeMillis() - startTime;
                    if (!TextUtils.isEmpty(resultJson)) {
                        try {
                            resultObj = new JSONObject(resultJson);
                            // Success needs resultCode "0" and "access_token" in resultData;
                            // expires_in is read with optLong and stringified, giving "0" when
                            // absent, and open_id is returned under the key openId.
                            if ("0".equals(resultObj.optString("resultCode"))) {
                                JSONObject resultData = (JSONObject) resultObj.opt("resultData");
                                if (resultData != null){
                                    if (resultData.has("access_token")){
                                        String token = resultData.optString("access_token");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("access_token", token);
                                        bundle.putString("net_type", "unicom");
                                        bundle.putString("expires_in", String.valueOf(resultData.optLong("expires_in")));
                                        bundle.putString("openId", resultData.optString("open_id"));
                                        bundle.putString("raw_result", resultJson);
                                        sendOneKeyMessage(1011, new OnekeyResponseCallable<Bundle>(callback, bundle));
                                        if (mMonitor != null) {
                                            JSONObject monitorJson = getMonitorJson(true, null, null, duration, CU_EVENT_CARRIER, networkStatus, callback);
                                            mMonitor.onEvent(GET_TOKEN_EVENT, monitorJson);
                                        }
                                        return;
                                    }
                                }
                                // Code "0" without usable resultData leaves resultCode at "-1"
                                // with message invalid_response.
                                resultMsg = "invalid_response";
                            } else {
                                // Any non-"0" code is passed through with the SDK's resultMsg.
                                resultCode = resultObj.optString("resultCode");
                                resultMsg = resultObj.optString("resultMsg");
                            }
                        } catch (Exception e) {
                            // A parse or cast failure keeps the defaults "-1" and "unknown" unless
                            // the else branch above had already assigned them.
                            e.printStackTrace();
                        }
                    } else {
                        resultMsg = "invalid_response";
                    }
                    // Duration runs from the caller's startTime, so in the chained case it
                    // includes the access-code request.
                    postLoginErrorResponse(resultCode, resultMsg, "unicom", networkStatus, 2,
                            duration, resultObj, callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (mainHandler != null) mainHandler.removeMessages(MSG_CU_REQUEST_TIME_OUT);
            postLoginErrorResponse("-1", e.getMessage(), "unicom", networkStatus, 2,
                    System.currentTimeMillis() - startTime, null, callback);
        }
    }

    /**
     * Builds the error object used by every failure path. Callers pass errorType 1 for phone info,
     * 2 for token and 3 for the unicom access-code step; rawResult is the parsed SDK JSON or null.
     */
    private OnekeyLoginErrorResponse getErrorResponse(String platformErrorCode, String platformErrorMsg, String netType, int netStatus, int errorType, JSONObject rawResult) {
        OnekeyLoginErrorResponse response = new OnekeyLoginErrorResponse();
        response.netType = netType;
        response.netStatus = netStatus;
        response.platformErrorCode = platformErrorCode;
        response.platformErrorMsg = platformErrorMsg;
        response.errorType = errorType;
        response.rawResult = rawResult;

        return response;
    }

    /**
     * Error -5 for a carrier switched off in OnekeySettingManager; the callback runs synchronously
     * on the caller's thread and is skipped after cancel, while the monitor event is sent either
     * way.
     */
    private void postCarrierDisableError(String netType, int netStatus, String actionType, int errorType, AuthorizeCallback callback) {
        if (callback != null && !isCancel) {
            OnekeyLoginErrorResponse response = getErrorResponse("-5", "carrier_disable_error", netType, netStatus, errorType, null);
            callback.onError(response);
        }
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(false, "-5", "carrier_disable_error", 0, netType, netStatus, callback);
            mMonitor.onEvent(actionType, monitorJson);
        }
    }

    /**
     * Error -6, used when the settings require mobile data and NetworkTypeHelper reports it off;
     * same delivery as postCarrierDisableError.
     */
    private void postDataMobileDisableError(String netType, int netStatus, String actionType, int errorType, AuthorizeCallback callback) {
        if (callback != null && !isCancel) {
            OnekeyLoginErrorResponse response = getErrorResponse("-6", "no_mobile_data_error", netType, netStatus, errorType, null);
            callback.onError(response);
        }
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(false, "-6", "no_mobile_data_error", 0, netType, netStatus, callback);
            mMonitor.onEvent(actionType, monitorJson);
        }
    }

    /**
     * Error -7, used when the settings require READ_PHONE_STATE and it is not granted; same
     * delivery as postCarrierDisableError.
     */
    private void postNoPermissionError(String netType, int netStatus, String actionType, int errorType, AuthorizeCallback callback) {
        if (callback != null && !isCancel) {
            OnekeyLoginErrorResponse response = getErrorResponse("-7", "no_read_phone_state_permission_error", netType, netStatus, errorType, null);
            callback.onError(response);
        }
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(false, "-7", "no_read_phone_state_permission_error", 0, netType, netStatus, callback);
            mMonitor.onEvent(actionType, monitorJson);
        }
    }

    /**
     * Used for SDK results and SDK exceptions: the error goes through the handler as message 1012,
     * so the callback runs on the main thread and is dropped after cancel, while the monitor event
     * is sent immediately with its name chosen from errorType.
     */
    private void postLoginErrorResponse(String platformErrorCode, String platformErrorMsg, String netType, int netStatus, int errorType, long duration, JSONObject rawResult, AuthorizeCallback callback) {
        OnekeyLoginErrorResponse response = getErrorResponse(platformErrorCode, platformErrorMsg, netType, netStatus, errorType, rawResult);
        sendOneKeyMessage(1012, new OnekeyResponseCallable<OnekeyLoginErrorResponse>(callback, response));
        if (mMonitor != null) {
            JSONObject monitorJson = getMonitorJson(false, platformErrorCode, platformErrorMsg, duration, getCarrierEvent(netType), netStatus, callback);
            mMonitor.onEvent(getMonitorEvent(errorType), monitorJson);
        }
    }

    /**
     * Maps a net_type string to the monitor carrier name; any value other than the three listed
     * yields an empty string.
     */
    private String getCarrierEvent(String netType) {
        String carrierEvent = "";

        switch (netType) {
            case "mobile":
                carrierEvent = CM_EVENT_CARRIER;
                break;
            case "telecom":
                carrierEvent = CT_EVENT_CARRIER;
                break;
            case "unicom":
                carrierEvent = CU_EVENT_CARRIER;
                break;
        }

        return carrierEvent;
    }

    /**
     * Runs on the main thread when a unicom request outlives its timeout. Setting the flag makes
     * the SDK listeners ignore results that arrive later; the prebuilt -8 error is then delivered
     * directly. The monitor duration is the configured timeout, and the event is the phone event
     * for errorType 1 and the token event for 2 or 3.
     */
    private void handleCuRequestTimeout(OnekeyResponseCallable callable) {
        mIsCuReqTimeout = true;
        mCUAccessCode = "";
        if (callable != null && callable.mCallback != null && callable.response instanceof OnekeyLoginErrorResponse) {
            OnekeyLoginErrorResponse errorResponse = (OnekeyLoginErrorResponse) callable.response;
            callable.mCallback.onError(errorResponse);
            if (mMonitor != null) {
                String actionType = errorResponse.errorType == 1 ? GET_PHONE_EVENT : GET_TOKEN_EVENT;
                long cuTimeout = OnekeySettingManager.instance().getCUTimeout();
                JSONObject monitorJson = getMonitorJson(false, errorResponse.platformErrorCode, errorResponse.platformErrorMsg, cuTimeout, CU_EVENT_CARRIER, errorResponse.netStatus, callable.mCallback);
                mMonitor.onEvent(actionType, monitorJson);
            }
        }
    }

    /**
     * Drops the message instead of posting it while cancelled; Message.obtain takes a message from
     * the platform pool.
     */
    public void sendOneKeyMessage(int code, Object object) {
        if (isCancel) return;

        Message message = Message.obtain();
        message.what = code;
        if (object != null) {
            message.obj = object;

        }
        if (mainHandler != null) mainHandler.sendMessage(message);
    }

    /**
     * Used only for the unicom timeout; the delay is in milliseconds, as sendMessageDelayed
     * expects.
     */
    public void sendOneKeyMessageDelay(int code, Object object, long delay) {
        if (isCancel) return;

        Message message = Message.obtain();
        message.what = code;
        if (object != null) {
            message.obj = object;
        }
        if (mainHandler != null) mainHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Payload for response events. Extra keys from the callback are added first, so a same-named
     * field set afterwards, such as "carrier" or "duration", replaces the extra value. error_code
     * and error_msg appear only when isSuccess is false; result_value is 1 or 0.
     */
    public JSONObject getMonitorJson(boolean isSuccess, String errorCode, String errorMsg, long duration, String carrier, int netStatus, AuthorizeCallback callback) {
        JSONObject json = new JSONObject();
        try {
            setExtraJsonData(callback, json);

            json.put("result_value", isSuccess ? 1 : 0);
            if (!isSuccess) {
                json.put("error_code", errorCode);
                json.put("error_msg", errorMsg);
            }
            json.put("duration", duration);
            json.put("carrier", carrier);
            json.put("network_type", getNetStatusStr(netStatus));
            json.put("permission", hasReadPhoneStatePermission());
            json.put("params_for_special", "uc_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Payload for send events: the same common fields but no result_value, error fields or
     * duration.
     */
    public JSONObject getMonitorJson(String carrier, int netStatus, AuthorizeCallback callback) {
        JSONObject json = new JSONObject();
        try {
            setExtraJsonData(callback, json);

            json.put("carrier", carrier);
            json.put("network_type", getNetStatusStr(netStatus));
            json.put("permission", hasReadPhoneStatePermission());
            json.put("params_for_special", "uc_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only an OneLoginCallback supplies extra fields; each value is copied with getString. Any
     * exception is swallowed so monitoring cannot break a login flow, and keys copied before the
     * exception remain in json.
     */
    private void setExtraJsonData(AuthorizeCallback callback, JSONObject json) {
        try {
            if (json != null && callback != null && callback instanceof OneLoginCallback) {
                JSONObject extraJson = ((OneLoginCallback) callback).onSendEvent();
                if (extraJson != null && extraJson.length() > 0) {
                    Iterator<String> keys = extraJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        json.put(key, extraJson.getString(key));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reported by every getCarrier call, adding the helper's carrier_log text next to the carrier
     * string.
     */
    public void onGetCarrierEvent(String carrier) {
        if (mMonitor != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("carrier", carrier);
                json.put("carrier_log", NetworkTypeHelper.getCarrierLog(mApplicationContext));
                json.put("permission", hasReadPhoneStatePermission());
                json.put("params_for_special", "uc_login");
                mMonitor.onEvent(GET_CARRIER_EVENT, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reported by every getNetworkStatus call; the status is sent as a string from getNetStatusStr
     * with the helper's network_log.
     */
    public void onGetNetworkStatusEvent(int networkStatus) {
        if (mMonitor != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("network", getNetStatusStr(networkStatus));
                json.put("network_log", NetworkTypeHelper.getNetTypeLog(mApplicationContext));
                json.put("permission", hasReadPhoneStatePermission());
                json.put("params_for_special", "uc_login");
                mMonitor.onEvent(GET_NETWORK_STATUS_EVENT, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returned as 1 or 0 because it is written into monitor JSON.
     */
    private int hasReadPhoneStatePermission() {
        return CommonUtils.hasPermission(mApplicationContext, Manifest.permission.READ_PHONE_STATE) ? 1 : 0;
    }

    /**
     * Maps errorType to a response event: 1 to the phone event, 2 and 3 to the token event,
     * anything else to an empty string.
     */
    private String getMonitorEvent(int errorType) {
        String event = "";
        switch (errorType) {
            case 1:
                event = GET_PHONE_EVENT;
                break;
            case 3:
            case 2:
                event = GET_TOKEN_EVENT;
                break;
        }
        return event;
    }

    /**
     * Maps a NetworkTypeHelper status constant to the string written as network_type or network;
     * unmatched values give an empty string.
     */
    private String getNetStatusStr(int netStatus) {
        String netTypeStr = "";
        switch (netStatus) {
            case NetworkTypeHelper.NETWORK_WIFI:
                netTypeStr = "wifi";
                break;
            case NetworkTypeHelper.NETWORK_CELLULAR:
                netTypeStr = "cellular";
                break;
            case NetworkTypeHelper.NETWORK_WIFI_AND_CELLULAR:
                netTypeStr = "cellular&wifi";
                break;
            case NetworkTypeHelper.NETWORK_NONE:
                netTypeStr = "no_network";
                break;
            case NetworkTypeHelper.NETWORK_ERROR:
                netTypeStr = "error";
                break;
        }
        return netTypeStr;
    }

}
