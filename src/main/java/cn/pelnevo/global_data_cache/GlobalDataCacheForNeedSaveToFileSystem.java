/*
 * Saves and loads the bookshelf with Java serialization: the root BookFile tree in one file and
 * each Book in its own file named by content_id. Loading reads the tree, walks it depth-first to
 * read each book file, and installs both into GlobalDataCacheForMemorySingleton. Writes go to a
 * .tmp file that is then renamed into place, and reads and writes share one class lock.
 */
package cn.pelnevo.global_data_cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.toolutils.DebugLog;

/**
 * 需要保存到文件系统的全局数据: 书架的文件列表和书架上的每本书.
 */
public final class GlobalDataCacheForNeedSaveToFileSystem {
    private static final String TAG = GlobalDataCacheForNeedSaveToFileSystem.class.getSimpleName();

    private GlobalDataCacheForNeedSaveToFileSystem() {

    }

    /**
     * 从文件系统读出文件列表和书架, 替换内存中的数据. 书架的顺序为文件列表的顺序,
     * 只保存了文件列表而没有图书文件的条目不上书架.
     */
    public static void readAllCacheData() {
        Object saved = readObject(LocalCacheDataPathConstant.bookFileCachePath());
        // A missing, unreadable or wrong-type file yields an empty root, so the shelf starts empty
        // instead of failing.
        BookFile root = saved instanceof BookFile ? (BookFile) saved : BookFile.createDirectory();
        BookList bookList = new BookList();
        addBooksOfDirectory(root, bookList);
        GlobalDataCacheForMemorySingleton.INSTANCE.setRootDirectory(root);
        GlobalDataCacheForMemorySingleton.INSTANCE.setLocalBookList(bookList);
    }

    private static void addBooksOfDirectory(BookFile directory, BookList bookList) {
        // Depth-first in list order, so a tree [A, dir[B, C], D] gives the shelf order A, B, C, D.
        for (BookFile bookFile : directory.getListFiles()) {
            if (bookFile.isDirectory()) {
                addBooksOfDirectory(bookFile, bookList);
            } else {
                Object book = readObject(new File(LocalCacheDataPathConstant.localBookCacheDir(), bookFile.getContentID()));
                // Tree entries whose book file is missing or unreadable stay in the tree but are
                // left off the shelf.
                if (book instanceof Book) {
                    bookList.addBookToEnd((Book) book);
                }
            }
        }
    }

    /** 保存书架的文件列表. */
    public static void saveBookFileToFileSystem(BookFile rootBookFile) {
        writeObject(rootBookFile, LocalCacheDataPathConstant.bookFileCachePath());
    }

    /** 保存书架上的一本书(信息, 状态, 下载进度). */
    public static void saveLocalBookToFileSystem(Book book) {
        writeObject(book, new File(LocalCacheDataPathConstant.localBookCacheDir(), book.getInfo().getContent_id()));
    }

    private static synchronized void writeObject(Object object, File file) {
        file.getParentFile().mkdirs();
        // The old saved file is untouched until the rename, so a failed or interrupted write
        // leaves the previous data readable.
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(object);
        } catch (IOException e) {
            DebugLog.e(TAG, "save " + file + " failed: " + e);
            return;
        }
        // If the rename fails, the temp file stays behind and the old file is kept.
        if (!temp.renameTo(file)) {
            DebugLog.e(TAG, "save " + file + " failed");
        }
    }

    private static synchronized Object readObject(File file) {
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            DebugLog.e(TAG, "read " + file + " failed: " + e);
            return null;
        }
    }
}
