/*
 * Shows the meeting topics passed in the launching intent's "subjectList" extra and lets the user
 * add, edit or delete them, unless the "__status" extra is "find", which makes the screen
 * read-only. Adding and editing both open the subject-add screen with one request code.
 * onActivityResult then either appends a new topic with a random id or copies the edited fields
 * onto the entry with the same id. Deleting removes the row at once and, for topics not marked
 * "add", also posts a delete to the server. Pressing back returns the changed list to the caller.
 */
package com.ralrito.crm.activity.crm.meeting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomAlert;
import com.ralrito.crm.entity.MeetSubject;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.view.ViewHolder;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/meeting/meetingSubjectList")
public class MeetingSubjectListActivity extends IBaseActivity implements View.OnClickListener {

	ListView listView;

	private Intent lastIntent;
	/**
	 * Shared by the add and edit launches; onActivityResult tells the two apart by the returned
	 * "__status" extra, not by this code.
	 */
	private int REQUESET_ADD_SUBJECT = 10001;

	List<MeetSubject> mSubjectList = new ArrayList<MeetSubject>();
	/**
	 * "find" hides the add text and every delete icon, and makes a row tap open the editor in find
	 * mode.
	 */
	String __status = "";

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_crm_meeting_subjectlist);
		setHeaderTitle("议题");

		lastIntent = getIntent();
		__status = lastIntent.getStringExtra("__status");//编辑状态
		// The right header text appears only in editable mode; tapping it runs onRightPressed.
		if (!"find".equals(__status)) {
			setRightText("添加");
		}
		super.onCreate(savedInstanceState);
		listView = (ListView) findViewById(R.id.listview);
		//添加列表无数据文本
		CommonView.setListEmptyView(listView);
		mSubjectList = (List<MeetSubject>) lastIntent.getSerializableExtra("subjectList");//获取议题列表

		//列表项点击事件：点击列表项后跳转至议题编辑页面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MeetSubject item = (MeetSubject) parent.getItemAtPosition(position);
				
				// The editor opens as "edit" (or "find" when this screen is read-only). An edited topic
				// comes back with a status other than "add", so onActivityResult matches it by id.
				ARouterUtil.build("/ralrito/crm/meeting/meetingSubjectAdd")
				.withString("__status","find".equals(__status) ? __status : "edit")
				.withSerializable("subject",item)
				.navigation(mActivity,REQUESET_ADD_SUBJECT);
			}
		});
		
		//适配器
		listView.setAdapter(new CommonAdapter<MeetSubject>(mActivity, mSubjectList) {

			// One dialog reference for the whole adapter; it is assigned when a delete icon is
			// tapped and dismissed from that dialog's buttons, so it always points at the latest
			// dialog.
			CustomAlert alert;

			@Override
			public int getLayoutId(MeetSubject item) {
				return R.layout.layout_crm_meet_subject_item;
			}

			@Override
			public void convert(ViewHolder holder, MeetSubject item) {
				try {
					if ("find".equals(__status)) {
						holder.getView(R.id.delete).setVisibility(View.GONE);
					} else {
						//点击删除并弹出提示框，点击确定删除自身，点击取消无反应
						holder.getView(R.id.delete).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CustomAlert.Builder builder = new CustomAlert.Builder(mActivity);
								builder.setTitle("提示信息");
								builder.setMessage("删除后将无法恢复该议题，是否删除？");
								// The positive button carries the cancel label and only closes the
								// dialog; the negative button carries the confirm label and
								// performs the deletion.
								builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										alert.dismiss();
									}
								});

								builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										remove(item);
										alert.dismiss();
										// Topics marked "add", such as those appended in
										// onActivityResult with a local UUID, are only dropped
										// from the list; all others are also deleted on the server
										// by their id.
										if (!("add".equals(item.getStatus()))) {
											deleteSubjectFromServer(item.getId());
										}
									}
								});

								alert = builder.create();
								alert.show();
								alert.setCanceledOnTouchOutside(false);
								alert.setCancelable(false);
							}
						});
					}
					holder.setText(R.id.subject, item.getTitle());
					holder.setText(R.id.desc, item.getNote());
					// Variety names are joined with commas and the trailing comma is cut: names A
					// and B give "A,B," and then "A,B". A null or empty list leaves the text after
					// the label blank.
					String productShow = "";
					List<VarietyInfo> varietyInfoList = item.getVarietyInfoList();
					if (varietyInfoList != null) {
						for (int i = 0; i < varietyInfoList.size(); i++) {
							productShow += varietyInfoList.get(i).getMatName() + ",";
						}
						if (productShow.length() > 0) {
							productShow = productShow.substring(0, productShow.length() - 1);
						}
					}
					holder.setText(R.id.products, "品种：" + productShow);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onRightPressed() {
		ARouterUtil.build("/ralrito/crm/meeting/meetingSubjectAdd")
		.withString("__status","add")
		.navigation(mActivity,REQUESET_ADD_SUBJECT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Hands the current list, with its additions, edits and removals, back under "subjectList"
	 * with result code 100020 by reusing the launching intent, then closes with the pop animation.
	 */
	public void onBackPressed() {
		lastIntent.putExtra("subjectList", (Serializable) mSubjectList);
		setResult(100020, lastIntent);
		this.finish();
		AnimationUtil.popActivityAnimation(MeetingSubjectListActivity.this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100020 is also the code this screen uses for its own result.
		if (requestCode == REQUESET_ADD_SUBJECT && resultCode == 100020) {
			if (data != null) {
				MeetSubject subject = (MeetSubject) data.getSerializableExtra("subject");
				String subjectStatus = data.getStringExtra("__status");
				if (subject != null) {
					if ("add".equals(subjectStatus)) {
						// A random id lets a later edit of this new topic be matched in the else
						// branch, and the "add" status keeps its deletion local.
						subject.setId(UUID.randomUUID().toString());
						subject.setStatus("add");
						mSubjectList.add(subject);
					} else {
						//遍历议题列表，根据议题id更新数据，并更新列表
						for (MeetSubject oldMeetSubject : mSubjectList) {
							// Every entry with a matching id is updated in place; if none matches,
							// the list is left unchanged.
							if (oldMeetSubject.getId().equals(subject.getId())) {
								oldMeetSubject.setTitle(subject.getTitle());
								oldMeetSubject.setNote(subject.getNote());
								oldMeetSubject.setVarietyInfoList(subject.getVarietyInfoList());
							}
						}
					}
					((CommonAdapter<MeetSubject>) listView.getAdapter()).notifyDataSetChanged();
				}

			}
		}
	}

	//根据议题id将议题从服务器删除
	private void deleteSubjectFromServer(String subjectId) {
		// The row has already left the list before this request runs, so a server error only shows
		// its message as a toast and does not restore the row. A code of 200 does nothing more,
		// and a parse error is only printed.
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();//客户端
		RequestParams params = new CustomRequestParams();
		params.put("wklyMtgTopicId", subjectId);//议题id——wklyMtgTopicId
		String url = Config.getUrlHost() + "/api/weeklyMeeting/topicDelete";
		client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String result = new String(bytes);
					JSONObject json = new JSONObject(result);
					long code = json.getLong("code");
					String message = json.getString("message");
					if (code == 200) {

					} else {
						ToastUtil.showToast(mActivity, message);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, Config.COMMON_NO_CACHE);

	}

}
