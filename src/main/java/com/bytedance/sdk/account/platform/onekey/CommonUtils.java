/*
 * Reports whether the app holds a permission; any result other than PERMISSION_GRANTED counts as
 * missing.
 */
package com.bytedance.sdk.account.platform.onekey;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

class CommonUtils {

    static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
