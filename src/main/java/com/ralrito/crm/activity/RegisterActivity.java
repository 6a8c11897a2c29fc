/*
 * First registration step: the user types a phone number, which is checked locally and then posted
 * to /api/login/verifyCode with codeType "reg". A response code of 200 opens
 * RegisterGetCodeActivity with the number as the "phone" extra and closes this screen. Any other
 * code shows the server's message in loginTip. The screen reuses layout_login; its pull-to-refresh
 * scroll view has pulling turned off and holds content inflated from layout_sign_getcode.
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
import android.widget.Toast;

import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity extends IBaseActivity {
	Button next;

	EditText phone;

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
				// A pull-down would complete at once; pulling is turned off just below anyway.
				mPullScrollView.onPullDownRefreshComplete();
			}

			@Override public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ScrollView> refreshView) {

			}
		});
		mPullScrollView.setPullRefreshEnabled(false);
		mScrollView = mPullScrollView.getRefreshableView();
		mScrollView.addView(LayoutInflater.from(this).inflate(R.layout.layout_sign_getcode, null));

		// These lookups find the phone field, tip and button only because layout_sign_getcode was
		// added to the scroll view just above.
		phone = (EditText) findViewById(R.id.phone);
		loginTip = (TextView) findViewById(R.id.login_tip);
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Each rejection shows the same text as a toast and in loginTip; only input that
				// passes both checks is sent.
				if (!(StringUtil.isPhone(phone.getText().toString()))) {
					Toast.makeText(RegisterActivity.this, "手机号不合法", Toast.LENGTH_SHORT).show();
					loginTip.setText("手机号不合法");
				} else if (StringUtils.isEmpty(phone.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "请输入您的手机号", Toast.LENGTH_SHORT).show();
					loginTip.setText("请输入您的手机号");
				} else {
					loadNext(phone.getText().toString());
				}
			}
		});
	}

	@Override protected void onStart() {
		super.onStart();

	}

	public void loadNext(final String phone) {
		CacheAsyncHttpClient cacheAsyncHttpClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("user", phone);
			// "reg" tags the code request as being for registration rather than login.
			params.put("codeType", "reg");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cacheAsyncHttpClient.postCache(Config.getUrlHost() + "/api/login/verifyCode", params, new CacheAsyncHttpResponseHandler() {
			@Override public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String s = new String(bytes);
					LogUtil.d("login result:" + s);
					JSONObject jsonObject = new JSONObject(s);
					// The body must be JSON with a numeric "code" and a "message"; if either is
					// missing, getLong or getString throws, the catch below prints it, and the
					// screen stays as it was.
					long state = jsonObject.getLong("code");
					final String message = jsonObject.getString("message");
					// The next screen is started straight from this callback, while the error path
					// posts its UI change through runOnUiThread.
					if (state == 200) {
						Intent intent = new Intent(RegisterActivity.this, RegisterGetCodeActivity.class);
						intent.putExtra("phone", phone);
						RegisterActivity.this.startActivity(intent);
						RegisterActivity.this.finish();
						AnimationUtil.pushActivityAnimation(RegisterActivity.this);
					} else {
						RegisterActivity.this.runOnUiThread(new Runnable() {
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
}
