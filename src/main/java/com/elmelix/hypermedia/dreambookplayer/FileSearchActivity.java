/*
 * All the scanning happens once, in onCreate. An optional intent path first replaces the static
 * root. findBooks then fills mBooks by recursion, and the list is sorted. The labels shown are
 * those paths with the root prefix removed. Labels and mBooks are built in the same sorted order,
 * so a clicked position indexes straight into mBooks for the full path handed to DBPlayerTest.
 */
package com.elmelix.hypermedia.dreambookplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the books under the storage folder (or under the folder given as content_root_path): each
 * folder holding a document file or an other.zip, and each .zip/.dbz archive not yet extracted.
 * The chosen one opens in DBPlayerTest.
 */
public class FileSearchActivity extends Activity {
  public static String root = Environment.getExternalStorageDirectory().getAbsolutePath();

  /**
   * Recursion stops at depth 4. Tracing root/a/b/c/d/e: e can still be recognised as a book
   * folder, but its contents are never searched.
   */
  private static final int MAX_DEPTH = 4;
  private static final String[] DOC_FILES = {"document.dbx", "document.st", "document.dbplayer", "other.zip"};

  private final List<String> mBooks = new ArrayList<String>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String path = getIntent().getStringExtra(DBPlayerTest.EXTRA_CONTENTS_PATH);
    if (path != null && path.length() > 0) {
      // Assigns the static field, so later opens of this screen in the same process start from
      // this folder even without the extra.
      root = path;
    }

    findBooks(new File(root), 0);
    Collections.sort(mBooks);

    List<String> names = new ArrayList<String>();
    for (String book : mBooks) {
      // Only paths under root lose the root and its slash. For example, with root /sdcard, the
      // path /sdcard/books/tale shows as books/tale.
      names.add(book.startsWith(root + "/") ? book.substring(root.length() + 1) : book);
    }

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    title.setText(root);
    title.setPadding(16, 16, 16, 16);
    layout.addView(title);

    TextView empty = new TextView(this);
    empty.setText(R.string.file_search_empty);
    empty.setPadding(16, 16, 16, 16);
    layout.addView(empty);

    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    // The empty text view only shows while names has no entries.
    list.setEmptyView(empty);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(FileSearchActivity.this, DBPlayerTest.class);
        // The position is valid here because names and mBooks share one order.
        intent.putExtra(DBPlayerTest.EXTRA_CONTENTS_PATH, mBooks.get(position));
        startActivity(intent);
      }
    });
    layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    setContentView(layout);
  }

  private void findBooks(File dir, int depth) {
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (File file : files) {
      // Names starting with a dot are skipped, both folders and files.
      if (file.getName().startsWith("."))
        continue;
      if (file.isDirectory()) {
        // A book folder is listed and not descended into, so a book nested inside another book is
        // never listed.
        if (isBookFolder(file)) {
          mBooks.add(file.getPath());
        } else if (depth < MAX_DEPTH) {
          findBooks(file, depth + 1);
        }
      } else if (file.getName().endsWith(".zip") || file.getName().endsWith(".dbz")) {
        String name = file.getPath();
        // The extracted folder is the path minus its last extension, e.g. /sdcard/tale.dbz gives
        // /sdcard/tale. The archive is hidden once that folder counts as a book.
        File extracted = new File(name.substring(0, name.lastIndexOf(".")));
        if (!isBookFolder(extracted)) {
          mBooks.add(name);
        }
      }
    }
  }

  /**
   * Returns true as soon as any one of the four names exists, so an other.zip alone makes a book.
   * A folder that does not exist returns false.
   */
  private static boolean isBookFolder(File dir) {
    for (String doc : DOC_FILES) {
      if (new File(dir, doc).exists())
        return true;
    }
    return false;
  }
}
