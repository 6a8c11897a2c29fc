/*
 * Shows one doctor visit record in a pull-to-refresh scroll view, fills it from the server and, in
 * editable mode, lets the user change and save it. onActivityCreated reads the visit keys from the
 * hosting activity's intent and wires the views. It picks editable or read-only mode from the edit
 * and visitReportType extras, then starts loadDoctorDetail and loadVisitAddress, plus
 * loadMateriall and loadPicture when a visitId exists. The detail response overwrites visitId,
 * accountid, contactId, departmentid and the helper and variety selections, and pickers opened for
 * a result can replace them in onActivityResult. saveVisitDoctor posts these fields with the form
 * text once its time, contact and account checks pass.
 */
package com.ralrito.crm.fragment.main.visit.visitdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.android.core.lib.widget.date.DateTimeDialogOnlyTime;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.ralrito.crm.entity.MaterialInfo;
import com.ralrito.crm.entity.TakePicture;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.ViewHolder;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ARouter finds this fragment by this route string, so it must match the path that callers build.
 */
@Route(path = "/ralrito/fragment/visit/visitdoctor/visitDoctorDetail")
public class VisitDoctorDetailFragment extends BaseFragment{

    /**
     * Outer pull-to-refresh container; its refreshable ScrollView receives the content layout
     * inflated in onActivityCreated.
     */
    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;
    /**
     * Coordinates from the intent extras lon and lat, 0 when absent, used only as the geocoder
     * query in loadVisitAddress.
     */
    private double lon;
    private double lat;
    /**
     * Address and subject from the intent, shown only when the detail response has no
     * VISITADDRESSNAME or SUBJECT.
     */
    private String vAddress;
    /**
     * Account of the visit: set from the intent, then from the detail response or the account
     * picker. It is sent with the detail and save requests and must be non-empty before the
     * contact picker opens.
     */
    private String accountid;
    private String subJect;
    /**
     * Visit key from the intent; the detail response replaces it with VISITID, and the material,
     * picture and save requests all send it.
     */
    private String visitId;
    private String time;
    /**
     * Contact and department of the visited doctor, taken from the detail response or the contact
     * picker result; saving stops while contactId is empty.
     */
    private String contactId;
    private String departmentid;
    /**
     * Variety ids, each followed by a comma, and their names joined by commas; rebuilt from the
     * detail response or the variety picker and sent as matcataIds on save.
     */
    private String matcataIds;
    private String matcataNames;
    /**
     * Helper ids, each followed by a comma, and their names joined by commas; rebuilt from the
     * detail response or the helper picker and sent as helperEmpIds on save.
     */
    private String helperEmpIds;
    private String helperEmpNames;
    /**
     * Visit channel code from the intent; the titles set for it are face-to-face for 0, phone for
     * 1, WeChat for 2 and email for 3. It decides the title, the address mode, the rows hidden and
     * what the account row does.
     */
    private  String VISITTYPE;
    /**
     * The value 0 makes the sheet editable with a save button; any other value leaves the form
     * locked.
     */
    private String edit;
    private String empId;
    /**
     * Equal to myVisit when opened from a visit report; the right button then opens organisation
     * allocation, passing empId, visitDate and signinTime.
     */
    private String visitReportType;
    private String visitDate;
    private String signinTime;

    private EditText subject;//拜访主题
    private RelativeLayout visitAddress_row;//拜访地点
    private EditText visitAddress;//拜访地址
    private RelativeLayout visitObject; //拜访对象
    private TextView doctor; //拜访对象-姓名
    private TextView department;//拜访对象-科室
    private TextView position;//拜访对象-职位
    private ImageView visitObjectJiantou;   //拜访对象-箭头
    private RelativeLayout accName_row;//客户
    private TextView accName;//客户
    private RelativeLayout visitHelperEmp_row;//协访
    private ListView listView;//素材
    private TextView visitHelperEmp;//协访
    private RelativeLayout visitVariety_row;//品种
    private TextView visitVariety;//品种
    private EditText visitPurpose;//目的
    private EditText visitResult;//结果
    private EditText editNote;//备注
    private TextView startTime;//开始时间
    private TextView endTime;//结束时间
    private RelativeLayout visitMaterial_row;//素材
    private TextView visitMaterial;//素材
    private RelativeLayout Material_row;//素材
    private ListView listviewPic;//拍照上传图片
    private ImageView materialJiantou;  //素材箭头
    private RelativeLayout photoUpload_row;//拍照上传

    private TextView photoUpload;//拍照上传

    /**
     * Request codes for pickers opened with navigation(activity, code); onActivityResult matches
     * them and accepts only result code 100020.
     */
    int REQUESET_ACCDETAIL = 10010;
    int REQUESET_CONLIST = 10020;
    int REQUESET_HELP_EMP = 10030;
    int REQUESET_VARIETY = 10040;
    /**
     * Current helper and variety selections, passed to the pickers, refilled from each detail
     * response and replaced by picker results. loadDoctorDetail appends without clearing, so
     * callers must clear them first.
     */
    ArrayList<HelpEmpInfo> doctorEmpList = new ArrayList<HelpEmpInfo>();
    ArrayList<VarietyInfo> doctorVarietyList = new ArrayList<VarietyInfo>();
    /**
     * Backing list of the material ListView adapter; loadMateriall clears and refills it in place.
     */
    ArrayList<MaterialInfo> materialList = new ArrayList<MaterialInfo>();
    /**
     * Addresses returned by the geocoder, offered as choices in the visit address dialog.
     */
    List<Account> visitAddList=new ArrayList<Account>();
    /**
     * Backing list of the picture ListView adapter, filled by loadPicture.
     */
    private List<TakePicture> imgList=new ArrayList<TakePicture>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the scrollable content is added to the inner ScrollView in
        // onActivityCreated.
        return inflater.inflate(R.layout.visit_visitdoctor_detail, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("拜访医生详细");
        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        // A pull-down resets the selection strings and lists, then repeats the same loads as the
        // first display.
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                helperEmpIds = "";
                helperEmpNames = "";
                matcataIds = "";
                matcataNames = "";
                // Cleared here because loadDoctorDetail appends to these lists; without this every
                // helper and variety would appear again after each refresh.
                doctorEmpList.clear();
                doctorVarietyList.clear();
                loadDoctorDetail(visitId, time, "fact",VISITTYPE);
                loadVisitAddress(lon,lat);
                if (StringUtil.notEmpty(visitId)) {
                    loadMateriall(visitId, time, "fact",VISITTYPE);//读素材
                    loadPicture(visitId);
                }
                // Called right after the requests start, so the refresh indicator closes before
                // their responses arrive.
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
        mScrollView = mPullScrollView.getRefreshableView();
        // The content layout must be added before the findViewById calls below, or those lookups
        // would return null for its views.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdoctor_detail_content, null));

        // Extras come from the hosting activity's intent, not from fragment arguments.
        Intent intent = getActivity().getIntent();
        accountid = intent.getStringExtra("accountid");
        visitId = intent.getStringExtra("visitId");
        time = intent.getStringExtra("time");
        subJect=intent.getStringExtra("subject");
        vAddress=intent.getStringExtra("visitAddress");
        lon=intent.getDoubleExtra("lon",0);
        lat=intent.getDoubleExtra("lat",0);
         VISITTYPE = intent.getStringExtra("VISITTYPE");
        edit = intent.getStringExtra("edit");
        empId=intent.getStringExtra("empId");
        visitReportType=intent.getStringExtra("visitReportType");

        visitDate=intent.getStringExtra("visitDate");
        signinTime=intent.getStringExtra("signinTime");

        accName_row = (RelativeLayout) getView().findViewById(R.id.accName_row);
        accName = (TextView) getView().findViewById(R.id.accName);
        subject= (EditText) getView().findViewById(R.id.subject);
        visitAddress_row= (RelativeLayout) getView().findViewById(R.id.visitAddress_row);
        visitAddress = (EditText) getView().findViewById(R.id.visitAddress);
        visitObject= (RelativeLayout) getView().findViewById(R.id.visitObject);
        doctor= (TextView) getView().findViewById(R.id.doctor);
        department= (TextView) getView().findViewById(R.id.department);
        position= (TextView) getView().findViewById(R.id.position);
        visitObjectJiantou= (ImageView) getView().findViewById(R.id.visitObject_jiantou);

        visitHelperEmp_row = (RelativeLayout) getView().findViewById(R.id.visitHelperEmp_row);
        visitHelperEmp = (TextView) getView().findViewById(R.id.visitHelperEmp);//协访人员
        visitVariety_row = (RelativeLayout) getView().findViewById(R.id.visitVariety_row);
        visitVariety = (TextView) getView().findViewById(R.id.visitVariety);//拜访品种
        visitPurpose= (EditText) getView().findViewById(R.id.visitPurpose);
        visitResult= (EditText) getView().findViewById(R.id.visitResult);
        editNote= (EditText) getView().findViewById(R.id.editNote);
        startTime= (TextView) getView().findViewById(R.id.startTime);
        endTime= (TextView) getView().findViewById(R.id.endTime);
        Material_row= (RelativeLayout) getView().findViewById(R.id.Material_row);
        materialJiantou = (ImageView) getView().findViewById(R.id.Material_jiantou);
        photoUpload_row= (RelativeLayout) getView().findViewById(R.id.photoUpload_row);
        // For codes 0 to 3 a channel title is set through CommonView; any other code keeps only
        // the title set above.
        if("0".equals(VISITTYPE)){
            //面访
            CommonView.setHeaderTitle(getActivity(),"面访");
        }else if("1".equals(VISITTYPE)){
            CommonView.setHeaderTitle(getActivity(),"电话");
        }else if("2".equals(VISITTYPE)){
            CommonView.setHeaderTitle(getActivity(),"微信");
        }else if("3".equals(VISITTYPE)){
            CommonView.setHeaderTitle(getActivity(),"邮件");
        }
        // Edit mode keeps every field enabled and labels the right button as save.
        if("0".equals(edit)) {
            setRightText("保存");
        }else if("myVisit".equals(visitReportType)){//来自于拜访上报
            setRightText("分配组织");
            subject.setEnabled(false);
            visitAddress_row.setEnabled(false);
            visitObject.setEnabled(false);
            visitPurpose.setEnabled(false);
            visitResult.setEnabled(false);
            editNote.setEnabled(false);
            startTime.setEnabled(false);
            endTime.setEnabled(false);
            Material_row.setEnabled(false);
            materialJiantou.setVisibility(View.GONE);
            visitObjectJiantou.setVisibility(View.GONE);
        }else {
            subject.setEnabled(false);
            visitAddress_row.setEnabled(false);
            visitObject.setEnabled(false);
            visitPurpose.setEnabled(false);
            visitResult.setEnabled(false);
            editNote.setEnabled(false);
            startTime.setEnabled(false);
            endTime.setEnabled(false);
            Material_row.setEnabled(false);
            materialJiantou.setVisibility(View.GONE);
            visitObjectJiantou.setVisibility(View.GONE);
        }



        listView = (ListView) getView().findViewById(R.id.listview);
        // Divider height is in pixels.
        listView.setDividerHeight(20);
        // The adapter reads materialList directly, so loadMateriall refills that list and calls
        // notifyDataSetChanged instead of setting a new adapter.
        listView.setAdapter(new CommonAdapter<MaterialInfo>(getActivity(), materialList) {
            @Override
            public int getLayoutId(MaterialInfo item) {
                return R.layout.list_item_left_right_arrow;
            }

            @Override
            public void convert(ViewHolder holder, MaterialInfo item) {
                holder.setText(R.id.title_left, item.getMaterialName());
                holder.setText(R.id.title_right,item.getMaterialTime());
            }

        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the materialList entry for the tapped row.
                MaterialInfo item = (MaterialInfo) parent.getItemAtPosition(position);
                // Opens the H5 reading-history page for the tapped material, keyed by its read
                // record id.
                String path = ARouterUtil.H5 + "/activity/visitDataReaderHistory?usrReadMaterialId=" + item.getUsrReadMaterialId();
                ARouterUtil.build(path).navigation();
            }
        });

        listviewPic = (ListView) getView().findViewById(R.id.listviewPic);
        listviewPic.setDividerHeight(20);
        // Rows show only the image name; the list is imgList, refilled by loadPicture.
        listviewPic.setAdapter(new CommonAdapter<TakePicture>(getActivity(), imgList) {
            @Override
            public int getLayoutId(TakePicture item) {
                return R.layout.list_item_left_right_arrow;
            }

            @Override
            public void convert(ViewHolder holder, TakePicture item) {
                holder.setText(R.id.title_left, item.getObjName());
            }

        });
        listviewPic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row opens the same picture page for the whole visit; the tapped position
                // is not used.
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/takePicture").
                        withString("visitId", visitId).
                        navigation();

            }
        });

        // For face-to-face visits the address comes from the geocoded dialog, so the text field is
        // locked; for other types the dialog row is locked instead.
        if("0".equals(VISITTYPE)){
            //面访
            visitAddress.setEnabled(false);
        }else {
            //非面访
            visitAddress_row.setEnabled(false);
        }

        // Phone visits hide the material row, its list and the photo upload row.
        if("1".equals(VISITTYPE)){
            //电话
            Material_row.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            photoUpload_row.setVisibility(View.GONE);
        }


        accName_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Face-to-face visits only show the account in find mode; other types clear the
                // account and contact and open the account picker.
                if("0".equals(VISITTYPE)) {
                    ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/contact/accountDetail").
                            withString("__status", "find").
                            withString("ACCOUNTID", accountid).
                            navigation();
                }else {
                    // These fields are cleared before the extras are built, so the picker always
                    // receives an empty account id and name; the chosen account returns through
                    // REQUESET_ACCDETAIL.
                    accountid="";
                    accName.setText("");
                    contactId="";
                    departmentid="";
                    doctor.setText("");
                    department.setText("");
                    position.setText("");
                    ARouterUtil.build("/ralrito/crm/Visitativity/accList").
                            withString("accountid", accountid).
                            withString("accName", accName.getText().toString()).
                            navigation(getActivity(), REQUESET_ACCDETAIL);
                }
            }
        });

        //获取拜访地点
        visitAddress_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog lists visitAddList as it stands at tap time; before the geocoder
                // answers, the list is empty and so is the dialog.
                String[] items = new String[visitAddList.size()];
                for(int i=0;i<visitAddList.size();i++) {
                    Account acc = visitAddList.get(i);
                    items[i] = acc.getAccAddress();
                }

                final CustomListDialog visitAddressDialog = new CustomListDialog(getActivity(), items);
                visitAddressDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        // The position indexes visitAddList, matching the items array built from
                        // it when the dialog opened.
                        Account address = visitAddList.get(position);
                        visitAddress.setText(address.getAccAddress());
                        visitAddressDialog.dismiss();
                    }
                });
                visitAddressDialog.show();
            }
        });
        //拜访对象
        visitObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact picker is scoped to an account, so a toast stops it while accountid
                // is empty.
                if(StringUtil.empty(accountid)){
                    ToastUtil.showToast(getActivity(),"客户不能为空");
                }else {
                    ARouterUtil.build("/ralrito/crm/Visitativity/conList").
                            withString("accountid", accountid).
                            withString("visitId", visitId).
                            withString("time", time).
                            navigation(getActivity(), REQUESET_CONLIST);
                }
            }
        });

        visitHelperEmp_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode opens the helper picker for a result with the current selection; other
                // modes only show the current helpers.
                if("0".equals(edit)){
                    ARouterUtil.build("/ralrito/crm/Visitativity/helpEmpList").
                            withString("accountid", accountid).
                            withString("visitId", visitId).
                            withString("time", time).
                            withSerializable("empList", doctorEmpList).
                            navigation(getActivity(), REQUESET_HELP_EMP);
                }else {
                    ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/visitdoctor/helpEmpList").
                            withSerializable("helpEmpList",doctorEmpList).navigation();
                }
            }
        });

        visitVariety_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("0".equals(edit)){
                    // The current variety selection is passed so the picker can show it as
                    // checked.
                    ARouterUtil.build("/ralrito/crm/Visitativity/varietyList").
                            withString("accountid", accountid).
                            withString("visitId", visitId).
                            withString("time", time).
                            withString("edit", edit).
                            withSerializable("varietyList", doctorVarietyList).
                            navigation(getActivity(), REQUESET_VARIETY);
                }else {
                    // Read-only mode still navigates for a result with REQUESET_VARIETY, so a
                    // returned 100020 result would replace the variety selection.
                    ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/visitdoctor/varietyList").
                            withSerializable("varietyList",doctorVarietyList).navigation(getActivity(), REQUESET_VARIETY);
                }
            }
        });

        //查看素材
        Material_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the H5 material page for this visit.
                String url = "/activity/visitUserData?visitId="+visitId;
                ARouterUtil.build(ARouterUtil.H5+url).navigation();

            }
        });

        //跳转拍照上传
        photoUpload_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            LogUtil.d("vv=visitId66="+visitId);
                // Unlike a tap on a picture row, this navigation also passes time.
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/takePicture").
                        withString("visitId", visitId).
                        withString("time", time).
                        navigation();
            }
        });

        //开始时间
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked time is shown as HH:mm text, which saveVisitDoctor later parses back
                // for its checks.
                DateTimeDialogOnlyTime timeDialog = new DateTimeDialogOnlyTime(getActivity(), new DateTimeDialogOnlyTime.MyOnDateSetListener() {

                    @Override
                    public void onDateSet(Date date) {
                        startTime.setText(DateFormatUtil.format(date,"HH:mm"));
                    }
                }, true, true, true);
                timeDialog.hideOrShow();
            }
        });

        //结束时间
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimeDialogOnlyTime timeDialog = new DateTimeDialogOnlyTime(getActivity(), new DateTimeDialogOnlyTime.MyOnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        endTime.setText(DateFormatUtil.format(date, "HH:mm"));
                    }
                }, true, true, true);
                timeDialog.hideOrShow();
            }
        });

        //读素材
        if (StringUtil.notEmpty(visitId)) {
            loadMateriall(visitId, time, "fact",VISITTYPE);//读素材
            loadPicture(visitId);
        }

        // Both times default to the current clock time; a detail response may later overwrite them
        // with STARTTIME and ENDTIME.
        if(StringUtil.empty(startTime.getText().toString())){
            startTime.setText(DateFormatUtil.format(DateFormatUtil.getCurrDate(),"HH:mm"));
        }
        if(StringUtil.empty(endTime.getText())){
            endTime.setText(DateFormatUtil.format(DateFormatUtil.getCurrDate(),"HH:mm"));
        }
        // Started after the defaults are set, so a successful response replaces them with the
        // stored times.
        loadDoctorDetail(visitId, time, "fact",VISITTYPE);
        loadVisitAddress(lon,lat);
    }

    @Override
    protected void onRightPressed() {
        // Edit mode saves; report mode opens allocation with the visit keys and the account and
        // doctor names on screen; other modes do nothing beyond the base call.
        super.onRightPressed();
        // The button reads "保存" on an editable sheet and "分配组织" on a report from "myVisit".
        if("0".equals(edit)){
            saveVisitDoctor(new HashMap<String, Object>());
        }else if("myVisit".equals(visitReportType)){
            ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/crm/visitreport/allotmentOrg").
                    withString("visitId", visitId).
                    withString("empId", empId).
                    withString("accName",accName.getText().toString()).
                    withString("doctor",doctor.getText().toString()).
                    withString("visitDate",visitDate).
                    withString("signinTime",signinTime)
                    .navigation();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to this screen, so the material and picture lists are reloaded after
        // pages opened from here close.
        if (StringUtil.notEmpty(visitId)) {
            loadMateriall(visitId, time, "fact",VISITTYPE);//读素材
            loadPicture(visitId);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs its own request code, result code 100020 and a non-null intent; the
        // contact arrives as a JSON string in the visitObject extra.
        if(requestCode == REQUESET_CONLIST && resultCode == 100020  && StringUtil.notEmpty(data)){
            String conObj=data.getStringExtra("visitObject");
            LogUtil.d("conObj=="+conObj);
            try {
                JSONObject obj=new JSONObject(conObj);
                LogUtil.d("conObj==obj"+obj);
                // The same keys as the detail response, so a picked contact fills the doctor block
                // just like a loaded one.
                doctor.setText(StringUtils.filteEmpty(obj.optString("FULLNAME")));
                department.setText(StringUtils.filteEmpty(obj.optString("ACCDEPTCNNAME")));
                position.setText(StringUtils.filteEmpty(obj.optString("SYSCODEVALUECNNAME")));
                // optString yields an empty string for a missing key, and an empty contactId later
                // blocks saving.
                contactId=obj.optString("CONTACTID");
                departmentid=obj.optString("ACCDEPTID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(requestCode == REQUESET_HELP_EMP && resultCode == 100020  && StringUtil.notEmpty(data)){
            // Only checked entries are kept. With checked ids 7 and 9 named A and B, helperEmpIds
            // becomes 7,9, with a trailing comma and helperEmpNames becomes A,B; the last-index
            // branch only drops the comma after the name.
            ArrayList<HelpEmpInfo> empList = (ArrayList<HelpEmpInfo>) data.getSerializableExtra("empList");
            doctorEmpList.clear();
            helperEmpIds = "";
            helperEmpNames = "";
            try{
                for(int i = 0; i < empList.size(); i++) {
                    if(empList.get(i).isCheck()) {
                        if(i == empList.size() - 1){
                            helperEmpIds = helperEmpIds +  empList.get(i).getEmpId() + ",";
                            helperEmpNames = helperEmpNames +  empList.get(i).getEmpName();
                            doctorEmpList.add(empList.get(i));
                        }else {
                            helperEmpIds = helperEmpIds +  empList.get(i).getEmpId() + ",";
                            helperEmpNames = helperEmpNames +  empList.get(i).getEmpName() + ",";
                            doctorEmpList.add(empList.get(i));
                        }
                    }
                }
                visitHelperEmp.setText(helperEmpNames);
            }catch(Exception e){
                // An exception here, such as a missing list, is only printed, leaving the
                // selection cleared.
                e.printStackTrace();
            }
        }else if(requestCode == REQUESET_VARIETY  && resultCode == 100020  && StringUtil.notEmpty(data)){
            // Same scheme as the helpers: checked varieties with ids 3 and 5 named C and D give
            // matcataIds 3,5, with a trailing comma and names C,D.
            ArrayList<VarietyInfo> varietyList = (ArrayList<VarietyInfo>) data.getSerializableExtra("varietyList");
            doctorVarietyList.clear();
            matcataIds = "";
            matcataNames = "";
            try{
                for(int i = 0; i < varietyList.size(); i++) {
                    if(varietyList.get(i).isCheck()) {
                        if(i == varietyList.size() - 1){
                            matcataIds = matcataIds +  varietyList.get(i).getMatId() + ",";
                            matcataNames = matcataNames +  varietyList.get(i).getMatName();
                            doctorVarietyList.add(varietyList.get(i));
                        }else {
                            matcataIds = matcataIds +  varietyList.get(i).getMatId() + ",";
                            matcataNames = matcataNames +  varietyList.get(i).getMatName() + ",";
                            doctorVarietyList.add(varietyList.get(i));
                        }
                    }
                }
                visitVariety.setText(matcataNames);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if(requestCode == REQUESET_ACCDETAIL && resultCode == 100020  && StringUtil.notEmpty(data)) {
            // The account picker returns accId and accName; the contact was cleared when the
            // picker opened, so a doctor has to be picked again before saving.
            String accId =data.getStringExtra("accId");
            String newAccName=data.getStringExtra("accName");
            try{
                accountid=accId;
                accName.setText(newAccName);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取拜访对象信息
     */
    public void loadDoctorDetail(String vId,String time,String type,final String VISITTYPE){
        // A new client per call. The request sends the accountid field, while VISITTYPE here is
        // the final parameter, which shadows the field.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("visitId", vId);
            params.put("time", time);
            params.put("accountId", accountid);
            params.put("type", type);
            params.put("VISITTYPE",VISITTYPE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        client.postCache(Config.getUrlHost() + "/api/activity/visitDoctorDetail", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try{
                    String result = new String(responseBody);
                    // getJSONObject and getLong throw on missing keys, and the catch below then
                    // drops the whole response.
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    // Only the value 200 counts as success.
                    long code = json.getLong("code");
                    // The value is unused; the call only throws when message is absent, which
                    // skips the update.
                    json.getString("message");
                    // The strings are reset before the arrays are walked, so they hold only this
                    // response's entries; the lists themselves are cleared by callers.
                    helperEmpIds = "";
                    helperEmpNames = "";
                    matcataIds = "";
                    matcataNames = "";
                    if(code == 200){
                        JSONObject visitDetail = data.getJSONObject("vistiDetail");
                        // The server's VISITID replaces the current key, so the material, picture
                        // and save requests after this use it.
                        visitId =visitDetail.getString("VISITID");
                        // An empty ACCOUNTID clears the account, although accName is set again
                        // from ACCOUNTNAME below.
                        if(StringUtil.notEmpty(visitDetail.getString("ACCOUNTID"))) {
                            accountid=visitDetail.getString("ACCOUNTID");
                        }else {
                            accountid="";
                            accName.setText("");
                        }
                        // The server subject and address take precedence; the intent values fill
                        // in only when the server sends none.
                        if(StringUtil.notEmpty(visitDetail.optString("SUBJECT"))){
                            subject.setText(StringUtils.filteEmpty(visitDetail.optString("SUBJECT")));
                        }else {
                            subject.setText(subJect);
                        }

                        if(StringUtil.notEmpty(visitDetail.optString("VISITADDRESSNAME"))){
                            visitAddress.setText(StringUtils.filteEmpty(visitDetail.optString("VISITADDRESSNAME")));
                        }else {
                            visitAddress.setText(vAddress);
                        }
                        // These use getString, so a missing key aborts the rest of the update,
                        // including the doctor block, helpers and varieties; the doctor fields use
                        // optString and tolerate absence.
                        accName.setText(StringUtils.filteEmpty(visitDetail.getString("ACCOUNTNAME")));
                        startTime.setText(StringUtils.filteEmpty(visitDetail.getString("STARTTIME")));
                        endTime.setText(StringUtils.filteEmpty(visitDetail.getString("ENDTIME")));
                        visitPurpose.setText(StringUtils.filteEmpty(visitDetail.getString("VISITPURPOSE")));
                        visitResult.setText(StringUtils.filteEmpty(visitDetail.getString("FACTRESULT")));
                        editNote.setText(StringUtils.filteEmpty(visitDetail.getString("NOTE")));

                        doctor.setText(StringUtils.filteEmpty(visitDetail.optString("FULLNAME")));
                        department.setText(StringUtils.filteEmpty(visitDetail.optString("ACCDEPTCNNAME")));
                        position.setText(StringUtils.filteEmpty(visitDetail.optString("SYSCODEVALUECNNAME")));
                        contactId=visitDetail.optString("CONTACTID");
                        departmentid=visitDetail.optString("ACCDEPTID");

                        // Every loaded helper is marked checked so the picker shows it as
                        // selected. With helpers 4 and 8 named A and B, the ids become 4,8, with a
                        // trailing comma and the names become A,B.
                        JSONArray helperEmpList = data.getJSONArray("helperEmpList");
                        for (int k = 0; k < helperEmpList.length(); k++) {
                            JSONObject obj =helperEmpList.getJSONObject(k);
                            HelpEmpInfo helpEmp = new HelpEmpInfo();
                            helpEmp.setEmpId(obj.optString("EMPID"));
                            helpEmp.setEmpName(obj.optString("FULLNAME"));
                            helpEmp.setOrgUnitName(obj.optString("ORGUNITNAME"));
                            helpEmp.setPositionName(obj.optString("POSITIONNAME"));
                            helpEmp.setCheck(true);
                            if(k == helperEmpList.length() -1){
                                helperEmpIds = helperEmpIds + obj.optString("EMPID") + ",";
                                helperEmpNames = helperEmpNames +  obj.optString("FULLNAME");
                                doctorEmpList.add(helpEmp);
                            }else {
                                helperEmpIds = helperEmpIds + obj.optString("EMPID") + ",";
                                helperEmpNames = helperEmpNames +  obj.optString("FULLNAME") + ",";
                                doctorEmpList.add(helpEmp);
                            }
                        }
                        visitHelperEmp.setText(StringUtils.filteEmpty(helperEmpNames));
                        // Varieties follow the same pattern, using MATCATALOGID and
                        // MATCATALOGCNNAME, and are also marked checked.
                        JSONArray matGroupList = data.getJSONArray("matGroupList");
                        for (int k = 0; k < matGroupList.length(); k++) {
                            JSONObject obj =matGroupList.getJSONObject(k);
                            VarietyInfo mat = new VarietyInfo();
                            mat.setMatId(obj.optString("MATCATALOGID"));
                            mat.setMatName(obj.optString("MATCATALOGCNNAME"));
                            mat.setCheck(true);
                            if(k == matGroupList.length() -1){
                                matcataIds = matcataIds + obj.optString("MATCATALOGID") + ",";
                                matcataNames = matcataNames +  obj.optString("MATCATALOGCNNAME");
                                doctorVarietyList.add(mat);
                            }else {
                                matcataIds = matcataIds + obj.optString("MATCATALOGID") + ",";
                                matcataNames = matcataNames +  obj.optString("MATCATALOGCNNAME") + ",";
                                doctorVarietyList.add(mat);
                            }
                        }

                        visitVariety.setText(StringUtils.filteEmpty(matcataNames));
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        },Config.COMMON_NO_CACHE);
    }



    /**
     * 查询素材
     * @param vId
     * @param time
     * @param type
     */
    public void loadMateriall(String vId, String time, String type,String VISITTYPE){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // The request carries only visitId.
        try {
            params.put("visitId", vId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        client.postCache(Config.getUrlHost() + "/api/activity/queryMatByvisitId", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);

                try{
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    long code = json.getLong("code");
                    json.getString("message");
                    if(code == 200){
                        // The list is cleared only after a 200 response, so a failed request keeps
                        // the rows already shown.
                        JSONArray readList=data.getJSONArray("readDataList");
                        LogUtil.d("aa=readList"+readList);
                        materialList.clear();
                        for (int s=0;s<readList.length();s++){
                            JSONObject objs = readList.getJSONObject(s);
                            MaterialInfo material = new MaterialInfo();
                            material.setUsrReadMaterialId(objs.optString("USRREADMATERIALID"));
                            material.setMaterialName(objs.optString("MATERIALNAME"));
                            // sumTime becomes the right-hand text of each material row.
                            material.setMaterialTime(objs.optString("sumTime"));
                            materialList.add(material);
                        }

                     ((CommonAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        },Config.COMMON_NO_CACHE);
    }

    /**
     * 加载拍照上传图片列表
     */
    public void loadPicture(String vid){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            // Pictures are looked up by visit key alone.
            params.put("visitId", vid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        client.postCache(Config.getUrlHost() + "/api/activity/uploadImage", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try{
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if(code == 200){
                        // Each image gives the object id and the PICTURES value, which the row
                        // shows as its label.
                        JSONArray imagesList=data.optJSONArray("images");
                        if(imagesList.length()>0) {
                            imgList.clear();
                            for (int h = 0; h < imagesList.length(); h++) {
                                JSONObject obj = imagesList.optJSONObject(h);
                                TakePicture picture = new TakePicture();
                                picture.setObjId(obj.optString("ACTIVITYIMAGEID"));
                                picture.setObjName(obj.optString("PICTURES"));
                                imgList.add(picture);
                            }
                        }
                        ((CommonAdapter) listviewPic.getAdapter()).notifyDataSetChanged();
                    }else {
                        // A non-200 code shows the server message as a toast.
                        ToastUtil.showToast(getActivity(),message);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        },Config.COMMON_NO_CACHE);
    }

    /**
     * 根据经纬度查地址
     */
    public void loadVisitAddress(double lon,double lat) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // Cleared before the request is sent, so the address dialog stays empty until the response
        // arrives.
        visitAddList.clear();
        try {
            // Coordinates are sent as decimal strings; absent intent extras become 0.0.
            params.put("lon",String.valueOf(lon));
            params.put("lat",String.valueOf(lat));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Uses GET, unlike the POST requests of the other loaders in this class.
        client.getCache(Config.getUrlHost() + "/api/map/geocoder", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("add==result:"+result);

                        JSONObject json = new JSONObject(result);
                        long code = json.getLong("code");
                        json.getString("message");
                        if(code==200) {
                            // Here data is an array, not an object; the addr of each element
                            // becomes one dialog entry.
                            JSONArray arr = json.getJSONArray("data");
                            for (int j = 0; j < arr.length(); j++) {
                                JSONObject objs = arr.getJSONObject(j);
                                Account acc = new Account();
                                LogUtil.d("add=1=" + objs);
                                LogUtil.d("add=2=" + objs.optString("addr"));
                                acc.setAccAddress(objs.optString("addr"));
                                LogUtil.d("add=3" + acc);
                                visitAddList.add(acc);
                            }
                        }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

 /**
     * 保存拜访医生
     */
    public void saveVisitDoctor(HashMap<String, Object> obj) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        LogUtil.d("vv==visitId1"+visitId);

        try {
            // Parameters are filled before validation, and a failed check returns without sending
            // them.
            params.put("VISITTYPE", VISITTYPE);
            params.put("accountId",accountid);
            params.put("type", "fact");
            params.put("visitId",visitId);
            params.put("helperEmpIds", helperEmpIds);
            params.put("matcataIds", matcataIds);
            params.put("contactId", contactId);
            params.put("departmentid", departmentid);
            params.put("startTime", startTime.getText().toString());
            params.put("endTime", endTime.getText().toString());
            params.put("time", time);
            params.put("note", editNote.getText().toString());
            params.put("visitpurpose", visitPurpose.getText().toString());
            params.put("FACTRESULT", visitResult.getText().toString());
            params.put("subject",subject.getText().toString());
            params.put("visitAddress",visitAddress.getText().toString());

            // Checks run in order: start parses, end parses, start not after end, contact present,
            // account present. The first failure shows its toast and returns.
            Date start = DateFormatUtil.parse(startTime.getText().toString(), "HH:ss");
            LogUtil.d("s=start="+start);
            if (start == null) {
                ToastUtil.showToast(getActivity(), "请选择开始时间");
                return;
            }

            Date end = DateFormatUtil.parse(endTime.getText().toString(), "HH:ss");
            LogUtil.d("s=end="+end);
            if(end==null){
                ToastUtil.showToast(getActivity(), "请选择结束时间");
                return;
            }
            // Equal times pass; only a start strictly after the end is refused, for example start
            // 10:00 with end 09:45.
            if (start.getTime() > end.getTime()) {
                ToastUtil.showToast(getActivity(), "结束时间必须大于开始时间");
                return;
            }
            if(StringUtil.empty(contactId)){
                ToastUtil.showToast(getActivity(), "请选择拜访对象");
                return;
            }
            if(StringUtil.empty(accountid)){
                ToastUtil.showToast(getActivity(), "请选择客户");
                return;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Posted after the checks above, with the same no-cache setting as the loaders.
        client.postCache(Config.getUrlHost() + "/api/activity/doAddVisitDoctor", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        // The activity is captured before the toast so the dismiss listener can
                        // finish it; the screen closes only once the success toast disappears.
                        final Activity activity = getActivity();
                        ToastUtil.showToast(activity,"保存成功", new ToastUtil.OnToastDismissListener() {
                            @Override
                            public void onDismiss() {
                                activity.finish();
                            }
                        });
                    } else {
                        ToastUtil.showToast(getActivity(), message);
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }
}
