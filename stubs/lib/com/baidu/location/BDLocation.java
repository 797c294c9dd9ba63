/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves and which needs a
 * device: one location fix, only the members the app calls. See LocationClient for where a fix comes from.
 */
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    /** The SDK's type of a failed fix (the server could not locate the device). */
    public static final int TypeServerError = 167;

    private final int locType;
    private final String province;
    private final String city;

    BDLocation(int locType, String province, String city) {
        this.locType = locType;
        this.province = province;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
