package cn.pelnevo;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type {@link GlideRequests} keeps as its request options, as Glide's generated API
 * declares it.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
