/*
 * Robolectric tests that drive the CRM app's promotion screens against a local CrmServer, which
 * setUp starts and tearDown stops for every test. Each test seeds server records, logs in through
 * StartTest, and moves through screens with AppDriver taps, typing and pulls. It then checks both
 * the widget text and the records the server holds after a save. Picker screens hand their answers
 * back through Robolectric shadows: the caller's request code is read when the picker opens, and
 * the picker's result code and intent are fed to the caller's onActivityResult. The helpers find
 * and saveFails read the server field, so they work only while a test is running.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.crm.promotion.PromoteAccListActivity;
import com.ralrito.crm.activity.crm.promotion.PromotionCreateActivity;
import com.ralrito.crm.activity.crm.promotion.PromotionListActivity;
import com.ralrito.crm.activity.visitactivity.FindListActivity;
import com.ralrito.crm.activity.visitactivity.HelpEmpListActivity;
import com.ralrito.crm.activity.visitactivity.VarietyListActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.Account;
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
import static com.ralrito.crm.AppDriver.pickDateTime;
import static com.ralrito.crm.AppDriver.row;
import static com.ralrito.crm.AppDriver.saveAndClose;
import static com.ralrito.crm.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CRM tab's promotions: the list, deleting, creating, editing and viewing, customers, colleagues and products. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    /**
     * Computed once when JUnit builds the test instance. The create test expects pickDateTime to
     * land on this date, so the text and record assertions compare against it.
     */
    private final LocalDate tomorrow = LocalDate.now().plusDays(1);
    /**
     * Assigned in setUp before every test; find, saveFails and the record counts all read from it.
     */
    private CrmServer server;

    @Before
    public void setUp() {
        // Runs before each test, so every test seeds and reads the server returned here.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the server is stopped either way.
        server.stop();
    }

    @Test
    public void promotionsAreListedByPageAndSearched() throws Exception {
        // Seeds twelve promotions created by E002: PRP1 to PRP11 use OP003 (shown as 义诊) and PRP12
        // uses OP002. With the promotion already on the server, 心内科科室会, that makes 13.
        for (int i = 1; i <= 12; i++) {
            // The date part is "2020-01-" + (10 + i), which gives days 11 to 22 and keeps every
            // date valid. For i = 9 it gives 2020-01-19 09:30, which the row shows as 2020.01.19
            // 09:30.
            server.add("promotions", new JSONObject().put("ACTIVITYAPPID", "PRP" + i).put("TENANTID", "T001")
                    .put("CREATEDBY", "E002").put("OPEITEMID", i <= 11 ? "OP003" : "OP002").put("ACTIVITYSUBJECT", "沙龙" + i)
                    .put("ACTIVITYADDRESS", "报告厅" + i).put("STARTDATE", "2020-01-" + (10 + i) + " 09:30")
                    .put("ENDDATE", "2020-01-" + (10 + i) + " 11:00"));
        }
        PromotionListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        // The first page shows 10 of the 13 promotions. Because 沙龙2 is absent while 沙龙9 and 沙龙10
        // are present, 沙龙1 to 沙龙3 are left for the next page.
        AppDriver.waitUntil(() -> rows.getCount() == 10);
        View own = row(rows, "心内科科室会");
        // The seeded 心内科科室会 runs three days from today, 12:00 to 13:00. The row shows its dates as
        // yyyy.MM.dd HH:mm.
        String day = LocalDate.now().plusDays(3).toString("yyyy.MM.dd");
        assertEquals("(科室会)", text(own, R.id.actType));
        assertEquals(day + " 12:00", text(own, R.id.startDate));
        assertEquals(day + " 13:00", text(own, R.id.endDate));
        assertEquals("地点：上海市第一人民医院心内科示教室", text(own, R.id.actAddress));
        // The left badge shows one character of the type: 科 for 科室会 here, and 义 for the OP003
        // rows.
        assertEquals("科", text(own, R.id.left_text));
        assertEquals("2020.01.19 09:30", text(row(rows, "沙龙9"), R.id.startDate));
        assertEquals("义", text(row(rows, "沙龙10"), R.id.left_text));
        assertEquals(-1, indexOf(rows, "沙龙2"));

        // Points the app at a path the server does not serve, so the first load-more attempt
        // fails. Only the second pull, after the host is restored, brings the count to 13. This
        // shows that a failed page can be loaded again.
        Config.setUrlHost(server.url() + "/down");
        // A negative distance pulls up to load the next page; the positive pull near the end of
        // the test pulls down to refresh.
        AppDriver.pull((PullToRefreshBase<?>) list.findViewById(R.id.pull_refresh), -300);
        Config.setUrlHost(server.url());
        AppDriver.pull((PullToRefreshBase<?>) list.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> rows.getCount() == 13);
        assertEquals("地点：报告厅1", text(row(rows, "沙龙1"), R.id.actAddress));

        // The search text matches the 义诊 type, which covers the eleven OP003 promotions. The first
        // page holds 10 of them, including 沙龙2, and loading more adds 沙龙1 for 11. 沙龙12 (OP002) and
        // 心内科科室会 never appear.
        AppDriver.type(list, R.id.con_search, "义诊");
        AppDriver.waitUntil(() -> rows.getCount() == 10 && indexOf(rows, "沙龙2") >= 0);
        assertEquals(-1, indexOf(rows, "沙龙1"));
        AppDriver.pull((PullToRefreshBase<?>) list.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> rows.getCount() == 11 && indexOf(rows, "沙龙1") >= 0);
        assertEquals(-1, indexOf(rows, "沙龙12"));
        assertEquals(-1, indexOf(rows, "心内科科室会"));
        // A search with no match empties the list. The pull-down refresh that follows clears the
        // search box and reloads the unfiltered first page, so 心内科科室会 returns.
        AppDriver.type(list, R.id.con_search, "无此活动");
        AppDriver.waitUntil(() -> rows.getCount() == 0);
        AppDriver.pull((PullToRefreshBase<?>) list.findViewById(R.id.pull_refresh), 300);
        AppDriver.waitUntil(() -> rows.getCount() == 10 && indexOf(rows, "心内科科室会") >= 0);
        assertEquals("", AppDriver.text(list, R.id.con_search));
    }

    @Test
    public void ownPromotionIsDeletedOnLongPressAndOthersOfferNoDelete() throws Exception {
        // This promotion was created by E002, while the logged-in user saves as E001 (see the
        // create test). It is therefore someone else's promotion, and long-pressing it opens no
        // dialog.
        server.add("promotions", new JSONObject().put("ACTIVITYAPPID", "PRX").put("TENANTID", "T001").put("CREATEDBY", "E002")
                .put("OPEITEMID", "OP002").put("ACTIVITYSUBJECT", "他人的沙龙").put("ACTIVITYADDRESS", "学术中心")
                .put("STARTDATE", "2020-02-01 09:00").put("ENDDATE", "2020-02-01 10:00"));
        NewMainActivity main = logIn(StartTest.PHONE);
        PromotionListActivity list = promotions(main);
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 2);
        // A second list screen is opened from the same main screen. It keeps showing 心内科科室会 after
        // the first screen deletes it, which lets the test delete a record the server no longer
        // has.
        PromotionListActivity stale = promotions(main);
        final ListView staleRows = listOf(stale);
        AppDriver.waitUntil(() -> staleRows.getCount() == 2);

        // The number of dialogs shown so far. If the long-press opened any dialog, the count would
        // grow.
        int dialogs = ShadowDialog.getShownDialogs().size();
        longPress(rows, indexOf(rows, "他人的沙龙"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        longPress(rows, indexOf(rows, "心内科科室会"));
        choose("确定要删除吗，删除后无法恢复？");
        assertEquals("推广活动已删除", AppDriver.toast());
        // The row is gone as soon as the toast appears. The server-side removal and the final
        // count of one are waited for separately, while PRX must survive.
        assertEquals(-1, indexOf(rows, "心内科科室会"));
        AppDriver.waitUntil(() -> find("promotions", "ACTIVITYAPPID", "PR001") == null);
        assertNotNull(find("promotions", "ACTIVITYAPPID", "PRX"));
        AppDriver.waitUntil(() -> rows.getCount() == 1);

        // Deleting from the stale screen reaches the server for a record that is already gone, and
        // the server's answer shows as the 推广活动不存在 toast.
        longPress(staleRows, indexOf(staleRows, "心内科科室会"));
        choose("确定要删除吗，删除后无法恢复？");
        AppDriver.waitUntil(() -> "推广活动不存在".equals(AppDriver.toast()));
    }

    @Test
    public void aPromotionIsCreatedWithItsChecksThenEditedAndReopenedAsSaved() {
        PromotionListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        // Only the seeded 心内科科室会 exists before the create flow begins.
        AppDriver.waitUntil(() -> rows.getCount() == 1);
        AppDriver.tap(list.findViewById(R.id.id_common_header_right_text));
        PromotionCreateActivity create = AppDriver.next(PromotionCreateActivity.class);
        assertEquals("创建", AppDriver.text(create, R.id.id_common_header_center_title));
        // Each saveFails call fixes the order of the screen's checks: type, subject, address,
        // start, end, end after start, then cost. Filling one field moves the refusal on to the
        // next message, and no refused save sends a request.
        saveFails(create, "请选择活动类型");
        chooseType(create, "学术沙龙");
        saveFails(create, "请填写活动主题");
        AppDriver.type(create, R.id.actSubject, "降压药学术沙龙");
        saveFails(create, "请填写活动地址");
        AppDriver.type(create, R.id.actAddress, "瑞金医院报告厅");
        saveFails(create, "请选择开始时间");
        pickDateTime(create, R.id.startDate, 14, 30);
        assertEquals(tomorrow.toString("yyyy.MM.dd") + " 14:30", AppDriver.text(create, R.id.startDate));
        saveFails(create, "请选择结束时间");
        // An end time of 14:15 is before the 14:30 start, so saving is refused with the
        // end-after-start message.
        pickDateTime(create, R.id.endDate, 14, 15);
        saveFails(create, "结束时间必须大于开始时间");
        pickDateTime(create, R.id.endDate, 16, 45);
        // The cost field is still empty here and already fails the numeric check, so a cost has to
        // be typed before saving.
        saveFails(create, "费用必须为数字");
        AppDriver.type(create, R.id.actCost, "3000");
        AppDriver.type(create, R.id.actCity, "上海");
        AppDriver.type(create, R.id.actPurpose, "介绍新适应症");
        AppDriver.type(create, R.id.editNote, "需要投影");
        // The record count before saving; exactly one record must be added.
        int saved = server.records("promotions").size();
        saveAndClose(create);
        assertEquals(saved + 1, server.records("promotions").size());
        JSONObject p = find("promotions", "ACTIVITYSUBJECT", "降压药学术沙龙");
        assertEquals("E001", p.optString("CREATEDBY"));
        assertEquals("OP002", p.optString("OPEITEMID"));
        assertEquals("上海", p.optString("CITYNAME"));
        assertEquals("瑞金医院报告厅", p.optString("ACTIVITYADDRESS"));
        // The server stores the date as ISO yyyy-MM-dd plus HH:mm (LocalDate's toString), while
        // the screen shows yyyy.MM.dd.
        assertEquals(tomorrow + " 14:30", p.optString("STARTDATE"));
        assertEquals(tomorrow + " 16:45", p.optString("ENDDATE"));
        assertEquals("介绍新适应症", p.optString("ACTIVITYPURPOSE"));
        // The typed 3000 is saved with two decimals. Later in this test 2500.5 becomes 2500.50.
        assertEquals("3000.00", p.optString("APPLICATIONAMT"));
        assertEquals("需要投影", p.optString("NOTE"));

        // Delivers the create screen's result to the list, after which the new row appears with
        // its type in brackets.
        AppDriver.returnResult(create, list);
        AppDriver.waitUntil(() -> indexOf(rows, "降压药学术沙龙") >= 0);
        assertEquals("(学术沙龙)", text(row(rows, "降压药学术沙龙"), R.id.actType));
        PromotionCreateActivity edit = open(rows, "降压药学术沙龙");
        assertEquals("修改", AppDriver.text(edit, R.id.id_common_header_center_title));
        assertEquals("学术沙龙", AppDriver.text(edit, R.id.actType));
        assertEquals("降压药学术沙龙", AppDriver.text(edit, R.id.actSubject));
        assertEquals("上海", AppDriver.text(edit, R.id.actCity));
        assertEquals("瑞金医院报告厅", AppDriver.text(edit, R.id.actAddress));
        // The edit screen puts two spaces between date and time, while the create screen shows one
        // (compare the start-date check above).
        assertEquals(tomorrow.toString("yyyy.MM.dd") + "  14:30", AppDriver.text(edit, R.id.startDate));
        assertEquals(tomorrow.toString("yyyy.MM.dd") + "  16:45", AppDriver.text(edit, R.id.endDate));
        assertEquals("介绍新适应症", AppDriver.text(edit, R.id.actPurpose));
        assertEquals("3000.00", AppDriver.text(edit, R.id.actCost));
        assertEquals("需要投影", AppDriver.text(edit, R.id.editNote));

        // Only the type, end time and cost change. The start stays at 14:30 and the record count
        // stays at saved + 1, so saving an opened promotion updates the record rather than adding
        // one.
        chooseType(edit, "义诊");
        pickDateTime(edit, R.id.endDate, 17, 10);
        AppDriver.type(edit, R.id.actCost, "2500.5");
        saveAndClose(edit);
        assertEquals(saved + 1, server.records("promotions").size());
        p = find("promotions", "ACTIVITYSUBJECT", "降压药学术沙龙");
        assertEquals("OP003", p.optString("OPEITEMID"));
        assertEquals(tomorrow + " 14:30", p.optString("STARTDATE"));
        assertEquals(tomorrow + " 17:10", p.optString("ENDDATE"));
        assertEquals("2500.50", p.optString("APPLICATIONAMT"));
    }

    @Test
    public void customersArePickedByPageSearchedReviewedAndSavedWithThePromotion() throws Exception {
        // Seeds twenty accounts, A110 to A129. The chooser's first page shows 20 rows and loading
        // more reaches 26, so six other accounts are also on the server.
        for (int i = 10; i < 30; i++) {
            server.add("accounts", new JSONObject().put("ACCOUNTID", "A1" + i).put("TENANTID", "T001")
                    .put("ACCOUNTNAME", "社区卫生服务中心" + i).put("ADDRESS", "上海市").put("LAT", 31.2).put("LON", 121.4));
        }
        PromotionListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 1);
        PromotionCreateActivity promotion = open(rows, "心内科科室会");
        // The seeded promotion already has one customer, 上海市第一人民医院, which is saved as A001 (see
        // the last assertion of the colleagues test).
        assertEquals("上海市第一人民医院", AppDriver.text(promotion, R.id.actHelperAcc));

        AppDriver.tap(promotion.findViewById(R.id.actHelperAcc_row));
        FragmentsActivity chooser = AppDriver.next(FragmentsActivity.class);
        // The request code is read right after the chooser opens, before the search and review
        // screens start from it. answer needs this code to route each result back to the
        // promotion.
        int picking = requestCode(promotion);
        View choose = chooser.getMainFragment().getView();
        final ListView accounts = rowsOf(choose);
        AppDriver.waitUntil(() -> accounts.getCount() == 20);
        assertTrue(checked(accounts, "上海市第一人民医院"));
        AppDriver.pull((PullToRefreshBase<?>) choose.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> accounts.getCount() == 26);
        // Clicking the preselected hospital unticks it, and clicking 瑞金医院 ticks it, so the count
        // button reads 查看(1).
        click(accounts, indexOf(accounts, "上海市第一人民医院"));
        click(accounts, indexOf(accounts, "瑞金医院"));
        assertTrue(checked(accounts, "瑞金医院"));
        assertEquals("查看(1)", text(choose, R.id.findAccList));

        AppDriver.tap(choose.findViewById(R.id.search_bar));
        FragmentsActivity search = AppDriver.next(FragmentsActivity.class);
        View found = search.getMainFragment().getView();
        final ListView results = (ListView) found.findViewById(R.id.accListView);
        // Before any text is typed, the search screen lists only the one ticked customer passed to
        // it.
        assertEquals(1, results.getCount());
        AppDriver.type(search, R.id.searchview, "华山");
        AppDriver.waitUntil(() -> indexOf(results, "华山医院") >= 0);
        click(results, indexOf(results, "华山医院"));
        AppDriver.tap(found.findViewById(R.id.id_common_header_left_return));
        // The search result goes to the chooser first. The chooser then finishes, and answer hands
        // its result to the promotion, giving 瑞金医院,华山医院.
        AppDriver.returnResult(search, chooser);
        answer(chooser, promotion, picking);
        assertEquals("瑞金医院,华山医院", AppDriver.text(promotion, R.id.actHelperAcc));

        AppDriver.tap(promotion.findViewById(R.id.actHelperAcc_row));
        chooser = AppDriver.next(FragmentsActivity.class);
        choose = chooser.getMainFragment().getView();
        final ListView again = rowsOf(choose);
        AppDriver.waitUntil(() -> again.getCount() == 20);
        // On reopening, 华山医院 shows as ticked on the first page. Ticking 上海市第一人民医院 again makes
        // three choices.
        assertTrue(checked(again, "华山医院"));
        click(again, indexOf(again, "上海市第一人民医院"));
        assertEquals("查看(3)", text(choose, R.id.findAccList));
        AppDriver.tap(choose.findViewById(R.id.findAccList));
        FragmentsActivity review = AppDriver.next(FragmentsActivity.class);
        View all = review.getMainFragment().getView();
        ListView chosen = (ListView) all.findViewById(R.id.listview);
        assertEquals("全部客户列表", text(all, R.id.id_common_header_center_title));
        assertEquals(3, chosen.getCount());
        // Clicking a row on the review screen drops it from the choice, and the right header
        // confirms. The promotion ends with 上海市第一人民医院 and 华山医院, which are saved as A001 and A003.
        click(chosen, indexOf(chosen, "瑞金医院"));
        AppDriver.tap(all.findViewById(R.id.id_common_header_right_text));
        AppDriver.returnResult(review, chooser);
        answer(chooser, promotion, picking);
        assertEquals("上海市第一人民医院,华山医院", AppDriver.text(promotion, R.id.actHelperAcc));

        saveAndClose(promotion);
        assertEquals(new HashSet<>(Arrays.asList("A001", "A003")),
                strings(find("promotions", "ACTIVITYAPPID", "PR001").optJSONArray("ACCOUNTS").toString()));
    }

    @Test
    public void colleaguesAndProductsArePickedThroughTheVisitPickersAndSaved() {
        PromotionListActivity list = openList(StartTest.PHONE);
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 1);
        PromotionCreateActivity promotion = open(rows, "心内科科室会");
        // The seeded promotion starts with one colleague and one product.
        assertEquals("李娜", AppDriver.text(promotion, R.id.actHelperEmp));
        assertEquals("阿托伐他汀钙片", AppDriver.text(promotion, R.id.actVariety));

        AppDriver.tap(promotion.findViewById(R.id.actHelperEmp_row));
        HelpEmpListActivity colleagues = AppDriver.next(HelpEmpListActivity.class);
        final ListView people = listOf(colleagues);
        AppDriver.waitUntil(() -> indexOf(people, "王强") >= 0);
        // The colleague picker does not list 张伟 at all.
        assertEquals(-1, indexOf(people, "张伟"));
        click(people, indexOf(people, "王强"));
        AppDriver.tap(colleagues.findViewById(R.id.id_common_header_left_return));
        AppDriver.returnResult(colleagues, promotion);
        // Compared as sets, so the order of the comma-joined names does not matter.
        assertEquals(new HashSet<>(Arrays.asList("李娜", "王强")), names(promotion, R.id.actHelperEmp));

        AppDriver.tap(promotion.findViewById(R.id.actVariety_row));
        VarietyListActivity products = AppDriver.next(VarietyListActivity.class);
        final ListView mats = listOf(products);
        AppDriver.waitUntil(() -> indexOf(mats, "氯吡格雷片") >= 0);
        click(mats, indexOf(mats, "氯吡格雷片"));
        // The product picker confirms with its own button, while the colleague picker returns
        // through the back header.
        AppDriver.tap(products.findViewById(R.id.confirm_button));
        AppDriver.returnResult(products, promotion);
        assertEquals(new HashSet<>(Arrays.asList("阿托伐他汀钙片", "氯吡格雷片")), names(promotion, R.id.actVariety));

        saveAndClose(promotion);
        JSONObject p = find("promotions", "ACTIVITYAPPID", "PR001");
        // Both pickers add to the existing choice rather than replacing it, and the customer list
        // saved alongside stays A001.
        assertEquals(new HashSet<>(Arrays.asList("E002", "E003")), strings(p.optJSONArray("EMPLOYEES").toString()));
        assertEquals(new HashSet<>(Arrays.asList("M001", "M003")), strings(p.optJSONArray("PRODUCTS").toString()));
        assertEquals(new HashSet<>(Arrays.asList("A001")), strings(p.optJSONArray("ACCOUNTS").toString()));
    }

    @Test
    public void othersPromotionsOpenReadOnlyWithTheirCustomersColleaguesAndProducts() {
        // A different login opens the same promotion. It is not that user's own, so the screen
        // shows 查看, hides the save header and disables its fields.
        PromotionListActivity list = openList("13800000002");
        final ListView rows = listOf(list);
        AppDriver.waitUntil(() -> rows.getCount() == 1);
        PromotionCreateActivity view = open(rows, "心内科科室会");
        assertEquals("查看", AppDriver.text(view, R.id.id_common_header_center_title));
        assertEquals(View.GONE, view.findViewById(R.id.id_common_header_right_text).getVisibility());
        assertEquals("科室会", AppDriver.text(view, R.id.actType));
        assertEquals("2000.00", AppDriver.text(view, R.id.actCost));
        assertEquals("新规格介绍", AppDriver.text(view, R.id.actPurpose));
        assertFalse(view.findViewById(R.id.actSubject).isEnabled());
        assertFalse(view.findViewById(R.id.startDate).isEnabled());

        AppDriver.tap(view.findViewById(R.id.actHelperAcc_row));
        // In view mode, the customer row opens a plain list screen instead of the chooser, listing
        // only the promotion's one customer.
        FindListActivity customers = AppDriver.next(FindListActivity.class);
        ListView accounts = (ListView) customers.findViewById(R.id.listview);
        assertEquals(1, accounts.getCount());
        // getView(0, null, list) builds the first row straight from the adapter, so it can be
        // checked without the row being laid out on screen.
        assertEquals("上海市第一人民医院", text(accounts.getAdapter().getView(0, null, accounts), R.id.title));

        AppDriver.tap(view.findViewById(R.id.actHelperEmp_row));
        FragmentsActivity colleagues = AppDriver.next(FragmentsActivity.class);
        ListView people = (ListView) colleagues.getMainFragment().getView().findViewById(R.id.listview);
        View li = people.getAdapter().getView(0, null, people);
        assertEquals("李娜", text(li, R.id.empName));
        assertEquals("医院推广一组", text(li, R.id.empDepartment));
        assertEquals("主管", text(li, R.id.empPosition));

        AppDriver.tap(view.findViewById(R.id.actVariety_row));
        FragmentsActivity products = AppDriver.next(FragmentsActivity.class);
        ListView mats = (ListView) products.getMainFragment().getView().findViewById(R.id.listview);
        assertEquals(1, mats.getCount());
        assertEquals("阿托伐他汀钙片", text(mats.getAdapter().getView(0, null, mats), R.id.title));
    }

    @Test
    public void theOlderCustomerPickerOpensFromItsRouteAndReturnsTheTickedAccounts() throws Exception {
        // Seeds fifteen accounts, A110 to A124, named 社区医院 and with an empty PARENTID.
        for (int i = 10; i <= 24; i++) {
            server.add("accounts", new JSONObject().put("ACCOUNTID", "A1" + i).put("TENANTID", "T001")
                    .put("ACCOUNTNAME", "社区医院" + i).put("LAT", 31.22).put("LON", 121.42).put("PARENTID", ""));
        }
        logIn(StartTest.PHONE);
        // Two preselected accounts are passed in: 瑞金医院 (A002) with a name, and A124 with only an
        // id. A124 is not among the 20 rows loaded first.
        Account chosen = new Account();
        chosen.setAccId("A002");
        chosen.setAccName("瑞金医院");
        Account onPageTwo = new Account();
        onPageTwo.setAccId("A124");
        ARouter.getInstance().build("/ralrito/crm/promotion/promoteAccList")
                .withSerializable("accList", new ArrayList<>(Arrays.asList(chosen, onPageTwo))).navigation();
        PromoteAccListActivity picker = AppDriver.next(PromoteAccListActivity.class);
        final ListView accounts = listOf(picker);
        AppDriver.waitUntil(() -> accounts.getCount() == 20);
        assertTrue(checked(accounts, "瑞金医院"));
        click(accounts, indexOf(accounts, "华山医院"));
        // Tapping a row's own checkbox ticks it, just as clicking the row ticks 华山医院.
        AppDriver.tap(AppDriver.shownRow(accounts, indexOf(accounts, "仁济医院(东院)")).findViewById(R.id.accCheckBox));
        AppDriver.tap(picker.findViewById(R.id.id_common_header_right_text));
        assertTrue(picker.isFinishing());
        assertEquals(100020, shadowOf(picker).getResultCode());
        List<String> ids = new ArrayList<>();
        for (Object a : (List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("accList")) {
            ids.add(((Account) a).getAccId());
        }
        // The returned list keeps A124 even though its row never loaded. The order is A002, A003,
        // A004, A124, with the two new ticks in the middle.
        assertEquals(Arrays.asList("A002", "A003", "A004", "A124"), ids);

        // Opened without an accList extra, so nothing is preselected.
        ARouter.getInstance().build("/ralrito/crm/promotion/promoteAccList").navigation();
        PromoteAccListActivity again = AppDriver.next(PromoteAccListActivity.class);
        final ListView rows = listOf(again);
        AppDriver.waitUntil(() -> rows.getCount() == 20);
        AppDriver.type(again, R.id.con_search, "社区");
        // With the 社区 search the first page shows 14 rows. After a failed load-more and a retry,
        // it shows 15.
        AppDriver.waitUntil(() -> rows.getCount() == 14);
        Config.setUrlHost(server.url() + "/down");
        AppDriver.pull((PullToRefreshBase<?>) again.findViewById(R.id.pull_refresh), -300);
        Config.setUrlHost(server.url());
        AppDriver.pull((PullToRefreshBase<?>) again.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> rows.getCount() == 15);
        // Clearing the search reloads the list without a filter, and it reaches 21 rows.
        AppDriver.type(again, R.id.con_search, "");
        AppDriver.waitUntil(() -> rows.getCount() == 21);
    }

    @Test
    public void theCustomerPickerKeepsAPreselectedCustomerWhosePageIsNotLoaded() throws Exception {
        for (int i = 10; i < 30; i++) {
            server.add("accounts", new JSONObject().put("ACCOUNTID", "A1" + i).put("TENANTID", "T001")
                    .put("ACCOUNTNAME", "社区卫生服务中心" + i).put("ADDRESS", "上海市").put("LAT", 31.2).put("LON", 121.4));
        }
        logIn(StartTest.PHONE);
        // A129 is marked checked but lies beyond the 20 rows loaded first. Backing out must still
        // return it as the first entry of allAccList.
        Account far = new Account();
        far.setAccId("A129");
        far.setCheck(true);
        // Started directly through the url extra and the chooseAccList extra, rather than from a
        // promotion screen.
        FragmentsActivity chooser = AppDriver.start(FragmentsActivity.class, new Intent().putExtra("url", "/ralrito/crm/promotion/chooseAccListList")
                .putExtra("chooseAccList", new ArrayList<>(Arrays.asList(far))));
        final ListView accounts = rowsOf(chooser.getMainFragment().getView());
        AppDriver.waitUntil(() -> accounts.getCount() == 20);
        AppDriver.tap(chooser.findViewById(R.id.id_common_header_left_return));
        List<?> back = (List<?>) shadowOf(chooser).getResultIntent().getSerializableExtra("allAccList");
        assertEquals("A129", ((Account) back.get(0)).getAccId());
    }

    @Test
    public void theCustomerSearchKeepsThePassedInCustomersWhenItsTextIsCleared() {
        logIn(StartTest.PHONE);
        Account chosen = new Account();
        chosen.setAccId("A002");
        chosen.setAccName("瑞金医院");
        chosen.setCheck(true);
        FragmentsActivity search = AppDriver.start(FragmentsActivity.class, new Intent().putExtra("url", "/ralrito/crm/promotion/searchChooseAccList")
                .putExtra("searchChooseAccList", new ArrayList<>(Arrays.asList(chosen))));
        final ListView results = (ListView) search.findViewById(R.id.accListView);
        // Typing 瑞 finds more accounts, including 瑞金医院门诊部. Clearing the text brings back exactly
        // the passed-in list, still ticked.
        AppDriver.type(search, R.id.searchview, "瑞");
        AppDriver.waitUntil(() -> indexOf(results, "瑞金医院门诊部") >= 0);
        AppDriver.type(search, R.id.searchview, "");
        assertEquals(Arrays.asList("瑞金医院"), AppDriver.labels(results));
        assertTrue(checked(results, "瑞金医院"));
        AppDriver.type(search, R.id.searchview, "门诊部");
        AppDriver.waitUntil(() -> indexOf(results, "瑞金医院门诊部") >= 0);
        AppDriver.type(search, R.id.searchview, "医院");
        AppDriver.waitUntil(() -> indexOf(results, "华山医院") >= 0);
        // The 医院 search returns six accounts.
        assertEquals(6, results.getCount());
        AppDriver.tap(search.findViewById(R.id.id_common_header_left_return));
        List<?> back = (List<?>) shadowOf(search).getResultIntent().getSerializableExtra("allAccList");
        assertEquals("A002", ((Account) back.get(0)).getAccId());
    }

    // ---------------------------------------------------------------- helpers

    private static NewMainActivity logIn(String phone) {
        // Logs in with the shared test password, then switches to the CRM tab that holds the
        // promotion entry.
        NewMainActivity main = StartTest.logIn(phone, StartTest.PASSWORD);
        AppDriver.tab(main, R.id.main_rb_crm);
        return main;
    }

    /** Logs in and opens 推广 from the CRM tab. */
    private static PromotionListActivity openList(String phone) {
        return promotions(logIn(phone));
    }

    private static PromotionListActivity promotions(NewMainActivity main) {
        // Opens the promotion list from the CRM tab's fragment and returns the list activity that
        // starts.
        AppDriver.tap(main.getMainFragment().getView().findViewById(R.id.promotion));
        return AppDriver.next(PromotionListActivity.class);
    }

    /** Taps the promotion row showing the text and waits for the promotion to load. */
    private static PromotionCreateActivity open(ListView rows, String text) {
        click(rows, indexOf(rows, text));
        final PromotionCreateActivity promotion = AppDriver.next(PromotionCreateActivity.class);
        // The promotion loads after the screen opens, so the helper waits until the subject text
        // is filled.
        AppDriver.waitUntil(() -> !AppDriver.text(promotion, R.id.actSubject).isEmpty());
        return promotion;
    }

    private static ListView rowsOf(View page) {
        // The page's pull-to-refresh wrapper holds the list; the rows live in its inner ListView.
        return ((PullToRefreshListView) page.findViewById(R.id.pull_refresh)).getRefreshableView();
    }

    private static boolean checked(ListView list, String name) {
        // Reads the tick state of the account row whose text matches the name.
        return ((CheckBox) row(list, name).findViewById(R.id.accCheckBox)).isChecked();
    }

    /** The type list arrives from the server; then the type row's dialog offers it. */
    private static void chooseType(Activity screen, String type) {
        // Each attempt opens the type dialog and looks for the type. When the type is missing, the
        // dialog is dismissed so the attempts do not stack dialogs. When it is found, that dialog
        // stays open for choose.
        AppDriver.waitUntil(() -> {
            AppDriver.tap(screen.findViewById(R.id.actType_row));
            ListView items = (ListView) AppDriver.shownDialog(CustomListDialog.class).findViewById(R.id.widgets_dialog_list);
            boolean offered = indexOf(items, type) >= 0;
            if (!offered) {
                AppDriver.shownDialog(CustomListDialog.class).dismiss();
            }
            return offered;
        });
        choose(type);
        assertEquals(type, AppDriver.text(screen, R.id.actType));
    }

    /** Saving is refused with the message and sends nothing. */
    private void saveFails(Activity screen, String message) {
        // Counts the requests the server has received. An equal count after the tap proves the
        // refused save sent nothing.
        int requests = server.requests();
        AppDriver.tap(screen.findViewById(R.id.id_common_header_right_text));
        assertEquals(message, AppDriver.toast());
        assertEquals(requests, server.requests());
    }

    /** The request code of the screen the caller opened last. */
    private static int requestCode(Activity caller) {
        // Peeks at, without consuming, the caller's last start-for-result intent and takes its
        // request code.
        return shadowOf(caller).peekNextStartedActivityForResult().requestCode;
    }

    /**
     * Hands the picker's answer to the caller under the code it was opened with, as the device does
     * (receiveResult finds the code by the intent, and the customer picker and its sub-screens are all
     * FragmentsActivity intents).
     */
    private static void answer(Activity picker, Activity caller, int requestCode) {
        // The picker must already have finished itself, which is how its result code and intent
        // get set.
        assertTrue(picker.isFinishing());
        shadowOf(caller).callOnActivityResult(requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs any work the caller posted while handling the result, so the assertions that follow
        // see the updated text.
        AppDriver.idle();
    }

    private JSONObject find(String kind, String key, String value) {
        // Returns the first record whose key equals value, or null. optString gives "" for a
        // missing key, so such records never match a non-empty value.
        for (JSONObject r : server.records(kind)) {
            if (value.equals(r.optString(key))) {
                return r;
            }
        }
        return null;
    }

    private static HashSet<String> strings(String jsonArray) {
        // Strips brackets and quotes, then splits on commas. For example ["A001","A003"] becomes
        // A001,A003 and then {A001, A003}. An empty array gives a set holding one empty string.
        return new HashSet<>(Arrays.asList(jsonArray.replaceAll("[\\[\\]\"]", "").split(",")));
    }

    private static HashSet<String> names(Activity screen, int id) {
        // Splits the comma-joined text a field shows, so "李娜,王强" becomes {李娜, 王强}.
        return new HashSet<>(Arrays.asList(AppDriver.text(screen, id).split(",")));
    }
}
