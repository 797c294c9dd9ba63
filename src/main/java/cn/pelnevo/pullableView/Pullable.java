package cn.pelnevo.pullableView;

/**
 * Pullable接口 用于给需要作为下啦的view设置接口。
 *
 */
public interface Pullable {
	/**
	 * 判断是否可以下拉
	 *
	 * @return true 表示可以下拉
	 */
	boolean canPullDown();

	/**
	 * 判断是否可以上拉
	 *
	 * @return true 表示可以上拉
	 */
	boolean canPullUp();

}
