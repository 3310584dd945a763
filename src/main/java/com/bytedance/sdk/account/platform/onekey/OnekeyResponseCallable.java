/*
 * Pairs a callback with one answer of type T; both fields are final and set only in the
 * constructor.
 */
package com.bytedance.sdk.account.platform.onekey;

import com.bytedance.sdk.account.platform.base.AuthorizeCallback;

/**
 * An answer on its way to the main thread, with the callback that gets it.
 */
class OnekeyResponseCallable<T> {

    final AuthorizeCallback mCallback;
    final T response;

    OnekeyResponseCallable(AuthorizeCallback callback, T response) {
        mCallback = callback;
        this.response = response;
    }
}
