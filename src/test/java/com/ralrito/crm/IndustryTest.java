/*
 * Drives the Industry tab under Robolectric against a CrmServer started fresh for each test. The
 * tests cover the tab's three buttons, the questionnaire list and its share action, the activity
 * list, the activity detail, its edit form and description editor, and the form's field checks
 * when adding. Screens are reached either by tapping tab views or by building routes with
 * ARouterUtil, and each new screen is picked up with AppDriver.next. Dialogs are answered through
 * pickFromList and pickDate. Results are checked both on screen and in the server's trainings
 * records, which are looked up by CODE.
 */
package com.ralrito.crm;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.android.core.lib.widget.date.DateTimeDialogOnlyYMD;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.message.InformationActivity;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.fragment.main.industry.ActivityListFragment;
import com.ralrito.crm.fragment.main.industry.AddActivityFragment;
import com.ralrito.crm.fragment.main.industry.DescriptionFragment;
import com.ralrito.crm.fragment.main.me.questionnaire.QuestionnaireListFragment;
import com.ralrito.crm.server.CrmServer;
import com.ralrito.crm.util.ARouterUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;

import static com.ralrito.crm.AppDriver.waitForRows;
import static com.ralrito.crm.AppDriver.labels;
import static com.ralrito.crm.AppDriver.listOf;
import static com.ralrito.crm.AppDriver.waitForText;
import static com.ralrito.crm.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Industry tab: its menu, questionnaires, industry activities (list, detail, form, description) and the company form. */
@RunWith(RobolectricTestRunner.class)
public class IndustryTest {
    /**
     * Set in setUp and stopped in tearDown, so records one test adds never reach another.
     */
    private CrmServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void industryMenuOpensQuestionnairesActivitiesAndNews() {
        View tab = industryTab();
        AppDriver.tap(tab.findViewById(R.id.questionnaire));
        assertTrue(AppDriver.next(FragmentsActivity.class).getMainFragment() instanceof QuestionnaireListFragment);
        AppDriver.tap(tab.findViewById(R.id.industryAct));
        assertTrue(AppDriver.next(FragmentsActivity.class).getMainFragment() instanceof ActivityListFragment);
        AppDriver.tap(tab.findViewById(R.id.information));
        // The news button opens InformationActivity with userId "-2" rather than a
        // FragmentsActivity screen.
        assertEquals("-2", AppDriver.next(InformationActivity.class).getIntent().getStringExtra("userId"));
    }

    @Test
    public void questionnairesAreSearchedPagedAndTheirPageSharesThem() throws Exception {
        // Three starting questionnaires come first, then nine added ones (i from 10 to 18), twelve
        // in all. The first page shows ten, and pulling up loads the last two.
        List<String> all = new ArrayList<>(Arrays.asList("高血压用药习惯调查", "糖尿病患者随访问卷", "学术会议满意度调查"));
        for (int i = 10; i < 19; i++) {
            server.add("questionnaires", new JSONObject().put("ID", "Q0" + i).put("TENANTID", "T001").put("TITLE", "问卷" + i)
                    .put("DESCRIBEED", "").put("URL", "/admin/questionnaire/show?id=Q0" + i));
            all.add("问卷" + i);
        }
        AppDriver.tap(industryTab().findViewById(R.id.questionnaire));
        FragmentsActivity screen = AppDriver.next(FragmentsActivity.class);
        ListView list = listOf(screen);
        waitForRows(list, all.subList(0, 10));
        AppDriver.pull((PullToRefreshListView) screen.findViewById(R.id.pull_refresh), -300);
        waitForRows(list, all);
        // Resuming reloads the list from its first page, so only ten rows show again.
        AppDriver.resume(screen);
        waitForRows(list, all.subList(0, 10));
        // A search with no match must leave the list with no rows.
        AppDriver.type(screen, R.id.con_search, "无此问卷");
        waitForRows(list);

        AppDriver.type(screen, R.id.con_search, "糖尿病");
        waitForRows(list, Collections.singletonList("糖尿病患者随访问卷"));
        // With a single match, pulling up must not add rows. pullUp waits for loading to end
        // before the labels are read.
        pullUp(screen);
        assertEquals(Collections.singletonList("糖尿病患者随访问卷"), labels(list));

        click(list, "糖尿病患者随访问卷");
        PageChildActivity page = AppDriver.next(PageChildActivity.class);
        assertEquals("/admin/questionnaire/show?id=Q002", page.getIntent().getStringExtra("url"));
        // getShared lists the shares made so far. Taking its size first lets the test find the one
        // share this tap adds at index before.
        int before = ShareSDK.getShared().size();
        AppDriver.tap(page.findViewById(R.id.btn_text_close));
        // The first item of the dialog shares to "Wechat". The shared url, title and text come
        // from the questionnaire's url, title and description.
        shadowOf(AppDriver.shownDialog(AlertDialog.class)).clickOnItem(0);
        assertEquals(before + 1, ShareSDK.getShared().size());
        ShareSDK.Shared shared = ShareSDK.getShared().get(before);
        assertEquals("Wechat", shared.platform);
        assertEquals("/admin/questionnaire/show?id=Q002", shared.params.getUrl());
        assertEquals("糖尿病患者随访问卷", shared.params.getTitle());
        assertEquals("面向内分泌科", shared.params.getText());
    }

    @Test
    public void activitiesAreSearchedPagedAndOpenTheirPagesOrThePublishPage() throws Exception {
        // The starting training is followed by ten added ones, 培训10 to 培训19, each created by E002.
        // The first page holds the ten added ones, and the starting training arrives only after
        // pulling up.
        List<String> all = new ArrayList<>(Collections.singletonList("心血管疾病诊疗进展研讨会"));
        for (int i = 10; i < 20; i++) {
            server.add("trainings", new JSONObject().put("CODE", "TR0" + i).put("TENANTID", "T001").put("CREATEDBY", "E002")
                    .put("NAME", "培训" + i).put("ORG_NAME", "康瑞医药").put("STARTDATE", "2030-01-" + i).put("PROVINCE_NAME", "江苏")
                    .put("CITY_NAME", "南京").put("ACTIVITY_TYPE", "课程").put("ACTIVITY_RANGE", "公开"));
            all.add("培训" + i);
        }
        AppDriver.tap(industryTab().findViewById(R.id.industryAct));
        FragmentsActivity screen = AppDriver.next(FragmentsActivity.class);
        ListView list = listOf(screen);
        waitForRows(list, all.subList(1, 11));
        // The date line joins the start date, province plus city, and a head count of 0 with
        // slashes.
        assertEquals("2030-01-19/江苏南京/0人", rowText(list, "培训19", R.id.actDate));
        AppDriver.pull((PullToRefreshListView) screen.findViewById(R.id.pull_refresh), -300);
        waitForRows(list, all);
        AppDriver.resume(screen);
        waitForRows(list, all.subList(1, 11));

        AppDriver.type(screen, R.id.con_search, "心血管");
        // Searching the starting training's name leaves one row, and pulling up must not add more.
        waitForRows(list, all.subList(0, 1));
        pullUp(screen);
        assertEquals(all.subList(0, 1), labels(list));
        assertEquals("康瑞医药", rowText(list, "心血管疾病诊疗进展研讨会", R.id.actOrgName));
        click(list, "心血管疾病诊疗进展研讨会");
        assertEquals("/industryInform/trainingView?code=TR001", AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url"));

        // The header's right-hand text opens the publish page instead of a native form.
        AppDriver.tap(screen.findViewById(R.id.id_common_header_right_text));
        String publish = AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url");
        // Only the shape is checked: the code query value must be exactly 13 digits.
        assertTrue(publish, publish.matches("/industryInform/applyForm/publish\\?code=\\d{13}"));
    }

    @Test
    public void detailShowsTheActivityAndItsCreatorEditsItAndItsDescription() throws Exception {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // TR003 is created by E002 and opened with createrId E002. The logged-in user, E001 per
        // the CREATEDBY saved in the add test, sees the sign-up row but not the edit row.
        server.add("trainings", new JSONObject().put("CODE", "TR003").put("TENANTID", "T001").put("CREATEDBY", "E002").put("NAME", "学术沙龙"));
        FragmentsActivity detail = detail("TR003", "E002");
        waitForText(detail, R.id.actName, "学术沙龙");
        waitForText(detail, R.id.userName, "李娜");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.signUp_row).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.edit_row).getVisibility());

        // TR001 opened with createrId E001 matches the logged-in user, so the edit row is shown.
        detail = detail("TR001", "E001");
        waitForText(detail, R.id.actName, "心血管疾病诊疗进展研讨会");
        assertEquals("行业活动", AppDriver.text(detail, R.id.id_common_header_center_title));
        assertEquals("康瑞医药", AppDriver.text(detail, R.id.orgName));
        assertEquals("虹口区学术中心", AppDriver.text(detail, R.id.actAdd));
        assertEquals("100", AppDriver.text(detail, R.id.limitCount));
        assertEquals("021-60000001", AppDriver.text(detail, R.id.hotline));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.edit_row).getVisibility());
        AppDriver.tap(detail.findViewById(R.id.edit));
        FragmentsActivity form = AppDriver.next(FragmentsActivity.class);
        assertTrue(form.getMainFragment() instanceof AddActivityFragment);
        waitForText(form, R.id.actName, "心血管疾病诊疗进展研讨会");
        assertEquals("虹口区学术中心", AppDriver.text(form, R.id.actAdd));

        AppDriver.type(form, R.id.actName, "心血管诊疗进展研讨会");
        AppDriver.type(form, R.id.limitCount, "120");
        // The type and end date come from dialogs. pickDate's month counts from 0, so month 5 here
        // is saved as 06 in ENDDATE.
        AppDriver.tap(form.findViewById(R.id.actType_row));
        pickFromList("课程");
        AppDriver.tap(form.findViewById(R.id.endDate));
        pickDate(2031, 5, 2);
        // The description editor is its own screen and saves straight to TR001. It first rejects
        // empty text with a toast, then accepts the new text.
        AppDriver.tap(form.findViewById(R.id.description_row));
        FragmentsActivity editor = AppDriver.next(FragmentsActivity.class);
        assertTrue(editor.getMainFragment() instanceof DescriptionFragment);
        waitForText(editor, R.id.description, "邀请知名专家讲解最新指南");
        AppDriver.type(editor, R.id.description, "");
        AppDriver.tap(editor.findViewById(R.id.id_common_header_right_text));
        waitForToast("请输入内容");
        AppDriver.type(editor, R.id.description, "专家解读2024指南");
        AppDriver.tap(editor.findViewById(R.id.id_common_header_right_text));
        waitForToast("保存成功");
        AppDriver.later(600);
        assertTrue(editor.isFinishing());
        assertEquals("专家解读2024指南", record("TR001").optString("DESCRIPTION"));

        // Saving the form afterwards keeps the description the editor saved, alongside the form's
        // own fields.
        AppDriver.tap(form.findViewById(R.id.id_common_header_right_text));
        waitForToast("保存成功");
        AppDriver.later(600);
        assertTrue(form.isFinishing());
        JSONObject saved = record("TR001");
        assertEquals("心血管诊疗进展研讨会", saved.optString("NAME"));
        assertEquals("课程", saved.optString("ACTIVITY_TYPE"));
        assertEquals("2031-06-02", saved.optString("ENDDATE"));
        assertEquals("120", saved.optString("LIMIT_COUNT"));
        assertEquals("专家解读2024指南", saved.optString("DESCRIPTION"));

        // Reopening the detail checks that the saved name, end date and limit are read back from
        // the server.
        detail = detail("TR001", "E001");
        waitForText(detail, R.id.actName, "心血管诊疗进展研讨会");
        assertEquals("2031-06-02", AppDriver.text(detail, R.id.endDate));
        assertEquals("120", AppDriver.text(detail, R.id.limitCount));

        AppDriver.tap(detail.findViewById(R.id.edit));
        form = AppDriver.next(FragmentsActivity.class);
        waitForText(form, R.id.actName, "心血管诊疗进展研讨会");
        // A second save without changes also succeeds; destroy then tears the form down within the
        // test.
        AppDriver.tap(form.findViewById(R.id.id_common_header_right_text));
        waitForToast("保存成功");
        AppDriver.destroy(form);
    }

    @Test
    public void formChecksItsFieldsThenAddsTheActivityAndTheServerRefusesOthersActivities() throws Exception {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // The route opens the form with only a header name, so every field starts empty.
        ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/industry/addActivity").withString("headName", "发布").navigation();
        FragmentsActivity form = AppDriver.next(FragmentsActivity.class);
        // requests is captured here, so the equality below shows that none of the refused saves
        // reached the server.
        int requests = server.requests();
        View save = form.findViewById(R.id.id_common_header_right_text);
        // Each save stops at the first missing or bad field, in this order: name, start time, end
        // time, then an end day before the start day. Each is reported by a toast.
        AppDriver.tap(save);
        assertEquals("请输入活动名称", AppDriver.toast());
        AppDriver.type(form, R.id.actName, "基层医生培训");
        AppDriver.tap(save);
        assertEquals("请选择开始时间", AppDriver.toast());
        AppDriver.tap(form.findViewById(R.id.startDate));
        pickDate(2031, 2, 10);
        AppDriver.tap(save);
        assertEquals("请选择结束时间", AppDriver.toast());
        AppDriver.tap(form.findViewById(R.id.endDate));
        pickDate(2031, 2, 9);
        AppDriver.tap(save);
        assertEquals("结束时间必须大于开始时间", AppDriver.toast());
        assertEquals(requests, server.requests());

        // With start and end on the same day the check passes, so the "greater than" message is
        // not raised for equal dates.
        AppDriver.tap(form.findViewById(R.id.endDate));
        pickDate(2031, 2, 10);
        AppDriver.tap(form.findViewById(R.id.actRange_row));
        pickFromList("公开");
        AppDriver.type(form, R.id.orgName, "康瑞医药");
        AppDriver.type(form, R.id.actCity, "苏州");
        AppDriver.tap(save);
        waitForToast("保存成功");
        AppDriver.later(600);
        assertTrue(form.isFinishing());
        // The last training with this name wins. CREATEDBY must be the logged-in user's id, which
        // the form has no field for.
        JSONObject added = null;
        for (JSONObject t : server.records("trainings")) {
            added = "基层医生培训".equals(t.optString("NAME")) ? t : added;
        }
        assertEquals("E001", added.optString("CREATEDBY"));
        // The start date picked with month 2 is saved as month 03.
        assertEquals("2031-03-10", added.optString("STARTDATE"));
        assertEquals("公开", added.optString("ACTIVITY_RANGE"));

        AppDriver.tap(industryTab().findViewById(R.id.industryAct));
        // The new activity is listed ahead of the starting one.
        waitForRows(listOf(AppDriver.next(FragmentsActivity.class)), Arrays.asList("基层医生培训", "心血管疾病诊疗进展研讨会"));

        // TR050 belongs to E002. Opening it by code and saving must be refused by the server with
        // a toast, the form stays open, and the record keeps its old name.
        server.add("trainings", new JSONObject().put("CODE", "TR050").put("TENANTID", "T001").put("CREATEDBY", "E002")
                .put("NAME", "学术沙龙").put("STARTDATE", "2031-01-01").put("ENDDATE", "2031-01-01").put("ACTIVITY_RANGE", "公开"));
        ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/industry/addActivity").withString("code", "TR050").navigation();
        form = AppDriver.next(FragmentsActivity.class);
        waitForText(form, R.id.actName, "学术沙龙");
        AppDriver.type(form, R.id.actName, "学术沙龙（改）");
        AppDriver.tap(form.findViewById(R.id.id_common_header_right_text));
        waitForToast("只能修改自己发布的活动");
        AppDriver.later(600);
        assertFalse(form.isFinishing());
        assertEquals("学术沙龙", record("TR050").optString("NAME"));
    }

    // ---------------------------------------------------------------- helpers

    private static View industryTab() {
        // Each call logs in again and returns the view of the Industry tab.
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        return AppDriver.tab(main, R.id.main_rb_industry);
    }

    /** The activity detail as its route opens it. */
    private static FragmentsActivity detail(String code, String createrId) {
        // Passes the activity code, the header title shown on the screen and the creator id to the
        // detail route.
        ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/industry/activityDetail").withString("code", code)
                .withString("headName", "行业活动").withString("createrId", createrId).navigation();
        return AppDriver.next(FragmentsActivity.class);
    }

    /** Pulls the list up and waits for the reply to end the loading. */
    private static void pullUp(FragmentsActivity screen) {
        final PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.pull_refresh);
        AppDriver.pull(pull, -300);
        // The loading text inside the pull view is taken to mean that a page request is still
        // pending.
        AppDriver.waitUntil(() -> !AppDriver.texts(pull).contains("正在加载..."));
    }

    private JSONObject record(String code) {
        // Returns the training with this CODE; if none matches, the test fails instead of
        // returning null.
        for (JSONObject t : server.records("trainings")) {
            if (code.equals(t.optString("CODE"))) {
                return t;
            }
        }
        throw new AssertionError("no training " + code);
    }

    private static void click(ListView list, String label) {
        // Unlike a waiting click, the label must already be listed; callers wait with waitForRows
        // first. Header count is added to get the adapter position.
        int position = labels(list).indexOf(label) + list.getHeaderViewsCount();
        AppDriver.click(list, position);
    }

    private static String rowText(ListView list, String label, int id) {
        int position = labels(list).indexOf(label) + list.getHeaderViewsCount();
        // Builds a fresh row view at the label's adapter position and reads the TextView with this
        // id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Taps the entry with this text in the list dialog the screen opened. */
    private static void pickFromList(String text) {
        // Items are matched on String.valueOf, so any item whose string form equals the text
        // matches. The first match is clicked, and if none matches the test fails.
        ListView items = (ListView) AppDriver.shownDialog(CustomListDialog.class).findViewById(R.id.widgets_dialog_list);
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                AppDriver.click(items, i);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Sets the date picker dialog the screen opened (month from 0) and confirms it. */
    private static void pickDate(int year, int month, int day) {
        android.app.Dialog dialog = AppDriver.shownDialog(DateTimeDialogOnlyYMD.class);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
        AppDriver.tap(dialog.findViewById(R.id.okButton));
    }
}
