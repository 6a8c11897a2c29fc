/*
 * Lets a user who already has a phone number and code set a new password, then signs in with it.
 * onCreate reads the phone and code extras from the starting intent and places the forgot-password
 * form inside a pull-to-refresh scroll view. On confirm it checks the new password's length.
 * loadFinish posts the change request, and only a reply code of 200 leads on to login. login posts
 * the credentials, builds the User held by AppContext, saves the username and encoded password to
 * shared preferences, and opens the main screen. Non-200 replies show the server's message in
 * loginTip.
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
import com.android.core.lib.util.SharedPreferenceUtil;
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

public class UpdatePassActivity extends IBaseActivity {

	private PullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
	TextView loginTip;
	EditText password;
	Button confirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_login);
		super.onCreate(savedInstanceState);
		CommonView.setHeaderTitle(this, getResources().getString(R.string.login_forget_pwd));
		commonBackButon.setVisibility(View.VISIBLE);
		
		mPullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh);

		// Pull-down ends the refresh at once, since this form has nothing to reload; pull-up does
		// nothing.
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {

				mPullScrollView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}
		});
		
		mScrollView = mPullScrollView.getRefreshableView();	
		
		// The update form is added to the scroll view before the lookups below, so any of its
		// views can be found by id.
		mScrollView.addView(LayoutInflater.from(this).inflate(R.layout.layout_forgetpwd_update, null));
		
		final Intent intent = this.getIntent();
		// getStringExtra gives null when an extra is absent, so either value may be null here.
		// They are final so the click listener can capture them.
		final String phone = intent.getStringExtra("phone");
		final String code = intent.getStringExtra("code");
		
		loginTip = (TextView) findViewById(R.id.login_tip);
		password = (EditText) findViewById(R.id.password);
		confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the length is checked: a 5-character entry shows the tip, and a 6-character
				// one is sent.
				if(password.getText().toString().length() < 6){
					loginTip.setText("密码长度不够");
				}else{
					loadFinish(phone, code, password.getText().toString());
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	/**
	 * The password is passed through DesKit.encode for the change request, while the plain value
	 * is kept for the login call that follows a success.
	 */
	public void loadFinish(final String phone, String code, final String password){
		CacheAsyncHttpClient mClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("user", phone);
			params.put("code", code);
			params.put("password", DesKit.encode(password));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mClient.postCache(Config.getUrlHost() + "/api/login/changePassword/v2", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int arg0, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(arg0, headers, responseBody);
				try {
					String result = new String(responseBody);	
					LogUtil.d("login result:" + result);
					JSONObject json = new JSONObject(result);
					// getLong and getString throw if code or message are missing, which lands in
					// the catch below and leaves the screen unchanged.
					long code = json.getLong("code");
					final String message = json.getString("message");
					
					if (code == 200) {
						login(phone, password);
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loginTip.setText(message);
							}
						});
					}
				}catch (Exception e) {		
					e.printStackTrace();	
				}
			}
		}, Config.COMMON_NO_CACHE);
	}
	
	/**
	 * Signs in with the plain username and password sent as u and p; on success the session is
	 * rebuilt from the reply's data object.
	 */
	public void login(final String username, final String password){
		
		CacheAsyncHttpClient mClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("u", username);
			params.put("p", password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mClient.postCache(Config.getUrlHost() + "/api/login/dologinSaas", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int arg0, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(arg0, headers, responseBody);
				try {
					String result = new String(responseBody);	
					// the response carries the login token and chat password, so its body is not logged
					LogUtil.d("login result received");
					JSONObject json = new JSONObject(result);
					long code = json.getLong("code");
					final String message = json.getString("message");
					
					if (code == 200) {
						JSONObject data = json.getJSONObject("data");
						// optString gives an empty string for any missing key, so a sparse data
						// object still yields a User rather than failing.
						String token = data.optString("LOGINTOKENKEY");
						String NICKNAME = data.optString("NICKNAME");
						String FULLNAME = data.optString("FULLNAME");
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
						user.setTenantMananger(data.optString("TENANTMANAGER"));
						user.setAvatar(AVATAR);
						user.setLoginToken(token);
						// optBoolean gives false when isTenantAdmin is absent.
						user.setTenantAdmin(data.optBoolean("isTenantAdmin"));
						AppContext.getInstance().setUser(user);
						
						// 把登录的帐号密码存起来
						SharedPreferenceUtil.setValue(AppContext.getInstance().getApplicationContext(), "username", username);
						// The stored password is encoded with DesKit.encode, the same call used
						// for the change request.
						SharedPreferenceUtil.setValue(AppContext.getInstance().getApplicationContext(), "password", DesKit.encode(password));
						
						//外部传递过来的是修改完密码的，所以需要跳转到首页
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// finish removes this form from the back stack once the main
								// screen has been started.
								AppContext.getInstance().setIsUpdateToken(false);
								startActivity(new Intent(mActivity, NewMainActivity.class));
								AnimationUtil.pushActivityAnimation(mActivity);
								finish();
							}
						});
						
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loginTip.setText(message);
							}
						});
					}
				}catch (Exception e) {		
					e.printStackTrace();	
				}
			}
			@Override
			public void onStart() {
				// Runs when the request starts, so DbHelper.deleteAllUser clears stored users
				// before any reply arrives, whether the login then succeeds or fails.
				DbHelper.deleteAllUser();
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				loginTip.setText(R.string.network_message);
			}
		}, Config.COMMON_NO_CACHE);
	}
}
