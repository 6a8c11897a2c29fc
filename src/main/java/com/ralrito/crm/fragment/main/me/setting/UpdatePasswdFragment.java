/*
 * Lets the user change their password through a three-field form. save() checks the input in a
 * fixed order and writes the first problem it finds into tip_message. If the input passes, it
 * encodes all three values with DesKit and posts them to the update endpoint. On code 200 a
 * success toast is shown and the fragment pops itself when the toast is dismissed. Any other code
 * puts the server's message into tip_message.
 */
package com.ralrito.crm.fragment.main.me.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.DesKit;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 修改密码
 */
@Route(path = "/ralrito/fragment/setting/updatepasswd")
public class UpdatePasswdFragment extends BaseFragment {


    /**
     * These four views are looked up in onActivityCreated and read by save(), so save() must not
     * run before that setup.
     */
    EditText password;

    EditText newpassword;

    EditText renewpassword;

    TextView tip_message;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.layout_update_passwd, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderTitle("修改密码");

        password = (EditText) this.getView().findViewById(R.id.password);
        newpassword = (EditText) this.getView().findViewById(R.id.newpassword);
        renewpassword = (EditText) this.getView().findViewById(R.id.renewpassword);
        tip_message = (TextView) this.getView().findViewById(R.id.tip_message);

        // Clicks on the save button go straight to save(); all validation and the network call
        // happen there.
        this.getView().findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

    }

    /**
     * The checks run in order and the first failure returns. For example, old "abc123" with new
     * "abc123" stops at "新旧密码一致" before the confirmation or the length is checked.
     */
    void save() {
        try {
            String passwordStr = password.getText().toString();
            String newpasswordStr = newpassword.getText().toString();
            String renewpasswordStr = renewpassword.getText().toString();

            // A blank old password stops here, before anything else is compared.
            if (StringUtil.isBlank(passwordStr)) {
                tip_message.setText("请输入密码");
                return;
            }
            if (StringUtil.isBlank(newpasswordStr)) {
                tip_message.setText("请输入新密码");
                return;
            }
            if (passwordStr.equals(newpasswordStr)) {
                tip_message.setText("新旧密码一致");
                return;
            }
            // The confirmation must match before the length is checked. For example, new "12345"
            // with confirmation "12345" passes the match but is rejected as 5 characters; "123456"
            // passes both.
            if (!newpasswordStr.equals(renewpasswordStr)) {
                tip_message.setText("新密码不一致");
                return;
            } else if (newpassword.getText().toString().length() < 6) {
                tip_message.setText("新密码长度需超过6个字符");
                return;
            }

            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();

            try {
                // Each of the three values is encoded with DesKit.encode and sent under origipass,
                // pass and verifypass.
                params.put("origipass", DesKit.encode(passwordStr));
                params.put("pass", DesKit.encode(newpasswordStr));
                params.put("verifypass", DesKit.encode(renewpasswordStr));
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            String url = Config.getUrlHost() + "/api/my/UpdatePass";
            client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The superclass handler runs first, before the response is parsed here.
                    super.onCustomSuccess(statusCode, headers, responseBody);

                    try {
                        String result = new String(responseBody);
                        // Logs the whole response body.
                        LogUtil.d("login result:" + result);

                        JSONObject json = new JSONObject(result);
                        long code = json.getLong("code");
                        final String message = json.getString("message");

                        // Popping is deferred to the toast's dismiss callback, so the user sees
                        // the confirmation before the screen closes.
                        if (code == 200) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(getActivity(), "修改成功", new ToastUtil.OnToastDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            pop();
                                        }
                                    });
                                }
                            });
                        } else {
                            // Any non-200 code shows the server message inline, posted to the UI
                            // thread, and the form stays open for another try.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tip_message.setText(message);
                                }
                            });
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            },Config.COMMON_NO_CACHE);
        } catch (Exception ex) {
            // Catches any error thrown while validating or building the request and prints it, so
            // a failed save attempt does not crash the screen.
            ex.printStackTrace();
        }
    }
}
