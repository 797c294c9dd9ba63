/*
 * Holds the app-wide constant naming the shared preferences file; the private constructor blocks
 * any instance.
 */
package cn.pelnevo.global_data_cache;

/**
 * @Description 应用内全局使用的静态常量的缓存类
 * @ClassName GlobalConstant
 */
public final class GlobalConstant {

    private GlobalConstant() {

    }

    public static final String APP_GLOBAL_SHARED_PREFERENCES = "DreamBook";
}
