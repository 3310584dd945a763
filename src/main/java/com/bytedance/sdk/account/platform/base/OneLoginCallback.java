/*
 * Adds onSendEvent, whose JSON fields join every monitor event of the request.
 */
package com.bytedance.sdk.account.platform.base;

import org.json.JSONObject;

/**
 * An AuthorizeCallback whose extra fields are copied into each monitor event of its request.
 */
public interface OneLoginCallback extends AuthorizeCallback {

    JSONObject onSendEvent();
}
