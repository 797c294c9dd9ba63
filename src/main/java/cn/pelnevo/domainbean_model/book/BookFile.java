/*
 * A tree node for the bookshelf: a file node carries a book's content_id, a directory node has a
 * null id. Being a directory is derived from the id, so the two factories decide the kind; every
 * node, files included, owns a mutable child list.
 */
package cn.pelnevo.domainbean_model.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 书架上的文件(一本书)或目录(一组文件). 根目录保存在
 * {@link cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton#getRootDirectory()}.
 */
public class BookFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 文件对应图书的content_id, 目录为null. */
    private final String contentID;
    private final List<BookFile> listFiles = new ArrayList<BookFile>();

    private BookFile(String contentID) {
        this.contentID = contentID;
    }

    /** 一本书对应的文件. */
    public static BookFile createFileWithContentID(String contentID) {
        return new BookFile(contentID);
    }

    /** 空目录. */
    public static BookFile createDirectory() {
        return new BookFile(null);
    }

    public String getContentID() {
        return contentID;
    }

    public boolean isDirectory() {
        return contentID == null;
    }

    /** 目录中的文件, 顺序即显示顺序. */
    public List<BookFile> getListFiles() {
        // Returns the live list, not a copy; children are added, removed and reordered through it.
        return listFiles;
    }
}
