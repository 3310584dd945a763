/*
 * Holds, per carrier, the app's credentials, plus the monitor handed to createService. Setters
 * return this, so a config is built in one chained expression, as fullConfig in the tests does.
 * Nothing is checked here, so empty or null credentials are accepted as given. A config is mutable
 * until passed on, and the same object can be set up again afterwards.
 */
package com.bytedance.sdk.account.platform.onekey;

/**
 * The app's credentials for each carrier and the monitor that gets the service's events. Any of
 * them may stay null; that carrier's requests then fail with "-3" sdk_init_error.
 */
public class OnekeyLoginConfig {

    /**
     * Each stays null until its setter runs; the getters return whatever was set, null included.
     */
    private CMSettingConfig mCMSettingConfig;
    private CTSettingConfig mCTSettingConfig;
    private CUSettingConfig mCUSettingConfig;
    /**
     * The only field that is not a carrier's settings; a fresh config leaves it null.
     */
    private IOnekeyMonitor mMonitor;

    public CMSettingConfig getCMSettingConfig() {
        return mCMSettingConfig;
    }

    public OnekeyLoginConfig setCMSettingConfig(CMSettingConfig config) {
        mCMSettingConfig = config;
        return this;
    }

    public CTSettingConfig getCTSettingConfig() {
        return mCTSettingConfig;
    }

    public OnekeyLoginConfig setCTSettingConfig(CTSettingConfig config) {
        mCTSettingConfig = config;
        return this;
    }

    public CUSettingConfig getCUSettingConfig() {
        return mCUSettingConfig;
    }

    public OnekeyLoginConfig setCUSettingConfig(CUSettingConfig config) {
        mCUSettingConfig = config;
        return this;
    }

    public IOnekeyMonitor getMonitor() {
        return mMonitor;
    }

    public OnekeyLoginConfig setMonitor(IOnekeyMonitor monitor) {
        mMonitor = monitor;
        return this;
    }

    /** China Mobile. */
    public static class CMSettingConfig {
        /**
         * Credentials are public final fields, set once in the constructor and read directly;
         * there are no getters for them.
         */
        public final String mCMAppId;
        public final String mCMAppKey;

        public CMSettingConfig(String appId, String appKey) {
            mCMAppId = appId;
            mCMAppKey = appKey;
        }
    }

    /** China Telecom; with showLog on, each request is written to the log under logTag. */
    public static class CTSettingConfig {
        public final String mCTAppKey;
        public final String mCTAppSecret;
        /**
         * Unlike the telecom credentials, the log switch and tag are private and read through
         * isShowLog and getLogTag.
         */
        private final boolean mShowLog;
        private final String mLogTag;

        /**
         * All four values are stored as given, with no check. The log tag matters only when
         * showLog is true.
         */
        public CTSettingConfig(String appKey, String appSecret, boolean showLog, String logTag) {
            mCTAppKey = appKey;
            mCTAppSecret = appSecret;
            mShowLog = showLog;
            mLogTag = logTag;
        }

        public boolean isShowLog() {
            return mShowLog;
        }

        public String getLogTag() {
            return mLogTag;
        }
    }

    /** China Unicom. */
    public static class CUSettingConfig {
        public final String mCUAppId;
        public final String mCUAppSecret;

        public CUSettingConfig(String appId, String appSecret) {
            mCUAppId = appId;
            mCUAppSecret = appSecret;
        }
    }
}
