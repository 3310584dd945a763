/*
 * Receives one request's outcome: a result Bundle on success, or the failure's details on error.
 */
package com.bytedance.sdk.account.platform.base;

import android.os.Bundle;

/**
 * Implemented by the caller; answers arrive on the main thread.
 */
public interface AuthorizeCallback {

    void onSuccess(Bundle bundle);

    void onError(OnekeyLoginErrorResponse response);
}
