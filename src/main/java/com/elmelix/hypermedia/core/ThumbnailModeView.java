package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-screen strip with a thumbnail of every page (the core names their files); a tap on one
 * goes to that page and hides the strip. MTopLayout builds it at the first redraw and keeps it
 * over the whole screen; the tool bar's thumbnail button shows it.
 */
public class ThumbnailModeView {

  private Activity mActivity;
  private MTopLayout mTopLayout;
  private View mThumbnailView;
  private LinearLayout mThumbnailList;

  public ThumbnailModeView(Activity activity, MTopLayout topLayout) {
    mActivity = activity;
    mTopLayout = topLayout;
  }

  private int id(String name, String type) {
    return mActivity.getResources().getIdentifier(name, type, mActivity.getPackageName());
  }

  /** Builds the strip for the pages of the loaded book and adds it, hidden, to the layout. */
  public void init() {
    mThumbnailView = LayoutInflater.from(mActivity).inflate(id("dbp_thumbnail_mode", "layout"), null);
    mThumbnailList = (LinearLayout) mThumbnailView.findViewById(id("dbp_thumbnail_list", "id"));

    CoreLib.initThumbFileName();
    int width = mActivity.getResources().getDimensionPixelSize(id("dbp_thumbnail_width", "dimen"));
    ContentInfo contentInfo = mTopLayout.getContentInfo();
    // Keeps the content's aspect ratio in integer math: width 200 with 768x1024 content gives 266.
    // Expects a non-zero content width.
    int height = width * contentInfo.getHeight() / contentInfo.getWidth();
    int total = CoreLib.pageTotal();
    for (int i = 0; i < total; i++) {
      mThumbnailList.addView(thumbnail(i, width, height));
    }

    mThumbnailView.setVisibility(View.GONE);
    mTopLayout.addView(mThumbnailView);
  }

  private View thumbnail(final int page, int width, int height) {
    LinearLayout item = new LinearLayout(mActivity);
    item.setOrientation(LinearLayout.VERTICAL);
    item.setGravity(Gravity.CENTER_HORIZONTAL);
    item.setPadding(6, 6, 6, 6);

    ImageView image = new ImageView(mActivity);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // a page with no thumbnail file shows a plain slate box
    image.setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
    String path = CoreLib.getThumbFileName(page);
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    // On a failed read of a "dbr" file, the file goes to CoreLib.thumbailDecode and is read again.
    // A bitmap still null leaves the slate box.
    if (bitmap == null && path.endsWith("dbr")) {
      CoreLib.thumbailDecode(path);
      bitmap = BitmapFactory.decodeFile(path);
    }
    image.setImageBitmap(bitmap);
    item.addView(image, new LinearLayout.LayoutParams(width, height));

    TextView number = new TextView(mActivity);
    // Labels are one-based.
    number.setText(String.valueOf(page + 1));
    number.setTextColor(Color.WHITE);
    number.setGravity(Gravity.CENTER);
    item.addView(number);

    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToPage(page);
        mThumbnailView.setVisibility(View.GONE);
      }
    });
    return item;
  }

  /** Turns a page number over the whole book into the article and scene the core goes to. */
  private void goToPage(int page) {
    int article = 0;
    int scene = page;
    // Walks the articles, subtracting each one's page count; the last article takes any remainder.
    // With articles of 3, 5 and 4 pages, page 6 is article 1, scene 3.
    while (article < CoreLib.getMagazineDocumentTemplateTotalArticles() - 1
        && scene >= CoreLib.getMagazineDocumentTemplateArticlePages(article)) {
      scene -= CoreLib.getMagazineDocumentTemplateArticlePages(article);
      article++;
    }
    CoreLib.magazineDocumentTemplateSceneChangeTo(article, scene);
  }

  public View getThumbnailView() {
    return mThumbnailView;
  }
}
