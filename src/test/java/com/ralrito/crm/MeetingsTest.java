/*
 * Covers the meeting list reached from the CRM tab, and the create, edit and read-only views
 * behind it, against a stub server restarted for each test. A test logs in through openList and
 * acts through AppDriver's list, dialog, picker and result helpers. It then checks both screen
 * text and the server's meetings, meetingEmps and meetingTopics records through find and count.
 * Seeded meetings are located by their address text, and activities that return results are
 * chained with AppDriver.returnResult.
 */
package com.ralrito.crm;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.crm.meeting.MeetingCreateActivity;
import com.ralrito.crm.activity.crm.meeting.MeetingListActivity;
import com.ralrito.crm.activity.crm.meeting.MeetingPlayerAddActivity;
import com.ralrito.crm.activity.crm.meeting.MeetingSubjectAddActivity;
import com.ralrito.crm.activity.crm.meeting.MeetingSubjectListActivity;
import com.ralrito.crm.activity.visitactivity.VarietyListActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomAlert;
import com.ralrito.crm.server.CrmServer;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.ralrito.crm.AppDriver.choose;
import static com.ralrito.crm.AppDriver.click;
import static com.ralrito.crm.AppDriver.indexOf;
import static com.ralrito.crm.AppDriver.listOf;
import static com.ralrito.crm.AppDriver.longPress;
import static com.ralrito.crm.AppDriver.pick;
import static com.ralrito.crm.AppDriver.pickDateTime;
import static com.ralrito.crm.AppDriver.row;
import static com.ralrito.crm.AppDriver.save;
import static com.ralrito.crm.AppDriver.saveAndClose;
import static com.ralrito.crm.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The CRM tab's meetings: the list, deleting, creating, editing and viewing, participants and topics. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
    /**
     * Tomorrow's ISO date, computed once per test instance. The create form's start and end
     * values, on screen and as saved, are expected to fall on this date.
     */
    private final String tomorrow = LocalDate.now().plusDays(1).toString();
    private CrmServer server;
    /**
     * Set by openList, so that meetings can open a second list from the same main activity later
     * in a test.
     */
    private NewMainActivity main;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void meetingsAreListedByPageAndSearched() throws Exception {
        // Ten extra meetings, MTP1 to MTP10, created by another employee and dated 2020-01-11 to
        // 2020-01-20. Even i gets the 半年会 type and odd i gets 周例会.
        for (int i = 1; i <= 10; i++) {
            server.add("meetings", new JSONObject().put("WEEKLYMEETINGID", "MTP" + i).put("TENANTID", "T001")
                    .put("CREATEDBY", "E002").put("MEETINGTYPENAME", i % 2 == 0 ? "半年会" : "周例会").put("EMPNAME", "主持人" + i)
                    .put("ADDRESS", "会议室" + i).put("STARTDATE", "2020-01-" + (10 + i) + " 09:00:00")
                    .put("ENDDATE", "2020-01-" + (10 + i) + " 10:00:00"));
        }
        MeetingListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        // Counting the seed meetings there are more than ten, and the first page shows ten. Rooms
        // 1 and 2 are among those left off, which the later search and paging checks rely on.
        AppDriver.waitUntil(() -> rows.getCount() == 10);
        View own = row(rows, "地点：上海分公司三楼会议室");
        assertEquals("张伟", text(own, R.id.name));
        // The badge shows the first character of the meeting type, and the date is formatted
        // yyyy.MM.dd. A weekly meeting adds its week of the month: 2020-01-19 gives 第四周. Other
        // types repeat their badge character instead.
        assertEquals("周", text(own, R.id.left_text));
        assertEquals(LocalDate.now().plusDays(1).toString("yyyy.MM.dd"), text(own, R.id.date));
        assertTrue(text(own, R.id.dateshow).matches("第[一二三四五]?周"));
        View other = row(rows, "地点：虹口区学术中心");
        assertEquals("外部讲师", text(other, R.id.name));
        assertEquals("月", text(other, R.id.left_text));
        assertEquals("月", text(other, R.id.dateshow));
        View weekly = row(rows, "地点：会议室9");
        assertEquals("2020.01.19", text(weekly, R.id.date));
        assertEquals("第四周", text(weekly, R.id.dateshow));
        assertEquals("年", text(row(rows, "地点：会议室8"), R.id.left_text));
        assertEquals(-1, indexOf(rows, "地点：会议室2"));

        // Typing a search reloads from page one with matches only. Room 2 now fits among the ten
        // rows, and the seed meeting at another address drops out.
        AppDriver.type(list, R.id.con_search, "会议室");
        AppDriver.waitUntil(() -> rows.getCount() == 10 && indexOf(rows, "地点：会议室2") >= 0);
        assertEquals(-1, indexOf(rows, "地点：虹口区学术中心"));
        // Pointing the host at a /down path makes the first load-more pull fail. After the host is
        // restored, the second pull brings the count to 11: the ten added rooms plus the seed
        // meeting whose address also contains 会议室.
        Config.setUrlHost(server.url() + "/down");
        AppDriver.pull((PullToRefreshBase<?>) list.findViewById(R.id.pull_refresh), -300);
        Config.setUrlHost(server.url());
        AppDriver.pull((PullToRefreshBase<?>) list.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> indexOf(rows, "地点：会议室1") >= 0);
        assertEquals(11, rows.getCount());
        assertEquals("主持人1", text(row(rows, "地点：会议室1"), R.id.name));

        // A search with no match empties the list. A refresh then clears the search box and
        // reloads the unfiltered first page of ten.
        AppDriver.type(list, R.id.con_search, "没有这个会议");
        AppDriver.waitUntil(() -> rows.getCount() == 0);
        AppDriver.pull((PullToRefreshBase<?>) list.findViewById(R.id.pull_refresh), 300);
        AppDriver.waitUntil(() -> rows.getCount() == 10);
        assertEquals("", AppDriver.text(list, R.id.con_search));
    }

    @Test
    public void ownMeetingIsDeletedOnLongPressAndOthersOfferNoDelete() {
        MeetingListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 2);
        // A second list is opened and loaded before the delete, so it still shows the meeting.
        // Deleting from it afterwards must produce the server's not-found toast.
        MeetingListActivity stale = meetings(main);
        final ListView staleRows = listOf(stale);
        AppDriver.waitUntil(() -> staleRows.getCount() == 2);

        // A long press on a meeting created by someone else must open no dialog, which is checked
        // by the shown-dialog count staying the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        longPress(rows, indexOf(rows, "地点：虹口区学术中心"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        longPress(rows, indexOf(rows, "地点：上海分公司三楼会议室"));
        choose("确定要删除吗，删除后无法恢复？");
        assertEquals("会议已删除", AppDriver.toast());
        assertEquals(1, rows.getCount());
        assertEquals(-1, indexOf(rows, "地点：上海分公司三楼会议室"));
        // The delete also removes the meeting's participant and topic records on the server, while
        // the other seeded meeting stays.
        AppDriver.waitUntil(() -> find("meetings", "WEEKLYMEETINGID", "MT001") == null);
        assertNotNull(find("meetings", "WEEKLYMEETINGID", "MT002"));
        assertNull(find("meetingEmps", "WEEKLYMEETINGID", "MT001"));
        assertNull(find("meetingTopics", "WEEKLYMEETINGID", "MT001"));

        longPress(staleRows, indexOf(staleRows, "地点：上海分公司三楼会议室"));
        choose("确定要删除吗，删除后无法恢复？");
        AppDriver.waitUntil(() -> "会议不存在".equals(AppDriver.toast()));
    }

    @Test
    public void aMeetingIsCreatedWithItsChecksThenEditedAndReopenedAsSaved() {
        MeetingListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 2);
        AppDriver.tap(list.findViewById(R.id.id_common_header_right_text));
        MeetingCreateActivity create = AppDriver.next(MeetingCreateActivity.class);
        assertEquals("创建", AppDriver.text(create, R.id.id_common_header_center_title));
        // Validation runs in order. The empty form first fails on the missing host, and once the
        // host and times are set, the test then fails on the end time.
        save(create);
        assertEquals("请选择主持人", AppDriver.toast());

        AppDriver.tap(create.findViewById(R.id.compere_select));
        // The host can be picked from employees or typed in. 选择 opens an employee picker, and pick
        // returns its choice to the form.
        choose("选择");
        FragmentsActivity employees = AppDriver.next(FragmentsActivity.class);
        pick(employees, listOf(employees), "李娜", create);
        assertEquals("李娜", AppDriver.text(create, R.id.compere));
        AppDriver.tap(create.findViewById(R.id.meet_type_row));
        choose("月度会");
        pickDateTime(create, R.id.startdate_layout, 14, 0);
        // An end of 13:30 against a start of 14:00 on the same day breaks the time rule, and
        // moving the end to 16:30 passes it.
        pickDateTime(create, R.id.enddate_layout, 13, 30);
        assertEquals(tomorrow + " 14:00", AppDriver.text(create, R.id.startdate));
        save(create);
        assertEquals("结束时间必须大于开始时间", AppDriver.toast());
        pickDateTime(create, R.id.enddate_layout, 16, 30);
        AppDriver.type(create, R.id.address, "学术报告厅");
        AppDriver.type(create, R.id.note, "季度总结");
        int saved = server.records("meetings").size();
        // Exactly one record is added. It holds the signed-in creator, the picked employee's id as
        // host, the org id, the type, the note, and both times with seconds appended.
        saveAndClose(create);
        assertEquals(saved + 1, server.records("meetings").size());
        JSONObject meeting = find("meetings", "ADDRESS", "学术报告厅");
        assertEquals("E001", meeting.optString("CREATEDBY"));
        assertEquals("E002", meeting.optString("EMPID"));
        assertEquals("O001", meeting.optString("ORGID"));
        assertEquals("月度会", meeting.optString("MEETINGTYPENAME"));
        assertEquals(tomorrow + " 14:00:00", meeting.optString("STARTDATE"));
        assertEquals(tomorrow + " 16:30:00", meeting.optString("ENDDATE"));
        assertEquals("季度总结", meeting.optString("NOTE"));

        // Once the result is returned, the list reloads. The new row opens in 修改 mode with every
        // field shown as saved.
        AppDriver.returnResult(create, list);
        AppDriver.waitUntil(() -> indexOf(rows, "地点：学术报告厅") >= 0);
        assertEquals("李娜", text(row(rows, "地点：学术报告厅"), R.id.name));
        final MeetingCreateActivity edit = open(rows, "地点：学术报告厅");
        assertEquals("修改", AppDriver.text(edit, R.id.id_common_header_center_title));
        assertEquals("李娜", AppDriver.text(edit, R.id.compere));
        assertEquals("月度会", AppDriver.text(edit, R.id.meet_type));
        assertEquals(tomorrow + " 14:00", AppDriver.text(edit, R.id.startdate));
        assertEquals(tomorrow + " 16:30", AppDriver.text(edit, R.id.enddate));
        assertEquals("季度总结", AppDriver.text(edit, R.id.note));

        // Switching the host to typed input and saving updates the same record: the host employee
        // id becomes empty and no new record appears.
        AppDriver.tap(edit.findViewById(R.id.compere_select));
        choose("输入");
        AppDriver.type(edit, R.id.compere_input, "外部专家");
        saveAndClose(edit);
        AppDriver.returnResult(edit, list);
        AppDriver.waitUntil(() -> "外部专家".equals(text(row(rows, "地点：学术报告厅"), R.id.name)));
        assertEquals("", find("meetings", "ADDRESS", "学术报告厅").optString("EMPID"));
        assertEquals(saved + 1, server.records("meetings").size());

        // When the meeting is opened again, the typed host is shown in the visible input field. A
        // further save keeps that name and the note.
        final MeetingCreateActivity again = open(rows, "地点：学术报告厅");
        assertEquals("外部专家", AppDriver.text(again, R.id.compere_input));
        assertEquals(View.VISIBLE, again.findViewById(R.id.compere_input).getVisibility());
        AppDriver.type(again, R.id.address, "学术报告厅二号");
        saveAndClose(again);
        JSONObject resaved = find("meetings", "ADDRESS", "学术报告厅二号");
        assertEquals("外部专家", resaved.optString("EMPNAME"));
        assertEquals("季度总结", resaved.optString("NOTE"));
    }

    @Test
    public void othersMeetingsOpenReadOnlyWithTheirParticipantsAndTopics() {
        // The second account didn't create this seeded meeting, so it opens as 查看. There is no
        // save button, the fields are disabled, and the participant and topic lists show no
        // checkboxes or delete buttons.
        MeetingListActivity list = openList("13800000002");
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 2);
        MeetingCreateActivity view = open(rows, "地点：上海分公司三楼会议室");
        assertEquals("查看", AppDriver.text(view, R.id.id_common_header_center_title));
        assertEquals(View.GONE, view.findViewById(R.id.id_common_header_right_text).getVisibility());
        assertEquals("张伟", AppDriver.text(view, R.id.compere));
        assertEquals("周例会", AppDriver.text(view, R.id.meet_type));
        assertEquals("李娜,王强", AppDriver.text(view, R.id.player));
        assertEquals("本周拜访复盘", AppDriver.text(view, R.id.note));
        assertFalse(view.findViewById(R.id.address).isEnabled());
        assertFalse(view.findViewById(R.id.startdate_layout).isEnabled());
        assertFalse(view.findViewById(R.id.compere_select).isEnabled());

        AppDriver.tap(view.findViewById(R.id.player_row));
        FragmentsActivity players = AppDriver.next(FragmentsActivity.class);
        Fragment all = players.getMainFragment();
        ListView people = (ListView) all.getView().findViewById(R.id.listview);
        assertEquals("全部参与人", AppDriver.text(players, R.id.id_common_header_center_title));
        assertEquals(2, people.getCount());
        assertEquals(View.GONE, players.findViewById(R.id.id_common_header_right_text).getVisibility());
        View first = people.getAdapter().getView(0, null, people);
        assertEquals("李娜", text(first, R.id.name));
        assertEquals("医院推广一组", text(first, R.id.empDepartment));
        assertEquals(View.GONE, first.findViewById(R.id.checkBox).getVisibility());

        AppDriver.tap(view.findViewById(R.id.yiti_row));
        MeetingSubjectListActivity topics = AppDriver.next(MeetingSubjectListActivity.class);
        ListView topicRows = (ListView) topics.findViewById(R.id.listview);
        assertEquals(View.GONE, topics.findViewById(R.id.id_common_header_right_text).getVisibility());
        View topic = topicRows.getAdapter().getView(0, null, topicRows);
        assertEquals("阿托伐他汀推广进度", text(topic, R.id.subject));
        assertEquals("品种：阿托伐他汀钙片", text(topic, R.id.products));
        assertEquals(View.GONE, topic.findViewById(R.id.delete).getVisibility());
        click(topicRows, 0);
        MeetingSubjectAddActivity read = AppDriver.next(MeetingSubjectAddActivity.class);
        assertEquals("查看议题", AppDriver.text(read, R.id.id_common_header_center_title));
        assertEquals("各医院进药情况", AppDriver.text(read, R.id.note));
        assertFalse(read.findViewById(R.id.title).isEnabled());
    }

    @Test
    public void participantsArePickedFromTheOrgAddedByHandReviewedAndSaved() {
        MeetingListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 2);
        MeetingCreateActivity meeting = open(rows, "地点：上海分公司三楼会议室");
        assertEquals("李娜,王强", AppDriver.text(meeting, R.id.player));

        AppDriver.tap(meeting.findViewById(R.id.player_row));
        FragmentsActivity picker = AppDriver.next(FragmentsActivity.class);
        // The picker opens at the top org level, with the two current participants counted in its
        // 查看 label. Drilling into a unit replaces the main fragment of the same activity, so top
        // waits for an expected name to appear there.
        View units = top(picker, "销售部");
        assertTrue(indexOf(list(units), "市场部") >= 0);
        assertEquals("查看(2)", text(units, R.id.findEmpList));
        click(list(units), indexOf(list(units), "销售部"));
        View sales = top(picker, "张伟");
        assertEquals("销售部", text(sales, R.id.id_common_header_center_title));
        // Checking one more employee raises the counter from 2 to 3. Unchecking one of the
        // preselected pair in the group page brings it back to 2.
        click(list(sales), indexOf(list(sales), "张伟"));
        assertEquals("查看(3)", text(sales, R.id.findEmpList));
        click(list(sales), indexOf(list(sales), "医院推广一组"));
        View group = top(picker, "王强");
        assertTrue(checked(list(group), "李娜"));
        assertTrue(checked(list(group), "王强"));
        click(list(group), indexOf(list(group), "王强"));
        assertFalse(checked(list(group), "王强"));
        assertEquals("查看(2)", text(group, R.id.findEmpList));

        AppDriver.tap(group.findViewById(R.id.id_common_header_right_text));
        MeetingPlayerAddActivity add = AppDriver.next(MeetingPlayerAddActivity.class);
        // The manual-add form requires a name. The added person comes back checked and raises the
        // counter to 3.
        save(add);
        assertEquals("请输入姓名", AppDriver.toast());
        AppDriver.type(add, R.id.name, "赵医生");
        AppDriver.type(add, R.id.position, "主任");
        AppDriver.type(add, R.id.corporation, "瑞金医院");
        AppDriver.type(add, R.id.orgunit, "心内科");
        save(add);
        AppDriver.returnResult(add, picker);
        assertEquals("查看(3)", text(group, R.id.findEmpList));

        AppDriver.tap(group.findViewById(R.id.findEmpList));
        View review = picker.getMainFragment().getView();
        assertEquals("全部参与人", text(review, R.id.id_common_header_center_title));
        assertEquals(3, list(review).getCount());
        assertTrue(checked(list(review), "赵医生"));
        // The review page lists all three. Unchecking one there and confirming returns the
        // remaining two to the meeting form, which are compared as a set because their order isn't
        // asserted.
        click(list(review), indexOf(list(review), "张伟"));
        assertFalse(checked(list(review), "张伟"));
        AppDriver.tap(review.findViewById(R.id.id_common_header_right_text));
        AppDriver.returnResult(picker, meeting);
        assertEquals(new HashSet<>(Arrays.asList("李娜", "赵医生")),
                new HashSet<>(Arrays.asList(AppDriver.text(meeting, R.id.player).split(","))));

        // Participants are saved as name/id/position/org strings. The manually added person has an
        // empty employee id, hence the double slash.
        saveAndClose(meeting);
        List<String> saved = new ArrayList<>();
        for (JSONObject p : server.records("meetingEmps")) {
            if ("MT001".equals(p.optString("WEEKLYMEETINGID"))) {
                saved.add(p.optString("EMPNAME") + "/" + p.optString("EMPID") + "/" + p.optString("POSITIONNAME") + "/" + p.optString("ORGNAME"));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("李娜/E002/主管/康瑞医药上海分公司", "赵医生//主任/瑞金医院")), new HashSet<>(saved));
    }

    @Test
    public void topicsWithProductsAreAddedEditedAndSavedWithTheMeetingAndASavedTopicIsDeleted() {
        MeetingListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 2);
        MeetingCreateActivity saved = open(rows, "地点：上海分公司三楼会议室");
        AppDriver.tap(saved.findViewById(R.id.yiti_row));
        MeetingSubjectListActivity savedTopics = AppDriver.next(MeetingSubjectListActivity.class);
        ListView savedRows = (ListView) savedTopics.findViewById(R.id.listview);
        assertEquals("各医院进药情况", text(row(savedRows, "阿托伐他汀推广进度"), R.id.desc));
        // The delete button is tapped on a row view that is actually shown. In this alert the
        // negative button carries out the delete, and the topic then leaves the list at once and
        // the server soon after.
        AppDriver.tap(AppDriver.shownRow(savedRows, indexOf(savedRows, "阿托伐他汀推广进度")).findViewById(R.id.delete));
        Dialog alert = AppDriver.shownDialog(CustomAlert.class);
        assertEquals("删除后将无法恢复该议题，是否删除？", text(alert.getWindow().getDecorView(), R.id.widgets_alert_message));
        AppDriver.tap(alert.findViewById(R.id.widgets_alert_negative));
        assertEquals(0, savedRows.getCount());
        AppDriver.waitUntil(() -> find("meetingTopics", "WKLYMTGTOPICID", "TP001") == null);

        AppDriver.tap(list.findViewById(R.id.id_common_header_right_text));
        MeetingCreateActivity create = AppDriver.next(MeetingCreateActivity.class);
        AppDriver.tap(create.findViewById(R.id.compere_select));
        choose("输入");
        AppDriver.type(create, R.id.compere_input, "张伟");
        AppDriver.type(create, R.id.address, "产品培训室");
        AppDriver.tap(create.findViewById(R.id.yiti_row));
        MeetingSubjectListActivity topics = AppDriver.next(MeetingSubjectListActivity.class);
        final ListView topicRows = (ListView) topics.findViewById(R.id.listview);
        // A topic added here belongs to a meeting that isn't saved yet. It is only stored when the
        // meeting form is saved.
        AppDriver.tap(topics.findViewById(R.id.id_common_header_right_text));
        MeetingSubjectAddActivity add = AppDriver.next(MeetingSubjectAddActivity.class);
        assertEquals("添加议题", AppDriver.text(add, R.id.id_common_header_center_title));
        AppDriver.type(add, R.id.title, "降糖新药");
        AppDriver.type(add, R.id.note, "重点医院名单");
        AppDriver.tap(add.findViewById(R.id.product_row));
        VarietyListActivity varieties = AppDriver.next(VarietyListActivity.class);
        ListView products = listOf(varieties);
        AppDriver.waitUntil(() -> indexOf(products, "氯吡格雷片") >= 0);
        // Two products are picked and returned. The topic form joins their names with a comma, and
        // the list row puts 品种： in front of the same text.
        click(products, indexOf(products, "盐酸二甲双胍缓释片"));
        click(products, indexOf(products, "氯吡格雷片"));
        AppDriver.tap(varieties.findViewById(R.id.confirm_button));
        AppDriver.returnResult(varieties, add);
        assertEquals("盐酸二甲双胍缓释片,氯吡格雷片", AppDriver.text(add, R.id.product));
        save(add);
        AppDriver.returnResult(add, topics);
        assertEquals("品种：盐酸二甲双胍缓释片,氯吡格雷片", text(row(topicRows, "降糖新药"), R.id.products));

        // Editing the topic replaces its row in place, so the count stays at 1 and the row shows
        // the new title.
        click(topicRows, 0);
        MeetingSubjectAddActivity edit = AppDriver.next(MeetingSubjectAddActivity.class);
        assertEquals("修改议题", AppDriver.text(edit, R.id.id_common_header_center_title));
        assertEquals("重点医院名单", AppDriver.text(edit, R.id.note));
        assertEquals("盐酸二甲双胍缓释片,氯吡格雷片", AppDriver.text(edit, R.id.product));
        AppDriver.type(edit, R.id.title, "降糖新药进院");
        save(edit);
        AppDriver.returnResult(edit, topics);
        assertEquals(1, topicRows.getCount());
        assertEquals("降糖新药进院", text(topicRows.getAdapter().getView(0, null, topicRows), R.id.subject));

        // Backing out of the topic list hands the topics to the create form. Saving the meeting
        // then stores one topic record with the edited title, the note, and the two product ids as
        // a JSON array.
        topics.onBackPressed();
        AppDriver.returnResult(topics, create);
        saveAndClose(create);
        String id = find("meetings", "ADDRESS", "产品培训室").optString("WEEKLYMEETINGID");
        assertEquals(1, count("meetingTopics", "WEEKLYMEETINGID", id));
        JSONObject topic = find("meetingTopics", "WEEKLYMEETINGID", id);
        assertEquals("降糖新药进院", topic.optString("TOPICNAME"));
        assertEquals("重点医院名单", topic.optString("TOPICCONTENT"));
        assertEquals("[\"M002\",\"M003\"]", topic.optJSONArray("MATS").toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in and opens 会议 from the CRM tab. */
    private MeetingListActivity openList(String phone) {
        // Stores the main activity in the field, so meetings can open another list from it later
        // in the same test.
        main = StartTest.logIn(phone, StartTest.PASSWORD);
        AppDriver.tab(main, R.id.main_rb_crm);
        return meetings(main);
    }

    private static MeetingListActivity meetings(NewMainActivity main) {
        // The 会议 entry is looked up on the main fragment's view, so the CRM tab must already be
        // selected.
        AppDriver.tap(main.getMainFragment().getView().findViewById(R.id.meet));
        return AppDriver.next(MeetingListActivity.class);
    }

    /** Taps the meeting row showing the text and waits for the meeting to load. */
    private static MeetingCreateActivity open(ListView rows, String text) {
        click(rows, indexOf(rows, text));
        final MeetingCreateActivity meeting = AppDriver.next(MeetingCreateActivity.class);
        // The start date field is the loaded marker. The caller gets the activity only after that
        // field has text.
        AppDriver.waitUntil(() -> !AppDriver.text(meeting, R.id.startdate).isEmpty());
        return meeting;
    }

    /** The top page of the participant picker, once its list shows the text. */
    private static View top(final FragmentsActivity picker, final String text) {
        // Picker pages replace the main fragment, so the wanted page is recognised by a name in
        // its list and not by a reference held from earlier.
        AppDriver.waitUntil(() -> indexOf(list(picker.getMainFragment().getView()), text) >= 0);
        return picker.getMainFragment().getView();
    }

    private static ListView list(View page) {
        return (ListView) page.findViewById(R.id.listview);
    }

    private static boolean checked(ListView list, String name) {
        // Builds a fresh row view from the adapter at the name's position and reads its checkbox.
        // The name must be present, since indexOf gives -1 otherwise.
        return ((CheckBox) list.getAdapter().getView(indexOf(list, name), null, list).findViewById(R.id.checkBox)).isChecked();
    }

    /**
     * Returns the first record of this kind whose key matches exactly, or null. optString makes a
     * missing key compare as an empty string.
     */
    private JSONObject find(String kind, String key, String value) {
        for (JSONObject r : server.records(kind)) {
            if (value.equals(r.optString(key))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Counts every match instead of stopping at the first, so a duplicated topic record changes
     * the result.
     */
    private int count(String kind, String key, String value) {
        int n = 0;
        for (JSONObject r : server.records(kind)) {
            n += value.equals(r.optString(key)) ? 1 : 0;
        }
        return n;
    }
}
