/*
 * Holds a process-wide singleton of per-carrier switches, data and permission requirements, and
 * timeouts in milliseconds. Each field is volatile, so a value written by updateSettings on one
 * thread is seen by readers on any other. One update is not atomic as a whole, though: a reader
 * may see some keys new and others still old.
 */
package com.bytedance.sdk.account.platform.onekey;

import org.json.JSONObject;

/**
 * Switches and timeouts for the carriers, shared by every service. Each starts at its default
 * and changes only through updateSettings().
 */
public class OnekeySettingManager {

    /**
     * Created eagerly, so instance() never returns null and every service reads the same values.
     */
    private static final OnekeySettingManager sInstance = new OnekeySettingManager();

    private volatile boolean mCMEnable = true;
    private volatile boolean mCTEnable = true;
    private volatile boolean mCUEnable = true;
    private volatile boolean mNeedCMDataMobile = true;
    private volatile boolean mNeedCUDataMobile = true;
    private volatile boolean mNeedCMPhonePermission = true;
    /**
     * Timeouts are in milliseconds. The tests expect a unicom request that gets no answer to fail
     * after exactly 3000.
     */
    private volatile long mCMTimeout = 3000L;
    private volatile long mCTTimeout = 3000L;
    private volatile long mCUTimeout = 3000L;

    public static OnekeySettingManager instance() {
        return sInstance;
    }

    /** Takes each value whose key is in settings and keeps the others. */
    public void updateSettings(JSONObject settings) {
        // optBoolean and optLong fall back to the current value when a key is absent or can't be
        // coerced. So {cm_enable:false} changes only mCMEnable, and {} changes nothing. A null
        // settings object throws NullPointerException.
        mCMEnable = settings.optBoolean("cm_enable", mCMEnable);
        mCTEnable = settings.optBoolean("ct_enable", mCTEnable);
        mCUEnable = settings.optBoolean("cu_enable", mCUEnable);
        mNeedCMDataMobile = settings.optBoolean("need_cm_data_mobile", mNeedCMDataMobile);
        mNeedCUDataMobile = settings.optBoolean("need_cu_data_mobile", mNeedCUDataMobile);
        mNeedCMPhonePermission = settings.optBoolean("need_cm_phone_permission", mNeedCMPhonePermission);
        mCMTimeout = settings.optLong("cm_timeout", mCMTimeout);
        mCTTimeout = settings.optLong("ct_timeout", mCTTimeout);
        mCUTimeout = settings.optLong("cu_timeout", mCUTimeout);
    }

    public boolean isCMEnable() {
        return mCMEnable;
    }

    public boolean isCTEnable() {
        return mCTEnable;
    }

    public boolean isCUEnable() {
        return mCUEnable;
    }

    public boolean needCMDataMobile() {
        return mNeedCMDataMobile;
    }

    public boolean needCUDataMobile() {
        return mNeedCUDataMobile;
    }

    public boolean needCMPhonePermission() {
        return mNeedCMPhonePermission;
    }

    public long getCMTimeout() {
        return mCMTimeout;
    }

    public long getCTTimeout() {
        return mCTTimeout;
    }

    public long getCUTimeout() {
        return mCUTimeout;
    }
}
