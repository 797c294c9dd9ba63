/*
 * Shows a full-frame splash advert over an MTopLayout, tracing this path: inflate a layout looked
 * up by name, pick a horizontal or vertical image from the content orientation, open a web page on
 * tap, and count down once per second. When the countdown reaches 1, it asks the layout to show
 * its GL content and fades itself out. Once the fade ends, it calls the layout's dismissAdvert.
 * The handler, the runnable and the countDown field are the shared state that drive this timing.
 */
package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 	@Description	静态广告视图工具类
 * 	@ClassName		AdvertView
 */
public class AdvertView extends FrameLayout {

	private ImageView advertImageView;
	private Activity mActivity;
	private TextView countDownTextView;
	/**
	 * Seconds left on the countdown label; the runnable lowers it once per tick and stops at 0.
	 */
	private int countDown = 5;
	private MTopLayout mtopLayout;

	/**
	 * 构造方法
	 * @param context	上下文环境
	 * @param topLayout	继承TopLayout的类
	 */
	AdvertView(Context context, MTopLayout topLayout) {
		super(context);
		// The cast throws ClassCastException unless the context is an Activity, which is needed
		// later to start the browser intent.
		this.mActivity = (Activity)context;
		this.mtopLayout = topLayout;
		initView();
		// Field initializers have already run here, so the handler and runnable exist; the first
		// tick comes one second after construction.
		countDownHandler.postDelayed(countDownRunnable, 1000);
	}

	/**
	 * Bound to the looper of the thread that builds the view; only a sent message, not the posted
	 * runnable, reaches handleMessage and starts the fade at once.
	 */
	Handler countDownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			startAlphaAnimation();
			super.handleMessage(msg);
		}
	};

	Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			// Trace from 5: ticks at seconds 1 to 4 lower it to 1, the fifth tick shows the GL
			// content and starts the fade, and the sixth tick finds 0 and stops.
			if (countDown == 1) {
				mtopLayout.showGLContent();
				startAlphaAnimation();
			} else if (countDown == 0) {
				return;
			}
			// The fade tick also reschedules, so one more tick runs to reach 0 and end the loop.
			countDownHandler.postDelayed(this, 1000);
			countDown--;
			countDownTextView.setText(String.valueOf(countDown));
		}
	};

	private void initView() {
		// The layout, views and images are looked up by name in the host app's package, so those
		// resources must exist there.
		LayoutInflater.from(mActivity).inflate(this.getResources()
				.getIdentifier("dbp_advert", "layout", mActivity.getPackageName()), this, true);
		advertImageView = (ImageView) this.findViewById(this.getResources()
				.getIdentifier("imageView_advert", "id", mActivity.getPackageName()));
		countDownTextView = (TextView) this.findViewById(this.getResources()
				.getIdentifier("textView_advert_countdown", "id", mActivity.getPackageName()));

		switch (mtopLayout.getContentInfo().getOrientation()) {
		case 0: // 横屏
			advertImageView.setBackgroundResource(getResources().getIdentifier("dbp_advert_horizontal", "drawable", mActivity.getPackageName()));
			break;
		case 1: // 竖屏
			advertImageView.setBackgroundResource(getResources().getIdentifier("dbp_advert_vertical", "drawable", mActivity.getPackageName()));
			break;
		case 2: // 跟随屏幕，按内容宽高决定
			// Equal width and height fall through to the horizontal image; for example, content of
			// 720 by 1280 picks the vertical one.
			if (mtopLayout.getContentWidth() < mtopLayout.getContentHeight()){
				advertImageView.setBackgroundResource(getResources().getIdentifier("dbp_advert_vertical", "drawable", mActivity.getPackageName()));
			}
			else {
				advertImageView.setBackgroundResource(getResources().getIdentifier("dbp_advert_horizontal", "drawable", mActivity.getPackageName()));
			}
			break;
		// Any other orientation leaves the image without a background.
		default:
			break;
		}

		advertImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("https://www.bookstore.example");
				intent.setData(content_url);
				mActivity.startActivity(intent);
			}
		});
	}

	private void startAlphaAnimation() {
		// Fades from opaque to transparent over 800 ms; fill-after keeps the view transparent once
		// the fade ends, when onAnimationEnd asks the layout to dismiss the advert.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setDuration(800);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mtopLayout.dismissAdvert();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
		this.setAnimation(alphaAnimation);
		alphaAnimation.startNow();
	}

}
