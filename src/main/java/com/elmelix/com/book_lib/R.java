package com.elmelix.com.book_lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public R() {}

    public static final class string {
        public string() {}

        public static final int app_name = 0x7f0d0028;
    }
}
