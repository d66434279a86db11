package com.garmeria.common;

import android.content.Context;

public class NetUtil {

    /**
     * True when a network (WiFi or mobile data) is connected or connecting; otherwise the user is
     * told so. Needs permission ACCESS_NETWORK_STATE.
     */
    public static boolean isDeviceOnline(Context context) {
        boolean online = HttpUtil.networkConnected(context);
        if (!online)
            ToastEx.show(context, "اتصال به شبکه برقرار نیست");
        return online;
    }
}
