/*
 * Holds one store book with its state, downloads its zip on a background thread with HTTP Range
 * resume, and unpacks it into the book's directory. startDownloadBook and stopDownloadBook bump a
 * generation counter; the download thread checks its own generation before each buffer and each
 * state change, so a stopped or restarted download ends without side effects. Apart from
 * construction and deserialization, state changes go through setState, which persists the book on
 * Pause, NotInstalled and Installed and posts listener callbacks to the main looper. Listeners are
 * transient and rebuilt in readObject, which also turns an in-flight state into Pause.
 */
package cn.pelnevo.domainbean_model.book;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.global_data_cache.LocalCacheDataPathConstant;
import cn.pelnevo.toolutils.DebugLog;

/**
 * 一本图书: 书城的图书信息, 状态, 下载和解压.
 * 状态变化和下载进度在主线程通知 {@link OnStateChangeListener}.
 */
public class Book implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Book.class.getSimpleName();

    public enum BookStateEnum {
        /** 收费且未付费 */
        kBookStateEnum_Unpaid,
        /** 免费, 未下载 */
        kBookStateEnum_Free,
        /** 等待下载(正在连接) */
        kBookStateEnum_WaitForDownload,
        /** 正在下载 */
        kBookStateEnum_Downloading,
        /** 下载暂停 */
        kBookStateEnum_Pause,
        /** 已下载, 未解压 */
        kBookStateEnum_NotInstalled,
        /** 已解压, 可以阅读 */
        kBookStateEnum_Installed
    }

    /** 存储空间不足时的回调(主线程). */
    public interface NoSpaceListener {
        void noSpace(String errMsg);
    }

    /** 状态或下载进度变化的回调(主线程). */
    public interface OnStateChangeListener {
        void onStateChanged(Book book);
    }

    private final BookInfo info;
    private volatile BookStateEnum state;
    /**
     * Written by the download thread; totalBytes is the bytes already on disk plus the length
     * still to come, and stays 0 until a response arrives.
     */
    private volatile long downloadedBytes;
    private volatile long totalBytes;

    /** 每次开始或停止下载加一, 旧的下载线程据此结束. */
    private transient volatile int downloadGeneration;
    /**
     * Transient, so deserialization leaves it null and readObject must recreate it.
     */
    private transient List<OnStateChangeListener> listeners = new ArrayList<OnStateChangeListener>();

    public Book(BookInfo info) {
        this.info = info;
        String price = info.getPrice();
        // A null or empty price counts as free, and so does any price that parses to 0 such as "0"
        // or "0.00"; a non-numeric price makes the constructor throw NumberFormatException.
        boolean free = price == null || price.isEmpty() || Double.parseDouble(price) == 0;
        this.state = free ? BookStateEnum.kBookStateEnum_Free : BookStateEnum.kBookStateEnum_Unpaid;
    }

    public BookInfo getInfo() {
        return info;
    }

    public BookStateEnum getState() {
        return state;
    }

    /** 下载进度 0-100. */
    public int getDownloadProgress() {
        // Multiplies before dividing so the percentage keeps precision: 1,500 of 6,000 bytes gives
        // 150,000 / 6,000 = 25; a total of 0 or less reports 0.
        return totalBytes <= 0 ? 0 : (int) (downloadedBytes * 100 / totalBytes);
    }

    /** 图书保存目录(父目录由 LocalCacheDataPathConstant.createLocalCacheDirectories 创建). */
    public String bookSaveDirPath() {
        return new File(LocalCacheDataPathConstant.downloadBookSaveDir(), info.getContent_id()).getPath();
    }

    /** 下载的压缩包, 在图书保存目录中. */
    private File zipFile() {
        return new File(bookSaveDirPath(), info.getContent_id() + ".zip");
    }

    public void addOnStateChangeListener(OnStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnStateChangeListener(OnStateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * 开始(或继续)下载图书压缩包到图书保存目录; 已下载的部分用 Range 请求续传.
     */
    public synchronized void startDownloadBook(final NoSpaceListener noSpaceListener, final String url) {
        // Taking a fresh generation makes any thread left from an earlier start stale; the
        // increment shares the book's lock with setStateOfDownload, so it never interleaves with a
        // check.
        final int generation = ++downloadGeneration;
        setState(BookStateEnum.kBookStateEnum_WaitForDownload);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(generation, noSpaceListener, url);
            }
        }, "BookDownload-" + info.getContent_id()).start();
    }

    /** 暂停下载. */
    public synchronized void stopDownloadBook() {
        // Only the counter changes here; the running thread notices at its next buffer or state
        // change and leaves without touching state, so Pause set here stays.
        downloadGeneration++;
        setState(BookStateEnum.kBookStateEnum_Pause);
    }

    private void download(int generation, final NoSpaceListener noSpaceListener, String url) {
        File zip = zipFile();
        // Bytes left in the zip by an earlier attempt decide whether a resume is requested.
        long have = zip.exists() ? zip.length() : 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int status = connection.getResponseCode();
            // A 200 reply carries the whole file, so the bytes on disk are dropped: have becomes 0
            // and the file is opened without append below; any status other than 200 or 206
            // becomes an IOException and ends as Pause.
            if (status == HttpURLConnection.HTTP_OK) {
                have = 0;
            } else if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + status + " " + url);
            }
            // The full length for 200 or the remainder for 206; -1 when the server sends no
            // length, which never fails the space check below.
            long remaining = connection.getContentLengthLong();
            // 文件系统没有报告大小时(块数为0)无法判断空间, 不检查.
            StatFs statFs = new StatFs(zip.getParent());
            if (statFs.getBlockCountLong() > 0 && statFs.getAvailableBytes() < remaining) {
                // Example: 2,048,000 bytes remaining gives 2,048,000 / 1024 + 1 = 2001 KB in the
                // message.
                noSpace(generation, noSpaceListener, "空间不足, 还需要 " + (remaining / 1024 + 1) + " KB, 请清理");
                return;
            }
            downloadedBytes = have;
            totalBytes = have + remaining;
            // Returns false if a stop or restart came while connecting, so nothing is written.
            if (!setStateOfDownload(generation, BookStateEnum.kBookStateEnum_Downloading)) {
                return;
            }
            InputStream in = connection.getInputStream();
            // Appends only when resuming with 206.
            OutputStream out = new FileOutputStream(zip, have > 0);
            try {
                byte[] buffer = new byte[8192];
                // Listeners hear about progress only when the whole-percent value changes, so at
                // most one callback per percent instead of one per 8 KB buffer.
                int lastProgress = getDownloadProgress();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so once a newer start or a stop has taken over, this
                    // thread adds nothing more to the shared zip file.
                    if (generation != downloadGeneration) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    downloadedBytes += n;
                    if (getDownloadProgress() != lastProgress) {
                        lastProgress = getDownloadProgress();
                        notifyListeners();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Reached at end of stream; the book becomes NotInstalled only if this download is
            // still the current one.
            setStateOfDownload(generation, BookStateEnum.kBookStateEnum_NotInstalled);
        } catch (IOException e) {
            DebugLog.e(TAG, "download " + url + " failed: " + e);
            // String.valueOf turns a null message into text, so contains does not throw.
            String message = String.valueOf(e.getMessage());
            // Out-of-space errors are recognised from the message text; any other failure leaves
            // the download paused so it can be resumed later.
            if (message.contains("ENOSPC") || message.contains("No space left")) {
                noSpace(generation, noSpaceListener, null);
            } else {
                setStateOfDownload(generation, BookStateEnum.kBookStateEnum_Pause);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** 空间不足: 下载暂停, 通知监听者. */
    private void noSpace(int generation, final NoSpaceListener noSpaceListener, final String errMsg) {
        // A stale download reports nothing; the listener is called only if this generation could
        // still set Pause.
        if (!setStateOfDownload(generation, BookStateEnum.kBookStateEnum_Pause)) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                noSpaceListener.noSpace(errMsg);
            }
        });
    }

    /**
     * 把下载的压缩包解压到图书保存目录并删除压缩包, 成功后为已安装.
     */
    public void unzipBook() {
        File dir = new File(bookSaveDirPath());
        File zip = zipFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(dir, entry.getName());
                // The trailing separator makes a sibling such as books/421/x fail the prefix test
                // for books/42 as well as an entry climbing out with "..".
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry may come before any entry for its directory, so parents are created
                // for each file.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // ZipInputStream.read returns data of the current entry only and signals its
                    // end, so this copies exactly one entry.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            DebugLog.e(TAG, "unzip " + zip + " failed: " + e);
            return;
        }
        // The zip is deleted only after every entry was written; the result of delete is not
        // checked.
        zip.delete();
        setState(BookStateEnum.kBookStateEnum_Installed);
    }

    /** 下载线程改变状态, 只在这次下载没有被停止或重新开始时. */
    private synchronized boolean setStateOfDownload(int generation, BookStateEnum newState) {
        // Shares the book's lock with start and stop, so a state from an old thread cannot land
        // after a newer start or stop has bumped the generation.
        if (generation != downloadGeneration) {
            return false;
        }
        setState(newState);
        return true;
    }

    /** 改变状态, 在主线程通知; 暂停, 下载完成和安装后保存到文件系统. */
    private void setState(BookStateEnum newState) {
        state = newState;
        // WaitForDownload and Downloading are not persisted; readObject would turn them into Pause
        // anyway.
        if (newState == BookStateEnum.kBookStateEnum_Pause || newState == BookStateEnum.kBookStateEnum_NotInstalled
                || newState == BookStateEnum.kBookStateEnum_Installed) {
            GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(this);
        }
        notifyListeners();
    }

    private void notifyListeners() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a listener add or remove listeners inside its callback
                // without ConcurrentModificationException.
                for (OnStateChangeListener listener : new ArrayList<OnStateChangeListener>(listeners)) {
                    listener.onStateChanged(Book.this);
                }
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // post only queues the runnable, so callbacks run later on the main thread in the order
        // they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** 从文件系统读出时: 没有正在进行的下载, 所以等待和下载中的图书为暂停. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new ArrayList<OnStateChangeListener>();
        // No download thread survives deserialization and downloadGeneration comes back 0, so an
        // in-flight state could never move on; Pause lets the download resume from the bytes
        // already in the zip.
        if (state == BookStateEnum.kBookStateEnum_WaitForDownload || state == BookStateEnum.kBookStateEnum_Downloading) {
            state = BookStateEnum.kBookStateEnum_Pause;
        }
    }
}
