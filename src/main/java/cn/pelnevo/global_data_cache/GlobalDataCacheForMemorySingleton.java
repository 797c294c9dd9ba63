/*
 * A process-wide holder created eagerly as INSTANCE behind a private constructor. It stores plain
 * user fields plus the shelf's BookList and root BookFile;
 * GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData replaces both of those with data read
 * from disk. No accessor locks and no field is volatile.
 */
package cn.pelnevo.global_data_cache;

import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;

/**
 * 内存中的全局数据缓存(当前用户, 我的书架, 书架的文件列表).
 */
public final class GlobalDataCacheForMemorySingleton {

    public static final GlobalDataCacheForMemorySingleton INSTANCE = new GlobalDataCacheForMemorySingleton();

    private int userId;
    private int currentUserRole;
    private String companyName;
    private int companyId;

    /** 我的书架(本地图书). */
    private BookList localBookList = new BookList();
    /** 书架文件列表的根目录. */
    private BookFile rootDirectory = BookFile.createDirectory();

    private GlobalDataCacheForMemorySingleton() {

    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setCurrentUserRole(int currentUserRole) {
        this.currentUserRole = currentUserRole;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public BookList getLocalBookList() {
        return localBookList;
    }

    public void setLocalBookList(BookList localBookList) {
        this.localBookList = localBookList;
    }

    public BookFile getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(BookFile rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
}
