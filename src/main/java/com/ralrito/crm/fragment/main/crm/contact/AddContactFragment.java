/*
 * Screen for creating or editing a CRM contact. On start it reads __status and CONTACTID from the
 * launching activity's intent, fetches the contact's details and fills the form; pulling the list
 * down or up repeats that fetch. Account, department and position are chosen in separate picker
 * screens started for a result, and onActivityResult stores the picked ids in fields that saveData
 * later posts along with the typed name, mobile and note. The avatar comes from another route, is
 * uploaded under the contact id, and the details are then reloaded so the new image shows. In edit
 * mode, extra rows open H5 pages for records tied to this contact.
 */
package com.ralrito.crm.fragment.main.crm.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.util.UploadPictureListener;
import com.ralrito.crm.util.UploadPictureUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 新联系人
 */
@Route(path = "/ralrito/crm/contact/addContact")
public class AddContactFragment extends BaseFragment implements View.OnClickListener{
    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;
    private EditText nickName;
    private TextView belongAcc;
    private TextView department;
    private TextView position;
    private EditText mobile;
    private EditText editNote;
    private ImageView header_image;
    Intent lastIntent;
    private LinearLayout select_record;
    /**
     * Request codes that onActivityResult uses to tell the pickers apart: 1001 for accounts, 1002
     * for departments and 1003 for positions. The avatar picker uses code 3.
     */
    int REQUESET_ACC_LIST = 1001;
    int REQUESET_ACC_DEPT_LIST = 1002;
    int REQUESET_ACC_POSITION_LIST = 1003;
    /**
     * Ids that saveData sends. They start empty and are filled from the loaded details or from
     * picker results. CONTACTID becomes null if the launching intent lacks that extra, because
     * getStringExtra returns null.
     */
    private String CONTACTID = "";
    private String ACCOUNTID = "";
    private String ACCDEPTID = "";
    private String SYSCODEVALUEID = "";
    private String contactUrl = "";
    /**
     * Only the value "edit" changes behaviour: it shows the record rows and gives them click
     * listeners.
     */
    String __status = "";  //状态


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //绑定布局
        return LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdetail, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderTitle("新联系人");
        setRightText("保存");
        // The launch intent supplies the mode and the contact to show. Both are read before
        // loadData below uses CONTACTID.
        lastIntent = getActivity().getIntent();
        __status = lastIntent.getStringExtra("__status");
        CONTACTID = lastIntent.getStringExtra("CONTACTID");

        //实始化控件
        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // loadData only starts the request and returns, and its reply arrives later in the
                // handler. So the refresh indicator is closed at once rather than when the data
                // lands.
                loadData(CONTACTID);
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData(CONTACTID);
                mPullScrollView.onPullUpRefreshComplete();
            }
        });
        mScrollView = mPullScrollView.getRefreshableView();
        // The contact form is added into the scroll view before the findViewById calls below,
        // which look up rows that exist only in that form.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_crm_contact_add_content, null));

        getView().findViewById(R.id.header_image_row).setOnClickListener(this);
        getView().findViewById(R.id.belongAcc_row).setOnClickListener(this);
        getView().findViewById(R.id.department_row).setOnClickListener(this);
        getView().findViewById(R.id.position_row).setOnClickListener(this);
        header_image = (ImageView)getView().findViewById(R.id.header_image);
        nickName =  (EditText)getView().findViewById(R.id.nickName);
        belongAcc =  (TextView) getView().findViewById(R.id.belongAcc);
        department =  (TextView)getView().findViewById(R.id.department);
        position =  (TextView)getView().findViewById(R.id.position);
        mobile =  (EditText)getView().findViewById(R.id.mobile);
        editNote =  (EditText)getView().findViewById(R.id.editNote);
        select_record = (LinearLayout)getView().findViewById(R.id.select_record);

        // The record rows are visible and clickable only in edit mode. In other modes they get no
        // listener, so their branches in onClick never run.
        if("edit".equals(__status)){
            select_record.setVisibility(View.VISIBLE);

            getView().findViewById(R.id.sales_row).setOnClickListener(this);
            getView().findViewById(R.id.visitRecord_row).setOnClickListener(this);
            getView().findViewById(R.id.helpRecord_row).setOnClickListener(this);
            getView().findViewById(R.id.promoteRecord_row).setOnClickListener(this);
            getView().findViewById(R.id.documentRecord_row).setOnClickListener(this);
        }


        // Runs in every mode, including when CONTACTID is empty or null.
        loadData(CONTACTID);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRightPressed() {
        saveData();
    }

    @Override
    public void onClick(View v) {
        // The branches are independent ifs on the clicked view id, and at most one of them
        // matches.
        if(v.getId() == R.id.header_image_row){
            // The avatar upload uses the contact id as its image name (see uploadImage), so it is
            // refused until an id exists.
            if(StringUtils.isEmpty(CONTACTID)){
                ToastUtil.showToast(getActivity(), "联系人id不能为空");
                return;
            }

            // Request code 3 is matched in onActivityResult, which reads a photo_path extra from
            // the returned intent.
            ARouterUtil.build("/ralrito/crm/image/uploadPicture").navigation(getActivity(),3);
        }

        if(v.getId() == R.id.belongAcc_row){
            // The account screen is opened with isContactAcc set. onActivityResult takes its
            // answer as an accObject extra with result code 100020.
            ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/crm/account").withBoolean("isContactAcc",true).navigation(getActivity(),REQUESET_ACC_LIST);
        }

        if(v.getId() == R.id.department_row){
            // The department list is requested with ACCOUNTID, so an account must be picked or
            // loaded first.
            if(StringUtils.isEmpty(ACCOUNTID)){
                ToastUtil.showToast(getActivity(), "客户id不能为空");
                return;
            }

            ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/crm/contact/accDeptList").withString("ACCOUNTID", ACCOUNTID).navigation(getActivity(),REQUESET_ACC_DEPT_LIST);
        }

        if(v.getId() == R.id.position_row){

            ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/crm/contact/positionList").navigation(getActivity(),REQUESET_ACC_POSITION_LIST);
        }
        if (v.getId() == R.id.sales_row) {
            // The name comes from the field's current text, not from the saved contact. The
            // _m_btn_r_* parameters are passed on to the H5 route unchanged.
            String url = "/add/volume?contactId=" + CONTACTID+"&name="+nickName.getText().toString()+"&_m_btn_r_type=1&_m_btn_r_name=保存&_m_btn_r_handler=save()";
            ARouterUtil.build(ARouterUtil.H5+url).navigation();
        }
        if (v.getId() == R.id.visitRecord_row) {
            String url = "/add/payvisit?contactid=" + CONTACTID+"&accountId="+ACCOUNTID;
            ARouterUtil.build(ARouterUtil.H5+url).navigation();
        }
        if (v.getId() == R.id.helpRecord_row) {
            String url = "/add/assist?contactid=" + CONTACTID+"&accountId="+ACCOUNTID;
            ARouterUtil.build(ARouterUtil.H5+url).navigation();
        }
        if (v.getId() == R.id.promoteRecord_row) {
            String url = "/add/generalize?contactid=" + CONTACTID;
            ARouterUtil.build(ARouterUtil.H5+url).navigation();
        }
        if (v.getId() == R.id.documentRecord_row) {
            String url = "/add/document?contactid=" + CONTACTID;
            ARouterUtil.build(ARouterUtil.H5+url).navigation();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK is checked only for the avatar. The pickers signal a choice with 100020, the
        // code PositionListFragment sets, and a null data intent skips their branches.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            String picPath = data.getStringExtra("photo_path");

            uploadImage(getActivity(), CONTACTID, picPath);
        }else if(requestCode == REQUESET_ACC_LIST && resultCode == 100020 && StringUtil.notEmpty(data)){
            Account accObject = (Account)data.getSerializableExtra("accObject");
            // If the extra is missing, the null object throws inside the try. The trace is printed
            // and the earlier choice and label are kept.
            try {
                ACCOUNTID = accObject.getAccId();
                belongAcc.setText(accObject.getAccName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(requestCode == REQUESET_ACC_DEPT_LIST && resultCode == 100020 && StringUtil.notEmpty(data)){
            Model deptObject = (Model)data.getSerializableExtra("deptObject");
            try {
                ACCDEPTID = deptObject.getObjId();
                department.setText(deptObject.getObjName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(requestCode == REQUESET_ACC_POSITION_LIST && resultCode == 100020 && StringUtil.notEmpty(data)){
            Model positionObject = (Model)data.getSerializableExtra("positionObject");
            try {
                SYSCODEVALUEID = positionObject.getObjId();
                position.setText(positionObject.getObjName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //加载信息
    public void loadData(final String cid){
        // Posts the contact id as cid. On a code 200 reply, the handler fills the form from
        // data.conDetail and its nested record.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("cid", cid);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String url = Config.getUrlHost() + "/api/activity/mycontactdetails";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] body) {
                super.onCustomSuccess(statusCode, headers, body);
                try {
                    String result = new String(body);
                    LogUtil.d("add==result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    // data is read before code is checked, so a reply without it throws
                    // JSONException, and the catch below only logs it.
                    JSONObject contact = json.getJSONObject("data");
                    if (code == 200) {
                        JSONObject conDetail = contact.optJSONObject("conDetail");
                        // optJSONObject returns null when record is absent, hence the notEmpty
                        // check before reading account, department and position.
                        JSONObject record = conDetail.optJSONObject("record");

                        // The server's id replaces the one from the intent and is the one saveData
                        // and uploadImage use afterwards.
                        CONTACTID =  conDetail.optString("CONTACTID");
                        nickName.setText(conDetail.optString("FULLNAME"));
                        mobile.setText(conDetail.optString("MOBILE"));
                        editNote.setText(StringUtils.filteEmpty(conDetail.optString("NOTE")));
                        contactUrl = conDetail.optString("contactUrl")+"?"+(System.currentTimeMillis()/1000); //加?防缓存

                        if(StringUtil.notEmpty(record)){
                            ACCOUNTID =  record.optString("ACCOUNTID");
                            belongAcc.setText(record.optString("ACCOUNTNAME"));
                            ACCDEPTID =  record.optString("ACCDEPTID");
                            department.setText(record.optString("ACCDEPTCNNAME"));
                            SYSCODEVALUEID =  record.optString("SYSCODEVALUEID");
                            position.setText(record.optString("SYSCODEVALUECNNAME"));
                        }

                        if(StringUtil.notEmpty(contactUrl)){
                            Picasso.with(getActivity())
                                    .load(contactUrl)
                                    .placeholder(R.drawable.default_avatar)
                                    .into(header_image);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    //保存数据
    public void saveData(){
        // Posts every form value in one request. Ids that were never picked or loaded are sent as
        // they stand, which is their initial empty string or whatever the intent gave.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("CONTACTID", CONTACTID);
            params.put("FULLNAME", nickName.getText().toString());
            params.put("ACCOUNTID", ACCOUNTID);
            params.put("ACCDEPTID", ACCDEPTID);
            params.put("SYSCODEVALUEID", SYSCODEVALUEID);
            params.put("MOBILE", mobile.getText().toString());
            params.put("NOTE", editNote.getText().toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String url = Config.getUrlHost() + "/api/activity/saveContact";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] body) {
                super.onCustomSuccess(statusCode, headers, body);
                try {
                    String result = new String(body);
                    LogUtil.d("add==result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        // The activity is held in a final local so the dismiss listener can finish
                        // it, and the screen closes only after the success toast is gone. Any
                        // other code just shows the server message and leaves the form open for
                        // another try.
                        final Activity activity = getActivity();
                        ToastUtil.showToast(activity, message,  new ToastUtil.OnToastDismissListener() {
                            @Override
                            public void onDismiss() {
                                activity.finish();
                            }
                        });
                    }else{
                        ToastUtil.showToast(getActivity(), message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }


    /**
     * imageName is the contact id passed from onActivityResult. A code 200 reply reloads the
     * details, so the header fetches the avatar again with a new seconds suffix on its URL.
     */
    public void uploadImage(Context context, String imageName, String picPath){
        UploadPictureUtil.uploadImage(context, imageName, picPath, new UploadPictureListener() {
            @Override
            public void callBack(JSONObject result) {
                try {
                    long code = result.getLong("code");
                    result.getString("message");
                    if (code == 200) {
                       loadData(CONTACTID);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
