/*
 * Loads one bookstore channel page by page. Each request posts the channel identifier, the page
 * number and the bound account's user name as JSON, and an answer with flag "1" is parsed into
 * categories followed by books. Page 1 replaces the grid's list and later pages are appended,
 * while loadedPage records the last page shown so that load-more asks for the next one. The first
 * page is requested when the view is built, again by refresh and again on pull-down, and the pull
 * layout is told the outcome when the request ends. Taps on books and categories go to the
 * listener.
 */
package cn.pelnevo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.pelnevo.activity.addsub.FolderCell;
import cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import cn.pelnevo.custom_control.AutoColumnGridLayout;
import cn.pelnevo.custom_control.BookStoreBookCell;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.pullableView.MyListener;
import cn.pelnevo.pullableView.PullToRefreshLayout;
import cn.pelnevo.toolutils.DebugLog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 书城的一个频道: 服务器返回的分类和图书(分页), 下拉刷新, 上拉加载下一页.
 */
public class BookStoreChannelFragment extends Fragment {
    private static final String TAG = BookStoreChannelFragment.class.getSimpleName();
    /**
     * Base address that BookSearchFragment also uses, adding its own path.
     */
    static final String API_URL = "https://api.bookstore.example/";

    public interface OnHandlerListener {
        void onBookClicked(Book book);

        void onCategoryClicked(BookCategory category);
    }

    private OnHandlerListener onHandlerListener;
    private String identifier;
    private LogonNetRespondBean bindAccount;
    /** 分类在前, 图书在后 */
    private final List<Object> dataSource = new ArrayList<Object>();
    private final NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();
    /** 已加载的页数 */
    private int loadedPage;

    public void setOnHandlerListener(OnHandlerListener onHandlerListener) {
        this.onHandlerListener = onHandlerListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        identifier = getArguments().getString("identifier");
        bindAccount = (LogonNetRespondBean) getArguments().getSerializable("bindAccount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.book_store_channel_fragment, container, false);
        AutoColumnGridLayout gridLayout = (AutoColumnGridLayout) rootView.findViewById(R.id.book_grid_layout);
        gridLayout.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while no listener is set.
                if (onHandlerListener == null) {
                    return;
                }
                if (v instanceof BookStoreBookCell) {
                    onHandlerListener.onBookClicked(((BookStoreBookCell) v).getBook());
                } else if (v instanceof FolderCell) {
                    onHandlerListener.onCategoryClicked(((FolderCell) v).getBookCategory());
                }
            }
        });
        gridLayout.setAdapter(adapter);
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(new MyListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                requestPage(1, pullToRefreshLayout);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // With 3 pages loaded, load-more requests page 4; loadedPage only moves on once
                // that page arrives with items.
                requestPage(loadedPage + 1, pullToRefreshLayout);
            }
        });
        // The initial load passes no pull layout, so nothing is notified when it ends.
        requestPage(1, null);
        return rootView;
    }

    /** 重新加载第一页. */
    public void refresh() {
        requestPage(1, null);
    }

    /**
     * 请求频道的一页; 第一页替换列表(分类和图书), 以后的页把图书加在后面.
     * pulled 为发起请求的下拉/上拉布局, 请求结束时通知它.
     */
    private void requestPage(final int page, final PullToRefreshLayout pulled) {
        try {
            JSONObject body = new JSONObject();
            body.put("identifier", identifier);
            body.put("page", page);
            body.put("user_name", bindAccount.getUser_name());
            RequestParams params = new RequestParams();
            params.addHeader("content-type", "application/json");
            params.setBodyEntity(new StringEntity(body.toString(), "utf-8"));
            new HttpUtils().send(HttpRequest.HttpMethod.POST, API_URL + getString(R.string.bookstore_channel_url), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // Any answer other than a parsed flag "1" page leaves FAIL here, so
                            // the pull layout still gets an outcome.
                            int result = PullToRefreshLayout.FAIL;
                            try {
                                JSONObject answer = new JSONObject(responseInfo.result);
                                // A flag other than "1" is logged with the server's msg and
                                // changes nothing on screen.
                                if ("1".equals(answer.optString("flag"))) {
                                    result = showPage(page, answer);
                                } else {
                                    DebugLog.e(TAG, "channel " + identifier + ": " + answer.optString("msg"));
                                }
                            } catch (JSONException e) {
                                DebugLog.e(TAG, "channel " + identifier + ": " + e);
                            }
                            finishPull(page, pulled, result);
                        }

                        @Override
                        public void onFailure(HttpException e, String msg) {
                            DebugLog.e(TAG, "channel " + identifier + ": " + msg);
                            if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                            // A network failure also finishes the pull, with FAIL.
                            finishPull(page, pulled, PullToRefreshLayout.FAIL);
                        }
                    });
        } catch (JSONException e) {
            DebugLog.e(TAG, e.toString());
        }
    }

    private int showPage(int page, JSONObject answer) throws JSONException {
        List<Object> pageItems = new ArrayList<Object>();
        JSONArray categories = answer.optJSONArray("categories");
        // Categories are optional and a missing array adds none, but a category without
        // identifier, name or thumbnail throws and fails the whole page.
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            pageItems.add(new BookCategory(category.getString("identifier"), category.getString("name"),
                    category.getString("thumbnail")));
        }
        // Unlike categories, books is required: a missing array throws and the page counts as
        // failed.
        JSONArray books = answer.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            pageItems.add(bookFromJson(books.getJSONObject(i)));
        }
        // An empty later page marks the end: the list and loadedPage stay as they are and the
        // layout gets NO_MORE. An empty first page still clears the list and succeeds.
        if (pageItems.isEmpty() && page > 1) {
            return PullToRefreshLayout.NO_MORE;
        }
        // Items are parsed into pageItems before dataSource is touched, so an error part-way
        // through a page leaves the shown list unchanged.
        if (page == 1) {
            dataSource.clear();
        }
        dataSource.addAll(pageItems);
        loadedPage = page;
        // Passes the whole accumulated list, earlier pages included.
        adapter.changeDataSource(dataSource);
        return PullToRefreshLayout.SUCCEED;
    }

    /**
     * Page 1 ends a pull-down refresh and later pages end a load-more, matching how onRefresh and
     * onLoadMore call requestPage. A null layout means no pull started the request.
     */
    private static void finishPull(int page, PullToRefreshLayout pulled, int result) {
        if (pulled == null) {
            return;
        }
        if (page == 1) {
            pulled.refreshFinish(result);
        } else {
            pulled.loadmoreFinish(result);
        }
    }

    /** 服务器返回的一本书; 已在书架上的书用书架上的那个对象(带下载状态). */
    static Book bookFromJson(JSONObject json) throws JSONException {
        String contentID = json.getString("content_id");
        // A book already on the local shelf is returned as that object, so the store shows its
        // download state and any change to it reaches the shelf; the server's other fields are
        // then ignored.
        Book localBook = GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList().bookByContentID(contentID);
        if (localBook != null) {
            return localBook;
        }
        // Otherwise a new book is built; each of these fields is required, and a missing one
        // throws.
        return new Book(new BookInfo(contentID, json.getString("name"), json.getString("cover"),
                json.getString("price"), json.getString("download_path")));
    }
}
