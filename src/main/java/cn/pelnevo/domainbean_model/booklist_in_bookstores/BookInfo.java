/*
 * An immutable, serializable record of one store book. Book keeps it as its info and persists it
 * along with itself, and its content_id names both the book's download directory and its saved
 * shelf file, so that value must be usable as a file name.
 */
package cn.pelnevo.domainbean_model.booklist_in_bookstores;

import java.io.Serializable;

/**
 * 书城中一本图书的信息(由服务器返回).
 */
public class BookInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String content_id;
    private final String name;
    private final String cover;
    private final String price;
    private final String download_path;

    public BookInfo(String content_id, String name, String cover, String price, String download_path) {
        this.content_id = content_id;
        this.name = name;
        this.cover = cover;
        this.price = price;
        this.download_path = download_path;
    }

    public String getContent_id() {
        return content_id;
    }

    public String getName() {
        return name;
    }

    /** 封面图片的URL. */
    public String getCover() {
        return cover;
    }

    /** 价格, "0" 或空表示免费. */
    public String getPrice() {
        return price;
    }

    /** 下载路径, 相对于下载服务器. */
    public String getDownload_path() {
        return download_path;
    }
}
