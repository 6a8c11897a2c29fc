/*
 * Lets a user create, edit or view a promotion activity application and submit it to the server.
 * onCreate reads "__status" and "id" from the launching intent. "edit" and "find" load the stored
 * record through setData, "find" also disables the text fields, and any other value starts an
 * empty form; every mode loads the activity-type choices through loadActType. Picker screens are
 * opened from onClick with a request code, and onActivityResult turns their checked items into the
 * three selection maps and comma-joined labels. save validates the form, posts the fields and the
 * three maps as JSON strings, and on success returns result code 100020 with the original intent
 * before finishing.
 */
package com.ralrito.crm.activity.crm.promotion;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.android.core.lib.widget.date.DateTimeDialog;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routed screen that also acts as the click listener for the picker rows, the two date fields and
 * the code row, all registered in onCreate.
 */
@Route(path = "/ralrito/crm/promotionList/create")
public class PromotionCreateActivity extends IBaseActivity implements
        View.OnClickListener {
    /**
     * 请求列表的标志
     */
    int REQUESET_HELP_ACC = 10001;
    /**
     * Like REQUESET_HELP_ACC, these request codes are passed to the picker screens, and
     * onActivityResult compares requestCode against them to decide which selection to rebuild.
     */
    int REQUESET_HELP_EMP = 20020;
    int REQUESET_VARIETY = 20030;
    /**
     * 图片控件
     */
    ImageView code_image;
    /**
     * 活动类型
     */
    TextView actType;
    /**
     * Choices for the type dialog, filled asynchronously by loadActType; the dialog lists nothing
     * if it is opened before that response arrives.
     */
    List<Model> actTypeList = new ArrayList<>();
    /**
     * Server id of the chosen type, set by the type dialog or by setData and sent as OPEITEMID;
     * save() only checks the label in actType, not this id.
     */
    private String actTypeId;
    /**
     * 活动主题
     */
    EditText actSubject;
    /**
     * 活动所在城市
     */
    EditText actCity;
    /**
     * 活动地址
     */
    EditText actAddress;
    /**
     * 开始时间
     */
    TextView startDate;
    /**
     * 结束时间
     */
    TextView endDate;
    /**
     * 活动目的
     */
    EditText actPurpose;
    /**
     * 协助客户
     */
    TextView actHelperAcc;
    /**
     * Comma-joined names of the selected accounts, shown in actHelperAcc.
     */
    private String helperAccNames;
    /**
     * Selected accounts keyed by account id, so a repeated id keeps only its last entry. It is
     * rebuilt by onActivityResult and setData, handed to the picker to show the current choice,
     * and serialized by save() as accountData.
     */
    private Map<String, Account> selectAccMap = new HashMap<>();
    /**
     * 协助代表
     */
    TextView actHelperEmp;
    /**
     * Comma-joined names of the selected employees, shown in actHelperEmp.
     */
    private String helperEmpNames;
    /**
     * Same role as selectAccMap for helper employees, keyed by employee id; save() sends each
     * entry's employee, position, org and org-unit ids.
     */
    private Map<String, HelpEmpInfo> selectEmpMap = new HashMap<>();
    /**
     * 费用
     */
    EditText actCost;
    /**
     * 品种
     */
    TextView actVariety;
    /**
     * Comma-joined names of the selected varieties, shown in actVariety.
     */
    private String matcataNames;
    /**
     * Selected varieties keyed by material id; save() sends only each id, as MATCATALOGID.
     */
    private Map<String, VarietyInfo> selectVarietyMap = new HashMap<>();
    /**
     * 备注
     */
    EditText editNote;
    /**
     * Record id from the intent, sent as ACTIVITYAPPID both to load the detail and to save; it is
     * null when the launching intent has no "id" extra.
     */
    String id = "";
    /**
     * Mode from the intent, echoed back in the result intent after a successful save.
     */
    String __status = "";
    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;
    /**
     * Launching intent, kept so save() can return it as the result data.
     */
    private Intent lastIntent;
    RelativeLayout actCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.layout_crm_promotion_create);
        super.onCreate(savedInstanceState);
        mPullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                // setData only starts an asynchronous request, so the refresh indicator closes
                // right away and the fields fill in later when the response arrives.
                setData();
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                setData();
                mPullScrollView.onPullUpRefreshComplete();
            }
        });
        mScrollView = mPullScrollView.getRefreshableView();
        // The form content is a separate layout added into the pull-to-refresh scroll view. It
        // must be attached before the findViewById calls below, because they search the activity's
        // view tree.
        mScrollView.addView(LayoutInflater.from(mActivity).inflate(R.layout.layout_crm_promotion_create_content, null));

        lastIntent = getIntent();

        actType = (TextView) findViewById(R.id.actType);
        actSubject = (EditText) findViewById(R.id.actSubject);
        actCity = (EditText) findViewById(R.id.actCity);
        actAddress = (EditText) findViewById(R.id.actAddress);
        startDate = (TextView) findViewById(R.id.startDate);
        endDate = (TextView) findViewById(R.id.endDate);
        actPurpose = (EditText) findViewById(R.id.actPurpose);
        actHelperAcc = (TextView) findViewById(R.id.actHelperAcc);
        actHelperEmp = (TextView) findViewById(R.id.actHelperEmp);
        actCost = (EditText) findViewById(R.id.actCost);
        actVariety = (TextView) findViewById(R.id.actVariety);

        editNote = (EditText) findViewById(R.id.editNote);
        // Caps the cost entry at 18 characters; whether it is numeric is left to save().
        actCost.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});

        // The pickers are opened from the row containers, while the date text views and the code
        // row get the listener directly.
        findViewById(R.id.actType_row).setOnClickListener(this);
        findViewById(R.id.actHelperAcc_row).setOnClickListener(this);
        findViewById(R.id.actHelperEmp_row).setOnClickListener(this);
        findViewById(R.id.actVariety_row).setOnClickListener(this);
        findViewById(R.id.startDate).setOnClickListener(this);
        findViewById(R.id.endDate).setOnClickListener(this);
        findViewById(R.id.actCode).setOnClickListener(this);

        __status = lastIntent.getStringExtra("__status");
        id = lastIntent.getStringExtra("id");
        // "edit" loads the stored record and allows saving. "find" disables the fields and sets
        // edit to "1", so the picker rows open read-only lists. Any other value, including a
        // missing extra, gives a new empty form with edit "0".
        if ("edit".equals(__status)) {
            LogUtil.d("aa=" + "edit");
            setHeaderTitle("修改");
            setRightText("保存");
            setData();
            edit = "0";
        } else if ("find".equals(__status)) {
            LogUtil.d("aa=" + "find");
            setHeaderTitle("查看");
            setViewDisabled();
            setData();
            edit = "1";
        } else {
            LogUtil.d("aa=" + "add");
            setHeaderTitle("创建");
            setRightText("保存");
            edit = "0";
        }
        // The type list is loaded in every mode, after the detail request has already been
        // started.
        loadActType();
    }

    /**
     * Disables the text fields and both date views. The row containers keep their click listeners,
     * so onClick still reacts to them and uses edit to choose read-only lists.
     */
    private void setViewDisabled() {
        actType.setEnabled(false);
        actSubject.setEnabled(false);
        actCity.setEnabled(false);
        actAddress.setEnabled(false);
        startDate.setEnabled(false);
        endDate.setEnabled(false);
        actPurpose.setEnabled(false);
        actCost.setEnabled(false);
        editNote.setEnabled(false);
    }

    @Override
    protected void onRightPressed() {
        // The right header text that triggers this is only set in edit and create mode.
        save();
    }

    private Bitmap mBitmap;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch acts only when the request code matches, the picker returned 100020, and
        // data passes StringUtil.notEmpty; any other result leaves the current selection
        // untouched.
        if (requestCode == REQUESET_HELP_ACC && resultCode == 100020 && StringUtil.notEmpty(data)) {
            ArrayList<Account> allAccList;


            // The picker returns its whole list with check flags, and both the names and the map
            // are rebuilt from scratch from the checked entries.
            allAccList = (ArrayList<Account>) data.getSerializableExtra("allAccList");
            helperAccNames = "";
            selectAccMap.clear();
            try {
                // A comma follows every checked name except the one at the final list index; e.g.
                // [A checked, B unchecked, C checked] gives "A," and then "A,C". If the extra is
                // missing, size() throws here and the exception is printed; the map stays cleared
                // while the label keeps its old text.
                for (int i = 0; i < allAccList.size(); i++) {
                    if (allAccList.get(i).isCheck()) {
                        if (i == allAccList.size() - 1) {
                            helperAccNames = helperAccNames + allAccList.get(i).getAccName();
                            selectAccMap.put(allAccList.get(i).getAccId(), allAccList.get(i));
                        } else {
                            helperAccNames = helperAccNames + allAccList.get(i).getAccName() + ",";
                            selectAccMap.put(allAccList.get(i).getAccId(), allAccList.get(i));
                        }
                    }
                }
                actHelperAcc.setText(helperAccNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUESET_HELP_EMP && resultCode == 100020 && StringUtil.notEmpty(data)) {
            // Same rebuild as the account branch, reading "empList" and keying by employee id.
            ArrayList<HelpEmpInfo> empList = (ArrayList<HelpEmpInfo>) data.getSerializableExtra("empList");
            helperEmpNames = "";
            selectEmpMap.clear();
            try {
                for (int i = 0; i < empList.size(); i++) {
                    if (empList.get(i).isCheck()) {
                        if (i == empList.size() - 1) {
                            helperEmpNames = helperEmpNames + empList.get(i).getEmpName();
                            selectEmpMap.put(empList.get(i).getEmpId(), empList.get(i));
                        } else {
                            helperEmpNames = helperEmpNames + empList.get(i).getEmpName() + ",";
                            selectEmpMap.put(empList.get(i).getEmpId(), empList.get(i));
                        }
                    }
                }
                actHelperEmp.setText(helperEmpNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUESET_VARIETY && resultCode == 100020 && StringUtil.notEmpty(data)) {
            // Same rebuild, reading "varietyList" and keying by material id.
            ArrayList<VarietyInfo> varietyList = (ArrayList<VarietyInfo>) data.getSerializableExtra("varietyList");
            matcataNames = "";
            selectVarietyMap.clear();
            try {
                for (int i = 0; i < varietyList.size(); i++) {
                    if (varietyList.get(i).isCheck()) {
                        if (i == varietyList.size() - 1) {
                            matcataNames = matcataNames + varietyList.get(i).getMatName();
                            selectVarietyMap.put(varietyList.get(i).getMatId(), varietyList.get(i));
                        } else {
                            matcataNames = matcataNames + varietyList.get(i).getMatName() + ",";
                            selectVarietyMap.put(varietyList.get(i).getMatId(), varietyList.get(i));
                        }
                    }
                }
                actVariety.setText(matcataNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否可编辑："0" 可编辑，"1" 仅查看
     */
    private String edit;

    @Override
    public void onClick(View v) {
        // Dialog items follow actTypeList order, so the clicked position indexes straight back
        // into that list for the id and name.
        if (v.getId() == R.id.actType_row) {
            final String[] items = new String[actTypeList.size()];
            for (int i = 0; i < actTypeList.size(); i++) {
                Model obj = actTypeList.get(i);
                items[i] = StringUtils.filteNull(obj.getObjName());
            }
            CustomListDialog actTypeDialog = new CustomListDialog(mActivity, items);
            actTypeDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                @Override
                public void onItemClick(View view, int position, long id) {
                    Model obj = actTypeList.get(position);
                    actTypeId = obj.getObjId();
                    actType.setText(obj.getObjName());
                    actTypeDialog.dismiss();
                }
            });

            actTypeDialog.show();
        } else if (v.getId() == R.id.actHelperAcc_row) {
            // The current selection is copied into a serializable ArrayList for the route; its
            // order follows the HashMap, not the order of selection.
            ArrayList<Account> actHelperAccList = new ArrayList<Account>();
            for (Account acc : selectAccMap.values()) {
                actHelperAccList.add(acc);
            }
            // In editable mode the picker answers through onActivityResult with REQUESET_HELP_ACC.
            // Otherwise only the names are wrapped in Model objects and passed to a list page.
            if ("0".equals(edit)) {
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/promotion/chooseAccListList").withSerializable("chooseAccList", actHelperAccList).navigation(mActivity, REQUESET_HELP_ACC);
            } else {
                ArrayList<Model> modList = new ArrayList<Model>();
                for (Account account : actHelperAccList) {
                    Model mod = new Model();
                    mod.setObjName(account.getAccName());
                    modList.add(mod);
                }
                ARouterUtil.build("/ralrito/crm/Visitativity/findList").withSerializable("itemList", modList).navigation(mActivity, REQUESET_VARIETY);
            }

        } else if (v.getId() == R.id.actHelperEmp_row) {
            ArrayList<HelpEmpInfo> actHelperEmpList = new ArrayList<HelpEmpInfo>();
            for (HelpEmpInfo emp : selectEmpMap.values()) {
                actHelperEmpList.add(emp);
            }

            // In view mode navigation() is called without a request code, so nothing comes back to
            // onActivityResult.
            if ("0".equals(edit)) {
                ARouterUtil.build("/ralrito/crm/Visitativity/helpEmpList").withSerializable("empList", actHelperEmpList).withString("edit", edit).navigation(mActivity, REQUESET_HELP_EMP);
            } else {
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/visitdoctor/helpEmpList").withSerializable("helpEmpList", actHelperEmpList).navigation();
            }
        } else if (v.getId() == R.id.actVariety_row) {
            ArrayList<VarietyInfo> actVarietyList = new ArrayList<VarietyInfo>();
            for (VarietyInfo mat : selectVarietyMap.values()) {
                actVarietyList.add(mat);
            }
            // Both routes use REQUESET_VARIETY, so a result from either one is handled by the
            // variety branch of onActivityResult.
            if ("0".equals(edit)) {
                ARouterUtil.build("/ralrito/crm/Visitativity/varietyList").withSerializable("varietyList", actVarietyList).navigation(mActivity, REQUESET_VARIETY);
            } else {
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/visitdoctor/varietyList").withSerializable("varietyList", actVarietyList).navigation(mActivity, REQUESET_VARIETY);
            }
        } else if (v.getId() == R.id.startDate) {
            // The field's current text seeds the dialog. The picked value is written back in
            // "yyyy.MM.dd HH:mm", the same pattern save() parses.
            Date date = DateFormatUtil.parse(startDate.getText()
                    .toString(), "yyyy.MM.dd HH:mm");
            new DateTimeDialog(this, date, new DateTimeDialog.MyOnDateSetListener() {

                @Override
                public void onDateSet(Date date) {
                    startDate.setText(DateFormatUtil.format(date, "yyyy.MM.dd HH:mm"));
                }
            }).hideOrShow();
        } else if (v.getId() == R.id.endDate) {
            // Same handling as the start date, for the end field.
            Date date = DateFormatUtil.parse(endDate.getText()
                    .toString(), "yyyy.MM.dd HH:mm");
            new DateTimeDialog(this, date, new DateTimeDialog.MyOnDateSetListener() {

                @Override
                public void onDateSet(Date date) {
                    endDate.setText(DateFormatUtil.format(date, "yyyy.MM.dd HH:mm"));
                }
            }).hideOrShow();
        } else if (v.getId() == R.id.actCode) {

        }
    }

    private void loadActType() {
        final CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // Cleared before the request so that a repeated call does not append copies of earlier
        // results.
        actTypeList.clear();
        client.postCache(Config.getUrlHost()
                        + "/api/operat/promotion/list", params,
                new CacheAsyncHttpResponseHandler() {
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers,
                                                byte[] bytes) {
                        super.onCustomSuccess(statusCode, headers, bytes);
                        try {
                            String result = new String(bytes);
                            LogUtil.d("add==" + "result:" + result);
                            JSONObject json = new JSONObject(result);
                            // getLong and getString throw JSONException when "code" or "message"
                            // is absent; the catch prints it and the list stays empty.
                            long code = json.getLong("code");
                            String message = json.getString("message");
                            if (code == 200) {
                                JSONArray arr = json.getJSONArray("data");
                                // Each data element becomes one Model, with OPEITEMID as its id
                                // and OPERATIONITEMCNNAME as its name, in server order.
                                for (int j = 0; j < arr.length(); j++) {
                                    JSONObject item = arr.getJSONObject(j);
                                    Model obj = new Model();
                                    obj.setObjId(item.optString("OPEITEMID"));
                                    obj.setObjName(item.optString("OPERATIONITEMCNNAME"));
                                    actTypeList.add(obj);
                                }

                                PromotionCreateActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                    }
                                });
                            } else {
                                PromotionCreateActivity.this.runOnUiThread(new Runnable() {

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


    private void save() {
        // Checks run in this order and stop at the first failure with a toast: type, subject,
        // address, start, end, their order, then cost. City, purpose and note may be empty.
        if (StringUtil.empty(actType.getText().toString())) {
            ToastUtil.showToast(mActivity, "请选择活动类型");
            return;
        } else if (StringUtil.empty(actSubject.getText().toString())) {
            ToastUtil.showToast(mActivity, "请填写活动主题");
            return;
        } else if (StringUtil.empty(actAddress.getText().toString())) {
            ToastUtil.showToast(mActivity, "请填写活动地址");
            return;
        }
        // Parsed with the pattern the date dialogs write; null means the field holds no parsable
        // time.
        Date startDatetime = DateFormatUtil.parse(startDate.getText().toString(), "yyyy.MM.dd HH:mm");
        if (startDatetime == null) {
            ToastUtil.showToast(mActivity, "请选择开始时间");
            return;
        }
        Date endDatetime = DateFormatUtil.parse(endDate.getText().toString(), "yyyy.MM.dd HH:mm");
        if (endDatetime == null) {
            ToastUtil.showToast(mActivity, "请选择结束时间");
            return;
        }
        // Only a start strictly later than the end is rejected, so equal start and end times pass.
        if (startDatetime.getTime() > endDatetime.getTime()) {
            ToastUtil.showToast(mActivity, "结束时间必须大于开始时间");
            return;
        }
        if (!StringUtil.isNumeric(actCost.getText().toString())) {
            ToastUtil.showToast(mActivity, "费用必须为数字");
            return;
        }
        final CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            JSONObject promotion = new JSONObject();
            // When id is null, JSONObject.put removes the key for a null value, so applyData then
            // carries no ACTIVITYAPPID.
            promotion.put("ACTIVITYAPPID", id);
            promotion.put("OPEITEMID", actTypeId);
            promotion.put("ACTIVITYSUBJECT", actSubject.getText().toString());
            promotion.put("CITYNAME", actCity.getText().toString());
            promotion.put("ACTIVITYADDRESS", actAddress.getText().toString());
            // Dates are sent exactly as displayed, without reformatting.
            promotion.put("STARTDATE", startDate.getText().toString());
            promotion.put("ENDDATE", endDate.getText().toString());
            promotion.put("ACTIVITYPURPOSE", actPurpose.getText().toString());
            promotion.put("APPLICATIONAMT", actCost.getText().toString());
            promotion.put("NOTE", editNote.getText().toString());

            // Each part of the request goes in its own form parameter as a JSON string, not as one
            // JSON body.
            params.put("applyData", promotion.toString());

            // An empty selection map still sends an empty array "[]" for that parameter.
            JSONArray helpAcc = new JSONArray();
            for (Account m : selectAccMap.values()) {
                JSONObject obj = new JSONObject();
                obj.put("ACCOUNTID", m.getAccId());
                obj.put("ACCOUNTNAME", m.getAccName());
                helpAcc.put(obj);
            }
            params.put("accountData", helpAcc.toString());

            JSONArray helpEmp = new JSONArray();
            for (HelpEmpInfo m : selectEmpMap.values()) {
                JSONObject obj = new JSONObject();
                obj.put("EMPID", m.getEmpId());
                obj.put("POSITIONID", m.getPositionId());
                obj.put("ORGID", m.getOrgId());
                obj.put("ORGUNITID", m.getOrgUnitId());
                helpEmp.put(obj);
            }
            params.put("employeeData", helpEmp.toString());

            JSONArray variety = new JSONArray();
            for (VarietyInfo m : selectVarietyMap.values()) {
                JSONObject obj = new JSONObject();
                obj.put("MATCATALOGID", m.getMatId());
                variety.put(obj);
            }
            params.put("productData", variety.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        client.postCache(Config.getUrlHost()
                        + "/api/activity/promotion/apply/save", params,
                new CacheAsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading overlay shown here is hidden in onFinish.
                        showLoading("保存中，请稍后...");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        hideLoading();
                    }

                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers,
                                                byte[] bytes) {
                        super.onCustomSuccess(statusCode, headers, bytes);
                        try {
                            String result = new String(bytes);
                            JSONObject json = new JSONObject(result);
                            long code = json.getLong("code");
                            String message = json.getString("message");
                            if (code == 200) {
                                // The toast and the result are posted to the UI thread. The
                                // activity returns result 100020 and finishes only after the toast
                                // is dismissed.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showToast(mActivity, "保存成功", new ToastUtil.OnToastDismissListener() {

                                            @Override
                                            public void onDismiss() {
                                                // 发送响应结果
                                                lastIntent.putExtra("__status", __status);
                                                // Returns the launching intent with __status added,
                                                // so the caller gets back its own extras plus the
                                                // mode.
                                                PromotionCreateActivity.this.setResult(100020, lastIntent);
                                                finish();

                                            }
                                        });

                                    }
                                });
                            } else {
                                // A non-200 code shows the server's message and keeps the form
                                // open for another attempt.
                                ToastUtil.showToast(mActivity, message);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }

    private void setData() {
        LogUtil.d("aa=" + "setData");
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("ACTIVITYAPPID", id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost()
                        + "/api/activity/promotion/apply/detail", params,
                new CacheAsyncHttpResponseHandler() {
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        super.onCustomSuccess(statusCode, headers, bytes);
                        try {
                            final String result = new String(bytes);
                            JSONObject json = new JSONObject(result);
                            long code = json.getLong("code");
                            String message = json.getString("message");

                            if (code == 200) {
                                // optJSONObject returns null when "data" is missing or is not an
                                // object; the next line then throws, and the catch leaves every
                                // field as it was.
                                JSONObject promotion = json.optJSONObject("data");

                                // getString throws if OPEITEMID is absent, which stops the fill
                                // before any field is set.
                                actTypeId = promotion.getString("OPEITEMID");
                                actType.setText(promotion.optString("OPERATIONITEMCNNAME"));
                                actSubject.setText(StringUtils.filteEmpty(promotion.optString("ACTIVITYSUBJECT")));
                                actCity.setText(StringUtils.filteEmpty(promotion.optString("CITYNAME")));
                                actAddress.setText(StringUtils.filteEmpty(promotion.optString("ACTIVITYADDRESS")));
                                actPurpose.setText(StringUtils.filteEmpty(promotion.optString("ACTIVITYPURPOSE")));
                                // Shown with exactly two decimals, rounded toward negative
                                // infinity: "12.345" gives "12.34", "-1.005" gives "-1.01", "5"
                                // gives "5.00". An empty or non-numeric amount throws
                                // NumberFormatException, so the note, dates and the three lists
                                // stay unset.
                                actCost.setText(new BigDecimal(promotion.optString("APPLICATIONAMT")).setScale(2, RoundingMode.FLOOR).toString());
                                editNote.setText(StringUtils.filteEmpty(promotion.optString("NOTE")));
                                // Server dates are parsed with a dash-separated pattern and shown
                                // in the dot-separated form used by the date fields.
                                Date start = DateFormatUtil.parse(promotion.optString("STARTDATE"), "yyyy-MM-dd HH:ss");
                                Date end = DateFormatUtil.parse(promotion.optString("ENDDATE"), "yyyy-MM-dd HH:ss");
                                startDate.setText(StringUtils.filteEmpty(DateFormatUtil.format(start, "yyyy.MM.dd  HH:ss")));
                                endDate.setText(StringUtils.filteEmpty(DateFormatUtil.format(end, "yyyy.MM.dd  HH:ss")));
                                // Each of the three lists is optional; if its key is missing, the
                                // previous selection and label are kept.
                                JSONArray helpAccArr = promotion.optJSONArray("ACCOUNTS");
                                if (helpAccArr != null) {
                                    ArrayList<Account> helpAccList = new ArrayList<Account>();
                                    for (int j = 0; j < helpAccArr.length(); j++) {
                                        JSONObject item = helpAccArr.optJSONObject(j);
                                        LogUtil.d("helpAccArr==" + "item" + item);
                                        Account account = new Account();
                                        account.setAccId(item.optString("ACCOUNTID"));
                                        account.setAccName(item.optString("ACCOUNTNAME"));
                                        // Every loaded account is marked checked so the join loop
                                        // below takes all of them; names "A" and "B" give "A,B".
                                        account.setCheck(true);
                                        helpAccList.add(account);
                                    }
                                    helperAccNames = "";
                                    selectAccMap.clear();
                                    // A repeated ACCOUNTID appears twice in the label but only
                                    // once in the map.
                                    for (int j = 0; j < helpAccList.size(); j++) {
                                        if (helpAccList.get(j).isCheck()) {
                                            if (j == helpAccList.size() - 1) {
                                                helperAccNames = helperAccNames + helpAccList.get(j).getAccName();
                                                selectAccMap.put(helpAccList.get(j).getAccId(), helpAccList.get(j));
                                            } else {
                                                helperAccNames = helperAccNames + helpAccList.get(j).getAccName()
                                                        + ",";
                                                selectAccMap.put(helpAccList.get(j).getAccId(), helpAccList.get(j));
                                            }
                                        }
                                    }
                                    actHelperAcc.setText(StringUtils.filteEmpty(helperAccNames));
                                }
                                JSONArray helpEmpArr = promotion.optJSONArray("EMPLOYEES");
                                if (helpEmpArr != null) {
                                    ArrayList<HelpEmpInfo> helpEmpList = new ArrayList<HelpEmpInfo>();
                                    for (int j = 0; j < helpEmpArr.length(); j++) {
                                        // getJSONObject throws when an element is not an object,
                                        // which aborts the rest of the fill. The org and position
                                        // ids read here are the ones save() sends back.
                                        JSONObject person = helpEmpArr.getJSONObject(j);
                                        HelpEmpInfo helpEmp = new HelpEmpInfo();
                                        helpEmp.setEmpId(person.optString("EMPID"));
                                        helpEmp.setEmpName(person.optString("EMPNAME"));
                                        helpEmp.setOrgId(person.optString("ORGID"));
                                        helpEmp.setOrgName(person.optString("ORGNAME"));
                                        helpEmp.setOrgUnitId(person.optString("ORGUNITID"));
                                        helpEmp.setOrgUnitName(person.optString("ORGUNITNAME"));
                                        helpEmp.setPositionId(person.optString("POSITIONID"));
                                        helpEmp.setPositionName(person.optString("POSITIONNAME"));
                                        helpEmp.setCheck(true);
                                        helpEmpList.add(helpEmp);
                                    }
                                    helperEmpNames = "";
                                    selectEmpMap.clear();
                                    for (int j = 0; j < helpEmpList.size(); j++) {
                                        if (helpEmpList.get(j).isCheck()) {
                                            if (j == helpEmpList.size() - 1) {
                                                helperEmpNames = helperEmpNames + helpEmpList.get(j).getEmpName();
                                                selectEmpMap.put(helpEmpList.get(j).getEmpId(), helpEmpList.get(j));
                                            } else {
                                                helperEmpNames = helperEmpNames + helpEmpList.get(j).getEmpName()
                                                        + ",";
                                                selectEmpMap.put(helpEmpList.get(j).getEmpId(), helpEmpList.get(j));
                                            }
                                        }
                                    }
                                    actHelperEmp.setText(StringUtils.filteEmpty(helperEmpNames));
                                }
                                // Varieties are all set checked, so this loop joins every entry
                                // without testing the flag.
                                JSONArray varietyArr = promotion.optJSONArray("PRODUCTS");
                                if (varietyArr != null) {
                                    ArrayList<VarietyInfo> varietyList = new ArrayList<VarietyInfo>();
                                    for (int j = 0; j < varietyArr.length(); j++) {
                                        JSONObject mat = varietyArr.getJSONObject(j);
                                        VarietyInfo variety = new VarietyInfo();
                                        variety.setMatId(mat.optString("MATCATALOGID"));
                                        variety.setMatName(mat.optString("MATCATALOGCNNAME"));
                                        variety.setCheck(true);
                                        varietyList.add(variety);
                                    }
                                    matcataNames = "";
                                    selectVarietyMap.clear();
                                    for (int j = 0; j < varietyList.size(); j++) {
                                        if (j == varietyList.size() - 1) {
                                            matcataNames = matcataNames + varietyList.get(j).getMatName();
                                            selectVarietyMap.put(varietyList.get(j).getMatId(), varietyList.get(j));
                                        } else {
                                            matcataNames = matcataNames + varietyList.get(j).getMatName()
                                                    + ",";
                                            selectVarietyMap.put(varietyList.get(j).getMatId(), varietyList.get(j));
                                        }
                                    }
                                    actVariety.setText(StringUtils.filteEmpty(matcataNames));
                                }
                            } else {
                                ToastUtil.showToast(mActivity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }
}
