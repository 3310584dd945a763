/*
 * Stand-in for China Unicom's login SDK, which can't be had here: only what this module calls.
 */
package com.unicom.xiaowo.login;

public interface ResultListener {

    void onResult(String resultJson);
}
