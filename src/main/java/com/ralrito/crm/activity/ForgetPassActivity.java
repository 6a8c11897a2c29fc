/*
 * First step of password recovery: checks the typed phone number, asks the server to send a
 * verification code for it, and on success moves on to ForgetPassGetCodeActivity. The next button
 * drives the flow: its click handler validates the input and calls loadNext, whose response
 * handler either starts the next screen with the phone as an extra and finishes this one, or shows
 * the server's message in loginTip. The pull-to-refresh wrapper only hosts the inflated form.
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
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class ForgetPassActivity extends IBaseActivity {

    private PullToRefreshScrollView mPullScrollView;

    private ScrollView mScrollView;

    Button next;
    
    EditText phone;
    
    TextView loginTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and the inherited commonBackButon is touched
        // only after both have run.
        setContentView(R.layout.layout_login);
        super.onCreate(savedInstanceState);
        CommonView.setHeaderTitle(this, getResources().getString(R.string.login_forget_pwd));
        LogUtil.d("View.VISIBLE-313:"+View.VISIBLE);
        commonBackButon.setVisibility(View.VISIBLE);
        mPullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pull-down does no work; completing at once just lets the view spring back.
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();
        // The form is inflated into the scroll view before the findViewById calls below, which is
        // what lets them find next, login_tip and phone.
        mScrollView.addView(LayoutInflater.from(this).inflate(R.layout.layout_forgetpwd_getcode, null));

        this.next = (Button) findViewById(R.id.next);
        this.loginTip = (TextView) findViewById(R.id.login_tip);
        this.phone = (EditText) findViewById(R.id.phone);
        this.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid number stops here with a tip, and no request is sent.
                if(!StringUtil.isPhone(ForgetPassActivity.this.phone.getText().toString())){
                    ForgetPassActivity.this.loginTip.setText("手机号不合法");
                    return;
                }
                if(StringUtils.isEmpty(ForgetPassActivity.this.phone.getText().toString())){
                     ForgetPassActivity.this.loginTip.setText("请输入您的手机号");
                     return;
                }
                ForgetPassActivity.this.loadNext(ForgetPassActivity.this.phone.getText().toString());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Sends the number with codeType 'setpwd' to the verifyCode endpoint through postCache,
     * passing Config.COMMON_NO_CACHE as its cache argument.
     */
    public void loadNext(final String phone) {
    	CacheAsyncHttpClient client = new CacheAsyncHttpClient();
    	RequestParams params = new CustomRequestParams();
    	// A failure in put is only printed; the request is still sent with whatever parameters
    	// were set.
    	try {
	            params.put("user", phone);
	            params.put("codeType", "setpwd");
	    	}catch (Exception ex) {    
	    	      ex.printStackTrace();
	    	}
    	client.postCache(Config.getUrlHost()+"/api/login/verifyCode",
                params,
                new CacheAsyncHttpResponseHandler(){
            @Override
            public void onCustomSuccess(int statusCodeHttp, Header[] headers, byte[] bytes) {
            	super.onCustomSuccess(statusCodeHttp,headers,bytes);
            	try {
            		try {
	            		// The body is decoded with the platform default charset and must be JSON
	            		// with a numeric 'code' and a string 'message'; a missing field throws, is
	            		// only printed and leaves the tip unchanged.
	            		final String result = new String(bytes);
	                    LogUtil.d("login result:" + result);
	                    JSONObject json = new JSONObject(result);
	                    long statusCode = json.getLong("code");
	                    final String message = json.getString("message");
	                    // Success is judged by the JSON 'code' being 200, not by the HTTP status;
	                    // for example HTTP 200 with code 400 shows the message instead.
	                    if (statusCode == 200) {
	                    	Intent intent = new Intent(ForgetPassActivity.this, ForgetPassGetCodeActivity.class);
	                    	intent.putExtra("phone", phone);
	                        startActivity(intent);
	                        // finish removes this screen, so going back from the code screen skips
	                        // it.
	                        finish();
	                        AnimationUtil.pushActivityAnimation(ForgetPassActivity.this);
	                    }else{
	                        runOnUiThread(new Runnable() {
	        		            @Override
	        		            public void run() {
		        		                ForgetPassActivity.this.loginTip.setText(message);
	        		            }
	                        });
	                    }
            		}catch (Exception ex) {
		            	  ex.printStackTrace();
		            }
            	}finally {}
            }
        }, Config.COMMON_NO_CACHE);
    }
}
