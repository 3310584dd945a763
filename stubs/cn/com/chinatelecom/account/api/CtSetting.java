/*
 * Stand-in for China Telecom's login SDK, which can't be had here: only what this module calls.
 */
package cn.com.chinatelecom.account.api;

/** Timeouts in ms for connecting, reading and the whole request. */
public class CtSetting {

    final int mConnTimeout;
    final int mReadTimeout;
    final int mTotalTimeout;

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        mConnTimeout = connTimeout;
        mReadTimeout = readTimeout;
        mTotalTimeout = totalTimeout;
    }
}
