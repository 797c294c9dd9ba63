package cn.pelnevo.toolutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import cn.pelnevo.GlideRequests;

/**
 * 图片加载(Glide, 通过本项目的 GlideRequests).
 */
public final class ImageLoaderUtil {

    private ImageLoaderUtil() {

    }

    /** 加载url的图片到imageView, 加载中和失败时显示placeholderRes. */
    public static void load(Context context, String url, int placeholderRes, ImageView imageView) {
        // The placeholder goes to Glide as a Drawable: Glide 4.8 loads a placeholder given as a
        // resource id through a class that needs the appcompat library, which this app lacks.
        Drawable placeholder = ContextCompat.getDrawable(context, placeholderRes);
        // The cast holds only while GeneratedRequestManagerFactory builds GlideRequests for
        // Glide.with(..); otherwise it throws ClassCastException.
        GlideRequests requests = (GlideRequests) Glide.with(context);
        requests.load(url)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder))
                .into(imageView);
    }
}
