/*
 * Shows and edits one customer visit. The Intent supplies an account id, a visit day, an edit flag
 * and coordinates. onCreate loads the visit's subject, address, note and sign-in/out times, plus a
 * reverse-geocoded address, and onResume reloads the list of contacts visited. The edit flag "0"
 * makes the form editable and shows save, sign-in and sign-out; any other value locks it. Each
 * request builds its own client, and every call except the geocoder lookup is a POST carrying
 * accountId, time and type among its keys. Responses write straight into the view fields, which
 * then hold the state that saves and navigation read back.
 */
package com.ralrito.crm.activity.visitactivity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.VistiConListAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.VisitContact;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Other screens reach this activity through this route path, and it must match what they pass to
 * ARouter exactly.
 */
@Route(path = "/ralrito/crm/Visitativity/visitDetail")
public class VisitDetailActivity extends IBaseActivity {
    private TextView commonHeaderLeftText;  //头部左按钮
    private TextView commonHeaderRightText; //头部右按钮
    private ImageView commonBackButonimg;   //返回按钮
    private PullToRefreshScrollView mPullScrollView;   //下拉
    private ScrollView mScrollView;        //滚动视图
    private ListView listView;
    private RelativeLayout visitAddressRow;           //拜访地址
    private RelativeLayout visitContact; //拜访联系人
    private LinearLayout signin_signout_row;
    private ImageView signin,signout;     //签到
    private TextView signinText,signoutText;//签到时间，签退时间
    private TextView accName;             //客户名称
    private EditText subject;             //主题
    private TextView visitAddress;         //拜访地址
    private EditText editNote;             //备注
    private VistiConListAdapter vistiConListAdapter;   //列表数据源
    /**
     * Request code for the address picker; onActivityResult only accepts a result carrying this
     * code together with result code 100020.
     */
    int REQUESET_VISITADDRESS = 1001;
    /**
     * Reused by every geocoder call: it is cleared when a request starts and refilled from the
     * response, so it only ever holds the latest lookup.
     */
    List<Account> visitAddList = new ArrayList<>();
    private String visitId;
    private String time;
    private String accountid;
    /**
     * Edit flag from the Intent. Only "0" enables editing; null or any other string gives the
     * read-only layout.
     */
    private String edit;
    /**
     * Coordinates default to 0.0 when the Intent lacks them. They are sent to the geocoder and
     * passed on to the address picker and the contact screens.
     */
    private double lon;
    private double lat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before the superclass onCreate runs, so whatever the base class
        // does with the view tree already sees this layout.
        setContentView(R.layout.visit_visitdetail);
        super.onCreate(savedInstanceState);
        CommonView.setHeaderTitle(this, getResources().getString(R.string.visit_sign));
        mPullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Both pull directions do the same full reload. The refresh indicator is closed
                // right away rather than when the asynchronous requests finish.
                loadVisitDetail(accountid, time, "fact", edit);
                loadVisitAddress(lon, lat);
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadVisitDetail(accountid, time, "fact", edit);
                loadVisitAddress(lon, lat);
                mPullScrollView.onPullUpRefreshComplete();
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();
        // The detail content is inflated into the pull-to-refresh scroll view. It is now part of
        // the window's hierarchy, so the findViewById calls below can locate its views.
        mScrollView.addView(LayoutInflater.from(mActivity).inflate(R.layout.visit_visitdetail_content, null));
        //从Intent中取得传递过来的参数
        Intent intent = this.getIntent();
        lon = intent.getDoubleExtra("lon",0.0);
        lat = intent.getDoubleExtra("lat", 0.0);
        // accountid, time and edit may be null when absent. They are forwarded as-is to every
        // request and route.
        accountid = intent.getStringExtra("accountid");
        time = intent.getStringExtra("time");
        edit = intent.getStringExtra("edit");
        //获取页面控件
        visitAddressRow = (RelativeLayout) findViewById(R.id.visitAddressRow);
        visitContact = (RelativeLayout) findViewById(R.id.visitContact);
        signin_signout_row = (LinearLayout) findViewById(R.id.signin_signout_row);
        signin = (ImageView) findViewById(R.id.signin);
        signinText = (TextView) findViewById(R.id.signinText);
        signout = (ImageView) findViewById(R.id.signout);
        signoutText = (TextView) findViewById(R.id.signoutText);
        accName = (TextView) findViewById(R.id.accName);
        subject = (EditText) findViewById(R.id.subject);
        visitAddress = (TextView) findViewById(R.id.visitAddress);
        editNote = (EditText) findViewById(R.id.editNote);
        //初始化页面控件
        commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
        commonHeaderLeftText.setVisibility(View.VISIBLE);
        commonBackButonimg = (ImageView) findViewById(R.id.id_common_header_left_img);
        commonBackButonimg.setImageResource(R.drawable.common_return);
        commonBackButon.setVisibility(View.VISIBLE);
        commonHeaderRightText = (TextView) findViewById(R.id.id_common_header_right_text);
        // Editable mode enables only the sign rows and shows the save text; the address row,
        // contact row and text fields keep their enabled state from the layout. Read-only mode
        // disables all of them and hides save.
        if("0".equals(edit)){
            commonHeaderRightText.setVisibility(View.VISIBLE);
            commonHeaderRightText.setText(R.string.save);
            signin_signout_row.setEnabled(true);
            signin.setEnabled(true);
            signout.setEnabled(true);
        }else{
            commonHeaderRightText.setVisibility(View.GONE);
            visitAddressRow.setEnabled(false);
            visitContact.setEnabled(false);
            signin_signout_row.setEnabled(false);
            signin.setEnabled(false);
            signout.setEnabled(false);
            subject.setEnabled(false);
            editNote.setEnabled(false);
        }

        listView = (ListView) findViewById(R.id.listview);
        vistiConListAdapter = new VistiConListAdapter(mActivity);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's edit flag was set in loadDoctorList: "0" when the contact's visit
                // date is today, otherwise "1". So a past contact opens read-only even when this
                // screen is editable.
                VisitContact con = (VisitContact) parent.getItemAtPosition(position);
                // The visit date is parsed and reformatted as yyyy-MM-dd so the route receives a
                // plain day. For example, "2020-01-05" passes through unchanged.
                Date date = DateFormatUtil.parse(con.getVisitDate().toString(),"yyyy-MM-dd");
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("visitId",con.getVisitId()).withString("time",DateFormatUtil.format(date,"yyyy-MM-dd")).withString("accountid",con.getAccountId()).withString("subject",subject.getText().toString()).withString("visitAddress",visitAddress.getText().toString()).withString("VISITTYPE","0").withString("edit",con.getEdit()).withDouble("lon",lon).withDouble("lat",lat).navigation();
            }
        });
        //头部保存按钮
        commonHeaderRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subjectText = subject.getText().toString();
                String vAddress = visitAddress.getText().toString();
                String note = editNote.getText().toString();
                String type = "fact";
                // Saves whatever the three fields show at tap time, including an address set by
                // the geocoder or the picker, under the visit day passed in the Intent.
                saveVisitDetail(accountid, subjectText, vAddress, note,time,type);
            }
        });

        //拜访地址
        visitAddressRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is started for a result; the chosen address comes back through
                // onActivityResult and replaces the text shown here.
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/visitAddress").withDouble("lon",lon).withDouble("lat",lat).withString("visitAddress",visitAddress.getText().toString()).navigation(mActivity,REQUESET_VISITADDRESS);
            }
        });

        //拜访联系人
        visitContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an account id the contact screen cannot be keyed, so a toast is shown
                // instead of navigating.
                if(StringUtil.empty(accountid)){
                    ToastUtil.showToast(mActivity,"客户id不能为空");
                }else {
                    // No visitId is passed here, unlike the list-row route. The screen's own edit
                    // flag and the current subject and address go along instead.
                    ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("time",time).withString("accountid", accountid).withString("subject",subject.getText().toString()).withString("visitAddress",visitAddress.getText().toString()).withString("VISITTYPE","0").withString("edit",edit).withDouble("lon",lon).withDouble("lat",lat).navigation();
                }
            }
        });
        //签到
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time shown is the device clock in yyyy-MM-dd HH:mm. The request sends only
                // accountId, the Intent's day and type, not this clock time.
                String signinDate = DateFormatUtil.format(DateFormatUtil.getCurrDate(), "yyyy-MM-dd HH:mm");
                // The UI switches to the signed-in state before the server answers. A failed
                // request leaves the screen showing a sign-in that may not be stored.
                signin.setImageResource(R.drawable.signin_disable);
                signout.setImageResource(R.drawable.signout);
                // Sign-out becomes usable only after a sign-in tap, or after loadVisitDetail has
                // found a stored sign-in.
                signout.setEnabled(true);
                signinText.setText(signinDate);
                signin.setEnabled(false);
                saveSignin(accountid, time, "fact");
            }
        });
        //签退
        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out requires a sign-in time on screen; with none, the button is disabled
                // until a sign-in enables it, and the tap does nothing else.
                if (StringUtil.empty(signinText.getText().toString())) {
                    signout.setEnabled(false);
                } else {
                    // The button is set enabled and then disabled again below, so after a
                    // successful tap it ends disabled and its image shows the disabled state.
                    signout.setEnabled(true);
                    String signoutData = DateFormatUtil.format(DateFormatUtil.getCurrDate(), "yyyy-MM-dd HH:mm");
                    signout.setImageResource(R.drawable.signout_disable);
                    signoutText.setText(signoutData);
                    signout.setEnabled(false);
                    saveSignout(accountid, time, "fact");
                }
            }
        });

        //主题点击弹出softinput框和背景框
        subject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // FocusUtil handles the visual and keyboard change on focus. The click
                    // listener below covers taps on a field that already has focus.
                    FocusUtil.getFocus(subject);
                } else {
                    FocusUtil.lostFocus(subject);
                }
            }
        });

        subject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch only matches this field's own id, so the cast to EditText is always
                // made on the subject field.
                int id = v.getId();
                switch (id) {
                    case R.id.subject:
                        EditText et = (EditText) v;
                        // getFocus is called again only when the cursor is hidden, which covers a
                        // tap on a field that kept focus after its cursor was turned off.
                        if (!et.isCursorVisible()) {
                            FocusUtil.getFocus(et);
                        }
                        break;
                }
            }
        });

        //备注 点击弹出softinput框和背景框
        editNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FocusUtil.getFocus(editNote);
                } else {
                    FocusUtil.lostFocus(editNote);
                }
            }
        });

        editNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.editNote:
                        EditText et = (EditText) v;
                        // Same rule as for the subject field: a tap re-runs getFocus only when the
                        // note's cursor is hidden.
                        if (!et.isCursorVisible()) {
                            FocusUtil.getFocus(et);
                        }
                        break;
                }
            }
        });

        // The first load happens here; onResume then adds the contact-list request, so opening the
        // screen fires three requests.
        loadVisitDetail(accountid, time, "fact", edit);
        loadVisitAddress(lon,lat);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked. Moves and releases pass straight through, and so does
        // every event, since super is always called.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null) {
                if (view instanceof EditText) {
                    Rect r = new Rect();
                    // The raw event coordinates are tested against the field's global visible
                    // rectangle. A press inside the field keeps focus so the user can keep typing.
                    view.getGlobalVisibleRect(r);
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    if (!r.contains(rawX, rawY)) {
                        view.clearFocus();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, including coming back from the contact screen.
        // The list therefore reflects contacts added there.
        loadDoctorList(accountid, time, "fact");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match: 1001 is the request code this screen used, and 100020 is the
        // result code the picker must set.
        if (requestCode == REQUESET_VISITADDRESS && resultCode == 100020) {
            // A cancelled picker may return no Intent, so the data check comes first. A missing
            // accObject throws inside the try and leaves the address unchanged.
            if(StringUtil.notEmpty(data)){
               Account visitAdd = (Account) data.getSerializableExtra("accObject");
               try{
                   visitAddress.setText(visitAdd.getAccAddress());
               }catch (Exception e){
                   e.printStackTrace();
               }
            }
        }
    }

    //根据经纬度获取地址
    public void loadVisitAddress(double lon, double lat) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // Cleared before the request, so results from an earlier refresh cannot linger if this
        // lookup fails.
        visitAddList.clear();
        try {
            params.put("lon", String.valueOf(lon));
            params.put("lat", String.valueOf(lat));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Unlike the other calls, this one is a GET.
        client.getCache(Config.getUrlHost() + "/api/map/geocoder", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("add==result:"+result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        JSONArray arr = json.getJSONArray("data");
                        // Each data entry becomes an Account holding only its "addr" value.
                        // Entries without "addr" add an empty string rather than being skipped.
                        for (int j = 0; j < arr.length(); j++) {
                            JSONObject item = arr.getJSONObject(j);
                            Account acc = new Account();
                            acc.setAccAddress(item.optString("addr"));
                            visitAddList.add(acc);
                        }
                        LogUtil.d("vv=visitAddList"+visitAddList.size());
                        // This check races with loadVisitDetail, which sets the field
                        // unconditionally. If the detail answers first with an address, the
                        // geocoder result is ignored. If the geocoder answers first, the detail
                        // overwrites it.
                        if(visitAddList.size()>0&& StringUtil.empty(visitAddress.getText().toString())){
                            LogUtil.d("vv=visitAddList1");
                            for (int v = 0;v<visitAddList.size();v++){
                                // Every pass writes element 0, so the first geocoder result is the
                                // one shown however many come back.
                                visitAddress.setText(visitAddList.get(0).getAccAddress());
                                LogUtil.d("vv=visitAddList2"+visitAddList.get(0).getAccAddress());
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    //获取拜访信息
    public void loadVisitDetail(String accountId, String time, String type, String edit) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("accountId", accountId);
            params.put("time", time);
            params.put("type", type);
            params.put("edit", edit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/activity/visitDetail", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    // "data" is read before the code is checked. A response without a data object
                    // throws and is swallowed, leaving the screen as it was.
                    JSONObject data = json.getJSONObject("data");
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        JSONObject tacc = data.optJSONObject("tacc");
                        if (StringUtil.notEmpty(tacc)) {
                            // getString throws if ACCOUNTNAME is absent, and that abandons the
                            // rest of this response, including the visit fields below.
                            accName.setText(tacc.getString("ACCOUNTNAME"));
                            if(StringUtil.empty(tacc.getString("ACCOUNTNAME"))){
                                accName.setText("");
                            }
                        }
                        JSONObject ttva = data.optJSONObject("ttva");
                        if (StringUtil.notEmpty(ttva)) {
                            subject.setText(ttva.getString("SUBJECT"));
                            visitAddress.setText(ttva.getString("VISITADDRESSNAME"));
                            editNote.setText(ttva.getString("NOTE"));
                            // The visit's id is kept from the response. SUBJECT, VISITADDRESSNAME,
                            // NOTE and WEEKLYACTIVITYDETAILID must all be present, or the whole
                            // update stops at the first missing key.
                            visitId = ttva.getString("WEEKLYACTIVITYDETAILID");

                            // When StringUtil reports a value empty, the field is set to "", so
                            // whatever counts as empty is not displayed as text.
                            if(StringUtil.empty(ttva.getString("SUBJECT"))){
                                subject.setText("");
                            }
                            if(StringUtil.empty(ttva.getString("VISITADDRESSNAME"))){
                                visitAddress.setText("");
                            }
                            if(StringUtil.empty(ttva.getString("NOTE"))){
                                editNote.setText("");
                            }

                            // Sign state is restored only in edit mode, because read-only mode
                            // already disabled both buttons in onCreate.
                            if("0".equals(edit)){
                                // Stored sign-in present: sign-in is locked and its time shown,
                                // and sign-out gets its active image. Absent: sign-in is enabled
                                // and sign-out shows its disabled image.
                                if (StringUtil.notEmpty(ttva.getString("SIGNINDATE"))) {
                                    signinText.setText(DateFormatUtil.format(StringUtil.parseDate(ttva.getString("SIGNINDATE")), "yyyy-MM-dd HH:mm"));
                                    signin.setEnabled(false);
                                    signin.setImageResource(R.drawable.signin_disable);
                                    signout.setImageResource(R.drawable.signout);
                                }else {
                                    signin.setEnabled(true);
                                    signin.setImageResource(R.drawable.signin);
                                    signout.setImageResource(R.drawable.signout_disable);
                                }
                                if (StringUtil.notEmpty(ttva.getString("SIGNOUTDATE"))) {
                                    signoutText.setText(DateFormatUtil.format(StringUtil.parseDate(ttva.getString("SIGNOUTDATE")), "yyyy-MM-dd HH:mm"));
                                    signout.setEnabled(false);
                                    signout.setImageResource(R.drawable.signout_disable);
                                }else {
                                    // With no stored sign-out the button stays enabled even when
                                    // there is no sign-in. Its click handler then finds the
                                    // sign-in text empty and only disables itself.
                                    signout.setEnabled(true);
                                }
                            }

                        }else{
                            // No visit record yet: the images show the fresh state, sign-in active
                            // and sign-out inactive. Enabled flags keep what onCreate set.
                            signin.setImageResource(R.drawable.signin);
                            signout.setImageResource(R.drawable.signout_disable);
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoading("加载中，请稍后...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }
        }, Config.COMMON_NO_CACHE);
    }

    //获取拜访的联系人列表
    public void loadDoctorList(String accountId, String time, String type) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("accountId", accountId);
            params.put("time", time);
            params.put("type", type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/activity/visitDetailDoctorList", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        // A missing "data" array makes recordList null; the loop then throws, and
                        // the list is left as it was.
                        JSONArray recordList = json.optJSONArray("data");
                        List<VisitContact> conList = new ArrayList<VisitContact>();
                        JSONObject item;
                        VisitContact con;
                        for (int j = 0; j < recordList.length(); j++) {
                            LogUtil.d("j==123:" + j);
                            item = recordList.getJSONObject(j);
                            con = new VisitContact();
                            // Only rows with VISITTYPE 0 are listed. optInt returns 0 when the key
                            // is missing, so such rows are included.
                            if (item.optInt("VISITTYPE") == 0) {
                                // These getString calls throw on a missing key, which abandons the
                                // whole list rather than skipping one row.
                                con.setConName(item.getString("FULLNAME"));
                                con.setDeptName(item.getString("ACCDEPTCNNAME"));
                                con.setPosName(item.getString("SYSCODEVALUECNNAME"));
                                con.setStartTime(item.getString("STARTTIME"));
                                con.setEndTime(item.getString("ENDTIME"));
                                con.setVisitId(item.getString("visitId"));
                                con.setAccountId(item.optString("ACCOUNTID"));
                                con.setVisitDate(item.optString("VISITDATE"));
                                Date date = DateFormatUtil.parse(item.optString("VISITDATE"),"yyyy-MM-dd");
                                // A contact dated today gets edit "0" and opens editable from the
                                // list; any other date, such as yesterday, gets "1" and opens
                                // read-only.
                                if(DateFormatUtil.isToDay(date)){
                                    con.setEdit("0");
                                }else{
                                    con.setEdit("1");
                                }
                                conList.add(con);
                            }
                        }
                        vistiConListAdapter.setAdapterData(conList);
                        // The adapter is set again after its data is replaced, so the list redraws
                        // with the new rows on each resume.
                        listView.setAdapter(vistiConListAdapter);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoading("加载中，请稍后...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }
        }, Config.COMMON_NO_CACHE);
    }

    //保存基本信息
    public void saveVisitDetail(String accountId, String subject, String visitAddressName, String note, String time, String type) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("accountId", accountId);
            // The key casing is mixed, uppercase SUBJECT and VISITADDRESSNAME beside lowercase
            // note, and must match what the server reads.
            params.put("SUBJECT", subject);
            params.put("VISITADDRESSNAME", visitAddressName);
            params.put("note", note);
            params.put("time", time);
            params.put("type", type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/activity/updateVisitNote", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    // getString throws if "message" is absent. Then neither toast appears, even
                    // when the code was 200.
                    String message = json.getString("message");
                    if (code == 200) {
                        ToastUtil.showToast(mActivity, "保存成功", new ToastUtil.OnToastDismissListener() {
                            @Override
                            public void onDismiss() {

                            }
                        });
                    } else {
                        ToastUtil.showToast(mActivity, message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    //插入签到时间
    public void saveSignin(String accountId, String time, String type) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("accountId", accountId);
            params.put("time", time);
            params.put("type", type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/activity/signInDate", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code != 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    //插入签退时间
    public void saveSignout(String accountId, String time, String type) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("accountId", accountId);
            params.put("time", time);
            params.put("type", type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/activity/signOutDate", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code != 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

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
