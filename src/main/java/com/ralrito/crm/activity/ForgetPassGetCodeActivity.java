/*
 * Second step of password recovery: shows the phone number passed in as the 'phone' extra,
 * requests a verification code as soon as the screen opens, and lets the user resend it or submit
 * the typed code. sendPhoneCode posts to the verifyCode endpoint and, when the server's JSON code
 * is 200, starts changeCode, a background countdown that keeps the resend button disabled.
 * loadNext posts the phone and code to registerVerifyForget and, on success, opens
 * UpdatePassActivity with both values and finishes this screen. Both requests read the phone back
 * from the phone TextView, and their error messages go into loginTip.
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

public class ForgetPassGetCodeActivity extends IBaseActivity {
	
    private PullToRefreshScrollView mPullScrollView;

    private ScrollView mScrollView;

    Button next;
    
    Button getcode;
    
    EditText code;
    
    TextView loginTip;
    
    TextView phone;
    
    /**
     * Seconds left in the resend countdown; changeCode sets it to 60, and the UI-thread ticks
     * lower it by one each second.
     */
    int codeNum = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_login);
        super.onCreate(savedInstanceState);
        CommonView.setHeaderTitle(this, getResources().getString(R.string.login_forget_pwd));
        commonBackButon.setVisibility(View.VISIBLE);
        mPullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh);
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
        // The form is inflated into the scroll view before the lookups below, so they can find its
        // views.
        mScrollView.addView(LayoutInflater.from(this).inflate(R.layout.layout_forgetpwd_repeatgetcode, null));
        String phone = getIntent().getStringExtra("phone");
        this.next = (Button) findViewById(R.id.next);
        this.getcode = (Button) findViewById(R.id.getcode);
        this.loginTip = (TextView) findViewById(R.id.login_tip);
        this.code = (EditText) findViewById(R.id.code);
        this.phone = (TextView) findViewById(R.id.phone);
        // Later requests read the number back from this TextView rather than from the intent.
        this.phone.setText(phone);
        this.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty code is rejected here; every other check is left to the server.
                if(StringUtils.isEmpty(ForgetPassGetCodeActivity.this.code.getText().toString())){
                	ForgetPassGetCodeActivity.this.loginTip.setText("验证码不能为空");
                	return;
                }
                ForgetPassGetCodeActivity.this.loadNext(ForgetPassGetCodeActivity.this.phone.getText().toString(),
                		ForgetPassGetCodeActivity.this.code.getText().toString());
            }
        });
        
        this.getcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ForgetPassGetCodeActivity.this.sendPhoneCode(ForgetPassGetCodeActivity.this.phone.getText().toString());
            }
        });
        // Requests a code as soon as the screen opens, so the user does not have to tap getcode
        // first.
        this.sendPhoneCode(this.phone.getText().toString());
    }
    
    
    /**
     * Disables getcode and relabels it once a second for about 61 seconds, then restores it. A
     * plain Thread does the sleeping, and every view change runs through runOnUiThread, which is
     * also the only place codeNum is lowered.
     */
    private void changeCode() {
    	codeNum = 60;
    	 new Thread() {
    		 
             @Override
             public void run() {
            	 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                    	 ForgetPassGetCodeActivity.this.getcode.setEnabled(false);
                     }
                 });
            	 // Runs 61 ticks: after the first second the label shows 60s, then 59s, down to 0s
            	 // on the last tick, after which the button is enabled again.
            	 for(int i=0;i<=60;i++){
                     try {
                         Thread.sleep(1000);
                         runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                            	 // The button is disabled again on every tick, not just once at
                            	 // the start.
                            	 ForgetPassGetCodeActivity.this.getcode.setEnabled(false);
                            	 ForgetPassGetCodeActivity.this.getcode.setText("重新发送("+codeNum+"s)");
                            	 codeNum =codeNum-1;
                             }
                         });
                     } catch (Exception e) {

                     }
                 }
            	 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                    	 // Restores the default label and lets the user request another code.
                    	 ForgetPassGetCodeActivity.this.getcode.setEnabled(true);
                    	 ForgetPassGetCodeActivity.this.getcode.setText("获取验证码");
                     }
                 });
    		 
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Sends the phone and the typed code to registerVerifyForget; on success both are passed on to
     * UpdatePassActivity.
     */
    public void loadNext(final String phone,final String code) {
    	CacheAsyncHttpClient client = new CacheAsyncHttpClient();
    	RequestParams params = new CustomRequestParams();
    	try {
	            params.put("user", phone);
	            params.put("code", code);
	    	}catch (Exception ex) {    
	    	      ex.printStackTrace();
	    	}
    	client.postCache(Config.getUrlHost()+"/api/login/registerVerifyForget",
                params,
                new CacheAsyncHttpResponseHandler(){
            @Override
            public void onCustomSuccess(int statusCodeHttp, Header[] headers, byte[] bytes) {
            	super.onCustomSuccess(statusCodeHttp,headers,bytes);
            	try {
            		try {
	            		final String result = new String(bytes);
	                    LogUtil.d("login result:" + result);
	                    JSONObject json = new JSONObject(result);
	                    final long statusCode = json.getLong("code");
	                    final String message = json.getString("message");
	                    // Success means the JSON 'code' field is 200, whatever the HTTP status
	                    // was.
	                    if (statusCode == 200) {
	                    	Intent intent = new Intent(ForgetPassGetCodeActivity.this, UpdatePassActivity.class);
	                    	intent.putExtra("phone", phone);
	                    	intent.putExtra("code", code);
	                        startActivity(intent);
	                        // This screen is finished, so going back from UpdatePassActivity does
	                        // not return to code entry.
	                        finish();
	                        AnimationUtil.pushActivityAnimation(ForgetPassGetCodeActivity.this);
	                    }else{
	                        runOnUiThread(new Runnable() {
	        		            @Override
	        		            public void run() {
	        		                ForgetPassGetCodeActivity.this.loginTip.setText(message);
	        		            }
	                        });
	                    }
            		}catch (Exception ex) {
            			// Any parse failure, such as a non-JSON body or a missing code or message
            			// field, shows a fixed retry-later tip on the UI thread.
            			runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	ForgetPassGetCodeActivity.this.loginTip.setText("网络异常，请稍后再试");
                            }
                        });
		            	  ex.printStackTrace();
		            }
            	}finally {}
            }
        }, Config.COMMON_NO_CACHE);
    }
    
    /**
     * Asks verifyCode to issue a code for this phone with codeType 'setpwd', the same request
     * ForgetPassActivity sends, and starts the countdown only when the JSON code is 200.
     */
    public void sendPhoneCode(final String phone) {
    	CacheAsyncHttpClient client = new CacheAsyncHttpClient();
    	RequestParams params = new CustomRequestParams();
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
	            		final String result = new String(bytes);
	                    LogUtil.d("login result:" + result);
	                    JSONObject json = new JSONObject(result);
	                    long statusCode = json.getLong("code");
	                    final String message = json.getString("message");
	                    if (statusCode == 200) {
	                    	// The server's message is shown on success as well, and the countdown
	                    	// starts only here, so a failed request leaves getcode enabled.
	                    	ForgetPassGetCodeActivity.this.loginTip.setText(message);
	                    	changeCode();
	                    }else{
	                        runOnUiThread(new Runnable() {
	        		            @Override
	        		            public void run() {
	        		                ForgetPassGetCodeActivity.this.loginTip.setText(message);
	        		            }
	                        });
	                    }
            		}catch (Exception ex) {
            			runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	ForgetPassGetCodeActivity.this.loginTip.setText("网络异常，请稍后再试");
                            }
                        });
		            	  ex.printStackTrace();
		            }
            	}finally {}
            }
        }, Config.COMMON_NO_CACHE);
    }
}
