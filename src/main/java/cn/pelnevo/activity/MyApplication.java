/*
 * On process start, stores itself for getApplication, creates the local cache directories and only
 * then reads the saved cache data into memory.
 */
package cn.pelnevo.activity;

import android.app.Application;

import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.global_data_cache.LocalCacheDataPathConstant;

/**
 * 应用: 启动时创建本地缓存目录, 读出保存的书架和文件列表.
 */
public class MyApplication extends Application {

    private static MyApplication application;

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        LocalCacheDataPathConstant.createLocalCacheDirectories();
        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();
    }
}
