/*
 * Shows one visit record and, when the "edit" extra is "0", lets the user fill it in and save it
 * to the server. onCreate reads the visit keys from the launching intent, binds the views, and
 * wires click handlers that open picker screens for the customer, contact, helper staff and
 * product lines. It then starts four asynchronous loads: the visit detail, nearby addresses for
 * the coordinates, the material viewing history and the uploaded photos. Picker screens report
 * back through onActivityResult, which rewrites the shared fields accountid, contactId,
 * departmentid, helperEmpIds and matcataIds. saveVisitDoctor reads those fields and the text
 * views, checks the times and the required choices, and posts them. Pull-down refresh and onResume
 * rerun the loads so that changes made on other screens show up here.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.android.core.lib.widget.date.DateTimeDialogOnlyTime;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.ralrito.crm.entity.MaterialInfo;
import com.ralrito.crm.entity.TakePicture;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.FocusUtil;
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

/***
 * 拜访任务详情  填报
 *
 */
@Route(path = "/ralrito/crm/Visitativity/visitDoctorDetail")
public class VisitDoctorDetailActivity extends IBaseActivity {

	/**
	 * Pull-to-refresh wrapper around the whole form; its refreshable ScrollView, stored below,
	 * receives the inflated content layout in onCreate.
	 */
	private PullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
    //客户
    private RelativeLayout accName_row;
    /**
     * Customer name display. It is filled from ACCOUNTNAME in the detail response or from the
     * customer picker's result, and cleared whenever accountid is reset.
     */
    private TextView accName;
    //主题
    private EditText subject;
    //地址
    private RelativeLayout visitAddress_row;
    /**
     * Address text. For visit type "0" it is filled only by picking from the nearby-address
     * dialog; for other types the user types into it directly.
     */
    private EditText visitAddress;
    //拜访对象
    private RelativeLayout visitObject;
    /**
     * Contact name, department and position are display only. The values saved with the visit are
     * contactId and departmentid, which are set together with these views.
     */
    private TextView doctor;
    private TextView department;
    private TextView position;
    private ImageView visitObjectJiantou;
	/**
	 * Comma-joined product line names, written by the detail load or by the product picker's
	 * result.
	 */
	private TextView visitVariety;
	//协访助理
    private RelativeLayout visitHelperEmp_row;
    private TextView visitHelperEmp;
    //品种项目
    private RelativeLayout visitVariety_row;
    //拜访目的
    private EditText visitPurpose;
    //拜访结果
    private EditText visitResult;
    //拜访备注
    private EditText editNote;
    //开始时间
    private TextView startTime;
    //结束时间
    private TextView endTime;
    //资料浏览历史
	private RelativeLayout Material_row;
	private ImageView materialJiantou;
	//照片上传
    private RelativeLayout photoUpload_row;
	/**
	 * Declared but never looked up or used by the code in this class.
	 */
	private TextView photoUpload;
	//头部布局
    private TextView commonHeaderRightText;
    private TextView  commonHeaderLeftText;
    private ImageView commonBackButonimg;
    private ListView listView;
	/**
	 * Photo list backed by imgList; loadPicture fills it.
	 */
	private ListView listviewPic;
    /**
     * Subject passed in by the caller. It is used only when the server record has an empty
     * SUBJECT.
     */
    private String passedSubject;
    /**
     * Visit time from the "time" extra. It is sent with the detail request and the save request,
     * and forwarded to the contact, helper, product and photo screens.
     */
    private String time;
    /**
     * Coordinates default to 0.0 when the extras are missing. They are used only to request nearby
     * addresses.
     */
    private double lon;
    private double lat;
    /**
     * Fallback address, used when the server record has an empty VISITADDRESSNAME.
     */
    private String vAddress;
    /**
     * Helper staff IDs, each followed by a comma. For example, IDs 7 and 9 give "7,9,". The field
     * starts as null and is set by the detail load or the helper picker. It is sent unchanged on
     * save.
     */
    private String helperEmpIds;
    /**
     * Helper names joined by commas with no trailing comma, e.g. "A,B"; shown in visitHelperEmp.
     */
    private String helperEmpNames;
    /**
     * Department and contact of the chosen visit target. Both come from the same JSON object,
     * either in the detail response or in the contact picker result. contactId must be non-empty
     * before a save is posted.
     */
    private String departmentid;
    private String contactId;
    /**
     * Product line IDs and names, built the same way as helperEmpIds and helperEmpNames.
     */
    private String matcataIds;
    private String matcataNames;
    /**
     * Visit type code from the intent. "0" (面访) makes the address pickable but not typeable and
     * makes the customer row open the account detail. "1" (电话) hides the material and photo
     * sections. "0" through "3" each set a header title.
     */
    private String VISITTYPE;
    /**
     * Request codes for the picker screens; onActivityResult uses them to tell the results apart,
     * so they must stay distinct.
     */
    int REQUESET_ACCDETAIL = 10010;
    int REQUESET_CONLIST = 10020;
    int REQUESET_HELP_EMP = 10030;
    int REQUESET_VARIETY = 10040;
    
    /**
     * Helper staff currently selected. It is passed to the picker for preselection and replaced
     * with the checked entries when the picker returns.
     */
    ArrayList<HelpEmpInfo> doctorEmpList = new ArrayList<HelpEmpInfo>();
    /**
     * Product lines currently selected. It is handled the same way as doctorEmpList, through the
     * variety picker.
     */
    ArrayList<VarietyInfo> doctorVarietyList = new ArrayList<VarietyInfo>();
    /**
     * Backing list of the material history adapter. loadMateriall clears and refills it, then
     * notifies the adapter.
     */
    ArrayList<MaterialInfo> materialList = new ArrayList<MaterialInfo>();
    /**
     * Candidate addresses from the geocoder. The address dialog's item positions index this list
     * directly.
     */
    List<Account> visitAddList = new ArrayList<Account>();
    /**
     * Backing list of the photo adapter; loadPicture fills it.
     */
    private List<TakePicture> imgList = new ArrayList<TakePicture>();
    /**
     * Visit key from the intent. The detail response replaces it with its VISITID. History and
     * photo loads run only while it is non-empty.
     */
    private String visitId;
    /**
     * Customer key. It starts from the intent and is replaced by the detail response, the customer
     * picker, or cleared when a non-face visit starts choosing a new customer. The contact picker
     * refuses to open while it is empty.
     */
    private String accountid;
    /**
     * Edit flag from the intent. Only "0" enables editing and saving; any other value, null
     * included, makes the screen read-only.
     */
    private String edit;

	/**
	 * Steps run in a fixed order: layout, pull-refresh content, intent extras, view lookups,
	 * listeners, then the initial loads. The form views are found only after the content layout
	 * has been added to the scroll view, since before that it is not in the view tree.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 1.设置视图
		setContentView(R.layout.visit_visitdoctor_detail);
		// The content view is set before super.onCreate, so that IBaseActivity can find header
		// views such as commonBackButon during its own setup.
		super.onCreate(savedInstanceState);
		// 2.初始化用户界面（实例化视图对象）
		//实例化下拉刷新视图
		mPullScrollView = (PullToRefreshScrollView)findViewById(R.id.pull_refresh);
		// Pull-down refresh reruns the same loads as onCreate. It first empties the joined ID and
		// name strings and the two selection lists so that the server's helper and product lists
		// are not appended to the old ones.
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			//下拉刷新
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				helperEmpIds = "";
				helperEmpNames = "";
				matcataIds = "";
				matcataNames = "";
                doctorEmpList.clear();
                doctorVarietyList.clear();
                loadDoctorDetail(visitId,time,"fact",VISITTYPE);
                // loadVisitAddress clears visitAddList itself before asking for the addresses
                // again.
                loadVisitAddress(lon,lat);
                if(StringUtil.notEmpty(visitId)){
                    loadMateriall(visitId,time,"fact",VISITTYPE);
                    loadPicture(visitId);
                }
                // The pull-down is marked complete as soon as the requests are started; the
                // responses update the views later on the network callbacks.
                mPullScrollView.onPullDownRefreshComplete();

			}
			//上拉加载更多
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}

		});
		//实例化滚动条视图
		mScrollView = mPullScrollView.getRefreshableView();
		//设置模版
		mScrollView.addView(LayoutInflater.from(mActivity).inflate(R.layout.visit_visitdoctor_detail_content, null));

        // 3.初始化变量值
        Intent intent = getIntent();
        // Each string extra is null when the caller did not supply it. Later checks use
        // "0".equals(...) or StringUtil.empty so that null takes the non-matching branch.
        accountid  = intent.getStringExtra("accountid");//ACCOUNTID
        visitId  = intent.getStringExtra("visitId");//VISITID
        time = intent.getStringExtra("time");//STARTTIME
        passedSubject = intent.getStringExtra("subject");//SUBJECT
        vAddress = intent.getStringExtra("visitAddress");//VISITADDRESS
        lon = intent.getDoubleExtra("lon",0.0);
        lat = intent.getDoubleExtra("lat",0.0);
        VISITTYPE = intent.getStringExtra("VISITTYPE");
        edit = intent.getStringExtra("edit");
        // 4.获取视图容器中的视图，给视图容器中的视图对象赋值以及设置监听
        accName_row = (RelativeLayout) findViewById(R.id.accName_row);
        accName = (TextView) findViewById(R.id.accName);
        subject = (EditText) findViewById(R.id.subject);
        visitAddress_row = (RelativeLayout) findViewById(R.id.visitAddress_row);
        visitAddress = (EditText) findViewById(R.id.visitAddress);
        visitObject = (RelativeLayout) findViewById(R.id.visitObject);
        doctor = (TextView) findViewById(R.id.doctor);
        department = (TextView) findViewById(R.id.department);
        position = (TextView) findViewById(R.id.position);
        visitObjectJiantou = (ImageView) findViewById(R.id.visitObject_jiantou);
        visitHelperEmp_row = (RelativeLayout) findViewById(R.id.visitHelperEmp_row);
        visitHelperEmp = (TextView) findViewById(R.id.visitHelperEmp);
        visitVariety_row = (RelativeLayout) findViewById(R.id.visitVariety_row);
        visitVariety= (TextView) findViewById(R.id.visitVariety);
        visitPurpose = (EditText) findViewById(R.id.visitPurpose);
        visitResult = (EditText) findViewById(R.id.visitResult);
        editNote = (EditText) findViewById(R.id.editNote);
        startTime = (TextView) findViewById(R.id.startTime);
        endTime = (TextView) findViewById(R.id.endTime);
        Material_row = (RelativeLayout) findViewById(R.id.Material_row);
        materialJiantou = (ImageView) findViewById(R.id.Material_jiantou);
        photoUpload_row = (RelativeLayout) findViewById(R.id.photoUpload_row);
        //设置头部
        if("0".equals(VISITTYPE)){
            CommonView.setHeaderTitle(this,"面访");
        }else if("1".equals(VISITTYPE)){
            CommonView.setHeaderTitle(this,"电话");
        }else if("2".equals(VISITTYPE)){
            CommonView.setHeaderTitle(this,"微信");
        }else if("3".equals(VISITTYPE)){
            CommonView.setHeaderTitle(this,"邮件");
        }
        commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
        commonHeaderLeftText.setVisibility(View.VISIBLE);
        commonBackButonimg = (ImageView) findViewById(R.id.id_common_header_left_img);
        commonBackButonimg.setImageResource(R.drawable.common_return);
        // commonBackButon is a field inherited from IBaseActivity and is made visible next to the
        // return icon.
        commonBackButon.setVisibility(View.VISIBLE);
        commonHeaderRightText = (TextView) findViewById(R.id.id_common_header_right_text);
        //根据传入的编辑标记决定可编辑或只能查看
        if("0".equals(edit)){
            commonHeaderRightText.setVisibility(View.VISIBLE);
            commonHeaderRightText.setText(R.string.save);
        }else {
            // Read-only mode hides save and disables the inputs and their arrows. The helper and
            // product rows are not disabled; their listeners check edit and open read-only lists
            // instead of the pickers.
            commonHeaderRightText.setVisibility(View.GONE);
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

		//资料浏览历史设置适配器
		listView = (ListView) findViewById(R.id.listview);
		// Divider height is given in pixels.
		listView.setDividerHeight(20);
		// Both list adapters use the same left/right-arrow row layout. A material row shows the
		// material name on the left and its reading time on the right.
		CommonAdapter adapter = new CommonAdapter<MaterialInfo>(getApplicationContext(),materialList) {
            @Override
            public int getLayoutId(MaterialInfo item) {
                return R.layout.list_item_left_right_arrow;
            }

            @Override
            public void convert(ViewHolder holder, MaterialInfo item) {
                holder.setText(R.id.title_left,item.getMaterialName());
                holder.setText(R.id.title_right,item.getMaterialTime());
            }
        };
        listView.setAdapter(adapter);
		//资料浏览历史条目点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row's usrReadMaterialId is put into the query of the reading-history
                // web page. For example, an ID of 42 opens
                // "/activity/visitDataReaderHistory?usrReadMaterialId=42".
                final MaterialInfo item = (MaterialInfo)adapterView.getItemAtPosition(i);
                ARouterUtil.build(ARouterUtil.H5 +"/activity/visitDataReaderHistory"+"?usrReadMaterialId="+item.getUsrReadMaterialId())
                       .navigation();
            }


        });
		//照片上传适配器
		listviewPic = (ListView) findViewById(R.id.listviewPic);
		listviewPic.setDividerHeight(20);
		// A photo row shows only the picture name taken from PICTURES.
		CommonAdapter adapterPic = new CommonAdapter<TakePicture>(mActivity,imgList) {
			@Override
			public int getLayoutId(TakePicture item) {
				return R.layout.list_item_left_right_arrow;
			}

			@Override
			public void convert(ViewHolder holder, TakePicture item) {
				holder.setText(R.id.title_left,item.getObjName());
			}
		};
		listviewPic.setAdapter(adapterPic);
		//照片上传条目点击事件
		listviewPic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Any photo row opens the photo screen for the whole visit; the tapped position is
				// not passed on.
				ARouterUtil.build(ARouterUtil.Fragment+ "/ralrito/fragment/takePicture")
						.withString("visitId", visitId)
						.navigation();
			}
		});
        //设置地址栏不可编辑
        if("0".equals(VISITTYPE)){
            visitAddress.setEnabled(false);
        }else {
            visitAddress_row.setEnabled(false);
        }
        //设置资料浏览历史照片上传隐藏
        if("1".equals(VISITTYPE)){
            // Phone visits hide the material row, its list and the photo row.
            Material_row.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            photoUpload_row.setVisibility(View.GONE);
        }
        //设置客户的监听事件
        accName_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Face visits only show the current customer's detail. Other types first clear the
                // customer and the contact fields and views, so a contact cannot stay attached to
                // the previous customer. The picker is then opened with the now-empty id and name.
                if("0".equals(VISITTYPE)){
                    ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/contact/accountDetail")
                            .withString("__status", "find")
                            .withString("ACCOUNTID",accountid)
                            .navigation();
                }else {
                    accountid = "";
                    accName.setText("");
                    contactId = "";
                    departmentid = "";
                    doctor.setText("");
                    department.setText("");
                    position.setText("");
                    ARouterUtil.build("/ralrito/crm/Visitativity/accList")
                            .withString("accountid",accountid)
                            .withString("accName",accName.getText().toString())
                            .navigation(mActivity, REQUESET_ACCDETAIL);
                }
            }
        });
        //设置地址栏点击事件
		visitAddress_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//实例化出地址数组，用来展示所有的地址
                String [] items = new String[visitAddList.size()];
                for(int i = 0;i<visitAddList.size();i++){
                    Account acc = visitAddList.get(i);
                    items[i] = acc.getAccAddress();
                }
                //底部弹框实例化
                final CustomListDialog visitAddressDialog = new CustomListDialog(mActivity, items);
                //弹框点击事件
                visitAddressDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        Account address = visitAddList.get(position);
                        visitAddress.setText(address.getAccAddress());
                        visitAddressDialog.dismiss();//隐藏弹框
                    }
                });
                visitAddressDialog.show();//展示弹框
			}
		});
        //设置拜访对象点击事件
        visitObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Contacts are listed per customer, so a customer must be chosen first; otherwise
				// only a toast is shown.
				if (StringUtil.empty(accountid)) {
					ToastUtil.showToast(mActivity, "客户不能为空");
				} else {
					ARouterUtil.build("/ralrito/crm/Visitativity/conList")
							.withString("accountid", accountid)
							.withString("visitId", visitId)
							.withString("time", time)
							.navigation(mActivity, REQUESET_CONLIST);
				}

            }
        });
        //设置协访助理点击事件
        visitHelperEmp_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the picker gets the current selection for preselection and returns
                // through REQUESET_HELP_EMP. Otherwise a read-only list of doctorEmpList is shown
                // and no result is expected.
                if("0".equals(edit)){
                    ARouterUtil.build("/ralrito/crm/Visitativity/helpEmpList")
                            .withString("accountid",accountid)
                            .withString("visitId",visitId)
                            .withString("time",time)
                            .withSerializable("empList", doctorEmpList)
                            .navigation(mActivity, REQUESET_HELP_EMP);
                }else {
					ARouterUtil.build(ARouterUtil.Fragment +"/ralrito/fragment/visit/visitdoctor/helpEmpList")
							.withSerializable("helpEmpList",doctorEmpList)
							.navigation();
				}

            }
        });
        //设置品种项目点击事件
        visitVariety_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the picker returns the new selection through REQUESET_VARIETY. The
                // read-only list is also opened with that request code; its result changes
                // anything only if it comes back with code 100020 and data.
                if("0".equals(edit)){
                    ARouterUtil.build("/ralrito/crm/Visitativity/varietyList")
                            .withString("accountid",accountid)
                            .withString("visitId",visitId)
                            .withString("time",time)
							.withString("edit",edit)
                            .withSerializable("varietyList", doctorVarietyList)
                            .navigation(mActivity, REQUESET_VARIETY);
				}else {
					ARouterUtil.build(ARouterUtil.Fragment +"/ralrito/fragment/visit/visitdoctor/varietyList")
							.withSerializable("varietyList", doctorVarietyList)
							.navigation(mActivity, REQUESET_VARIETY);
				}

			}
        });
        //设置资料浏览历史点击事件
        Material_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("vv=visitId55="+visitId);
                // Opens the web page for this visit's material records, e.g.
                // "/activity/visitUserData?visitId=5" for visit 5.
                String url = "/activity/visitUserData"+"?visitId="+visitId;
                ARouterUtil.build(ARouterUtil.H5+url).navigation();

            }
        });
        //设置照片点击事件
        photoUpload_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				LogUtil.d("vv=visitId66="+visitId);
				// The photo screen gets the visit key and time. Photos added there show up here
				// through loadPicture in onResume.
				ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/takePicture")
						.withString("visitId",visitId)
						.withString("time",time)
						.navigation();
            }
        });
        //头部右侧按钮保存监听事件
        commonHeaderRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> obj = new HashMap<String, Object>();
                saveVisitDoctor( obj);
            }
        });
        //设置开始时间点击事件
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The time-only dialog writes the chosen time back as "HH:mm". For example, 2:05
				// pm becomes "14:05", the same format as the default set at the end of onCreate.
				DateTimeDialogOnlyTime timeDialog = new DateTimeDialogOnlyTime(mActivity,
						new DateTimeDialogOnlyTime.MyOnDateSetListener() {
							public void onDateSet(Date date) {
								//显示用户选择的时间
								startTime.setText(DateFormatUtil.format(date, "HH:mm"));
							}
						}, true, true, true);
				timeDialog.hideOrShow();

            }
        });
        //设置结束时间点击事件
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				DateTimeDialogOnlyTime timeDialog = new DateTimeDialogOnlyTime(mActivity,
						new DateTimeDialogOnlyTime.MyOnDateSetListener() {
							public void onDateSet(Date date) {
								//显示用户选择的时间
								endTime.setText(DateFormatUtil.format(date, "HH:mm"));
							}
						}, true, true, true);
				timeDialog.hideOrShow();
            }
        });

        /**************** 监听各个编辑框 ****************/

        //监听主题
        subject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					FocusUtil.getFocus(subject);
				}else{
					FocusUtil.lostFocus(subject);
				}
			}
		});

        subject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This listener is attached only to the subject box, so the single case always
				// matches.
				switch (v.getId()) {
					case R.id.subject:
						EditText et = (EditText)v;
						if(!et.isCursorVisible()){
							FocusUtil.getFocus(et);
						}
						break;
				}
			}
		});

        //监听地址栏
        visitAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    FocusUtil.getFocus(visitAddress);
                }else{
                    FocusUtil.lostFocus(visitAddress);
                }
            }
        });

        visitAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.visitAddress:
						EditText et = (EditText)v;
						if(!et.isCursorVisible()){
							FocusUtil.getFocus(et);
						}
						break;
				}
			}
		});

        //监听拜访目的
        visitPurpose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    FocusUtil.getFocus(visitPurpose);
                }else{
                    FocusUtil.lostFocus(visitPurpose);
                }
            }
        });

        visitPurpose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.visitPurpose:
						EditText et = (EditText)v;
						if(!et.isCursorVisible()){
							FocusUtil.getFocus(et);
						}
						break;
				}
			}
		});

        //监听拜访结果
        visitResult.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    FocusUtil.getFocus(visitResult);
                }else{
                    FocusUtil.lostFocus(visitResult);
                }
            }
        });

        visitResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.visitResult:
						EditText et = (EditText)v;
						if(!et.isCursorVisible()){
							FocusUtil.getFocus(et);
						}
						break;
				}
			}
		});

        //监听备注
        editNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    FocusUtil.getFocus(editNote);
                }else{
                    FocusUtil.lostFocus(editNote);
                }
            }
        });

        editNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.editNote:
						EditText et = (EditText)v;
						if(!et.isCursorVisible()){
							FocusUtil.getFocus(et);
						}
						break;
				}
			}
		});

        // 5.初始化数据
        loadDoctorDetail(visitId,time,"fact",VISITTYPE);
        loadVisitAddress(lon,lat);
        if(StringUtil.notEmpty(visitId)){
            loadMateriall(visitId,time,"fact",VISITTYPE);
            loadPicture(visitId);
        }
        //设置时间
        if(StringUtil.empty(startTime.getText().toString())){
            startTime.setText(DateFormatUtil.format(DateFormatUtil.getCurrDate(),"HH:mm"));
        }
        if(StringUtil.empty(endTime.getText())){
            endTime.setText(DateFormatUtil.format(DateFormatUtil.getCurrDate(),"HH:mm"));
        }

	}
    /**
     * Reloads history and photos on every return to the screen, so items added in the web page or
     * on the photo screen appear. On first start this follows onCreate, so both requests are sent
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(StringUtil.notEmpty(visitId)){
            loadMateriall(visitId,time,"fact",VISITTYPE);
            loadPicture(visitId);
        }
    }

    //点击编辑框外部时清除编辑框焦点
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a press, the focused EditText's on-screen rectangle is compared with the touch point
        // in screen coordinates. A press outside it clears focus, which triggers that field's
        // lostFocus listener. The event is always passed on to super, so the tapped view still
        // handles it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null && view instanceof EditText) {
                Rect r = new Rect();
                view.getGlobalVisibleRect(r);
                int rawX = (int) ev.getRawX();
                int rawY = (int) ev.getRawY();
                if (!r.contains(rawX, rawY)) {
                    view.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * 处理选择页面返回的数据
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择拜访对象返回的数据
        if (requestCode == REQUESET_CONLIST && resultCode == 100020 && StringUtil.notEmpty(data)) {
                String conObj   = data.getStringExtra("visitObject");
                LogUtil.d("conObj=="+conObj);
                try {
                    JSONObject obj = new JSONObject(conObj);
                    LogUtil.d("conObj==obj"+obj);
                    doctor.setText(StringUtils.filteEmpty(obj.optString("FULLNAME")));//姓名
                    department.setText(StringUtils.filteEmpty(obj.optString("ACCDEPTCNNAME")));//科室
                    position.setText(StringUtils.filteEmpty(obj.optString("SYSCODEVALUECNNAME")));//职务
                    contactId = obj.optString("CONTACTID");
                    departmentid = obj.optString("ACCDEPTID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        //选择协访员工
       else if (requestCode == REQUESET_HELP_EMP && resultCode == 100020 && StringUtil.notEmpty(data)) {
            // Rebuilds the selection from the checked entries only. Each ID is followed by a
            // comma, and a comma is added after a name unless it is the list's last entry. For
            // example, checked entries (7, "A") and (9, "B") at the end of the list give "7,9,"
            // and "A,B". A null list throws inside the try, leaving the strings and doctorEmpList
            // empty.
            ArrayList<HelpEmpInfo> empList = (ArrayList<HelpEmpInfo>)data.getSerializableExtra("empList");
            doctorEmpList.clear();
            helperEmpIds = "";
            helperEmpNames = "";
            try{
                for(int i = 0;i<empList.size();i++){
                    if(empList.get(i).isCheck()){
                        if(i== empList.size()-1){
                            helperEmpIds = helperEmpIds+empList.get(i).getEmpId()+",";
                            helperEmpNames = helperEmpNames+empList.get(i).getEmpName();
                            doctorEmpList.add(empList.get(i));
                        }else{
                            helperEmpIds = helperEmpIds+empList.get(i).getEmpId()+",";
                            helperEmpNames = helperEmpNames+empList.get(i).getEmpName()+",";
                            doctorEmpList.add(empList.get(i));
                        }
                    }
                }
                visitHelperEmp.setText(helperEmpNames);
            }catch (Exception e){
                e.printStackTrace();
            }


        }
        //选择拜访产品
        else if(requestCode == REQUESET_VARIETY && resultCode == 100020 && StringUtil.notEmpty(data)){
            // Product lines are rebuilt the same way as helpers. matcataIds gets a comma after
            // every ID, and doctorVarietyList keeps the checked VarietyInfo objects for the next
            // picker launch.
            ArrayList<VarietyInfo> varietyList = (ArrayList<VarietyInfo>)data.getSerializableExtra("varietyList");
            doctorVarietyList.clear();
            matcataIds = "";
            matcataNames = "";
            try{
                for(int i = 0;i<varietyList.size();i++){
                    if(varietyList.get(i).isCheck()){
                        if(i== varietyList.size()-1){
                            matcataIds = matcataIds+varietyList.get(i).getMatId()+",";
                            matcataNames = matcataNames+varietyList.get(i).getMatName();
                            doctorVarietyList.add(varietyList.get(i));
                        }else{
                            matcataIds = matcataIds+varietyList.get(i).getMatId()+",";
                            matcataNames = matcataNames+varietyList.get(i).getMatName()+",";
                            doctorVarietyList.add(varietyList.get(i));
                        }
                    }
                }
                visitVariety.setText(matcataNames);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        //选择客户
		else if(requestCode == REQUESET_ACCDETAIL && resultCode == 100020 && StringUtil.notEmpty(data)){
			// The customer picker returns an id and a name. The old contact and department were
			// already cleared when the picker was opened, so a new contact must be chosen before
			// saving.
			String accId = data.getStringExtra("accId");
			String newAccName = data.getStringExtra("accName");
			try{
				accountid = accId;
				accName.setText(newAccName);
			}catch (Exception e){
				e.printStackTrace();
			}

		}


    }


    /**
     * @param vId            拜访ID
     * @param time           拜访时间
     * @param type           type
     * @param VISITTYPE      拜访类型
     */
    public void loadDoctorDetail(final String vId, final String time, final String type, final String VISITTYPE) {
        //加载拜访任务信息
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        // accountId comes from the field, not from a parameter, so a detail reload after a
        // customer change asks for the new customer.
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
        // Config.COMMON_NO_CACHE is passed to every request in this class.
        client.postCache(Config.getUrlHost() + "/api/activity/visitDoctorDetail", params,
                new CacheAsyncHttpResponseHandler() {
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        super.onCustomSuccess(statusCode, headers, bytes);
                        try {
                            String result = new String(bytes);
                            JSONObject json = new JSONObject(result);
                            JSONObject data = json.getJSONObject("data");
                            long code = json.getLong("code");
                            String message = json.getString("message");
                            // The joined strings are reset before parsing. The two selection lists
                            // are cleared only by the pull-down handler before it calls this
                            // method, not here.
                            helperEmpIds = "";
                            helperEmpNames = "";
                            matcataIds = "";
                            matcataNames = "";
                            if (code == 200) {
                                //拜访任务信息
                                JSONObject ttva = data.getJSONObject("vistiDetail");
                                // The server's VISITID replaces the field, and saves and later
                                // onResume loads use it.
                                visitId = ttva.getString("VISITID");
                                // getString throws if a key is missing. The exception is caught at
                                // the end of this method, and any binding after the failing key is
                                // skipped.
                                if(StringUtil.notEmpty(ttva.getString("ACCOUNTID"))){
                                    accountid = ttva.getString("ACCOUNTID");
                                }else {
                                    accountid = "";
                                    accName.setText("");
                                }
                                //绑定拜访历史信息，为空时使用传入的值
                                if(StringUtil.notEmpty(ttva.optString("SUBJECT"))){
                                    subject.setText(StringUtils.filteEmpty(ttva.optString("SUBJECT")));
                                }else {
                                    subject.setText(passedSubject);
                                }
                                if(StringUtil.notEmpty(ttva.optString("VISITADDRESSNAME"))){
                                    visitAddress.setText(StringUtils.filteEmpty(ttva.optString("VISITADDRESSNAME")));
                                }else {
                                    visitAddress.setText(vAddress);
                                }
                                // These five fields use getString and so must be present in the
                                // response. The optString fields that follow default to an empty
                                // string when missing.
                                accName.setText(StringUtils.filteEmpty(ttva.getString("ACCOUNTNAME")));
                                startTime.setText(StringUtils.filteEmpty(ttva.getString("STARTTIME")));
                                endTime.setText(StringUtils.filteEmpty(ttva.getString("ENDTIME")));
                                visitPurpose.setText(StringUtils.filteEmpty(ttva.getString("VISITPURPOSE")));
                                visitResult.setText(StringUtils.filteEmpty(ttva.getString("FACTRESULT")));
                                editNote.setText(StringUtils.filteEmpty(ttva.getString("NOTE")));
                                doctor.setText(StringUtils.filteEmpty(ttva.optString("FULLNAME")));
                                department.setText(StringUtils.filteEmpty(ttva.optString("ACCDEPTCNNAME")));
                                position.setText(StringUtils.filteEmpty(ttva.optString("SYSCODEVALUECNNAME")));
                                // The contact and department keys from the stored record become
                                // the values that a save sends, unless the contact picker replaces
                                // them.
                                contactId = ttva.optString("CONTACTID");
                                departmentid = ttva.optString("ACCDEPTID");

                                //协访助理信息
                                JSONArray helperEmpList = data.getJSONArray("helperEmpList");
                                for (int k = 0; k < helperEmpList.length(); k++) {
                                    JSONObject obj = helperEmpList.getJSONObject(k);
                                    HelpEmpInfo helpEmp = new HelpEmpInfo();
                                    helpEmp.setEmpId(obj.optString("EMPID"));
                                    helpEmp.setEmpName(obj.optString("FULLNAME"));
                                    helpEmp.setOrgUnitName(obj.optString("ORGUNITNAME"));
                                    helpEmp.setPositionName(obj.optString("POSITIONNAME"));
                                    helpEmp.setCheck(true);
                                    if (k == helperEmpList.length() - 1) {
                                        helperEmpIds = helperEmpIds + obj.optString("EMPID") + ",";
                                        helperEmpNames = helperEmpNames + obj.optString("FULLNAME");
                                        doctorEmpList.add(helpEmp);
                                    } else {
                                        helperEmpIds = helperEmpIds + obj.optString("EMPID") + ",";
                                        helperEmpNames = helperEmpNames + obj.optString("FULLNAME") + ",";
                                        doctorEmpList.add(helpEmp);
                                    }
								}
                                visitHelperEmp.setText(StringUtils.filteEmpty(helperEmpNames));

								//品种信息
                                JSONArray matGroupList = data.getJSONArray("matGroupList");
                                for(int k = 0;k<matGroupList.length();k++){
                                    JSONObject obj = matGroupList.getJSONObject(k);
                                    VarietyInfo mat = new VarietyInfo();
                                    mat.setMatId(obj.optString("MATCATALOGID"));
                                    mat.setMatName(obj.optString("MATCATALOGCNNAME"));
                                    mat.setCheck(true);
									if(k== matGroupList.length()-1){
										matcataIds = matcataIds+obj.optString("MATCATALOGID")+",";
										matcataNames = matcataNames+obj.optString("MATCATALOGCNNAME");
                                        doctorVarietyList.add(mat);
									}else{
										matcataIds = matcataIds+obj.optString("MATCATALOGID")+",";
										matcataNames = matcataNames+obj.optString("MATCATALOGCNNAME")+",";
                                        doctorVarietyList.add(mat);
									}
								}
                                visitVariety.setText(StringUtils.filteEmpty(matcataNames));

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

    /**
     * 查询此条拜访的浏览历史
     * @param vId            拜访ID
     */
    public void loadMateriall(String vId,String time,String type,final String VISITTYPE) {
        //加载资料浏览历史
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        // Only vId is sent; the time, type and VISITTYPE arguments are not used in the request.
        RequestParams params = new CustomRequestParams();
        try {
            params.put("visitId", vId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/activity/queryMatByvisitId", params,
                new CacheAsyncHttpResponseHandler() {
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        super.onCustomSuccess(statusCode, headers, bytes);
                        try {
                            String result = new String(bytes);
                            JSONObject json = new JSONObject(result);
                            JSONObject data = json.getJSONObject("data");
                            long code = json.getLong("code");
                            String message = json.getString("message");
                            if (code == 200) {
                                JSONArray readList = data.getJSONArray("readDataList");
                                LogUtil.d("aa=readList"+readList);
                                // The list is cleared only after a 200 response, so a failed
                                // request leaves the previous rows. The adapter is notified on the
                                // UI thread after refilling.
                                materialList.clear();
                                for (int s = 0; s < readList.length(); s++) {
                                    JSONObject item = readList.getJSONObject(s);
                                    MaterialInfo ml = new MaterialInfo();
                                    ml.setUsrReadMaterialId( item.optString("USRREADMATERIALID"));
                                    ml.setMaterialName(item.optString("MATERIALNAME"));
                                    // sumTime is shown as the row's right-hand text.
                                    ml.setMaterialTime(item.optString("sumTime"));
                                    materialList.add(ml);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((CommonAdapter)listView.getAdapter()).notifyDataSetChanged();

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

    /**
     * 查询此条拜访的上传照片
     * @param vid
     */
    public void loadPicture(String vid) {
        //加载上传照片
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        // The visit key is posted to the image endpoint, and the response's data.images array
        // lists the visit's photos.
        RequestParams params = new CustomRequestParams();
        try {
            params.put("visitId",vid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/activity/uploadImage", params,
                new CacheAsyncHttpResponseHandler() {
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        super.onCustomSuccess(statusCode, headers, bytes);
                        try {
                            String result = new String(bytes);
                            JSONObject json = new JSONObject(result);
                            JSONObject data = json.getJSONObject("data");
                            long code = json.getLong("code");
                            String message = json.getString("message");
                            if (code == 200) {
                                //照片信息
                                JSONArray imagesList = data.optJSONArray("images");
                                // imgList is cleared and refilled only when the array has entries.
                                // An empty array leaves the earlier rows in place; the adapter is
                                // still notified.
                                if (imagesList.length()>0) {
                                    imgList.clear();
                                    for (int h = 0; h <imagesList.length(); h++) {
                                        JSONObject obj = imagesList.optJSONObject(h);
                                        TakePicture mod = new TakePicture();
                                        mod.setObjId(obj.optString("ACTIVITYIMAGEID"));
                                        mod.setObjName(obj.optString("PICTURES"));
                                        imgList.add(mod);
                                    }

								}
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((CommonAdapter)listviewPic.getAdapter()).notifyDataSetChanged();
                                    }
                                });

                            } else {
                                // Unlike the other loaders, a non-200 reply here shows the
                                // server's message as a toast.
                                ToastUtil.showToast(mActivity, message);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }

    /**
     * 通过经纬度获取附近的地址列表，供地址栏选择
     * @param lon
     * @param lat
     */
    public void loadVisitAddress(double lon, double lat) {
        // A GET to the geocoder with the coordinates sent as strings, e.g. "0.0" and "0.0" when
        // the intent had none.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // Clearing happens at call time, so the address dialog is empty until the response
        // arrives.
        visitAddList.clear();
        try {
            params.put("lon", String.valueOf(lon));
            params.put("lat", String.valueOf(lat));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        client.getCache(Config.getUrlHost() + "/api/map/geocoder", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("add==result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        JSONArray arr = json.getJSONArray("data");
                        for(int j = 0;j<arr.length();j++){
                            JSONObject item = arr.getJSONObject(j);
                            // Each address becomes an Account with only its address set; the
                            // dialog reads just that value.
                            Account acc = new Account();
                            LogUtil.d("add=1="+item);
                            LogUtil.d("add=2="+item.optString("addr"));
                            acc.setAccAddress(item.optString("addr"));
                            LogUtil.d("add=3"+acc);
                            visitAddList.add(acc);
                        }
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

    /**
     * 保存拜访信息
     * @param obj
     */
    public void saveVisitDoctor(HashMap<String, Object> obj) {
        //提交拜访信息
        CacheAsyncHttpClient  client = new CacheAsyncHttpClient();
        // All parameters are put first and then checked in order: start time, end time, start not
        // after end, contact, customer. The first failure shows its toast and returns before
        // anything is posted. Equal start and end times pass, since only start > end is rejected.
        RequestParams  params = new CustomRequestParams();
        LogUtil.d("vv==visitId1"+visitId);
        try {
            params.put("VISITTYPE",VISITTYPE);
            params.put("accountId", accountid);
            // "fact" is the same type value the detail and history loads send.
            params.put("type", "fact");
            params.put("visitId",visitId);
            // The ID strings are sent as built, with a comma after every ID. They may still be
            // null if neither the detail load nor a picker has set them.
            params.put("helperEmpIds", helperEmpIds);
            params.put("matcataIds", matcataIds);
            params.put("contactId", contactId);
            params.put("departmentid",departmentid);
            params.put("startTime", startTime.getText().toString());
            params.put("endTime", endTime.getText().toString());
            params.put("time", time);
            params.put("note", editNote.getText().toString());
            params.put("visitpurpose", visitPurpose.getText().toString());
            params.put("FACTRESULT", visitResult.getText().toString());
            params.put("subject", subject.getText().toString());
            params.put("visitAddress", visitAddress.getText().toString());

            //校验
            Date start = DateFormatUtil.parse(this.startTime.getText().toString(), "HH:ss");
            LogUtil.d("s=start="+start);
            if (start==null) {
                ToastUtil.showToast(mActivity, "请选择开始时间");

                return;
            }
            Date end = DateFormatUtil.parse(this.endTime.getText().toString(), "HH:ss");
            LogUtil.d("s=end="+end);
            if (end==null) {
                ToastUtil.showToast(mActivity, "请选择结束时间");
                return;
            }
            if (start.getTime()> end.getTime()) {
                ToastUtil.showToast(mActivity, "结束时间必须大于开始时间");
                return;
            }
            if (StringUtil.empty(contactId)) {
                ToastUtil.showToast(mActivity, "请选择拜访对象");
                return;
            }
            if (StringUtil.empty(accountid)) {
                ToastUtil.showToast(mActivity, "请选择客户");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This post runs unless a check above returned early after showing its toast; an exception
        // inside the block also reaches it.
        client.postCache(Config.getUrlHost() + "/api/activity/doAddVisitDoctor", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String  message =  json.getString("message");
                    // On success the screen closes when the toast is dismissed. Otherwise the
                    // server's message is shown and the form stays open for another try.
                    if (code == 200) {
                        ToastUtil.showToast(mActivity, "保存成功", new ToastUtil.OnToastDismissListener() {
							@Override
							public void onDismiss() {
								finish();
							}
						});


                    } else{
                        ToastUtil.showToast(mActivity, message);

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }, Config.COMMON_NO_CACHE);
    }
}
