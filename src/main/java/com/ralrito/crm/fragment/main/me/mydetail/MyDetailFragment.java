/*
 * Shows and edits the profile returned by /api/my/detail. loadData fills the nickname, mobile and
 * WeChat fields, loads the avatar with Picasso and lists the returned positions. The header's
 * right button calls saveData, which posts the edited nickname and WeChat and finishes the host
 * activity once the success toast is dismissed. Tapping the avatar row opens SelectActivity; the
 * returned photo is uploaded under EMPID, then a second request is posted, and a 200 reply reloads
 * the detail. EMPID and AVATAR are set only by a successful loadData, so an upload before that
 * passes an empty name.
 */
package com.ralrito.crm.fragment.main.me.mydetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.image.SelectActivity;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.util.UploadPictureListener;
import com.ralrito.crm.util.UploadPictureUtil;
import com.ralrito.crm.view.ViewHolder;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/fragment/me/myDetail")
public class MyDetailFragment extends BaseFragment {

	private ScrollView mScrollView;
	private PullToRefreshScrollView mPullScrollView;
	private RelativeLayout header_image_row;
	private ImageView header_image;
	private TextView mobile;
	private EditText nickName;
	private EditText wechat;
	private ListView listView;
	/**
	 * Employee id from the last successful load, passed to uploadImage as the image name; it stays
	 * empty until a load returns code 200.
	 */
	private String EMPID = "";
	/**
	 * Avatar URL from the last load; Picasso is asked to load it only when it is not empty, so an
	 * empty value leaves the header image as it was.
	 */
	private String AVATAR = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This layout supplies only the pull-to-refresh container; the profile content is added to
		// it in onActivityCreated.
		return inflater.inflate(R.layout.visit_visitdetail, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHeaderTitle("个人信息");
		setRightText("保存");

		mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
		// Both pull directions just reload the same record. The refresh is marked complete right
		// after the asynchronous request starts, so the indicator closes before the reply arrives.
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData();
				mPullScrollView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData();
				mPullScrollView.onPullUpRefreshComplete();
			}
		});

		mScrollView = mPullScrollView.getRefreshableView();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentLayout = inflater.inflate(R.layout.layout_me_mydetail_content, null);
		// The content must be attached before the findViewById calls below, because those ids live
		// in layout_me_mydetail_content; looked up earlier they would return null.
		mScrollView.addView(contentLayout);

		header_image_row = (RelativeLayout) getView().findViewById(R.id.header_image_row);
		header_image = (ImageView) getView().findViewById(R.id.header_image);
		nickName = (EditText) getView().findViewById(R.id.nickName);
		mobile = (TextView) getView().findViewById(R.id.mobile);
		wechat = (EditText) getView().findViewById(R.id.wechat);

		header_image_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SelectActivity.class);
				// Request code 3 is the one onActivityResult matches to start the upload.
				startActivityForResult(intent, 3);
			}
		});

		listView = (ListView) getView().findViewById(R.id.listview);

		loadData();
	}

	@Override
	protected void onRightPressed() {
		saveData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3:
				// SelectActivity is expected to return the chosen file path under "photo_path";
				// any other code or a cancelled result is ignored.
				String picPath = data.getStringExtra("photo_path");

				uploadImage(getActivity(), EMPID, picPath);
				break;
			default:
				break;
			}
		}
	}

	public void loadData() {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();

		client.postCache(Config.getUrlHost() + "/api/my/detail", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("add==result:" + result);

					JSONObject json = new JSONObject(result);
					// getLong and getJSONObject throw when a key is missing; the catch below then
					// leaves every field as it was. "data" is read before the code check, so a
					// non-200 reply without it also ends in the catch.
					long code = json.getLong("code");
					json.getString("message");
					JSONObject myDetail = json.getJSONObject("data");

					if (code == 200) {
						// optJSONObject gives null when "emp" is absent; the optString calls below
						// would then throw and the catch skips the rest of the update.
						JSONObject emp = myDetail.optJSONObject("emp");
						JSONArray positions = myDetail.getJSONArray("positions");

						EMPID = emp.optString("EMPID");
						AVATAR = emp.optString("AVATAR");
						nickName.setText(emp.optString("NICKNAME"));
						mobile.setText(emp.optString("MOBILE"));
						wechat.setText(emp.optString("WECHAT"));

						// Each position object becomes one HelpEmpInfo row; missing keys read as
						// empty strings, and an empty array gives an empty list.
						List<HelpEmpInfo> empList = new ArrayList<HelpEmpInfo>();
						for (int index = 0; index < positions.length(); index++) {
							JSONObject objs = positions.getJSONObject(index);

							HelpEmpInfo empInfo = new HelpEmpInfo();
							empInfo.setOrgName(objs.optString("ORGNAME"));
							empInfo.setOrgUnitName(objs.optString("ORGUNITNAME"));
							empInfo.setPositionName(objs.optString("POSITIONNAME"));

							empList.add(empInfo);
						}

						if (StringUtil.notEmpty(AVATAR)) {
							Picasso.with(getActivity()).load(AVATAR).placeholder(R.drawable.default_avatar).into(header_image);
						}

						// A fresh adapter is set on every successful load, so the new rows replace
						// the old ones.
						listView.setAdapter(new CommonAdapter<HelpEmpInfo>(getActivity(), empList) {
							@Override
							public int getLayoutId(HelpEmpInfo item) {
								return R.layout.list_me_org_dept_posit;
							}

							@Override
							public void convert(ViewHolder holder, HelpEmpInfo item) {
								holder.setText(R.id.org, item.getOrgName());
								holder.setText(R.id.department, item.getOrgUnitName());
								holder.setText(R.id.position, item.getPositionName());
							}
						});
						((CommonAdapter<HelpEmpInfo>) listView.getAdapter()).notifyDataSetInvalidated();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}, Config.COMMON_NO_CACHE);
	}

	/**
	 * Only NICKNAME and WECHAT are sent, packed as one JSON string in the "empData" parameter. If
	 * building it throws, the request is still posted without that parameter.
	 */
	public void saveData() {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			JSONObject obj = new JSONObject();
			obj.put("NICKNAME", nickName.getText().toString());
			obj.put("WECHAT", wechat.getText().toString());

			params.put("empData", obj.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		client.postCache(Config.getUrlHost() + "/api/my/detail/save", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("add==result:" + result);

					JSONObject json = new JSONObject(result);
					long code = json.getLong("code");
					String message = json.getString("message");

					if (code == 200) {
						final Activity activity = getActivity();
						// The activity is captured in a final local so the dismiss listener can
						// finish it; the screen closes only after a 200 reply and once the toast
						// goes away.
						ToastUtil.showToast(activity, message, new ToastUtil.OnToastDismissListener() {
							@Override
							public void onDismiss() {
								activity.finish();
							}
						});
					} else {
						// A non-200 reply shows the server message and leaves the screen open for
						// another try.
						ToastUtil.showToast(getActivity(), message);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}, Config.COMMON_NO_CACHE);
	}

	/**
	 * Uploads the picture under the given name, then posts to saveAvatarRandom. Only when that
	 * second reply also has code 200 does loadData run again, which refreshes AVATAR and the
	 * header image.
	 */
	public void uploadImage(Context context, String imageName, final String picPath) {
		UploadPictureUtil.uploadImage(context, imageName, picPath, new UploadPictureListener() {
			@Override
			public void callBack(JSONObject json) {
				try {
					LogUtil.d("a==ttva1=json" + json);
					long code = json.getLong("code");
					json.getString("message");

					// The second request is made only when the upload callback reports code 200;
					// an error is just logged.
					if (code == 200) {
						CacheAsyncHttpClient client = new CacheAsyncHttpClient();
						RequestParams params = new CustomRequestParams();
						File file = new File(picPath);

						client.postCache(Config.getUrlHost() + "/api/my/saveAvatarRandom", params, new CacheAsyncHttpResponseHandler() {
							@Override
							public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								super.onCustomSuccess(statusCode, headers, responseBody);
								try {
									String result = new String(responseBody);
									LogUtil.d("login result:" + result);

									JSONObject json = new JSONObject(result);
									LogUtil.d("a==ttva1=json" + json);
									long code = json.getLong("code");
									json.getString("message");

									if (code == 200) {
										loadData();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

						}, Config.COMMON_NO_CACHE);

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

}
