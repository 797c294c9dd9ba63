package com.elmelix.hypermedia.dbstreaming;

import android.os.DownLoad_Util;
import android.os.Handler;
import android.os.Looper;
import android.os.ProgressCallback;
import android.os.SuccessCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Keeps a streamed book up to date with its server: SERVER_URL/<name>/version.txt holds the
 * server's version, SERVER_URL/<name>/other.zip the book's files. The local version sits in
 * <content folder>/version.txt; a newer server version waits in downloadinfo.tmp until the new
 * files are in (versionRename).
 */
public class ContentsUpdate {
  /**
   * Must be set before any check or download. bookUrl adds the slash if it is missing.
   */
  public static String SERVER_URL = "";

  private static final String VERSION_FILE = "version.txt";
  private static final String DOWNLOAD_INFO_FILE = "downloadinfo.tmp";

  private final String mName;
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  public ContentsUpdate(String name) {
    mName = name;
  }

  private String bookUrl(String file) {
    // For example, base "srv" and name "book" give "srv/book/version.txt".
    String base = SERVER_URL.endsWith("/") ? SERVER_URL : SERVER_URL + "/";
    return base + mName + "/" + file;
  }

  /**
   * Answers "versioncheck_not_match" when the server has another version than the local one
   * (remembered in downloadinfo.tmp), "versioncheck_match" when they agree and
   * "versioncheck_fail" when the server cannot be asked.
   */
  public void versionChecked(final String contentDir, final SuccessCallback<String> callback) {
    // The network call runs off the main thread. The answer is posted to the main looper, so the
    // callback always runs there.
    new Thread() {
      @Override
      public void run() {
        String answer;
        String serverVersion = fetchText(bookUrl(VERSION_FILE));
        // A missing or unreadable local version.txt reads as null, so it never matches.
        if (serverVersion == null) {
          answer = "versioncheck_fail";
        } else if (serverVersion.equals(readText(new File(contentDir, VERSION_FILE)))) {
          answer = "versioncheck_match";
        } else {
          // Written before answering so that versionRename finds it. A failed write is only
          // logged, and the answer is still "not_match".
          writeText(new File(contentDir, DOWNLOAD_INFO_FILE), serverVersion);
          answer = "versioncheck_not_match";
        }
        final String result = answer;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.success(result);
          }
        });
      }
    }.start();
  }

  /** Downloads the book's other.zip into the content folder. */
  public void downloadContents(String contentDir, SuccessCallback<Boolean> callback, ProgressCallback progressCallback) {
    DownLoad_Util.download(bookUrl("other.zip"), new File(contentDir, "other.zip"), progressCallback, callback);
  }

  /** Makes the version waiting in downloadinfo.tmp the local version. */
  public void versionRename(String contentDir) {
    File info = new File(contentDir, DOWNLOAD_INFO_FILE);
    File version = new File(contentDir, VERSION_FILE);
    // A missing or empty info file leaves the local version as it is.
    if (info.exists() && info.length() > 0) {
      // Deleted first because File.renameTo need not replace an existing file.
      version.delete();
      info.renameTo(version);
    }
  }

  private static String fetchText(String url) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      // Up to 10 s to connect and 10 s for each read.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      // Any status outside 2xx counts as a failure, the same as an exception.
      if (conn.getResponseCode() / 100 != 2)
        return null;
      return readAll(conn.getInputStream());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  private static String readText(File file) {
    try {
      // A missing file gives null rather than an exception.
      return readAll(new FileInputStream(file));
    } catch (Exception e) {
      return null;
    }
  }

  private static void writeText(File file, String text) {
    try {
      FileOutputStream out = new FileOutputStream(file);
      out.write(text.getBytes(StandardCharsets.UTF_8));
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      body.write(buffer, 0, n);
    }
    in.close();
    // Trimmed so that a trailing newline in either version file does not spoil the comparison.
    return body.toString("UTF-8").trim();
  }
}
