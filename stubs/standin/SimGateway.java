/*
 * Stand-in, not the carriers' code: what the three carrier SDK stand-ins share. The carrier's
 * gateway knows the SIM's line number and is reached over mobile data only.
 */
package standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SimGateway {

    private SimGateway() {
    }

    /** The SIM's line number, or null when the SIM has none. */
    public static String lineNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        return TextUtils.isEmpty(number) ? null : number;
    }

    /** Mobile data is the active network, or is on beside wifi. */
    public static boolean hasCellular(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (capabilities == null) {
            return false;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return true;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && tm.isDataEnabled();
    }

    /** 13812345678 gives 138****5678. */
    public static String mask(String number) {
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /** The same parts always give the same value, and other parts another. */
    public static String derive(String... parts) {
        byte[] name = TextUtils.join("|", parts).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(name).toString().replace("-", "");
    }

    /** Why the gateway refuses a request, by the number that refusal() gives; 0 is none. */
    public static final String[] REFUSALS = {
            null, "app credentials are empty", "no cellular network", "the SIM has no line number"};

    public static int refusal(Context context, String... credentials) {
        for (String credential : credentials) {
            if (TextUtils.isEmpty(credential)) {
                return 1;
            }
        }
        if (!hasCellular(context)) {
            return 2;
        }
        return lineNumber(context) == null ? 3 : 0;
    }
}
