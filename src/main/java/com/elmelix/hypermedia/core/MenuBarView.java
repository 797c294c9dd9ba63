package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The reader's tool bar and its side panel. The menu view is the side panel with the tool bar on
 * its right; MTopLayout places it at getToolbarDX() - getToolbarSideWidth() every frame, so with
 * the offset 0 only the tool bar shows at the left edge and with the offset at the side panel's
 * width the whole panel is out. A tap on empty space opens and closes the bar; a drag (two
 * fingers) moves the offset and, on release, the panel settles open or shut (at the edge the bar
 * shuts). Behind an open bar lies a dim view; a touch on it closes the bar, one on the bar's strip
 * is MTopLayout's.
 */
public class MenuBarView {

  public enum SELECT_SIDE_MENU {
    SEARCH, CONTENTS, BOOKMARK, MEMO
  }

  private Activity mActivity;
  private MTopLayout mTopLayout;
  private Handler mHandler = new Handler();

  private View mDim;
  private View mMenuView;
  private TextView mSideTitle;
  private View mSearchBar;
  private EditText mSearchEditText;
  private TextView mSideEmpty;
  private Button mBookmarkButton;
  private ArrayAdapter<String> mSideAdapter;
  private ArrayList<Runnable> mSideActions = new ArrayList<Runnable>();

  private boolean mToolbarOpen = false;
  private boolean mToolbarSideOpen = false;
  private int mToolbarDX = 0;
  private SELECT_SIDE_MENU mCurentSideMenu = SELECT_SIDE_MENU.CONTENTS;
  private int mSearchCount = 0;

  // one step of the panel settling after a drag, toward whichever end is nearer
  private Runnable mRunnableToolbarSide = new Runnable() {
    @Override
    public void run() {
      if (mToolbarDX == 0) { // released at the edge: the bar goes
        setToolbarClose(true);
        return;
      }
      int sideWidth = getToolbarSideWidth();
      // Settles open only past half the width: with a width of 400, a release at exactly 200 goes
      // shut.
      int target = mToolbarDX * 2 > sideWidth ? sideWidth : 0;
      // With at least a 1 px step the loop always ends; with 1/8 of the width per 16 ms frame it
      // takes about eight frames. With a width of 400 and a release at 250 it goes 300, 350, 400.
      int step = Math.max(1, sideWidth / 8);
      if (mToolbarDX < target)
        mToolbarDX = Math.min(target, mToolbarDX + step);
      else
        mToolbarDX = Math.max(target, mToolbarDX - step);
      if (mToolbarDX != target) {
        // Posted on the menu view, so mMenuView.removeCallbacks(mRunnableToolbarSide) cancels a
        // settle in progress.
        mMenuView.postDelayed(this, 16);
        return;
      }
      // The panel counts as open only once it has fully arrived.
      mToolbarSideOpen = target > 0;
      if (!mToolbarSideOpen)
        closeSearchKeyboard();
    }
  };

  // the dim shows once the touch that opened the bar is over, so its release does not close it
  private Runnable mShowDim = new Runnable() {
    @Override
    public void run() {
      if (mToolbarOpen) {
        mDim.setVisibility(View.VISIBLE);
        mDim.bringToFront();
        mMenuView.bringToFront();
      }
    }
  };

  public MenuBarView(Activity activity, MTopLayout topLayout) {
    mActivity = activity;
    mTopLayout = topLayout;

    mDim = new View(activity) {
      // a touch that starts on the tool bar's strip (outside its buttons) goes on to MTopLayout, which drags the bar
      @Override
      public boolean onTouchEvent(MotionEvent e) {
        // Refusing the ACTION_DOWN means the dim gets no further events of that gesture, so it can
        // never produce a click that would close the bar.
        return (e.getActionMasked() != MotionEvent.ACTION_DOWN || e.getX() < mToolbarDX || e.getX() >= mToolbarDX + getToolbarWidth())
            && super.onTouchEvent(e);
      }
    };
    // 0x99 alpha dims the page to about 60% black.
    mDim.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
    mDim.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ClickEmptySpace();
      }
    });

    mMenuView = LayoutInflater.from(activity).inflate(id("dbp_menubar", "layout"), null);
    mSideTitle = (TextView) mMenuView.findViewById(id("dbp_menubar_side_title", "id"));
    mSearchBar = mMenuView.findViewById(id("dbp_menubar_search_bar", "id"));
    mSearchEditText = (EditText) mMenuView.findViewById(id("dbp_menubar_search_edit", "id"));
    mSideEmpty = (TextView) mMenuView.findViewById(id("dbp_menubar_side_empty", "id"));
    mSideAdapter = new ArrayAdapter<String>(activity, id("dbp_side_item", "layout"));
    ListView sideList = (ListView) mMenuView.findViewById(id("dbp_menubar_side_list", "id"));
    sideList.setAdapter(mSideAdapter);
    sideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // The action list and the adapter are filled and cleared together in addSideItem and
        // showSideMenu, so the positions match one to one.
        mSideActions.get(position).run();
        setToolbarClose(true);
      }
    });

    mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          menubarTextSearch();
          return true;
        }
        return false;
      }
    });
    button("dbp_menubar_search_button", new Runnable() {
      public void run() {
        menubarTextSearch();
      }
    });

    button("dbp_menubar_home", new Runnable() {
      public void run() {
        CoreLib.onClickHome();
        setToolbarClose(true);
      }
    });
    // Kept so bookmarkImageChanged can restyle it later.
    mBookmarkButton = button("dbp_menubar_bookmark", new Runnable() {
      public void run() {
        // the core answers with __bookmarkon / __bookmarkoff, which change this button
        CoreLib.onClickBookmark();
      }
    });
    button("dbp_menubar_thumbnail", new Runnable() {
      public void run() {
        ThumbnailModeView thumbnails = MTopLayout.getThumbnailModeView();
        if (thumbnails != null) {
          // Closes without sliding, so the strip shows at once over a screen with no bar.
          setToolbarClose(false);
          thumbnails.getThumbnailView().setVisibility(View.VISIBLE);
          thumbnails.getThumbnailView().bringToFront();
        }
      }
    });
    sideMenuButton("dbp_menubar_contents", SELECT_SIDE_MENU.CONTENTS);
    sideMenuButton("dbp_menubar_bookmark_list", SELECT_SIDE_MENU.BOOKMARK);
    sideMenuButton("dbp_menubar_memo_list", SELECT_SIDE_MENU.MEMO);
    sideMenuButton("dbp_menubar_search", SELECT_SIDE_MENU.SEARCH);
  }

  private int id(String name, String type) {
    return mActivity.getResources().getIdentifier(name, type, mActivity.getPackageName());
  }

  private Button button(String name, final Runnable action) {
    Button button = (Button) mMenuView.findViewById(id(name, "id"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        action.run();
      }
    });
    return button;
  }

  /** A panel button opens its panel, or closes the panel when it is the one already out. */
  private void sideMenuButton(String name, final SELECT_SIDE_MENU menu) {
    button(name, new Runnable() {
      public void run() {
        if (mToolbarSideOpen && mCurentSideMenu == menu) {
          // Stops a settle still running, so it cannot drag the panel back out after this close.
          mMenuView.removeCallbacks(mRunnableToolbarSide);
          // Shuts the panel at once, with no animation; the tool bar itself stays open.
          mToolbarDX = 0;
          mToolbarSideOpen = false;
          closeSearchKeyboard();
        } else {
          setCurentSideMenu(menu);
          setToolbarSideOpen();
        }
      }
    });
  }

  /** Adds the dim and the menu view to the layout, both hidden. */
  public void init() {
    mDim.setVisibility(View.GONE);
    mMenuView.setVisibility(View.INVISIBLE);
    mTopLayout.addView(mDim);
    mTopLayout.addView(mMenuView);
  }

  public void ClickEmptySpace() {
    if (mToolbarOpen)
      setToolbarClose(true);
    else
      setToolbarOpen(true);
  }

  /** Opens the tool bar (side panel shut); slide: it slides in from the left edge. */
  public void setToolbarOpen(boolean slide) {
    // Cancelling the close animation also drops its end action, so hideMenuView cannot hide the
    // bar that is being opened.
    mMenuView.removeCallbacks(mRunnableToolbarSide);
    mMenuView.animate().cancel();
    mToolbarOpen = true;
    mToolbarSideOpen = false;
    // Every open starts with only the tool bar showing.
    mToolbarDX = 0;
    showSideMenu();
    // The dim covers the whole display.
    MTopLayout.positionView(mDim, 0, 0, (int) MTopLayout.getDisplayWidth(), (int) MTopLayout.getDisplayHeight());
    mMenuView.setVisibility(View.VISIBLE);
    mMenuView.bringToFront();
    if (slide) {
      // Starts one tool bar width to the left, which puts it just off screen.
      mMenuView.setTranslationX(-getToolbarWidth());
      mMenuView.animate().translationX(0).setDuration(200);
    } else {
      mMenuView.setTranslationX(0);
    }
    mHandler.post(mShowDim);
  }

  /** Closes the tool bar and its panel; slide: it slides out to the left. */
  public void setToolbarClose(boolean slide) {
    mMenuView.removeCallbacks(mRunnableToolbarSide);
    // A dim still pending from the open must not show after the close.
    mHandler.removeCallbacks(mShowDim);
    mMenuView.animate().cancel();
    mToolbarOpen = false;
    mToolbarSideOpen = false;
    closeSearchKeyboard();
    mDim.setVisibility(View.GONE);
    if (slide) {
      // The view's right edge sits at mToolbarDX + the tool bar width, so moving left by that much
      // takes the visible part fully off screen.
      mMenuView.animate().translationX(-(mToolbarDX + getToolbarWidth())).setDuration(200).withEndAction(new Runnable() {
        @Override
        public void run() {
          hideMenuView();
        }
      });
    } else {
      hideMenuView();
    }
  }

  private void hideMenuView() {
    mMenuView.setVisibility(View.INVISIBLE);
    // Resets translation and offset so the next open starts from the edge.
    mMenuView.setTranslationX(0);
    mToolbarDX = 0;
  }

  public boolean getToolbarOpen() {
    return mToolbarOpen;
  }

  public int getToolbarDX() {
    return mToolbarDX;
  }

  public void setToolbarDX(int dx) {
    mToolbarDX = dx;
  }

  /** Width of the tool bar itself. */
  public int getToolbarWidth() {
    return mActivity.getResources().getDimensionPixelSize(id("dbp_toolbar_width", "dimen"));
  }

  /** Width of the side panel, the farthest the tool bar moves: what the screen leaves of it. */
  public int getToolbarSideWidth() {
    int sideWidth = mActivity.getResources().getDimensionPixelSize(id("dbp_toolbar_side_width", "dimen"));
    // Example: on an 800 px display with an 80 px bar, a 900 px panel is cut to 720. When the bar
    // alone fills the screen, the dimen is kept.
    int room = (int) MTopLayout.getDisplayWidth() - getToolbarWidth();
    return room > 0 ? Math.min(sideWidth, room) : sideWidth;
  }

  /** Width of the whole menu view: side panel and tool bar. */
  public int getToolbarLayoutViewWidth() {
    return getToolbarSideWidth() + getToolbarWidth();
  }

  public Runnable getRunnableToolbarSide() {
    return mRunnableToolbarSide;
  }

  public void postToolbarSide(Runnable runnable) {
    // Goes through the menu view's queue, so the removeCallbacks calls on mMenuView can cancel
    // what is posted here.
    mMenuView.post(runnable);
  }

  public boolean getToolbarSideOpen() {
    return mToolbarSideOpen;
  }

  /** Brings the side panel of the current side menu out. */
  public void setToolbarSideOpen() {
    mMenuView.removeCallbacks(mRunnableToolbarSide);
    showSideMenu();
    // Jumps straight to fully open, with no settling animation.
    mToolbarDX = getToolbarSideWidth();
    mToolbarSideOpen = true;
  }

  public SELECT_SIDE_MENU getCurentSideMenu() {
    return mCurentSideMenu;
  }

  public void setCurentSideMenu(SELECT_SIDE_MENU menu) {
    mCurentSideMenu = menu;
  }

  public View getDim() {
    return mDim;
  }

  public View getMenuView() {
    return mMenuView;
  }

  public EditText getSearchEditText() {
    return mSearchEditText;
  }

  /** The bookmark button's two looks: the page is bookmarked or not. */
  public void bookmarkImageChanged(boolean hasBookmark) {
    mBookmarkButton.setBackgroundResource(id(hasBookmark ? "dbp_button_bookmark_on" : "dbp_button", "drawable"));
  }

  public void closeSearchKeyboard() {
    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    mSearchEditText.clearFocus();
  }

  /** Searches the book for the search box's text and lists the hits. */
  public void menubarTextSearch() {
    // The hit count is kept; the SEARCH list reads that many hits from the core each time it is
    // shown.
    mSearchCount = CoreLib.search(mSearchEditText.getText().toString());
    closeSearchKeyboard();
    // Another panel is left as it is; the hits show when the search panel is next opened.
    if (mCurentSideMenu == SELECT_SIDE_MENU.SEARCH)
      showSideMenu();
  }

  /** Fills the side panel with the current side menu's list, read from the core. */
  private void showSideMenu() {
    // Both lists are rebuilt from the core on every show, so they reflect its current state.
    mSideAdapter.clear();
    mSideActions.clear();
    mSearchBar.setVisibility(mCurentSideMenu == SELECT_SIDE_MENU.SEARCH ? View.VISIBLE : View.GONE);
    switch (mCurentSideMenu) {
      case CONTENTS: {
        mSideTitle.setText(id("dbp_side_contents", "string"));
        int count = CoreLib.getContentsListDataInit();
        for (int i = 0; i < count; i++) {
          final ContentsListData data = CoreLib.getContentsListData(new ContentsListData(), i);
          addSideItem(data.pageIndex, data.title, new Runnable() {
            public void run() {
              // Contents entries always go to the article's first scene.
              CoreLib.magazineDocumentTemplateSceneChangeTo(data.articleIndex, 0);
            }
          });
        }
        break;
      }
      case BOOKMARK: {
        mSideTitle.setText(id("dbp_side_bookmarks", "string"));
        int count = CoreLib.getBookmarksListDataInit();
        for (int i = 0; i < count; i++) {
          final BookmarkListData data = CoreLib.getBookmarksListData(new BookmarkListData(), i);
          addSideItem(data.pageIndex, data.title, new Runnable() {
            public void run() {
              CoreLib.magazineDocumentTemplateSceneChangeTo(data.articleIndex, data.sceneIndex);
            }
          });
        }
        break;
      }
      case MEMO: {
        mSideTitle.setText(id("dbp_side_memos", "string"));
        int count = CoreLib.getMemos();
        for (int i = 0; i < count; i++) {
          MemoListData data = CoreLib.getMemosListData(new MemoListData(), i);
          // The position in the memo list as it was when the panel was filled.
          final int index = i;
          // A memo with no text shows only the selected text; otherwise it shows "selected :
          // memo".
          addSideItem(data.pageIndex, data.memo.length() == 0 ? data.selectedText : data.selectedText + " : " + data.memo, new Runnable() {
            public void run() {
              CoreLib.gotoMemo(index);
            }
          });
        }
        break;
      }
      case SEARCH: {
        mSideTitle.setText(id("dbp_side_search", "string"));
        for (int i = 0; i < mSearchCount; i++) {
          final SearchListData data = CoreLib.getSearchsListData(new SearchListData(), i);
          // pageNum is shown + 1, just like pageIndex.
          addSideItem(data.pageNum, data.text, new Runnable() {
            public void run() {
              CoreLib.gotoSearch(data.pageNum, data.index);
            }
          });
        }
        break;
      }
    }
    // The empty notice shows only when no entry was added.
    mSideEmpty.setVisibility(mSideActions.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private void addSideItem(int pageIndex, String text, Runnable action) {
    // Pages are shown one-based: pageIndex 0 appears as page 1.
    mSideAdapter.add(mActivity.getString(id("dbp_side_item", "string"), pageIndex + 1, text));
    mSideActions.add(action);
  }
}
