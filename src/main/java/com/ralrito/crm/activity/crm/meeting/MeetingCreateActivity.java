/*
 * Shows a form for creating, editing or viewing one meeting, chosen by the "__status" extra:
 * "edit" and "find" load the meeting from the meetingDetail endpoint, and any other value starts a
 * new one with default times. Taps open choice dialogs, date pickers or routed screens, whose
 * answers come back through onActivityResult and update the host, participants or topics. The
 * participant list is held in personalList and mirrored in the static selectEmpMap, which is read
 * back when the participant picker returns. save checks the host and the times, packs the form
 * into three JSON strings and posts them; on a 200 code it returns result 10001 and finishes.
 */
package com.ralrito.crm.activity.crm.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.android.core.lib.widget.date.DateTimeDialog;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.entity.MeetSubject;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.StringUtils;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建会议
 */
@Route(path = "/ralrito/crm/meeting/create")
public class MeetingCreateActivity extends IBaseActivity implements View.OnClickListener {
    /**
     * Request codes for the topic list, the participant picker and the host picker;
     * onActivityResult acts on each only when the result code is 100020.
     */
    int REQUESET_ADD_SUBJECT = 10001;
    int REQUESET_ADD_PLAYER = 10002;
    int REQUESET_COMPERE = 10003;
    private JSONObject meet = new JSONObject();
    /**
     * Static, so it outlives this activity and holds the selected participants keyed by Contact
     * id; onCreate clears it so a previous meeting's selection does not leak into this one.
     */
    public static Map<String, Contact> selectEmpMap = new HashMap<>();
    TextView meet_type, compere, yiti, player, startdate, enddate;
    View compere_select;
    EditText compere_input;
    EditText address, note;
    List<MeetSubject> mSubjectList = new ArrayList<>();
    /**
     * Participants as shown and sent, rebuilt from selectEmpMap when the picker returns; in edit
     * and view mode it is filled from the loaded meeting.
     */
    List<Contact> personalList = new ArrayList<>();
    /**
     * Host picked from the employee list or rebuilt from the loaded meeting; while the free-text
     * host field is hidden, save refuses to run if this is null.
     */
    Contact contact;
    private Intent lastIntent;
    List<Contact> contactList = null;
    /**
     * Both come from the launching intent; id is the meeting key sent to the detail and save
     * endpoints, and __status is also echoed to the server and back to the caller.
     */
    String id = "";
    String __status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before the base onCreate, so the base setup already runs against
        // the inflated layout.
        setContentView(R.layout.layout_crm_meeting_create);
        super.onCreate(savedInstanceState);
        lastIntent = getIntent();
        meet_type = findViewById(R.id.meet_type);
        compere = findViewById(R.id.compere);

        compere_select = findViewById(R.id.compere_select);
        compere_input = findViewById(R.id.compere_input);

        address = findViewById(R.id.address);
        startdate = findViewById(R.id.startdate);
        enddate = findViewById(R.id.enddate);
        player = findViewById(R.id.player);
        yiti = findViewById(R.id.yiti);
        note = findViewById(R.id.note);
        findViewById(R.id.meet_type_row).setOnClickListener(this);
        findViewById(R.id.player_row).setOnClickListener(this);
        findViewById(R.id.yiti_row).setOnClickListener(this);
        findViewById(R.id.compere_layout).setOnClickListener(this);
        findViewById(R.id.startdate_layout).setOnClickListener(this);
        findViewById(R.id.enddate_layout).setOnClickListener(this);
        compere_select.setOnClickListener(this);

        // Must happen before setData, which refills the map from the loaded participants.
        selectEmpMap.clear();

        // Either extra may be null on create; the literal-first equals checks below then fall
        // through to the create branch.
        __status = lastIntent.getStringExtra("__status");
        id = lastIntent.getStringExtra("id");

        if ("edit".equals(__status)) {
            setHeaderTitle("修改");
            setRightText("保存");
            setData();
        } else if ("find".equals(__status)) {
            setHeaderTitle("查看");
            // Only the form fields are disabled; the participant and topic rows stay tappable so a
            // viewer can still open those lists, and no save button is set in this mode.
            setViewDisabled();
            setData();
        } else { //创建
            setHeaderTitle("创建");
            setRightText("保存");
            initDefaultDate();
        }
        contactList = DbHelper.findContactByName("");
    }

    /**
     * 设置默认开始时间结束时间
     */
    private void initDefaultDate() {
        // Start and end both default to the current minute, so the start-after-end check in save
        // passes unless the user changes them.
        startdate.setText(DateFormatUtil.format(new Date(), "yyyy-MM-dd HH:mm"));
        enddate.setText(DateFormatUtil.format(new Date(), "yyyy-MM-dd HH:mm"));
    }

    /**
     * The disabled flags only block taps and typing; values are still filled in by setData
     * afterwards.
     */
    private void setViewDisabled() {
        findViewById(R.id.meet_type_row).setEnabled(false);
        findViewById(R.id.compere_layout).setEnabled(false);

        findViewById(R.id.startdate_layout).setEnabled(false);
        findViewById(R.id.enddate_layout).setEnabled(false);

        findViewById(R.id.compere_select).setEnabled(false);
        note.setEnabled(false);
        address.setEnabled(false);
    }

    @Override
    protected void onRightPressed() {
        save();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outer catch keeps a bad result from crashing the screen, for example when a
        // cancelled picker returns no data.
        try {
            if (requestCode == REQUESET_ADD_SUBJECT && resultCode == 100020) {
                try {
                    // Replaces the whole topic list with the one the topic screen sends back; if
                    // the cast or read fails the previous list is kept.
                    mSubjectList = (List<MeetSubject>) data.getSerializableExtra("subjectList");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUESET_ADD_PLAYER && resultCode == 100020) {
                // The picker's answer is read from the static map rather than the intent; since it
                // is a HashMap, the rebuilt list follows hash order, not the order of selection.
                Set<String> keys = selectEmpMap.keySet();
                personalList.clear();
                for (String key : keys) {
                    personalList.add(selectEmpMap.get(key));
                }
                showPersonView();
            } else if (requestCode == REQUESET_COMPERE && resultCode == 100020) {
                if (data != null) {
                    // Only a non-null employee replaces the host; the free-text field is left as
                    // it is.
                    Contact selectContact = (Contact) data.getSerializableExtra("employee");
                    if (selectContact != null) {
                        contact = selectContact;
                        compere.setText(StringUtils.filteEmpty(contact.getNickName()));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows at most the first three participant names joined by commas; for A, B, C, D the text is
     * "A,B,C", and an empty list gives an empty label.
     */
    private void showPersonView() {
        String showPerson = "";
        for (int index = 0; index < personalList.size() && index < 3; index++) {
            Contact contact = personalList.get(index);
            showPerson += StringUtils.filteNull(contact.getNickName()) + ",";
        }
        if (showPerson.length() > 0) {
            // Drops the trailing comma added after the last name.
            showPerson = showPerson.substring(0, showPerson.length() - 1);
        }
        player.setText(showPerson);
    }

    /**
     * Set once the user has picked input or select mode, so later taps on the select view go
     * straight to the employee list instead of asking again.
     */
    boolean isSelectCompereType = false;//是否选过选择Type;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.meet_type_row) {
            // Item positions map one to one to these labels; the label text itself is what save
            // sends as the meeting type.
            String[] items = new String[]{"周例会", "月度会", "半年会", "其他"};
            final CustomListDialog meetTypeDialog = new CustomListDialog(this, items);
            meetTypeDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                @Override
                public void onItemClick(View view, int position, long id) {
                    if (position == 0) {
                        meet_type.setText("周例会");
                    } else if (position == 1) {
                        meet_type.setText("月度会");
                    } else if (position == 2) {
                        meet_type.setText("半年会");
                    } else if (position == 3) {
                        meet_type.setText("其他");
                    }
                    meetTypeDialog.dismiss();
                }
            });
            meetTypeDialog.show();
        } else if (v.getId() == R.id.yiti_row) {
            // Hands the current topics and the mode to the topic screen; in view mode it is opened
            // with "find" so it can show the list read-only.
            ARouterUtil.build("/ralrito/crm/meeting/meetingSubjectList").withSerializable("subjectList", (Serializable) mSubjectList).withString("__status", __status).navigation(mActivity, REQUESET_ADD_SUBJECT);
        } else if (v.getId() == R.id.player_row) {
            // In view mode the participants are serialized to a JSON string for a detail list
            // opened without a result; otherwise the picker is opened for a result, which arrives
            // through selectEmpMap.
            if ("find".equals(__status)) {
                JSONArray array = new JSONArray();
                for (Contact contact : personalList) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", contact.getId());
                        jsonObject.put("empId", contact.getEmpId());
                        jsonObject.put("nickName", contact.getNickName());
                        jsonObject.put("orgId", contact.getOrgId());
                        jsonObject.put("orgName", contact.getOrgName());
                        jsonObject.put("orgUnitId", contact.getOrgUnitId());
                        jsonObject.put("orgUnitName", contact.getOrgUnitName());
                        jsonObject.put("positionId", contact.getPositionId());
                        jsonObject.put("positionName", contact.getPositionName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(jsonObject);
                }
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/meeting/meetingPlayerDetailList").withString("selectEmpList", array.toString()).withString("__status", "find").navigation();
            } else {
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/meeting/meetingPlayer").navigation(mActivity, REQUESET_ADD_PLAYER);
            }
        } else if (v.getId() == R.id.compere_select) {
            // The visibility test matters because choosing input mode hides this view, so the
            // shortcut applies only after select mode was chosen.
            if (isSelectCompereType && compere_select.getVisibility() == View.VISIBLE) {
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/employeeList").navigation(mActivity, REQUESET_COMPERE);
            } else {
                final CustomListDialog compereTypeDialog = new CustomListDialog(this, new String[]{"输入", "选择"});
                compereTypeDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        // Position 0 swaps the picker view for the free-text field, which from
                        // then on decides which host branch save takes.
                        if (position == 0) {
                            compere_select.setVisibility(View.GONE);
                            compere_input.setVisibility(View.VISIBLE);
                        } else if (position == 1) {
                            ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/employeeList").navigation(mActivity, REQUESET_COMPERE);
                        }
                        // The mode counts as chosen even if the user backs out of the employee
                        // list without picking anyone.
                        isSelectCompereType = true;
                        compereTypeDialog.dismiss();
                    }
                });
                compereTypeDialog.show();
            }
        } else if (v.getId() == R.id.startdate_layout) {
            // The dialog starts from the date currently shown, so the shown text must stay in the
            // "yyyy-MM-dd HH:mm" pattern that save also parses.
            Date date = DateFormatUtil.parse(startdate.getText().toString(), "yyyy-MM-dd HH:mm");
            DateTimeDialog dateTimeDialog = new DateTimeDialog(this, date, new DateTimeDialog.MyOnDateSetListener() {
                @Override
                public void onDateSet(Date dateSel) {
                    startdate.setText(DateFormatUtil.format(dateSel, "yyyy-MM-dd HH:mm"));
                }
            });

            dateTimeDialog.hideOrShow();
        } else if (v.getId() == R.id.enddate_layout) {
            // Same as the start picker, but reading and writing the end time.
            Date date = DateFormatUtil.parse(enddate.getText().toString(), "yyyy-MM-dd HH:mm");
            DateTimeDialog dateTimeDialog = new DateTimeDialog(this, date, new DateTimeDialog.MyOnDateSetListener() {
                @Override
                public void onDateSet(Date dateSel) {
                    enddate.setText(DateFormatUtil.format(dateSel, "yyyy-MM-dd HH:mm"));
                }
            });
            dateTimeDialog.hideOrShow();
        }
    }

    /**
     * Validates in order: host, start time, end time, then ordering; the first failure shows a
     * toast and returns without any request being sent.
     */
    private void save() {
        // Which host rule applies depends only on which host view is visible: free text must be
        // non-blank, otherwise a picked contact must exist.
        if (compere_input.getVisibility() == View.VISIBLE) {
            if (StringUtil.isBlank(compere_input.getText().toString())) {
                ToastUtil.showToast(mActivity, "请选择主持人");
                return;
            }
        } else {
            if (contact == null) {
                ToastUtil.showToast(mActivity, "请选择主持人");
                return;
            }
        }
        Date start_date = DateFormatUtil.parse(startdate.getText().toString(), "yyyy-MM-dd HH:mm");
        if (start_date == null) {
            ToastUtil.showToast(mActivity, "请选择开始时间");
            return;
        }
        Date end_date = DateFormatUtil.parse(enddate.getText().toString(), "yyyy-MM-dd HH:mm");
        if (end_date == null) {
            ToastUtil.showToast(mActivity, "请选择结束时间");
            return;
        }
        // Equal times pass; only a start later than the end is rejected, e.g. start 10:00 and end
        // 09:30.
        if (start_date.getTime() > end_date.getTime()) {
            ToastUtil.showToast(mActivity, "结束时间必须大于开始时间");
            return;
        }
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // Sends the raw mode string, which is not "edit" when creating.
        params.put("status", __status);
        try {
            JSONObject weekly = new JSONObject();
            // With the org.json put used here, a null id removes the key, so a new meeting
            // launched without an "id" extra sends no WEEKLYMEETINGID.
            weekly.put("WEEKLYMEETINGID", id);
            // A typed host carries only a name; a picked host carries its employee, organization,
            // unit and position ids as well.
            if (compere_input.getVisibility() == View.VISIBLE) {
                weekly.put("EMPNAME", compere_input.getText().toString());
            } else {
                weekly.put("EMPID", contact.getEmpId());
                weekly.put("EMPNAME", contact.getNickName());
                weekly.put("ORGID", contact.getOrgId());
                weekly.put("ORGUNITID", contact.getOrgUnitId());
                weekly.put("POSITIONID", contact.getPositionId());
            }
            // The times are sent exactly as displayed, at minute precision.
            weekly.put("STARTDATE", startdate.getText().toString());
            weekly.put("ENDDATE", enddate.getText().toString());
            weekly.put("ADDRESS", address.getText().toString());
            // The meeting type is sent as the displayed label, or as the label loaded from the
            // server in edit mode.
            weekly.put("NATUREMEETINGID", meet_type.getText().toString());

            weekly.put("NOTE", note.getText().toString());
            params.put("weekly", weekly.toString());

            // One object per entry in personalList, in list order; an empty list sends an empty
            // array.
            JSONArray weeklyEmp = new JSONArray();
            for (Contact person : personalList) {
                JSONObject obj = new JSONObject();
                obj.put("EMPID", person.getEmpId());
                obj.put("EMPNAME", person.getNickName());
                obj.put("POSITIONID", person.getPositionId());
                obj.put("POSITIONNAME", person.getPositionName());
                obj.put("ORGID", person.getOrgId());
                obj.put("ORGNAME", person.getOrgName());
                obj.put("ORGUNITID", person.getOrgUnitId());
                obj.put("ORGUNITNAME", person.getOrgUnitName());
                weeklyEmp.put(obj);
            }
            params.put("weeklyEmp", weeklyEmp.toString());

            /**
             * 组装议题排序
             */
            JSONArray topicSortJson = new JSONArray();
            // Each topic carries its title, content and a "sort" array of material catalog ids; a
            // topic with no variety list still gets an empty array.
            for (MeetSubject subject : mSubjectList) {
                JSONObject subjectItem = new JSONObject();
                subjectItem.put("TOPICNAME", subject.getTitle());
                subjectItem.put("TOPICCONTENT", subject.getNote());
                JSONArray sort = new JSONArray();

                List<VarietyInfo> varietyInfoList = subject.getVarietyInfoList();
                if (varietyInfoList != null) {
                    for (VarietyInfo vi : varietyInfoList) {
                        JSONObject mat = new JSONObject();
                        mat.put("MATCATALOGID", vi.getMatId());
                        sort.put(mat);
                    }
                }
                subjectItem.put("sort", sort);
                topicSortJson.put(subjectItem);
            }

            params.put("topicSortJson", topicSortJson.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Posted with the no-cache setting so each save reaches the server.
        client.postCache(Config.getUrlHost() + "/api/weeklyMeeting/weeklymeetingSave", params, new CacheAsyncHttpResponseHandler() {

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    // The body is decoded with the platform default charset.
                    String result = new String(bytes);
                    JSONObject json = new JSONObject(result);
                    // A missing code or message throws and is swallowed by the catch, so nothing
                    // is shown to the user in that case.
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        // After the success toast is dismissed, the mode is put back on the
                        // launching intent, result 10001 is set and the screen closes.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(mActivity, "保存成功", new ToastUtil.OnToastDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        lastIntent.putExtra("__status", __status);
                                        setResult(10001, lastIntent);
                                        finish();
                                    }
                                });
                            }
                        });
                    } else {
                        // Any code other than 200 shows the server's message and leaves the form
                        // open.
                        ToastUtil.showToast(mActivity, message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoading("保存中，请稍后...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Fetches one meeting by id and fills every view, the host contact, personalList, selectEmpMap
     * and mSubjectList; it is called only in edit and view mode.
     */
    private void setData() {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        params.put("weeklyMeetingId", id);

        String url = Config.getUrlHost() + "/api/weeklyMeeting/meetingDetail";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {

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
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                try {
                    String result = new String(bytes);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        // If this object is missing, the first use below throws and the catch
                        // leaves the rest of the form unfilled.
                        JSONObject weeklyMeeting = json.optJSONObject("weeklyMeeting");

                        meet_type.setText(weeklyMeeting.optString("SYSCODEVALUECNNAME"));

                        // A fresh contact is made in both branches, so after loading, contact is
                        // never null even when the host is a typed name.
                        contact = new Contact();
                        // An empty EMPID means the host was typed: edit mode switches to the text
                        // field, while view mode only disables the picker view.
                        if (StringUtils.isEmpty(weeklyMeeting.optString("EMPID"))) {
                            compere_input.setText(weeklyMeeting.optString("EmpName"));
                            compere.setText(weeklyMeeting.optString("EmpName"));
                            if ("find".equals(__status)) {
                                compere_select.setEnabled(false);
                            } else {
                                compere_select.setVisibility(View.GONE);
                                compere_input.setVisibility(View.VISIBLE);
                            }
                        } else {
                            contact.setEmpId(weeklyMeeting.optString("EMPID"));
                            contact.setNickName(weeklyMeeting.optString("EmpName"));

                            contact.setOrgId(weeklyMeeting.optString("ORGID"));
                            contact.setOrgName(weeklyMeeting.optString("OrgName"));
                            contact.setOrgUnitId(weeklyMeeting.optString("ORGUNITID"));
                            contact.setOrgUnitName(weeklyMeeting.optString("OrgUnitName"));

                            contact.setPositionId(weeklyMeeting.optString("POSITIONID"));
                            contact.setPositionName(weeklyMeeting.optString("PositionName"));
                            compere.setText(weeklyMeeting.optString("EmpName"));
                            compere.setVisibility(View.VISIBLE);
                        }
                        address.setText(weeklyMeeting.optString("ADDRESS"));
                        note.setText(weeklyMeeting.optString("NOTE"));

                        // The server's "yyyy-MM-dd HH:mm:ss" time is reformatted to "yyyy-MM-dd
                        // HH:mm", dropping seconds, so it matches what the pickers and save parse.
                        Date startDateTime = DateFormatUtil.parse(weeklyMeeting.optString("STARTDATE"), "yyyy-MM-dd HH:mm:ss");
                        startdate.setText(DateFormatUtil.format(startDateTime, "yyyy-MM-dd HH:mm"));

                        Date endDateTime = DateFormatUtil.parse(weeklyMeeting.optString("ENDDATE"), "yyyy-MM-dd HH:mm:ss");
                        enddate.setText(DateFormatUtil.format(endDateTime, "yyyy-MM-dd HH:mm"));

                        // Each participant's id is its EMPID, with a random UUID when blank so the
                        // map keys stay distinct.
                        JSONArray participant = json.optJSONArray("participant");
                        if (participant != null) {
                            for (int index = 0; index < participant.length(); index++) {
                                JSONObject person = participant.getJSONObject(index);
                                Contact contact = new Contact();
                                contact.setId(person.optString("EMPID"));
                                contact.setEmpId(person.optString("EMPID"));
                                contact.setNickName(person.optString("FULLNAME"));
                                contact.setOrgId(person.optString("ORGID"));
                                contact.setOrgName(person.optString("ORGNAME"));
                                contact.setOrgUnitId(person.optString("ORGUNITID"));
                                contact.setOrgUnitName(person.optString("ORGUNITNAME"));

                                contact.setPositionId(person.optString("POSITIONID"));
                                contact.setPositionName(person.optString("POSITIONNAME"));
                                if (StringUtil.isBlank(contact.getId())) {
                                    contact.setId(UUID.randomUUID().toString());
                                }
                                personalList.add(contact);
                                // Filling the shared map as well lets the participant picker open
                                // with these people already selected.
                                selectEmpMap.put(contact.getId(), contact);
                            }
                            showPersonView();
                        }

                        // Each entry holds a "topic" object and a "sort" array of materials; a
                        // missing topic object throws and stops the loop through the catch.
                        JSONArray topicSort = json.optJSONArray("topicSort");
                        if (topicSort != null) {
                            for (int index = 0; index < topicSort.length(); index++) {
                                JSONObject topicObj = topicSort.optJSONObject(index);
                                JSONObject topic = topicObj.optJSONObject("topic");
                                MeetSubject meetSubject = new MeetSubject();

                                meetSubject.setId(topic.optString("WKLYMTGTOPICID"));
                                meetSubject.setNote(topic.optString("TOPICCONTENT"));
                                meetSubject.setTitle(topic.optString("TOPICNAME"));

                                List<VarietyInfo> varietyInfoList = new ArrayList<VarietyInfo>();
                                JSONArray sortList = topicObj.optJSONArray("sort");
                                if (sortList != null) {
                                    for (int varietyIndex = 0; varietyIndex < sortList.length(); varietyIndex++) {
                                        JSONObject mat = sortList.optJSONObject(varietyIndex);
                                        VarietyInfo varietyInfo = new VarietyInfo();
                                        // Both the catalog id and its name are kept, though save
                                        // sends only the id.
                                        varietyInfo.setMatId(mat.optString("MATCATALOGID"));
                                        varietyInfo.setMatName(mat.optString("MATCATALOGCNNAME"));
                                        varietyInfoList.add(varietyInfo);
                                    }
                                }
                                meetSubject.setVarietyInfoList(varietyInfoList);
                                // Appended topics become the list handed to the topic screen and
                                // sent back on save.
                                mSubjectList.add(meetSubject);
                            }
                        }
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
