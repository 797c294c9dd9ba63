package cn.pelnevo.toolutils;

import android.content.Context;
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
        GlideRequests requests = (GlideRequests) Glide.with(context);
        requests.load(url)
                .apply(new RequestOptions().placeholder(placeholderRes).error(placeholderRes))
                .into(imageView);
    }
}
