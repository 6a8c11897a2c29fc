/*
 * Last registration step: reads the "phone" and "code" extras and asks for a password of at least
 * six characters. It posts the password twice through DesKit.encode, with the phone and code, to
 * /api/login/register/v2. A 200 response leads straight to login, which posts the phone and the
 * typed password to /api/login/dologinSaas; a 200 there builds a User from the "data" object,
 * stores it in AppContext and opens NewMainActivity. Any other code shows the server message in
 * loginTip. When the login request starts, its handler deletes all stored users through DbHelper.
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

import com.android.core.lib.util.DesKit;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterFinishActivity extends IBaseActivity {
	Button finish;

	EditText password;

	TextView loginTip;

	private PullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;

	@Override protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_login);
		super.onCreate(savedInstanceState);
		CommonView.setHeaderTitle(this, getResources().getString(R.string.login_finish));
		commonBackButon.setVisibility(View.VISIBLE);

		mPullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh);
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ScrollView> refreshView) {
				mPullScrollView.onPullDownRefreshComplete();
			}

			@Override public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ScrollView> refreshView) {

			}
		});
		mScrollView = mPullScrollView.getRefreshableView();
		mScrollView.addView(LayoutInflater.from(this).inflate(R.layout.layout_sign_finish, null));

		Intent intent = this.getIntent();
		// Both extras come from the previous step; either is null if it was not put, and it is
		// passed on unchanged.
		final String phone = intent.getStringExtra("phone");
		LogUtil.d("finish-09 phone:" + phone);
		final String code = intent.getStringExtra("code");
		// Only whether a code arrived is logged, not its value.
		LogUtil.d("finish-09 code received:" + (code != null));

		loginTip = (TextView) findViewById(R.id.login_tip);
		password = (EditText) findViewById(R.id.password);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Example: "abc12" (5 characters) only sets the tip, while "abc123" is sent; the
				// same text fills both password fields, so they always match.
				if (password.getText().toString().length() < 6) {
					loginTip.setText("密码长度不够");
				} else {
					loadFinish(phone, password.getText().toString(), password.getText().toString(), code);
				}
			}
		});

	}

	@Override protected void onStart() {
		super.onStart();

	}

	/**
	 * 注册页面  完成数据提交
	 *
	 * @param phone        手机号码
	 * @param password1    密码1
	 * @param password2    密码2
	 * @param verification 验证码*/

	public void loadFinish(final String phone, final String password1, String password2, final String verification) {
		CacheAsyncHttpClient cacheAsyncHttpClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("phone", phone);
			// Both password fields go through DesKit.encode, while password1 stays as typed for
			// the login that follows.
			params.put("passwordOne", DesKit.encode(password1));
			params.put("passwordTow", DesKit.encode(password2));
			params.put("code", verification);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cacheAsyncHttpClient.postCache(Config.getUrlHost() + "/api/login/register/v2", params, new CacheAsyncHttpResponseHandler() {
			@Override public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String s = new String(bytes);
					LogUtil.d("login result:" + s);
					JSONObject jsonObject = new JSONObject(s);
					long state = jsonObject.getLong("code");
					final String message = jsonObject.getString("message");
					if (state == 200) {
						// A successful registration goes straight into login, with the phone as
						// user name and the password as typed.
						login(phone, password1);
					} else {
						RegisterFinishActivity.this.runOnUiThread(new Runnable() {
							@Override public void run() {
								loginTip.setText(message);
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, Config.COMMON_NO_CACHE);
	}

	public void login(String username, String password) {
		CacheAsyncHttpClient cacheAsyncHttpClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("u", username);
			params.put("p", password);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cacheAsyncHttpClient.postCache(Config.getUrlHost() + "/api/login/dologinSaas", params, new CacheAsyncHttpResponseHandler() {

			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String s = new String(bytes);
					JSONObject jsonObject = new JSONObject(s);
					long state = jsonObject.getLong("code");
					// the response carries the login token and chat password, so only the code is logged
					LogUtil.d("login result:" + state);
					final String message = jsonObject.getString("message");
					if (state == 200) {
						// getJSONObject throws if "data" is missing, which the catch below prints;
						// each optString gives "" for a missing field, so the User can hold empty
						// values.
						JSONObject data = jsonObject.getJSONObject("data");
						String token = data.optString("LOGINTOKENKEY");
						String userId = data.optString("EMPID");
						String nickName = data.optString("NICKNAME");
						String fullName = data.optString("FULLNAME");
						String hxuser = data.optString("HXUSER");
						String hxpwd = data.optString("HXPASSWD");
						String avatar = data.optString("AVATAR");
						User mUser = new User();
						mUser.setEmpId(data.optString("EMPID"));
						mUser.setNickName(nickName);
						mUser.setFullName(fullName);
						mUser.setMod(data.optString("MOB"));
						mUser.setHxUser(hxuser);
						mUser.setHxpasswd(hxpwd);
						mUser.setTenantId(data.optString("TENANTID"));
						mUser.setTenantName(data.optString("TENANTNAME"));
						mUser.setLoginToken(token);
						mUser.setTenantMananger(data.optString("TENANTMANAGER"));
						// optBoolean gives false when "isTenantAdmin" is missing.
						mUser.setTenantAdmin(data.optBoolean("isTenantAdmin"));
						AppContext.getInstance().setUser(mUser);
						RegisterFinishActivity.this.runOnUiThread(new Runnable() {
							@Override public void run() {
								// The token flag is reset and the main screen opened on the UI
								// thread; finish comes after startActivity so back does not return
								// to this form.
								AppContext.getInstance().setIsUpdateToken(false);
								startActivity(new Intent(mActivity, NewMainActivity.class));
								AnimationUtil.pushActivityAnimation(mActivity);
								finish();
							}
						});
					} else {
						RegisterFinishActivity.this.runOnUiThread(new Runnable() {
							@Override public void run() {
								loginTip.setText(message);
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override public void onStart() {
				// Runs when the request begins, so stored users are deleted even if this login
				// then fails.
				DbHelper.deleteAllUser();
			}

			@Override public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				// A network failure shows the fixed network_message string instead of a server
				// message.
				loginTip.setText(R.string.network_message);
			}
		}, Config.COMMON_NO_CACHE);

	}
}
