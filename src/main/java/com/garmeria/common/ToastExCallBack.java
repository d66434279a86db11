/*
 * Shows a message in a dialog built in code, anchored to the bottom, with a single OK button.
 * Pressing OK runs the optional callback and then dismisses the dialog, and touches outside the
 * dialog are ignored. The resource overload resolves the text and returns early on a null context,
 * while the string overload expects a non-null context.
 */
package com.garmeria.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToastExCallBack {

    public interface ToastExCallback {
        void callbackToast();
    }

    public static void show(Context context, String message, ToastExCallback toastExCallback) {

        final Dialog dialog = new Dialog(context);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, while text size 15 is in sp.
        ll.setPadding(20, 10, 20, 10);

        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setTextSize(15f);
        tv.setTextColor(Color.BLACK);
        ll.addView(tv);

        Button btnOk = new Button(context);
        btnOk.setText("OK");
        // The callback runs before dismiss. Closing the dialog with the back key skips the
        // callback, since only the button calls it.
        btnOk.setOnClickListener(view -> {
            if (toastExCallback != null)
                toastExCallback.callbackToast();
            dialog.dismiss();
        });
        ll.addView(btnOk);
        dialog.setContentView(ll);

        // Set after the content, which resets a floating window to wrap its content.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Both dimensions match the parent, with the window pinned to the bottom.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            wlp.gravity = Gravity.BOTTOM;
            window.setAttributes(wlp);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void show(Context context, int resId, ToastExCallback toastExCallback) {
        if (context == null)
            return;
        String message = context.getString(resId);
        show(context, message, toastExCallback);
    }

}
