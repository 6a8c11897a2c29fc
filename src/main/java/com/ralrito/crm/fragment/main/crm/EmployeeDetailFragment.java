/*
 * Shows one employee's profile from a Contact passed in the fragment arguments, then refreshes it
 * from the server. onActivityCreated binds the views and fills them straight away through
 * loadData. When there is a contact, it then calls loadDataFromServer, whose success handler
 * copies the returned fields into that same Contact object and calls loadData again on the UI
 * thread. The send-message button opens a one-to-one chat using the contact held in the field.
 */
package com.ralrito.crm.fragment.main.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONObject;

@Route(path = "/ralrito/employee/detail")
public class EmployeeDetailFragment extends BaseFragment {


	/**
	 * The views are looked up in onActivityCreated, so they stay null until then and loadData must
	 * not run earlier.
	 */
	TextView nickname;
	TextView phone;
	TextView wechat;
	TextView org;
	TextView orgunit;
	TextView position;
	ImageView header_image;
	/**
	 * Shared by the chat button and the server refresh; the refresh writes into this same object,
	 * so a chat opened after it uses the updated name.
	 */
	Contact contact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_emp_detail, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments must be set before this runs; getArguments() returning null throws here. A
		// null contact gets the generic title, empty fields and no server request.
		contact = (Contact)getArguments().getSerializable("employee");
		if(contact != null){
			setHeaderTitle(contact.getNickName());
		}else{
			setHeaderTitle("好友详情");
		}
		nickname = (TextView) getView().findViewById(R.id.nickname);
		phone = (TextView) getView().findViewById(R.id.phone);
		wechat = (TextView) getView().findViewById(R.id.wechat);
		org = (TextView) getView().findViewById(R.id.org);
		orgunit = (TextView) getView().findViewById(R.id.orgunit);
		position = (TextView) getView().findViewById(R.id.position);
		header_image = (ImageView) getView().findViewById(R.id.header_image);
		getView().findViewById(R.id.send_message).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							// If this call fails, for example when no chat screen is open, the
							// exception is ignored and the new chat still starts below.
							ChatActivity.activityInstance.finish();
						}catch(Exception e){
						}
						try{
							Intent intent = new Intent(getActivity(), ChatActivity.class);
							intent.putExtra("chatType",1);
							// The employee id is sent under both userId and EMPID; with a null
							// contact this line throws and the tap does nothing.
							intent.putExtra("userId", contact.getEmpId());
							intent.putExtra("hx_n", contact.getNickName());
							intent.putExtra("EMPID", contact.getEmpId());
							getActivity().startActivity(intent);
							AnimationUtil.pushActivityAnimation(getActivity());
						}catch(Exception e){
						}
					}
				});
		loadData(contact);
		// COMMON_NO_CACHE is passed through as the cache time for postCache; the cached-versus-network
		// behaviour depends on CacheAsyncHttpClient.
		if (contact != null) {
			loadDataFromServer(contact,Config.COMMON_NO_CACHE);
		}
	}
	
	
	/**
	 * Writes each contact field to its view in order, then starts the avatar load. One catch
	 * covers the whole block, so an exception stops the remaining steps but leaves the views
	 * already set as they are. Called once with the argument contact and again after each
	 * successful server response.
	 */
	private void loadData(Contact contact) {
		try {
			nickname.setText(StringUtils.filteEmpty(contact.getNickName()));
			phone.setText("手机号："+StringUtils.filteEmpty(contact.getPhone()));
			wechat.setText("微信号："+StringUtils.filteEmpty(contact.getWechat()));
			org.setText(StringUtils.filteEmpty(contact.getOrgName()));
			orgunit.setText(StringUtils.filteEmpty(contact.getOrgUnitName()));
			position.setText(StringUtils.filteEmpty(contact.getPositionName()));
			Picasso.with(getActivity())
        .load(contact.getAvatar())
        .placeholder(R.drawable.default_avatar)
        .into(header_image);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Posts empId, orgUnitId and orgId, with the two org ids passed through filteNull. The loading
	 * dialog shows in onStart and hides in onFinish. cacheTime goes to postCache unchanged.
	 */
	public void loadDataFromServer(final Contact contact,final Long cacheTime) {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("empId", contact.getEmpId());
		params.put("orgUnitId", StringUtils.filteNull(contact.getOrgUnitId()));
		params.put("orgId", StringUtils.filteNull(contact.getOrgId()));
		client.postCache(Config.getUrlHost() + "/api/add/friend",
				params, new CacheAsyncHttpResponseHandler() {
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

					@Override
					public void onCustomSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onCustomSuccess(statusCode, headers, responseBody);
						try {
							String result = new String(responseBody);
							LogUtil.d("result:" + result);
							// Only code 200 updates the contact. Any other code, a parse error, or
							// an absent message key (getString throws for absent keys) leaves the
							// views untouched.
							JSONObject json = new JSONObject(result);
							long code = json.getLong("code");
							json.getString("message");
							if (code == 200L) {
								JSONObject item = json.optJSONObject("data");
								// optString gives an empty string for an absent key, so a missing
								// field blanks the stored value instead of keeping the old one;
								// empId is never overwritten here.
								contact.setAvatar(item.optString("AVATAR"));
								contact.setNickName(item.optString("FULLNAME"));
								contact.setOrgUnitId(item.optString("ORGUNITID"));
								contact.setOrgUnitName(item.optString("ORGUNITNAME"));
								contact.setPositionId(item.optString("POSITIONID"));
								contact.setPositionName(item.optString("POSITIONNAME"));
								contact.setOrgId(item.optString("ORGID"));
								contact.setOrgName(item.optString("ORGNAME"));
								contact.setPhone(item.optString("MOBILE"));
								contact.setWechat(item.optString("WECHAT"));
								contact.setHxUser(item.optString("HXUSER"));
								// The redraw is posted to the UI thread with the same Contact,
								// which now holds the server values.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadData(contact);
									}
								});
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, cacheTime);
	}
}
