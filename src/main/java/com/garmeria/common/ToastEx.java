/*
 * Shows a long toast for a text or a string resource, and does nothing for a null context or empty
 * text.
 */
package com.garmeria.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastEx {

    public static void show(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) return;

        // On N_MR1 (API level 25) only, an Activity whose decor view isn't shown gets no toast.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && context instanceof Activity && !((Activity) context).getWindow().getDecorView().isShown())
            return;

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void show(Context context, int resId) {
        if (context == null)
            return;
        String message = context.getString(resId);
        show(context, message);
    }
}
