/*
 * Collects a phone number and a feedback note and posts them to the server when the header's
 * right-hand "保存" button is pressed. The form is inserted into the scroll view of a
 * pull-to-refresh layout during onActivityCreated. onRightPressed then calls saveData. Its reply
 * handler shows the server's message as a toast and, on code 200, closes the host activity once
 * that toast is dismissed.
 */
package com.ralrito.crm.fragment.main.me.setting.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 意见反馈
 *
 */

@Route(path = "/ralrito/fragment/feedBack")
public class FeedBackFragment extends BaseFragment {

    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;
    private EditText editNote;
    private EditText mobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.visit_visitdetail, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("意见反馈");
        setRightText("保存");
        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        // Both pull directions end at once, so pulling only makes the view bounce back; there is
        // nothing to reload on this screen.
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                mPullScrollView.onPullUpRefreshComplete();
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();
        // This must come before the two lookups below: editNote and mobile live in this inserted
        // content layout, so they cannot be found in the fragment view until it is attached.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_me_setting_feedback_content, null));
        editNote = (EditText) getView().findViewById(R.id.editNote);
        mobile = (EditText) getView().findViewById(R.id.mobile);
    }

    @Override
    protected void onRightPressed() {
        saveData();
    }

    /**
     * 保存数据
     */
    public void saveData() {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        // Both fields are sent exactly as typed, empty strings included; nothing is checked before
        // the request goes out.
        RequestParams params = new CustomRequestParams();
        try {
            params.put("phone", mobile.getText().toString());
            params.put("note", editNote.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/my/feedback/save", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] respose) {
                super.onCustomSuccess(statusCode, headers, respose);
                try {
                    String result = new String(respose);
                    LogUtil.d("add==result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // getLong and getString throw if "code" or "message" is missing; the catch
                    // only prints the stack trace, so in that case the user sees no toast at all.
                    long code = jsonObject.getLong("code");
                    String message = jsonObject.getString("message");
                    if (code == 200) {
                        // The activity is read once here, so the dismiss callback finishes the
                        // same activity that showed the success toast.
                        final Activity activity = getActivity();
                        ToastUtil.showToast(activity, message, new ToastUtil.OnToastDismissListener() {
                            @Override
                            public void onDismiss() {
                                activity.finish();
                            }
                        });
                    } else {
                        // Any code other than 200 leaves the screen open with the entered text
                        // intact, so the user can change it and press save again.
                        ToastUtil.showToast(getActivity(), message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, Config.COMMON_NO_CACHE);
    }
}
