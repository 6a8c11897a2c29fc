/*
 * Runs the registration step where the user enters an SMS verification code for the phone number
 * handed over in the "phone" intent extra. Opening the screen starts a countdown that keeps the
 * getcode button disabled, and the countdown restarts each time a new code is requested
 * successfully. The "next" button posts phone and code to the registerVerify endpoint, and a 200
 * reply moves on to RegisterFinishActivity. Any other reply, from either endpoint, has its server
 * message shown in loginTip. The countdown thread and its UI callbacks share codeNum, which is
 * reset to 60 and decremented only on the main thread.
 */
package com.ralrito.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterGetCodeActivity extends IBaseActivity {
    /**
     * These views live in the inflated sign-up layout and are looked up only after that layout is
     * added to the scroll view.
     */
    EditText code;
    TextView getcode;
    Button next;
    TextView loginTip;
    TextView phone;
    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;
    /**
     * Seconds shown on the resend button; changeCode sets it back to 60, and each countdown tick
     * decrements it after displaying it.
     */
    int codeNum=60;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView comes ahead of super.onCreate, the same order ShareActivity uses;
        // commonBackButon, a base-class field, is read right after super returns.
        setContentView(R.layout.layout_login);
        super.onCreate(savedInstanceState);
        CommonView.setHeaderTitle(this, this.getResources().getString(R.string.login_finish));
        commonBackButon.setVisibility(View.VISIBLE);
        // Starts the countdown before getcode is assigned below; this works because the thread's
        // first UI update is posted to the main thread and runs only after onCreate has returned.
        changeCode();
        mPullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pull-down is ended immediately, so the gesture reloads nothing; pull-up does
                // nothing.
                mPullScrollView.onPullDownRefreshComplete();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();
        // The form is added to the refreshable scroll view, which puts next, code, login_tip and
        // phone in the activity's view tree so the findViewById calls below can reach them.
        mScrollView.addView(LayoutInflater.from(this).inflate(
                R.layout.layout_sign_repeatgetcode, null));
        String phone1 = this.getIntent().getStringExtra("phone");
        next= (Button) findViewById(R.id.next);
        getcode= (TextView) findViewById(R.id.getcode);
        code= (EditText) findViewById(R.id.code);
        loginTip= (TextView) findViewById(R.id.login_tip);
        phone= (TextView) findViewById(R.id.phone);
        phone.setText(phone1);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-empty code is sent; otherwise loginTip shows an error and no request
                // is made.
                if(StringUtils.isEmpty(code.getText().toString())){
                    loginTip.setText("验证码不能为空");
                }else{
                    // The phone number is read back from the TextView that was filled from the
                    // intent extra.
                    loadFinish(phone.getText().toString(),code.getText().toString());
                }
            }
        });

        getcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a fresh code for the displayed number; the countdown keeps this button
                // disabled between requests.
                sendPhoneCode(phone.getText().toString());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Verifies phone and code with the server and, on success, hands both to the finishing step of
     * registration.
     */
    public void loadFinish(final String phone, final String code){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("user", phone);
            params.put("code", code);
        } catch (Exception e) {
            // A failed put is only printed; the request is still sent with whatever parameters
            // were added.
            e.printStackTrace();
        }
        String url = Config.getUrlHost() +"/api/login/registerVerify";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers,
                                        byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    // Decodes the body with the platform default charset.
                    String result = new String(responseBody);
                    LogUtil.d("login result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // getLong and getString throw when a key is missing or unusable, and the catch
                    // below swallows that, so a malformed reply leaves the screen unchanged.
                    long responseCode = jsonObject.getLong("code");
                    final String loginTips = jsonObject.getString("message");
                    // 200 here is the "code" field of the JSON body, not the HTTP status.
                    if(responseCode==200){
                        Intent intent = new Intent(RegisterGetCodeActivity.this, RegisterFinishActivity.class);
                        intent.putExtra("phone",phone);
                        intent.putExtra("code",code);
                        startActivity(intent);
                        // finish removes this screen, so pressing back on the finish screen does
                        // not return here.
                        finish();
                        AnimationUtil.pushActivityAnimation(RegisterGetCodeActivity.this);
                    }else{
                        // The server's message is posted to the main thread before it is shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginTip.setText(loginTips);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Asks the server to send a registration code to the given number and restarts the countdown
     * when the reply's code field is 200.
     */
    public void sendPhoneCode(final String phone){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();

        try {
            params.put("user", phone);
            // "reg" marks the requested code as a registration code.
            params.put("codeType", "reg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = Config.getUrlHost() +"/api/login/verifyCode";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers,
                                        byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("login result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    long code = jsonObject.getLong("code");
                    final String loginTips = jsonObject.getString("message");
                    if(code==200){
                        loginTip.setText(loginTips);
                        // Restarts the countdown and resets codeNum to 60.
                        changeCode();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginTip.setText(loginTips);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }


    /**
     * The loop runs 61 times (i from 0 to 60), sleeping one second before each UI update; the
     * first tick shows 60s and leaves codeNum at 59, and the 61st shows 0s, so the button comes
     * back after about 61 seconds.
     */
    private void changeCode(){
        codeNum=60;
        new Thread () {    // 创建一个新的线程
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getcode.setEnabled(false);
                    }
                });
                for (int i = 0; i <= 60; i++) {    // 每秒倒计时一次
                    // 让线程进行休息 调用sleep方法
                    try {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getcode.setText("重新发送("+codeNum+"s)");
                                codeNum=codeNum-1;
                            }
                        });
                    } catch (Exception e) {
                    }
                }
                // Posted after the last tick, so it runs after every countdown update; it
                // re-enables the button and restores its label.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getcode.setEnabled(true);
                        getcode.setText("获取验证码");
                    }
                });
            }
        }.start();
    }
}
