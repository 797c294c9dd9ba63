/*
 * Classifies a device as a phone or a tablet from the configuration's screen-size bucket.
 */
package cn.pelnevo.toolutils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 设备信息
 */
public final class DeviceInfoUtils {

    private DeviceInfoUtils() {

    }

    /** 屏幕小于 large 的设备为手机, 否则为平板. */
    public static boolean isPhone(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Undefined (0), small and normal sizes fall below large, so they count as a phone.
        return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
