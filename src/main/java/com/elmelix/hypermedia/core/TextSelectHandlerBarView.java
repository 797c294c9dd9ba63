package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The bar over text the reader selected (highlight, memo, search, delete) and the memo editor.
 * The core asks for the bar (MTopLayout calls showSelectBar); the positions of the selection come
 * from the core in drawing coordinates, which start at the content's origin on the screen.
 */
public class TextSelectHandlerBarView {

  private Activity mActivity;
  private MTopLayout mTopLayout;

  private View mTextSelectbar;
  private boolean mTextSelectbarOpen = false;
  private Button mDeleteButton;

  private View mMemoDialog;
  private LinearLayout mEditTextMemoDialog;
  private EditText mMemoEditText;
  // the memo being edited was saved before (else an empty one is dropped)
  private boolean mMemoExists = false;
  private int mMemoX = 0;
  private int mMemoY = 0;

  public TextSelectHandlerBarView(Activity activity, MTopLayout topLayout) {
    mActivity = activity;
    mTopLayout = topLayout;
  }

  private int id(String name, String type) {
    return mActivity.getResources().getIdentifier(name, type, mActivity.getPackageName());
  }

  private Button button(String name, View.OnClickListener listener) {
    Button button = (Button) mTextSelectbar.findViewById(id(name, "id"));
    button.setOnClickListener(listener);
    return button;
  }

  /** Builds the bar and the editor and adds both, hidden, to the layout. */
  public void init() {
    LayoutInflater inflater = LayoutInflater.from(mActivity);
    mTextSelectbar = inflater.inflate(id("dbp_text_select_bar", "layout"), null);
    mMemoDialog = inflater.inflate(id("dbp_memo_dialog", "layout"), null);
    mEditTextMemoDialog = (LinearLayout) mMemoDialog.findViewById(id("dbp_memo_edit_container", "id"));
    mMemoEditText = (EditText) mMemoDialog.findViewById(id("dbp_memo_edit", "id"));

    button("dbp_select_highlight", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The selection is dropped after the highlight is made, and the bar closes with it.
        CoreLib.setHighlight(0, CoreLib.getSelectedTextPosX(), CoreLib.getSelectedTextPosY(), 0);
        CoreLib.clearTextSelect();
        closeSelectBar();
      }
    });
    button("dbp_select_memo", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMemoDialog();
      }
    });
    button("dbp_select_search", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mTopLayout.searchSideMenuOpen();
      }
    });
    mDeleteButton = button("dbp_select_delete", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Refreshes isSelectedMemo in the shared SupportInfo first, so delete removes a memo or a
        // highlight according to what is selected now.
        CoreLib.frontMemosCheck(mTopLayout.getSupportInfo());
        if (mTopLayout.getSupportInfo().isSelectedMemo)
          CoreLib.deleteMemo();
        else
          CoreLib.removeHighlight();
        CoreLib.clearTextSelect();
        closeSelectBar();
      }
    });

    mTextSelectbar.setVisibility(View.GONE);
    mMemoDialog.setVisibility(View.GONE);
    mTopLayout.addView(mTextSelectbar);
    mTopLayout.addView(mMemoDialog);
  }

  public View getTextSelectbar() {
    return mTextSelectbar;
  }

  public boolean getTextSelectbarOpen() {
    return mTextSelectbarOpen;
  }

  /** Shows the bar above the selection, or below it when there is no room above. */
  public void showSelectBar() {
    // Drawing coordinates start at the centred content's corner: on a 1080-wide display with
    // 960-wide content, shiftX is 60.
    int shiftX = (int) ((MTopLayout.getDisplayWidth() - MTopLayout.getContentWidth()) / 2);
    int shiftY = (int) ((MTopLayout.getDisplayHeight() - MTopLayout.getContentHeight()) / 2);
    int width = mActivity.getResources().getDimensionPixelSize(id("dbp_select_bar_width", "dimen"));
    int height = mActivity.getResources().getDimensionPixelSize(id("dbp_select_bar_height", "dimen"));
    int x = CoreLib.getSelectedTextPosX() + shiftX;
    int y = CoreLib.getSelectedTextPosY() + shiftY - height;
    // When there is no room above the top of the display, the bar goes under the selection's
    // bottom.
    if (y < 0)
      y = CoreLib.getSelectedTextBottomPosY() + shiftY;
    // Clamped so the whole bar stays within the display width.
    x = Math.max(0, Math.min(x, (int) MTopLayout.getDisplayWidth() - width));
    MTopLayout.positionView(mTextSelectbar, x, y, width, height);
    // Enables delete only when the core reports a memo or highlight under the selection.
    setDeleteEnabled(CoreLib.checkSelectedMemos(false));
    mTextSelectbar.setVisibility(View.VISIBLE);
    mTextSelectbar.bringToFront();
    mTextSelectbarOpen = true;
  }

  public void closeSelectBar() {
    mTextSelectbar.setVisibility(View.GONE);
    mTextSelectbarOpen = false;
  }

  /** The delete button works only while a highlight or memo is selected. */
  public void setDeleteEnabled(boolean canDelete) {
    mDeleteButton.setEnabled(canDelete);
  }

  public View getMemoDialog() {
    return mMemoDialog;
  }

  public LinearLayout getEditTextMemoDialog() {
    return mEditTextMemoDialog;
  }

  /** Opens the editor on the selection's memo (empty for a new one), in the upper half. */
  private void openMemoDialog() {
    // Cleared first, so the text and exists flag of the last memo edited do not carry over.
    cleanMemoData();
    String selected = mTopLayout.getSupportInfo().strSelectedTextPart;
    int count = CoreLib.getMemos();
    for (int i = 0; i < count; i++) {
      MemoListData data = CoreLib.getMemosListData(new MemoListData(), i);
      // A memo on the current page with the same selected text is loaded; when several match, the
      // last one wins.
      if (data.pageIndex == CoreLib.pageIndex() && data.selectedText.equals(selected)) {
        mMemoEditText.setText(data.memo);
        mMemoExists = true;
      }
    }
    // The memo is anchored at the selection's bottom, taken before the bar closes.
    mMemoX = CoreLib.getSelectedTextBottomPosX();
    mMemoY = CoreLib.getSelectedTextBottomPosY();
    closeSelectBar();

    int displayWidth = (int) MTopLayout.getDisplayWidth();
    int displayHeight = (int) MTopLayout.getDisplayHeight();
    // Margins of 10%, 80% wide and 40% high: on 1000x2000 it sits at (100, 200), sized 800x800.
    MTopLayout.positionView(mMemoDialog, displayWidth / 10, displayHeight / 10, displayWidth * 8 / 10, displayHeight * 4 / 10);
    mMemoDialog.setVisibility(View.VISIBLE);
    mMemoDialog.bringToFront();
    mMemoEditText.requestFocus();
    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(mMemoEditText, InputMethodManager.SHOW_IMPLICIT);
  }

  /** Gives the edited memo to the core; a new memo left empty is dropped instead. */
  public void saveMemo() {
    String memo = mMemoEditText.getText().toString();
    // An edited memo left empty is still passed to setMemo; only a new empty one is dropped.
    if (memo.length() == 0 && !mMemoExists) {
      CoreLib.clearTempMemo();
      return;
    }
    // The anchor is in drawing coordinates, sent with the content size.
    CoreLib.setMemo(memo, (int) MTopLayout.getContentWidth(), (int) MTopLayout.getContentHeight(), mMemoX, mMemoY);
  }

  /**
   * Only hides the editor and keyboard; saving is saveMemo's job.
   */
  public void closeMemoDialog() {
    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mMemoEditText.getWindowToken(), 0);
    mMemoDialog.setVisibility(View.GONE);
  }

  /** Forgets the memo last edited. */
  public void cleanMemoData() {
    mMemoEditText.setText("");
    mMemoExists = false;
  }
}
