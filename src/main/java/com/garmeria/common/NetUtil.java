package com.garmeria.common;

import android.content.Context;

public class NetUtil {

    /**
     * True when a network (WiFi or mobile data) is connected or connecting. Needs permission
     * ACCESS_NETWORK_STATE.
     */
    public static boolean isDeviceOnline(Context context) {
        return HttpUtil.networkConnected(context);
    }
}
