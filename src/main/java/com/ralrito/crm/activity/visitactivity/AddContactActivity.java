/*
 * Form for adding a contact to an account. It has three fields (name, department, position) and a
 * save button in the header that posts them, together with the accountid extra, to
 * /api/activity/addDoctor. Focus on each field is handed to FocusUtil, both from the focus
 * listener and from clicks on a field whose cursor is hidden. A touch outside the focused field
 * clears its focus, which in turn fires that field's focus-lost handling. The name is required; on
 * a 200 reply a success toast is shown and the screen closes once it is dismissed, otherwise the
 * server's message is shown.
 */
package com.ralrito.crm.activity.visitactivity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddContactActivity extends IBaseActivity {

    private TextView commonHeaderLeftText;
    private ImageView commonBackButonimg;
    private TextView commonHeaderRightText;
    private EditText addDoctor;
    private EditText addDeportment;
    private EditText addPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.visit_con_add);
        super.onCreate(savedInstanceState);

        //头控件设置
        CommonView.setHeaderTitle(AddContactActivity.this, getResources().getString(R.string.visit_object));
        commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
        commonHeaderLeftText.setVisibility(View.VISIBLE);
        commonBackButonimg = (ImageView) findViewById(R.id.id_common_header_left_img);
        commonBackButonimg.setImageResource(R.drawable.common_return);
        commonBackButon.setVisibility(View.VISIBLE);
        commonHeaderRightText = (TextView) findViewById(R.id.id_common_header_right_text);
        commonHeaderRightText.setVisibility(View.VISIBLE);
        // The header's right text acts as the save button; its click handler is set at the end of
        // onCreate.
        commonHeaderRightText.setText(R.string.save);

        // Read once here and captured by the save handler, so every save targets the account this
        // screen was opened for.
        final String accountid = getIntent().getStringExtra("accountid");

        addDoctor = (EditText) findViewById(R.id.addDoctor);
        addDeportment = (EditText) findViewById(R.id.addDeportment);
        addPosition = (EditText) findViewById(R.id.addPosition);

        // Focus gained or lost is handed to FocusUtil; the same pattern repeats for the department
        // and position fields.
        addDoctor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FocusUtil.getFocus(addDoctor);
                } else {
                    FocusUtil.lostFocus(addDoctor);
                }
            }
        });

        // A click on a field that already has focus fires no focus change, so when its cursor is
        // hidden the click calls getFocus itself. The switch has one case, and it always matches
        // because the listener is attached only to this view.
        addDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.addDoctor:
                        EditText edit = (EditText) v;
                        if (!edit.isCursorVisible()) {
                            FocusUtil.getFocus(edit);
                        }
                        break;
                }
            }
        });

        addDeportment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FocusUtil.getFocus(addDeportment);
                } else {
                    FocusUtil.lostFocus(addDeportment);
                }
            }
        });

        addDeportment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.addDeportment:
                        EditText edit = (EditText) v;
                        if (!edit.isCursorVisible()) {
                            FocusUtil.getFocus(edit);
                        }
                        break;
                }
            }
        });

        addPosition.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FocusUtil.getFocus(addPosition);
                } else {
                    FocusUtil.lostFocus(addPosition);
                }
            }
        });

        addPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.addPosition:
                        EditText edit = (EditText) v;
                        if (!edit.isCursorVisible()) {
                            FocusUtil.getFocus(edit);
                        }
                        break;
                }
            }
        });


        // Field text is read at click time, so the latest edits are the ones saved.
        commonHeaderRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addDoctor(accountid, addDoctor.getText().toString(), addDeportment.getText().toString(), addPosition.getText().toString());
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down, if the focused view is an EditText and the raw touch point lies
        // outside its global visible rectangle, its focus is cleared. This triggers that field's
        // onFocusChange with hasFocus false.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null) {
                if (view instanceof EditText) {
                    Rect r = new Rect();
                    view.getGlobalVisibleRect(r);
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    if (!r.contains(rawX, rawY)) {
                        view.clearFocus();
                    }
                }
            }
        }
        // The event is always passed on, so the touched view still receives it after focus has
        // been cleared.
        return super.dispatchTouchEvent(ev);
    }


    /**
     * The request params are filled before the name is validated. An empty name therefore returns
     * before anything is sent, while department and position may be empty.
     */
    public void addDoctor(String accountId, String doctorName, String deportment, String doctorposition) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            //参数
            params.put("accountId", accountId);
            params.put("contactName", doctorName);
            params.put("deptName", deportment);
            params.put("positionName", doctorposition);

            // An empty name field shows this toast and nothing is posted.
            if (StringUtil.empty(doctorName)) {
                ToastUtil.showToast(mActivity, "医生姓名不能为空");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Only onCustomSuccess is overridden, so a failed request shows nothing from this class
        // and the form stays open.
        client.postCache(Config.getUrlHost() + "/api/activity/addDoctor", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    // code and message must both be present; if either is missing, the code throws
                    // into the catch and no toast is shown.
                    long code = json.getLong("code");
                    String message = json.getString("message");

                    if (code == 200) {
                        // The screen finishes only after the success toast is dismissed, so the
                        // confirmation is seen first.
                        ToastUtil.showToast(mActivity, "保存成功", new ToastUtil.OnToastDismissListener() {
                            @Override
                            public void onDismiss() {
                                finish();
                            }
                        });
                    } else {
                        // Any non-200 code shows the server's message and keeps the form open for
                        // another try.
                        ToastUtil.showToast(mActivity, message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }, Config.COMMON_NO_CACHE);
    }
}
