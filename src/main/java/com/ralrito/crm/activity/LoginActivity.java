/*
 * Login screen. It refills saved credentials, checks that both fields are filled, and posts the
 * phone and DesKit-encoded password to the login API. On a response with code 200 it builds a User
 * from the data object, stores it in AppContext, saves the credentials to shared preferences,
 * syncs contacts and opens NewMainActivity. Any other code shows the server's message instead. The
 * login button is disabled while the request runs and is re-enabled on every outcome.
 */
package com.ralrito.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.DesKit;
import com.android.core.lib.util.SharedPreferenceUtil;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.RootActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用户登录Activity
 */
@Route(path = "/eyaoren/login")
public class LoginActivity extends RootActivity {

    EditText username;// 用户账号
    EditText password;// 用户密码
    Button login;// 登录按钮
    TextView register;// 注册控件
    TextView loginTip;// 登录提示信息控件
    TextView forget_pwd;// 忘记密码控件

    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_login_content);
        super.onCreate(savedInstanceState);
        username = (EditText) this.findViewById(R.id.username);
        password = (EditText) this.findViewById(R.id.password);
        loginTip = (TextView) this.findViewById(R.id.login_tip);
        login = (Button) this.findViewById(R.id.login);
        forget_pwd = (TextView) this.findViewById(R.id.forget_pwd);
        register = (TextView) this.findViewById(R.id.register);
        // 登录按钮点击事件
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 账号或密码为空时提示
                if (StringUtils.isEmpty(username.getText().toString())) {
                    Toast.makeText(LoginActivity.this, "请输入用账号/手机号", Toast.LENGTH_SHORT).show();
                    loginTip.setText("手机号不合法");
                } else if (StringUtils.isEmpty(password.getText().toString())) {
                    Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    loginTip.setText("手机号不合法");
                } else {
                    login(username.getText().toString(), password.getText().toString());
                }
            }
        });
        forget_pwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgetPassActivity.class);
                startActivity(intent);
            }
        });
        // 注册按钮点击事件
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
        // These are values written by an earlier successful login. The password was stored
        // encoded, so it is decoded before filling the field.
        String usernameStr = SharedPreferenceUtil.getStr(AppContext.getInstance().getApplicationContext(), "username");
        String passwordStr = SharedPreferenceUtil.getStr(AppContext.getInstance().getApplicationContext(), "password");
        if (!StringUtils.isEmpty(usernameStr))
            username.setText(usernameStr);
        if (!StringUtils.isEmpty(passwordStr))
            password.setText(DesKit.decode(passwordStr));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void clearUserName(View view) {
        username.setText("");
    }

    public void clearPassword(View view) {
        password.setText("");
    }

    /**
     * 登录
     *
     * @param phone    用户名
     * @param password 密码
     */
    public void login(final String phone, final String password) {
        // A new client is made per call, so each button press sends its own request.
        CacheAsyncHttpClient httpClient = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            // The server reads the keys "u" and "p". If DesKit.encode throws, the exception is
            // only printed and the request is still sent without "p".
            params.put("u", phone);
            params.put("p", DesKit.encode(password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpClient.postCache(Config.getUrlHost() + "/api/login/dologinSaas/v2", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    // Decoded with the platform default charset.
                    String result = new String(responseBody);
                    // 响应中含登录令牌和密码，不写入日志
                    LogUtil.d("login result length:" + result.length());
                    JSONObject json = new JSONObject(result);
                    // getLong and getString throw if "code" or "message" is absent. The catch
                    // below then only prints the error, so no tip is shown and just the finally
                    // block runs.
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        JSONObject data = json.getJSONObject("data");
                        // optString yields "" for a missing key and optBoolean yields false, so
                        // absent fields become empty values rather than errors.
                        String token = data.optString("LOGINTOKENKEY");
                        String FULLNAME = data.optString("FULLNAME");
                        String NICKNAME = data.optString("NICKNAME");
                        String HXUSER = data.optString("HXUSER");
                        String HXPASSWD = data.optString("HXPASSWD");
                        String AVATAR = data.optString("AVATAR");
                        User user = new User();
                        user.setEmpId(data.optString("EMPID"));
                        user.setNickName(NICKNAME);
                        user.setFullName(FULLNAME);
                        user.setMod(data.optString("MOB"));
                        user.setHxUser(HXUSER);
                        user.setHxpasswd(HXPASSWD);
                        user.setTenantId(data.optString("TENANTID"));
                        user.setTenantName(data.optString("TENANTNAME"));
                        user.setAvatar(AVATAR);
                        user.setLoginToken(token);
                        user.setTenantMananger(data.optString("TENANTMANAGER"));
                        user.setTenantAdmin(data.optBoolean("isTenantAdmin"));
                        // The User is set before the credentials are saved and the main screen
                        // opens.
                        AppContext.getInstance().setUser(user);
                        SharedPreferenceUtil.setValue(AppContext.getInstance().getApplicationContext(), "username", phone);
                        // Credentials are saved only after code 200, so a rejected password never
                        // replaces the stored one.
                        SharedPreferenceUtil.setValue(AppContext.getInstance().getApplicationContext(), "password", DesKit.encode(password));
                        UserUtils.synchronContact();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the token-update flag before opening the main screen.
                                // finish then removes the login screen from the back stack.
                                AppContext.getInstance().setIsUpdateToken(false);
                                startActivity(new Intent(mActivity, NewMainActivity.class));
                                AnimationUtil.pushActivityAnimation(mActivity);
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the message read from the same response.
                                loginTip.setText(message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including JSON errors, so the button always returns to
                    // its normal state after a response.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoginNormal();
                        }
                    });
                }
            }

            @Override
            public void onStart() {
                // Runs when the request starts: it disables the button, shows loading and deletes
                // all users through DbHelper. Stored users are therefore cleared even if the login
                // then fails.
                setLoginPress();
                showLoading("登录中，请稍后...");
                //清空数据
                DbHelper.deleteAllUser();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Hides the loading dialog after success or failure.
                hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures show the generic network message. The button is reset here because the
                // reset in onCustomSuccess's finally only covers responses that reach that method.
                loginTip.setText(R.string.network_message);
                setLoginNormal();
            }
        }, Config.COMMON_NO_CACHE);
    }

    private void setLoginPress() {
        // Disabling the button blocks a second request while one is pending.
        login.setEnabled(false);
        login.setText("登录中...");
    }

    private void setLoginNormal() {
        login.setEnabled(true);
        login.setText("登录");
    }

    /**
     * 验证手机格式
     */
    public boolean isMobileNO(String mobiles) {
        // Matches the whole string as 11 digits: 13 or 18 followed by any digit, or 15 followed by
        // any digit except 4, then eight more digits. For example, "13812345678" matches and
        // "15412345678" does not.
        String telRegex = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(telRegex);
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

}
