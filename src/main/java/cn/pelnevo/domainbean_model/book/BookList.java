/*
 * A synchronized list of shelf books: addBook skips a content_id already present and puts new
 * books first, addBookToEnd appends without a check, and readers get a copy taken under the lock.
 */
package cn.pelnevo.domainbean_model.book;

import java.util.ArrayList;
import java.util.List;

/**
 * 图书列表(我的书架).
 */
public class BookList {

    private final List<Book> bookList = new ArrayList<Book>();

    /** 列表的拷贝, 调用者可以随意修改. */
    public synchronized List<Book> getCloneBookList() {
        return new ArrayList<Book>(bookList);
    }

    /** 新加入的图书排在最前面; 已在列表中的同一本书(content_id相同)不重复加入. */
    public synchronized void addBook(Book book) {
        if (bookByContentID(book.getInfo().getContent_id()) == null) {
            bookList.add(0, book);
        }
    }

    public synchronized void addBookToEnd(Book book) {
        // Unlike addBook, no duplicate check is made, so the same content_id can appear twice.
        bookList.add(book);
    }

    public synchronized Book bookByContentID(String contentID) {
        // Linear scan in list order; the first match wins, otherwise null.
        for (Book book : bookList) {
            if (book.getInfo().getContent_id().equals(contentID)) {
                return book;
            }
        }
        return null;
    }
}
