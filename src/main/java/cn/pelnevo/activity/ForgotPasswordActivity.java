/*
 * Lets the user ask for a password reset: the trimmed username or email goes to the server as a
 * JSON POST, and the reply's flag decides what the user sees. The reset button hides the keyboard
 * and calls reset(). A flag of "1" shows the success dialog. The dialog's click, the cancel button
 * and the back key all go through finishAll(), which dismisses the dialog if it is showing and
 * then finishes the activity. One dialog instance lives as long as the activity, so showing, the
 * click listener and the visibility check all act on the same object.
 */
package cn.pelnevo.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pelnevo.dialog.SuccessDialog;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;
import cn.pelnevo.toolutils.DebugLog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码activity
 * 
 */
public class ForgotPasswordActivity extends FragmentActivity {

    private EditText forgotUserInformationEditText;
    /**
     * Created with the activity so the listener set in onCreate and the isVisible check in
     * finishAll refer to the same dialog that reset's success branch shows.
     */
    private SuccessDialog dialog = new SuccessDialog();
    private final String TAG = getClass().getSimpleName();

    private DomainBeanNetworkEngineSingleton.NetRequestIndex index = new DomainBeanNetworkEngineSingleton.NetRequestIndex();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the framework throws if the
        // order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.forgot_password_activity);

        forgotUserInformationEditText = (EditText) findViewById(R.id.forgotUserInformationEditText);

        findViewById(R.id.forgotButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is closed before the request starts, so the toast or dialog that
                // follows is not partly hidden behind it.
                hideKeyboard();
                reset();
            }

        });

        dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishAll();
            }

        });



        findViewById(R.id.forgotCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAll();
            }
        });

    }

    private void reset() {
        HttpUtils httpUtils = new HttpUtils();
        // Trimming means input of only spaces counts as empty, so it is rejected with a toast and
        // no request is sent.
        String userInformation = forgotUserInformationEditText.getText().toString().trim();
        if (TextUtils.isEmpty(userInformation)) {
            Toast.makeText(this, "请输入用户名或邮箱。", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            params.addHeader("content-type", "application/json");

            try {
                JSONObject jsonObject = new JSONObject();
                // The body is one field, e.g. input "reader01" is sent as
                // {"usernameOrEmail":"reader01"}.
                jsonObject.put("usernameOrEmail", userInformation);

                // The entity is encoded as UTF-8 so Chinese usernames survive; the header added
                // above tells the server it is JSON.
                params.setBodyEntity(new StringEntity(jsonObject.toString(), "utf-8"));
                httpUtils.send(HttpRequest.HttpMethod.POST,
                        "https://api.bookstore.example/" + getResources().getString(R.string.retrievepassword_url),
                        params, new RequestCallBack() {
                            @Override
                            public void onSuccess(ResponseInfo responseInfo) {
                                LogUtils.d("Goto Retrieve password  success method");
                                String jsonResultString = responseInfo.result.toString();
                                LogUtils.d(jsonResultString);
                                // 处理请求成功
                                JSONObject jsonObject = null;
                                try {
                                    // A body that does not parse falls back to an empty object, so
                                    // flag and msg become "" and none of the branches below runs.
                                    jsonObject = new JSONObject(jsonResultString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    jsonObject = new JSONObject();
                                }
                                String flag = jsonObject.optString("flag");
                                String msg = jsonObject.optString("msg");
                                // "1" means the reset went through; "-3" and "-4" show the
                                // server's msg as a toast; any other flag, including a missing
                                // one, gives no feedback.
                                if ("1".equals(flag)) {
                                    dialog.show(getSupportFragmentManager(),
                                            SuccessDialog.class.getSimpleName());
                                } else if ("-3".equals(flag)) {
                                    DebugLog.e(TAG, "Goto Retrieve password failure method : " + msg);
                                    Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } else if ("-4".equals(flag)) {
                                    DebugLog.e(TAG, "Goto Retrieve password failure method: " + msg);
                                    Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String msg) {
                                DebugLog.e(TAG, "Goto Retrieve password failure method : "
                                        + msg);
                                // Transport failures show a fixed network-error toast; the
                                // library's msg is only logged.
                                Toast.makeText(ForgotPasswordActivity.this, "当前网络异常!", Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                // Failures while building the JSON or the entity are only logged, and the request
                // is not sent.
                e.printStackTrace();
            }

        }
    }


    private void finishAll() {
        // The dialog is dismissed only when it is showing, so leaving through cancel or back
        // before any success just finishes the activity.
        if (dialog.isVisible()) {
            dialog.dismiss();
        }

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (true is returned) and routed through finishAll so a visible dialog is
        // dismissed first; every other key keeps the default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAll();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void hideKeyboard() {
        // peekDecorView returns null when the window has no decor view yet, and then there is no
        // window token to hide the keyboard from.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
