/*
 * Static pass-through to android.util.Log at the debug and error levels, with no filtering; it
 * cannot be instantiated.
 */
package cn.pelnevo.toolutils;

import android.util.Log;

/**
 * 调试日志
 */
public final class DebugLog {

    private DebugLog() {

    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
