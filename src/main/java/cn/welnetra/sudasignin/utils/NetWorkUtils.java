/*
 * Reports whether the device has an active network that is both available and connected; with no
 * active network, getActiveNetworkInfo gives null and the answer is false.
 */
package cn.welnetra.sudasignin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public final class NetWorkUtils {
    private NetWorkUtils() {
    }

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean isNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isAvailable() && ni.isConnected();
    }
}
