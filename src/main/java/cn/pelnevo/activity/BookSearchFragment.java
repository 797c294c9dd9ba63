/*
 * Shows a search box and posts its keyword as JSON to the bookstore search address, together with
 * the search scope and the bound account's user name. The books in the answer fill a grid and
 * replace the previous results. The keyboard's search action and the search button run the same
 * search. The scope and account come from the fragment's arguments in onCreate, so the fragment
 * must be created with both. Clicks on book cells and on the close button go to the listener set
 * by setOnHandlerBookListener, if there is one.
 */
package cn.pelnevo.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import cn.pelnevo.custom_control.AutoColumnGridLayout;
import cn.pelnevo.custom_control.BookStoreBookCell;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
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
 * 搜索图书: 搜索框, 找到的图书, 关闭按钮.
 */
public class BookSearchFragment extends Fragment {
    private static final String TAG = BookSearchFragment.class.getSimpleName();

    /** 搜索的范围 */
    public enum SearchTypeEnum {
        /** 书城中的图书 */
        BookStore
    }

    public interface OnHandlerListener {
        void onClose();

        void onBookClicked(Book book);
    }

    /**
     * May stay null; every use checks for it first.
     */
    private OnHandlerListener onHandlerListener;
    private SearchTypeEnum type;
    private LogonNetRespondBean bindAccount;
    /**
     * One adapter serves the fragment's whole life, so each search swaps its data instead of
     * building a new adapter.
     */
    private final NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();
    private EditText searchEditText;
    private TextView resultTextView;

    public void setOnHandlerBookListener(OnHandlerListener onHandlerListener) {
        this.onHandlerListener = onHandlerListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // search dereferences both values, so the arguments must hold them under these keys.
        type = (SearchTypeEnum) getArguments().getSerializable("type");
        bindAccount = (LogonNetRespondBean) getArguments().getSerializable("bindAccount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.book_search_fragment, container, false);
        searchEditText = (EditText) rootView.findViewById(R.id.search_editText);
        resultTextView = (TextView) rootView.findViewById(R.id.search_result_textView);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false leaves other editor actions
                // to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        rootView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        rootView.findViewById(R.id.search_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (onHandlerListener != null) {
                    onHandlerListener.onClose();
                }
            }
        });
        AutoColumnGridLayout gridLayout = (AutoColumnGridLayout) rootView.findViewById(R.id.search_result_grid);
        gridLayout.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only book cells are forwarded; other grid children are ignored.
                if (onHandlerListener != null && v instanceof BookStoreBookCell) {
                    onHandlerListener.onBookClicked(((BookStoreBookCell) v).getBook());
                }
            }
        });
        gridLayout.setAdapter(adapter);
        return rootView;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /** 按搜索框的关键字搜索, 结果替换当前列表. */
    private void search() {
        String keyword = searchEditText.getText().toString().trim();
        // A blank or whitespace-only keyword sends nothing and leaves the current results in
        // place.
        if (keyword.isEmpty()) {
            return;
        }
        hideKeyboard();
        try {
            JSONObject body = new JSONObject();
            body.put("keyword", keyword);
            // The enum's name goes into the body, so the scope is sent as the text BookStore.
            body.put("type", type.name());
            body.put("user_name", bindAccount.getUser_name());
            RequestParams params = new RequestParams();
            params.addHeader("content-type", "application/json");
            params.setBodyEntity(new StringEntity(body.toString(), "utf-8"));
            // The address is the channel fragment's shared base URL plus the search path resource.
            new HttpUtils().send(HttpRequest.HttpMethod.POST,
                    BookStoreChannelFragment.API_URL + getString(R.string.bookstore_search_url), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            List<Object> books = new ArrayList<Object>();
                            try {
                                // A parse error stops the loop but keeps the books read before it:
                                // if the third entry is malformed, the first two are still shown.
                                JSONObject answer = new JSONObject(responseInfo.result);
                                // A missing books array counts as no results rather than as an
                                // error.
                                JSONArray found = answer.optJSONArray("books");
                                for (int i = 0; found != null && i < found.length(); i++) {
                                    books.add(BookStoreChannelFragment.bookFromJson(found.getJSONObject(i)));
                                }
                            } catch (JSONException e) {
                                DebugLog.e(TAG, "search: " + e);
                            }
                            // The result text is shown only when the list is empty, which includes
                            // an answer that could not be parsed at all.
                            resultTextView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
                            adapter.changeDataSource(books);
                        }

                        @Override
                        public void onFailure(HttpException e, String msg) {
                            DebugLog.e(TAG, "search: " + msg);
                            // The toast needs an attached activity, so it is skipped once the
                            // fragment has been removed.
                            if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (JSONException e) {
            DebugLog.e(TAG, e.toString());
        }
    }
}
