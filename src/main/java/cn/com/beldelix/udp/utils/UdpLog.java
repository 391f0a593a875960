/*
 * Passes every library message to Android's error-level log under the caller's tag.
 */
package cn.com.beldelix.udp.utils;

import android.util.Log;

/**
 * The library's log: everything goes out at error level under the caller's tag.
 */
public class UdpLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
