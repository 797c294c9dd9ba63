/*
 * Checks that FileSearchActivity, started with a root path extra, lists only books: a folder
 * counts when it holds a document file, and an archive file counts as it is. A click on a row
 * starts the reader with that book's full path.
 */
package com.elmelix.hypermedia.dreambookplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.ListView;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The books under the root; the chosen one opens in DBPlayerTest. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsBookFoldersAndArchivesAndOpensTheChosenOne() throws Exception {
    // The only book folder is two levels down, so the row shows the path relative to the root,
    // "shelf/alpha".
    new File(tmp.newFolder("shelf", "alpha"), "document.st").createNewFile();
    new File(tmp.getRoot(), "beta.dbz").createNewFile();
    // An empty folder holds no document file and must be left out, which is why the list has 2
    // rows, not 3.
    tmp.newFolder("notabook");
    ReaderRun r = new ReaderRun(FileSearchActivity.class, new Intent().putExtra(DBPlayerTest.EXTRA_CONTENTS_PATH, tmp.getRoot().getPath()), true);
    // The list is the third child of the activity's first content child.
    ListView list = (ListView) ((ViewGroup) ((ViewGroup) r.a().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
    assertEquals(2, list.getCount());
    assertEquals("beta.dbz", list.getItemAtPosition(0));
    assertEquals("shelf/alpha", list.getItemAtPosition(1));
    // Position 1 is "shelf/alpha"; the started intent must carry the absolute path rebuilt from
    // the root.
    list.performItemClick(null, 1, 1);
    Intent open = shadowOf(r.a()).getNextStartedActivity();
    assertEquals(new File(tmp.getRoot(), "shelf/alpha").getPath(), open.getStringExtra(DBPlayerTest.EXTRA_CONTENTS_PATH));
  }
}
