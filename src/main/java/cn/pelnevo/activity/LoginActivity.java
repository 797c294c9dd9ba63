/*
 * Signs the user in and then hands off to the bookshelf screen. onCreate starts a one-shot
 * location request whose GPS or network fix is saved through DataUtils as province and city, then
 * logs in automatically when a username is already stored. Otherwise the login button drives
 * loginNormal, which checks the fields and calls login. login posts a JSON bean holding the
 * credentials, device ID and saved province and city; on flag "1" it fills the memory cache and
 * DataUtils with user and company data, prepares the local cache, and calls
 * uploadBooksReadInformation, which sends any offline reading records before
 * startBookShelfActivity replaces this screen. clickLoginNum and hadLogin together stop extra taps
 * from starting parallel requests.
 */
package cn.pelnevo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.domainbean_model.login.LogonNetRequestBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.global_data_cache.LocalCacheDataPathConstant;
import cn.pelnevo.toolutils.DataUtils;
import cn.pelnevo.toolutils.DebugLog;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private boolean hadLogin = false; //是否成功登录，登录成功后该值设置为true，避免重复登录
    private EditText mLoginUsername;
    private EditText mLoginPassword;
    private TextView mLoginNotice;
    /**
     * Counts login-button taps since the last attempt ended; only the tap that brings it to 1 logs
     * in, and validation failures and every server reply set it back to 0.
     */
    private int clickLoginNum;
    private final String TAG = getClass().getSimpleName();

    /**
     * Filled by getReadLocalBooks and read again by setLocalBooksZero, so the records reset after
     * upload come from the same book list that was uploaded.
     */
    private BookList bookList = new BookList();
    private List<Book> bookArrayList;

    private LocationClient mLocationClient;
    private BDLocationListener mLocationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            int locType = location.getLocType();
            //GPS定位或网络定位成功时记录所在省市
            if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation) {
                // Other location types, such as failures, leave the previously saved province and
                // city in place.
                statisticsLogin(location.getProvince(), location.getCity());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //百度地图获取位置
        onStartLocation();

        // Window features must be requested before setContentView; the framework throws if the
        // order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        setContentView(R.layout.login_activity);

        findViewById(R.id.loginButton).setOnClickListener(this);
        findViewById(R.id.loginForgotPasswordTextView).setOnClickListener(this);
        mLoginUsername = (EditText) findViewById(R.id.loginUsernameEditText);
        mLoginPassword = (EditText) findViewById(R.id.loginPasswordEditText);
        mLoginNotice = (TextView) findViewById(R.id.loginNoticeTextView);

        //编辑框内容变化时隐藏登录提示
        mLoginUsername.addTextChangedListener(textWatcher);
        mLoginPassword.addTextChangedListener(textWatcher);

        //如果能登录，自动登录
        String username = DataUtils.getUsername(this);
        // Auto-login skips clickLoginNum and field checks. The location result from
        // onStartLocation arrives asynchronously, so this request carries the province and city
        // saved on an earlier run, if any.
        if (!TextUtils.isEmpty(username)) {
            String password = DataUtils.getPassword(this);
            login(username, password);
        }
    }


    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit in either field hides the failure notice that a "-1" reply made visible.
            mLoginNotice.setVisibility(View.INVISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    //处理已经在编辑框输入文字后的登陆
    private void loginNormal() {
        String username = mLoginUsername.getText().toString().trim();
        // Resetting the counter lets the next tap try again after a validation failure.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "用户名不得为空！", Toast.LENGTH_LONG).show();
            clickLoginNum = 0;
            return;
        }

        // The password is trimmed too, so leading or trailing spaces are dropped both from what is
        // sent and from what is stored on success.
        String password = mLoginPassword.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不得为空！", Toast.LENGTH_LONG).show();
            clickLoginNum = 0;
            return;
        }

        login(username, password);
    }


    private void login(final String username, final String password) {
        HttpUtils httpUtils = new HttpUtils();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId may return null when no ID is available; the value goes into the request
        // bean as it is.
        String imeiString = telephonyManager.getDeviceId();

        // Province and city come from DataUtils, i.e. whatever the location listener last saved.
        LogonNetRequestBean logonNetRequestBean = new LogonNetRequestBean.Builder(username,
                password, imeiString, DataUtils.getProvince(this),
                DataUtils.getCity(this)).build();

        RequestParams params = new RequestParams();
        params.addHeader("content-type", "application/json");

        ObjectMapper mapper = new ObjectMapper();
        StringWriter sw;
        try {
            sw = new StringWriter();
            // Jackson writes the bean into the StringWriter; that string becomes the UTF-8 request
            // body.
            mapper.writeValue(sw, logonNetRequestBean);
            params.setBodyEntity(new StringEntity(sw.toString(), "utf-8"));
            //登录接口
            httpUtils.send(HttpRequest.HttpMethod.POST, getResources().getString(R.string.login_url), params, new RequestCallBack() {
                
                @Override
                public void onSuccess(ResponseInfo responseInfo) {
                    // The counter is reset as soon as any reply arrives, so even a flag handled by
                    // none of the branches below lets the button work again.
                    clickLoginNum = 0;
                    LogUtils.d("Go to Login success method");
                    String jsonResultString = responseInfo.result.toString();
                    LogUtils.d(jsonResultString);
                    // 处理请求成功
                    JSONObject jsonObject = null;
                    try {
                        // A body that does not parse falls back to an empty object, so flag is ""
                        // and no branch runs.
                        jsonObject = new JSONObject(jsonResultString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonObject = new JSONObject();
                    }
                    String flag = jsonObject.optString("flag");
                    String msg = jsonObject.optString("msg");
                    if ("1".equals(flag)) {

                        //当前登录成功
                        hadLogin = true;

                        // optInt yields 0 for a missing or non-numeric field, so an incomplete
                        // reply stores 0 as user and company IDs.
                        int userId = jsonObject.optInt("user_id");
                        int userRole = jsonObject.optInt("role_type");
                        String companyName = jsonObject.optString("company_name");
                        int companyId = jsonObject.optInt("company_id");

                        GlobalDataCacheForMemorySingleton.INSTANCE.setCurrentUserRole(userRole);
                        GlobalDataCacheForMemorySingleton.INSTANCE.setCompanyName(companyName);
                        GlobalDataCacheForMemorySingleton.INSTANCE.setCompanyId(companyId);
                        GlobalDataCacheForMemorySingleton.INSTANCE.setUserId(userId);

                        // Credentials are stored only after the server accepts them; onCreate
                        // reads them back next time for auto-login.
                        DataUtils.setUsername(LoginActivity.this, username);
                        DataUtils.setPassword(LoginActivity.this, password);
                        DataUtils.setCompanyName(LoginActivity.this, companyName);
                        DataUtils.setCompanyId(LoginActivity.this, companyId);

                        // Runs before uploadBooksReadInformation, which reads the local book list
                        // from the memory cache.
                        LocalCacheDataPathConstant.createLocalCacheDirectories();
                        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();

                        // 如果登录成功，同步书籍阅读信息到服务器
                        uploadBooksReadInformation();

                    } else if ("-1".equals(flag)) {
                        DebugLog.e(TAG, "Go to Login failure method : " + msg);
                        // A "-1" reply clears only the password and shows the inline notice; the
                        // text watcher hides it again on the next edit.
                        mLoginPassword.getText().clear();
                        mLoginNotice.setVisibility(View.VISIBLE);
                        clickLoginNum = 0;
                    } else if ("-3".equals(flag)) {
                        DebugLog.e(TAG, "Go to Login failure method: " + msg);
                        mLoginPassword.getText().clear();
                        // A "-3" reply clears the password and shows a server-error toast instead
                        // of the inline notice.
                        Toast.makeText(LoginActivity.this, "服务器出现异常!", Toast.LENGTH_SHORT).show();
                        clickLoginNum = 0;
                    }
                }

                @Override
                public void onFailure(HttpException e, String msg) {
                    // Network failures also reset the counter so the user can tap again.
                    clickLoginNum = 0;
                    DebugLog.e(TAG, "Go to Login failure method: " + msg);
                    Toast.makeText(LoginActivity.this, "当前网络异常!", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (UnsupportedEncodingException e1) {
            // Serialisation or encoding failures are only logged; no request is sent.
            e1.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onStartLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度、低功耗、仅设备
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A span of 0 asks the SDK for a single fix rather than periodic updates.
        option.setScanSpan(0);//设置发起定位请求的间隔时间
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setOpenGps(true);  //设置是否使用gps
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.setLocOption(option);//设置定位参数
        // The listener is registered before start so the first result reaches statisticsLogin.
        mLocationClient.registerLocationListener(mLocationListener);
        mLocationClient.start();
        mLocationClient.requestLocation();
    }

    private void statisticsLogin(String province, String city) {
        DataUtils.setCity(this, city);
        DataUtils.setProvince(this, province);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginButton:
                clickLoginNum++;
                // Only the first tap since the last reset starts a login, and none once hadLogin
                // is true; e.g. three quick taps raise the count to 3 but send one request, and
                // the reply sets it back to 0.
                if (clickLoginNum == 1 && !hadLogin) loginNormal();
                break;
            case R.id.loginForgotPasswordTextView:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The client created in onCreate is stopped here so location updates end with the
        // activity.
        mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * 登录时成功，有些书籍在离线状态下看过，如果那些书籍有阅读信息，需要提交到服务器
     */
    private void uploadBooksReadInformation() {
        // Besides building the array, this call sets bookList and bookArrayList, which
        // setLocalBooksZero relies on after a successful upload.
        JSONArray needUploadReadTimeAndReadNum = getReadLocalBooks();
        // With no pending records there is no request; the bookshelf opens straight away.
        if (needUploadReadTimeAndReadNum.length() < 1) {
            startBookShelfActivity();
            return;
        }

        try {
            HttpUtils httpUtils = new HttpUtils();
            int userId = GlobalDataCacheForMemorySingleton.INSTANCE.getUserId();
            RequestParams params = new RequestParams();
            params.addHeader("content-type", "application/json");
            JSONObject jsonObject = new JSONObject();

            // e.g.
            // {"user_id":12,"read_list":[{"book_id":"b7","read_count":"3","total_time":"120"}]};
            // counts and times stay strings, as they are stored.
            jsonObject.put("user_id", userId);
            jsonObject.put("read_list", needUploadReadTimeAndReadNum);

            params.setBodyEntity(new StringEntity(jsonObject.toString(), "utf-8"));

            //上传离线阅读信息接口
            httpUtils.send(HttpRequest.HttpMethod.POST, getResources()
                            .getString(R.string.uploadbooksreadinformation), params,
                    new RequestCallBack() {

                        @Override
                        public void onSuccess(ResponseInfo responseInfo) {
                            LogUtils.d("Goto UploadBooksReadInformation success method");
                            String jsonResultString = responseInfo.result.toString();
                            LogUtils.d(jsonResultString);
                            // 处理请求成功
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(jsonResultString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                jsonObject = new JSONObject();
                            }
                            String flag = jsonObject.optString("flag");
                            String msg = jsonObject.optString("msg");
                            if ("1".equals(flag) == true) {
                                DebugLog.d(TAG, "UploadBooksReadInformation true : " + msg);
                                // Records are cleared only when the server confirms them; on any
                                // other outcome they keep their pending flag and are sent again at
                                // the next login.
                                setLocalBooksZero();
                            } else if ("-1".equals(flag)) {
                                DebugLog.e(TAG, "UploadBooksReadInformation failure : " +
                                        "上传书籍阅读信息失败," + msg);
                            } else if ("-3".equals(flag)) {
                                DebugLog.e(TAG, "UploadBooksReadInformation failure : " +
                                        "上传书籍阅读信息失败," + msg);
                            }
                            // The bookshelf opens whatever the flag was, so a failed upload never
                            // keeps the user on this screen.
                            startBookShelfActivity();
                        }

                        @Override
                        public void onFailure(HttpException e, String msg) {
                            DebugLog.e(TAG, "Goto UploadBooksReadInformation failure method : " + msg);
                            Toast.makeText(LoginActivity.this, "当前网络异常!", Toast.LENGTH_SHORT).show();
                            // After a network failure the bookshelf still opens; the records stay
                            // pending.
                            startBookShelfActivity();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray getReadLocalBooks() {
        JSONArray jsonArray = new JSONArray();
        // A null list from the memory cache yields an empty array, which sends the caller straight
        // to the bookshelf.
        bookList = GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList();
        if (bookList != null) {
            bookArrayList = bookList.getCloneBookList();
            int bookListSize = bookArrayList.size();
            for (int i = 0; i < bookListSize; i++) {
                BookInfo bookInfo = bookArrayList.get(i).getInfo();
                String bookId = bookInfo.getContent_id();
                String[] readRecord = DataUtils.getReadRecordByUserId(bookId, this);
                // A record is {pending, read count, total time}; only length-3 records whose first
                // entry parses as true (case-insensitive "true") are sent, e.g. {"true","3","120"}
                // becomes {"book_id":id,"read_count":"3","total_time":"120"}.
                if (readRecord.length == 3 && Boolean.parseBoolean(readRecord[0])) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("book_id", bookId);
                        jsonObject.put("read_count", readRecord[1]);
                        jsonObject.put("total_time", readRecord[2]);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonArray;
    }

    public void setLocalBooksZero() {
        // Both fields are null when getReadLocalBooks found no list, and then nothing is reset.
        if (bookList != null && bookArrayList != null) {
            int bookListSize = bookArrayList.size();
            for (int i = 0; i < bookListSize; i++) {
                BookInfo bookInfo = bookArrayList.get(i).getInfo();
                String bookId = bookInfo.getContent_id();
                String[] readRecord = DataUtils.getReadRecordByUserId(bookId, this);
                if (readRecord.length == 3 && Boolean.parseBoolean(readRecord[0])) {
                    // Writing {"false","0","0"} makes the record fail the pending check, so it is
                    // not uploaded again.
                    DataUtils.setReadRecordByUserId(bookId, new String[]{"false", "0", "0"}, this);
                }
            }
        }
    }

    public void startBookShelfActivity() {
        startActivity(new Intent(this, BookShelfActivity.class));
        // The transition is set right after startActivity, and finish removes the login screen
        // from the back stack so Back does not return to it.
        overridePendingTransition(R.animator.alpha_in, R.animator.alpha_out);
        finish();
    }
}
