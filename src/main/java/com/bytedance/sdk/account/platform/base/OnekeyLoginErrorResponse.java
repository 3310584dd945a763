/*
 * A plain data holder. platformErrorCode holds a carrier's code or a negative module code such as
 * "-3", and netType names the route, e.g. "telecom_v2".
 */
package com.bytedance.sdk.account.platform.base;

import org.json.JSONObject;

/**
 * Why a phone-info or token request failed. errorType is 1 for phone info, 2 for a token and 3
 * for the unicom access-code step.
 */
public class OnekeyLoginErrorResponse {

    public String netType;
    public int netStatus;
    public int errorType;
    public String platformErrorCode;
    public String platformErrorMsg;
    public JSONObject rawResult;
}
