package com.elmelix.hypermedia.dreambookplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the books under the root, the chosen one opened in DBPlayerTest. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsBookFoldersAndArchivesAndOpensTheChosenOne() throws Exception {
    File root = tmp.getRoot();
    new File(tmp.newFolder("shelf", "alpha"), "document.st").createNewFile();
    new File(root, "beta.dbz").createNewFile();
    tmp.newFolder("notabook");
    ReaderRun r = new ReaderRun(FileSearchActivity.class, new Intent().putExtra(DBPlayerTest.EXTRA_CONTENTS_PATH, root.getPath()), true);
    ListView list = findList(r.a().getWindow().getDecorView());
    assertEquals(2, list.getCount());
    assertEquals("beta.dbz", list.getItemAtPosition(0));
    assertEquals("shelf/alpha", list.getItemAtPosition(1));
    list.performItemClick(null, 1, 1);
    Intent open = shadowOf(r.a()).getNextStartedActivity();
    assertEquals(DBPlayerTest.class.getName(), open.getComponent().getClassName());
    assertEquals(new File(root, "shelf/alpha").getPath(), open.getStringExtra(DBPlayerTest.EXTRA_CONTENTS_PATH));
  }

  private static ListView findList(android.view.View v) {
    if (v instanceof ListView) return (ListView) v;
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
        if (l != null) return l;
      }
    return null;
  }
}
