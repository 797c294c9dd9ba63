/*
 * Opens small generated books in the reader and drives the menu bar, the tool bar's two-finger
 * drag, bookmarks, search, contents, thumbnails and text selection. Touches go through the
 * window's root view, and each action is followed by frames so the main loop reacts. Page numbers
 * are read back from CoreLib.pageIndex(), and the calls made to the core from
 * ShadowCoreLib.calls(). The tests go by static views such as the menu bar, so @After closes every
 * reader.
 */
package com.elmelix.hypermedia.dreambookplayer;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.elmelix.hypermedia.core.CoreLib;
import com.elmelix.hypermedia.core.MTopLayout;
import com.elmelix.hypermedia.core.MenuBarView;
import com.elmelix.hypermedia.core.ShadowCoreLib;
import com.elmelix.hypermedia.core.TextSelectHandlerBarView;
import com.elmelix.hypermedia.core.VideoManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main loop's touches, the tool bar and its drag limits, text selection. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolbarTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ReaderRun r;
  private MTopLayout l;
  private MenuBarView bar;

  @After
  public void close() {
    ReaderRun.closeAll();
  }

  /**
   * doc becomes document.dbx; when options is given it is written as __documentOptions.xml, which
   * the first-redraw test uses to restore a page.
   */
  private void open(String doc, String options) throws Exception {
    File dir = tmp.newFolder("book");
    Files.write(new File(dir, "document.dbx").toPath(), doc.getBytes());
    if (options != null) Files.write(new File(dir, "__documentOptions.xml").toPath(), options.getBytes());
    r = ReaderRun.open(dir.getPath(), true).frames(2);
    l = r.layout();
    bar = MTopLayout.getMenuBarView();
  }

  /** One motion event through the window, as a finger's; x holds one coordinate per finger, all at y. */
  private void touch(int action, float y, float... x) {
    // Pointer ids run 0, 1, … in the order of x, so index 1 is always the second finger.
    MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[x.length];
    MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[x.length];
    for (int i = 0; i < x.length; i++) {
      p[i] = new MotionEvent.PointerProperties();
      p[i].id = i;
      c[i] = new MotionEvent.PointerCoords();
      c[i].x = x[i];
      c[i].y = y;
    }
    // downTime and eventTime are both 0, with unit precision and no meta state; dispatching from
    // the root lets the whole window route the event, dim and dialogs included.
    l.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  private void tap(float x, float y) {
    touch(ACTION_DOWN, y, x);
    touch(ACTION_UP, y, x);
    r.frames(2);
  }

  /**
   * Ids are looked up by name at run time rather than through the generated R class.
   */
  private <T extends View> T view(View in, String id) {
    return in.findViewById(l.getResources().getIdentifier(id, "id", l.getContext().getPackageName()));
  }

  private void click(View in, String id) {
    view(in, id).performClick();
    r.frames(2);
  }

  private ListView sideList() {
    return view(bar.getMenuView(), "dbp_menubar_side_list");
  }

  private void pick(int row) {
    ListView list = sideList();
    // The row view comes from the adapter so the click carries a real view for that position.
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    r.frames(2);
  }

  @Test
  public void touchesReachTheCoreTapsToggleTheBarBackStopsVideoOrAsksToQuit() throws Exception {
    open("pages=3", null);
    // Down at x 250, then up at x 50 on the same y: a 200 px swipe to the left, which moves
    // pageIndex from 0 to 1.
    touch(ACTION_DOWN, 200, 250);
    touch(ACTION_MOVE, 200, 150);
    touch(ACTION_UP, 200, 50);
    r.frames(2);
    assertEquals(1, CoreLib.pageIndex()); // the core's swipe turned the page
    tap(200, 200);
    assertTrue(bar.getToolbarOpen());
    assertEquals(View.VISIBLE, bar.getDim().getVisibility());
    tap(200, 200); // lands on the dim
    assertFalse(bar.getToolbarOpen());
    assertEquals(View.GONE, bar.getDim().getVisibility());

    // Started directly, with no frames, so the next back key meets a playing video.
    VideoManager.activate(7, "clip.mp4", false, false, 0);
    r.a().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(ShadowCoreLib.calls().contains("notifyVideoStoppedById:7"));
    // The first back only stops the video; the quit dialog needs a second back.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    r.a().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Do you really want to quit?", shadowOf(quit).getMessage().toString());
    quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    r.frames(1);
    assertTrue(r.a().isFinishing());
  }

  @Test
  public void twoFingerDragMovesTheBarOnlyBetweenShutAndTheSidePanelWidth() throws Exception {
    open("pages=2", null);
    int side = bar.getToolbarSideWidth();
    touch(ACTION_DOWN, 200, 10);
    // The index shift marks this event as the second pointer (index 1) going down.
    touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 200, 10, 30);
    // The asserted offsets match the first finger's x held between 0 and the side width: x of side
    // plus 50 gives side, x of 0 gives 0, and x of three quarters of side gives that same value.
    touch(ACTION_MOVE, 200, 10 + side + 40, 30 + side + 40);
    assertTrue(bar.getToolbarOpen());
    assertEquals(side, bar.getToolbarDX());
    touch(ACTION_MOVE, 200, 0, 20);
    assertEquals(0, bar.getToolbarDX());
    touch(ACTION_MOVE, 200, side * 3 / 4, side * 3 / 4 + 20);
    assertEquals(side * 3 / 4, bar.getToolbarDX());
    touch(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 200, side * 3 / 4, side * 3 / 4 + 20);
    touch(ACTION_UP, 200, side * 3 / 4);
    // Twelve 20 ms frames give the settle animation 240 ms to finish.
    r.frames(12); // past the middle: the side panel settles open
    assertEquals(side, bar.getToolbarDX());
    assertTrue(bar.getToolbarSideOpen());

    bar.setToolbarClose(false);
    touch(ACTION_DOWN, 200, 10);
    touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 200, 10, 30);
    touch(ACTION_MOVE, 200, 10 + side / 4, 30 + side / 4);
    touch(ACTION_UP, 200, 10 + side / 4);
    // A quarter of the width is short of the middle, so the panel closes back to 0 while the bar
    // itself stays open.
    r.frames(12); // short of the middle: the panel settles shut, the bar stays
    assertEquals(0, bar.getToolbarDX());
    assertFalse(bar.getToolbarSideOpen());
    assertTrue(bar.getToolbarOpen());
  }

  @Test
  public void twoFingersOnTheOpenBarsStripBelowItsButtonsDragItOutOrShut() throws Exception {
    open("pages=2", null);
    bar.setToolbarOpen(false);
    r.frames(2); // the dim shows
    // 20 px above the display's bottom lies the strip under the open bar's buttons.
    float y = (float) MTopLayout.getDisplayHeight() - 20, side = bar.getToolbarSideWidth();
    // First from x 5 out to the side width, which opens the panel; then from side plus 5 back to
    // 0, which shuts the whole bar.
    for (float[] to : new float[][] {{5, side}, {side + 5, 0}}) {
      touch(ACTION_DOWN, y, to[0]);
      touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), y, to[0], to[0] + 20);
      touch(ACTION_MOVE, y, to[1], to[1] + 20);
      touch(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), y, to[1], to[1] + 20);
      touch(ACTION_UP, y, to[1]);
      r.frames(12);
      assertEquals(to[1] > 0, bar.getToolbarSideOpen()); // out: the side panel; to the edge: the bar shuts
      assertEquals(to[1] > 0, bar.getToolbarOpen());
    }
  }

  @Test
  public void bookmarkButtonFollowsTheCoresBookmarkMessages() throws Exception {
    open("pages=2", null);
    List<Boolean> changes = new ArrayList<>();
    // Records only the on/off flag of each change, so the list shows the order of toggles.
    l.setOnBookmarkChangeListener((article, scene, on) -> changes.add(on));
    bar.ClickEmptySpace();
    View mark = view(bar.getMenuView(), "dbp_menubar_bookmark");
    String on = "dbp_button_bookmark_on";
    click(bar.getMenuView(), "dbp_menubar_bookmark");
    assertEquals(List.of(true), changes);
    // The button's background is checked by the resource it was made from.
    assertEquals(on, l.getResources().getResourceEntryName(shadowOf(mark.getBackground()).getCreatedFromResId()));
    click(bar.getMenuView(), "dbp_menubar_bookmark_list");
    assertEquals(1, sideList().getCount());
    click(bar.getMenuView(), "dbp_menubar_bookmark");
    assertEquals(List.of(true, false), changes);
    assertEquals("dbp_button", l.getResources().getResourceEntryName(shadowOf(mark.getBackground()).getCreatedFromResId()));
  }

  @Test
  public void firstRedrawRestoresThePageThenSearchContentsAndThumbnailsGoThere() throws Exception {
    // Two articles of two pages; the options restore article 1 page 0, which is index 2 after
    // article 0's two pages.
    open("pages=2,2\ntext.1.1=the white whale\n", "{\"article\":1,\"page\":0}\n");
    assertEquals(2, CoreLib.pageIndex());
    bar.ClickEmptySpace();
    click(bar.getMenuView(), "dbp_menubar_search");
    // Search is case-insensitive: "WHALE" finds the text of article 1 page 1, index 3.
    bar.getSearchEditText().setText("WHALE");
    click(bar.getMenuView(), "dbp_menubar_search_button");
    assertEquals(1, sideList().getCount());
    pick(0);
    assertEquals(3, CoreLib.pageIndex());
    assertFalse(bar.getToolbarOpen());

    bar.ClickEmptySpace();
    click(bar.getMenuView(), "dbp_menubar_contents");
    // Contents lists one row per article; row 0 goes back to index 0.
    assertEquals(2, sideList().getCount());
    pick(0);
    assertEquals(0, CoreLib.pageIndex());

    bar.ClickEmptySpace();
    click(bar.getMenuView(), "dbp_menubar_thumbnail");
    View strip = MTopLayout.getThumbnailModeView().getThumbnailView();
    assertEquals(View.VISIBLE, strip.getVisibility());
    ((android.view.ViewGroup) view(strip, "dbp_thumbnail_list")).getChildAt(3).performClick();
    assertEquals(3, CoreLib.pageIndex());
    assertEquals(View.GONE, strip.getVisibility());
  }

  @Test
  public void selectionBarSavesMemosThroughTheCoreAndSearchesTheSelection() throws Exception {
    open("pages=2\ntext.0.1=call me Ishmael\n", null);
    TextSelectHandlerBarView select = l.getTextSelectHandlerBarView();
    // The core reports a selection with its text and box, which opens the selection bar.
    ShadowCoreLib.core("select:text=Ishmael;x=40;y=60;width=50;height=12");
    r.frames(2);
    assertTrue(select.getTextSelectbarOpen());
    tap(200, 200); // a tap while selecting leaves the tool bar shut
    assertFalse(bar.getToolbarOpen());
    click(select.getTextSelectbar(), "dbp_select_memo");
    assertEquals(View.VISIBLE, select.getMemoDialog().getVisibility());
    ((TextView) view(select.getMemoDialog(), "dbp_memo_edit")).setText("a name");
    // Down at y 300 and up at y 400, both at x 300, so the touch lands beside the memo editor.
    touch(ACTION_DOWN, 300, 300); // a touch beside the editor saves and closes it
    touch(ACTION_UP, 400, 300);
    assertTrue(ShadowCoreLib.calls().contains("setMemo:a name"));
    assertEquals(View.GONE, select.getMemoDialog().getVisibility());
    bar.ClickEmptySpace();
    click(bar.getMenuView(), "dbp_menubar_memo_list");
    // The memo row joins the page (text.0.1 shows as p.1), the selected text and the memo.
    assertEquals("p.1: Ishmael : a name", sideList().getAdapter().getItem(0));
    // The bar is shut and frames run so the second selection starts from a closed tool bar.
    bar.setToolbarClose(false);
    r.frames(2);

    ShadowCoreLib.core("select:text=Ishmael;x=40;y=60;width=50;height=12");
    r.frames(2);
    // Search from the selection closes its bar, opens the search side menu with the selected text
    // already typed, and gives one result.
    click(select.getTextSelectbar(), "dbp_select_search");
    assertFalse(select.getTextSelectbarOpen());
    assertEquals(MenuBarView.SELECT_SIDE_MENU.SEARCH, bar.getCurentSideMenu());
    assertTrue(bar.getToolbarSideOpen());
    assertEquals("Ishmael", bar.getSearchEditText().getText().toString());
    assertEquals(1, sideList().getCount());
  }
}
