package cn.pelnevo.pullableView;

/**
 * 监听下拉和上拉
 *
 */
public interface MyListener extends PullToRefreshLayout.OnRefreshListener {
	/**
	 * 监听下拉
	 *
	 * @param pullToRefreshLayout
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout);

	/**
	 * 监听上拉
	 *
	 * @param pullToRefreshLayout
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
}
