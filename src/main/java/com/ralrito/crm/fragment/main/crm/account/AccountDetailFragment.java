/*
 * Shows one customer account's details, loaded by a POST to /api/activity/myclientdetails with the
 * account id taken from the host activity's launching intent. When the intent's __status extra is
 * "edit", the header's right button saves the address and note through
 * /api/activity/updateClientNote, and two extra rows open H5 pages. Otherwise the image row and
 * the three fields are disabled. Tapping the enabled image row opens a picture picker with request
 * code 3, and the returned path is uploaded and then the details are reloaded. ACCOUNTID is shared
 * by every step and is overwritten by each successful load.
 */
package com.ralrito.crm.fragment.main.crm.account;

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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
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

@Route(path = "/ralrito/crm/contact/accountDetail")
public class AccountDetailFragment extends BaseFragment implements View.OnClickListener
{
    private LinearLayout select_record;
    private RelativeLayout accRow;
    private ImageView acc_image;
    private TextView name;
    private EditText accAddress;
    private EditText editNote;
    private TextView contactNum;
    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;
    /**
     * Launching intent of the host activity, read once in onActivityCreated for the ACCOUNTID and
     * __status extras.
     */
    Intent lastIntent;
    /**
     * Starts as the intent extra and is replaced by the id in each successful load response; save,
     * upload and the H5 links all use the current value.
     */
    private String ACCOUNTID = "";
    /**
     * Picture URL from the last load, with a seconds timestamp appended as a query string.
     */
    private String customerUrl = "";
    /**
     * Only the exact value "edit" unlocks editing; null or any other value gives the read-only
     * layout.
     */
    String __status = "";

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Only the pull-to-refresh shell is inflated here; the detail rows are added to its
    	// ScrollView in onActivityCreated.
    	return LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdetail, null);

    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setHeaderTitle("客户详细");
    	lastIntent=getActivity().getIntent();
    	this.ACCOUNTID = lastIntent.getStringExtra("ACCOUNTID");
        this.__status = lastIntent.getStringExtra("__status");

		mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pulling either way reloads the same record; there is no paging.
				loadData(ACCOUNTID);
				mPullScrollView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData(ACCOUNTID);
				mPullScrollView.onPullUpRefreshComplete();
			}

		});
		 mScrollView = mPullScrollView.getRefreshableView();
		 // The detail rows are inflated into the refreshable ScrollView, and the row and field
		 // lookups below come after this step.
		 mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_crm_account_detail_content,null));
		 accRow = (RelativeLayout) getView().findViewById(R.id.acc_row);
		 acc_image = (ImageView) getView().findViewById(R.id.acc_image);
	     name = (TextView) getView().findViewById(R.id.name);
	     accAddress = (EditText) getView().findViewById(R.id.accAddress);
	     editNote = (EditText) getView().findViewById(R.id.editNote);
		 select_record = (LinearLayout) getView().findViewById(R.id.select_record);
		 contactNum=(TextView) getView().findViewById(R.id.contactNum);

		(getView().findViewById(R.id.acc_row)).setOnClickListener(this);

		 // Edit mode labels the right header button and shows the record section; only in this
		 // branch do the sales and contact-record rows get click listeners.
		 if ("edit".equals(__status)){
			 setRightText("保存");
			 select_record.setVisibility(View.VISIBLE);
			 (getView().findViewById(R.id.sales_row)).setOnClickListener(this);
			 (getView().findViewById(R.id.contactRecord_row)).setOnClickListener(this);

		 }else {
			 accRow.setEnabled(false);
			 name.setEnabled(false);
			 accAddress.setEnabled(false);
			 editNote.setEnabled(false);
		 }



    	 loadData(ACCOUNTID);
    	    	    	    	
    }
    
    @Override
    public void onResume() {
    	
    	super.onResume();

    }


	/**
	 * 保存
	 */
	@Override
	protected void onRightPressed() {
		// Called from the header's right button, which onActivityCreated labels only in edit mode.
		this.saveData();
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.acc_row) {
			// Without an account id the picked picture could not be tied to a record, so the
			// picker is not opened.
			if(StringUtils.isEmpty(ACCOUNTID)) {
				ToastUtil.showToast(getActivity(), "客户id不能为空");
				return ;
			}
			// Request code 3 is the value onActivityResult checks for.
			ARouterUtil.build("/ralrito/crm/image/uploadPicture").navigation(getActivity(), 3);
		}

		if(v.getId() == R.id.contactRecord_row) {
			// This page takes the id as accountId, while the sales link below uses accountid.
			String url =  "/add/accountContact?accountId=" + ACCOUNTID;
			ARouterUtil.build(ARouterUtil.H5 + url).navigation();
		}
        if(v.getId() == R.id.sales_row) {
        	// The name comes from the field's current text at tap time and is concatenated into
        	// the query without encoding.
        	String url =  "/add/sales?accountid=" + ACCOUNTID + "&name=" + name.getText().toString() + "&_m_btn_r_type=1&_m_btn_r_name=保存&_m_btn_r_handler=save()";
            ARouterUtil.build(ARouterUtil.H5 + url).navigation();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancelled picker, is ignored.
		if(Activity.RESULT_OK == resultCode && 3 == requestCode) {
			String picPath = data.getStringExtra("photo_path");
			// The account id is passed as the image name, so the upload is keyed by account.
			uploadImage(getActivity(),ACCOUNTID, picPath);
		}
	}

    /**
     * Sends the id as aid and fills the fields from data.acc and data.conNum when code is 200; any
     * parse error is printed and the views keep their old values.
     */
    public void loadData(String aid) {
    	
    	CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
    	try {
    		params.put("aid", aid);
    	
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	String url = Config.getUrlHost() + "/api/activity/myclientdetails";
    	client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
    		@Override
    		public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
    			super.onCustomSuccess(statusCode, headers, bytes);
    			try {
    				String result = new String(bytes);
    				LogUtil.d("add==result:" + result);
    				JSONObject json = new JSONObject(result);
    				long code = json.getLong("code");
    				json.getString("message");
    				
    				// Read before the code check, so a response without a data object throws and
    				// is caught even when code is not 200.
    				JSONObject accObj = json.getJSONObject("data");
    				if (code == 200) {
                        JSONObject accDetail = accObj.optJSONObject("acc");
                        // getString throws if conNum is missing, which stops the update before any
                        // field is set.
                        String conNum = accObj.getString("conNum");

                        // optString yields an empty string when the key is absent, so the id can
                        // become empty here.
                        ACCOUNTID = accDetail.optString("ACCOUNTID");
                        name.setText(accDetail.optString("ACCOUNTNAME"));
                        accAddress.setText(accDetail.optString("ADDRESS"));
                        editNote.setText(StringUtils.filteEmpty(accDetail.optString("NOTE")));
                        // For example, 12345678 ms divided by 1000 gives 12345, so the URL changes
                        // every second and Picasso does not serve an older cached picture after an
                        // upload.
                        customerUrl = accDetail.optString("customerUrl") + "?" + System.currentTimeMillis()/1000;
                        // A conNum of 3 gives the label "联系人(3)".
                        contactNum.setText(new StringBuilder("联系人(").append(conNum).append(")").toString());
						if (StringUtil.notEmpty(customerUrl)){
							Picasso.with(getActivity())
									.load(customerUrl)
									.placeholder(R.drawable.default_avatar)
									.into(acc_image);
						}

    				}	
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}, Config.COMMON_NO_CACHE);
    }

    /**
     * Posts the current address and note for ACCOUNTID; the server message is toasted in both
     * outcomes.
     */
    public void saveData() {
    	
    	CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
    	try {
    		params.put("aid", ACCOUNTID);
    		params.put("address", accAddress.getText());
    		params.put("note", editNote.getText());
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	String url = Config.getUrlHost() + "/api/activity/updateClientNote";
    	client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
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
    					// The activity is captured when the response arrives, and the dismiss
    					// callback finishes that same instance.
    					final Activity activity = getActivity();
    					ToastUtil.showToast(activity, message, new ToastUtil.OnToastDismissListener() {
                            @Override
                            public void onDismiss() {
                                activity.finish();
                            }
                        });
    				} else {
    					ToastUtil.showToast(getActivity(), message);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}, Config.COMMON_NO_CACHE);
    }


    /**
     * Reloads the details after the upload reports code 200, so the new picture URL is fetched.
     */
    public void uploadImage(Context context,String imageName,String picPath){
		UploadPictureUtil.uploadImage(context, imageName, picPath, new UploadPictureListener() {
			@Override
			public void callBack(JSONObject result) {
				try {
					long code = result.getLong("code");
					result.getString("message");
					// The long is turned into text before comparing, so 200L becomes "200" and
					// matches.
					if("200".equals(code+"")){
						loadData(ACCOUNTID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
}
