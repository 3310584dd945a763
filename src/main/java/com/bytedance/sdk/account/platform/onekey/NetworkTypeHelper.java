/*
 * Turns telephony and connectivity state into the carrier names and network codes the service
 * reports, and into short log strings for monitor events. Every method is static and reads the
 * system services again on each call, so results follow the device's current state. Nothing is
 * cached.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

/**
 * Reads the SIM's carrier and the device's network for the service and its monitor events.
 */
class NetworkTypeHelper {

    /**
     * These codes match those on IOnekeyLoginService.getNetworkStatus; only 1 and 3 count as
     * having mobile data in isMobileEnabled.
     */
    static final int NETWORK_ERROR = -1;
    static final int NETWORK_NONE = 0;
    static final int NETWORK_CELLULAR = 1;
    static final int NETWORK_WIFI = 2;
    static final int NETWORK_WIFI_AND_CELLULAR = 3;

    /** "mobile", "telecom" or "unicom" from the SIM operator's MCC+MNC; "unknown" otherwise. */
    static String getCarrierType(Context context) {
        String operator = getSimOperator(context);
        // A switch on a String needs a non-null value. getSimOperator turns a missing operator
        // into an empty string, which falls to "unknown". Example: "46011" gives telecom, "31026"
        // gives unknown.
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return "mobile";
            case "46001":
            case "46006":
            case "46009":
                return "unicom";
            case "46003":
            case "46005":
            case "46011":
                return "telecom";
            default:
                return "unknown";
        }
    }

    /**
     * 0 no network, 1 cellular, 2 wifi, 3 wifi with mobile data on as well, -1 when the network
     * can't be read or is neither wifi nor cellular.
     */
    static int getNetworkStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No capabilities for the active network counts as no network at all, code 0.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities == null) {
                return NETWORK_NONE;
            }
            // Wifi is checked first, so a network with both transports reports wifi. Whether
            // mobile data is switched on then decides between 2 and 3; a second active network
            // plays no part.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm != null && tm.isDataEnabled() ? NETWORK_WIFI_AND_CELLULAR : NETWORK_WIFI;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return NETWORK_CELLULAR;
            }
        } catch (Exception e) {
            // Any exception, such as a missing permission or a null ConnectivityManager, falls
            // through to -1. So does a network that has neither transport.
            e.printStackTrace();
        }
        return NETWORK_ERROR;
    }

    /**
     * Example: 3 (wifi with data on) gives true, while 2 and -1 give false.
     */
    static boolean isMobileEnabled(int networkStatus) {
        return networkStatus == NETWORK_CELLULAR || networkStatus == NETWORK_WIFI_AND_CELLULAR;
    }

    /**
     * These log strings carry raw values rather than names, e.g. sim_operator=31026 or
     * network_status=1.
     */
    static String getCarrierLog(Context context) {
        return "sim_operator=" + getSimOperator(context);
    }

    static String getNetTypeLog(Context context) {
        return "network_status=" + getNetworkStatus(context);
    }

    private static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager or a null operator both become an empty string, so callers never see
        // null.
        String operator = tm != null ? tm.getSimOperator() : null;
        return operator != null ? operator : "";
    }
}
