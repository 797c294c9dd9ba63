/*
 * Derives every cache path from one root: the app's external files directory or, when that is
 * unavailable, its internal files directory. Each call recomputes the path, so the root can differ
 * between calls as external storage comes and goes; directories are created only by
 * createLocalCacheDirectories.
 */
package cn.pelnevo.global_data_cache;

import java.io.File;

import cn.pelnevo.activity.MyApplication;

/**
 * 本地缓存目录: 图书保存目录, 以及需要保存到文件系统的数据(书架, 文件列表).
 */
public final class LocalCacheDataPathConstant {

    private LocalCacheDataPathConstant() {

    }

    /** 缓存根目录 (应用的外部存储目录, 没有时用内部目录). */
    public static File rootDirectory() {
        File dir = MyApplication.getApplication().getExternalFilesDir(null);
        return dir != null ? dir : MyApplication.getApplication().getFilesDir();
    }

    /** 下载的图书, 每本一个子目录(目录名为content_id). */
    public static File downloadBookSaveDir() {
        return new File(rootDirectory(), "books");
    }

    /** 需要保存到文件系统的数据. */
    public static File thisAppCacheDataDir() {
        return new File(rootDirectory(), "cache_data");
    }

    /** 我的书架, 每本书一个文件(文件名为content_id). */
    public static File localBookCacheDir() {
        return new File(thisAppCacheDataDir(), "local_books");
    }

    /** 书架的文件列表. */
    public static File bookFileCachePath() {
        return new File(thisAppCacheDataDir(), "root_book_file");
    }

    /** 创建本地缓存目录(已存在则不变). */
    public static void createLocalCacheDirectories() {
        downloadBookSaveDir().mkdirs();
        // Creating local_books also creates cache_data, its parent.
        localBookCacheDir().mkdirs();
    }
}
