/*
 * Drives the CRM tab under Robolectric against a CrmServer that each test starts fresh. The tests
 * cover menu navigation, the customer and contact lists, their edits, subordinates, employee
 * detail and the employee picker. Each test logs in through StartTest and taps views and list rows
 * through AppDriver. It then checks the screen or intent the app started next, or the records the
 * server now holds. The private helpers wrap the repeated steps: finding a row by label and
 * tapping it, reading a row's text, answering a picker, and looking up saved records by field.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.crm.meeting.MeetingListActivity;
import com.ralrito.crm.activity.crm.promotion.PromotionListActivity;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.fragment.main.crm.AccountFragment;
import com.ralrito.crm.fragment.main.crm.ContactFragment;
import com.ralrito.crm.fragment.main.crm.EmployeeDetailFragment;
import com.ralrito.crm.fragment.main.crm.SubEmployeeFragment;
import com.ralrito.crm.fragment.main.crm.account.AccountDetailFragment;
import com.ralrito.crm.fragment.main.crm.contact.AddContactFragment;
import com.ralrito.crm.fragment.main.crm.visitreport.VisitReportFragment;
import com.ralrito.crm.server.CrmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.ralrito.crm.AppDriver.waitForRows;
import static com.ralrito.crm.AppDriver.labels;
import static com.ralrito.crm.AppDriver.listOf;
import static com.ralrito.crm.AppDriver.text;
import static com.ralrito.crm.AppDriver.type;
import static com.ralrito.crm.AppDriver.waitForText;
import static com.ralrito.crm.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CRM tab: its menu, customers, contacts, subordinates and employee detail, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CrmTest {
    /**
     * Assigned in setUp and stopped in tearDown, so each test starts from the server's initial
     * records plus only what that test adds or saves.
     */
    private CrmServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so no server is left running into the next test.
        server.stop();
    }

    @Test
    public void eachMenuRowAndHeaderButtonOpensItsScreen() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        ListView menu = crmMenu(main);
        // titles, screens and pages are parallel arrays. A non-null pages entry means that row
        // opens a web page with that url; otherwise the screens entry is the fragment class the
        // next FragmentsActivity must host.
        String[] titles = {"周报", "客户", "联系人", "我的下属", "业绩查询", "拜访报表"};
        Class<?>[] screens = {null, AccountFragment.class, ContactFragment.class, SubEmployeeFragment.class, null,
                VisitReportFragment.class};
        String[] pages = {"/activity/weekly", null, null, null, "/activity/bilist", null};
        for (int i = 0; i < titles.length; i++) {
            // For example, index 0 has a page, so the next PageChildActivity must carry
            // "/activity/weekly". Index 1 has none, so the next FragmentsActivity must host
            // AccountFragment.
            click(menu, titles[i]);
            if (pages[i] != null) {
                assertEquals(pages[i], AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url"));
            } else {
                // screens[i] is only read when pages[i] is null, and every such index holds a
                // class, so no null class is used.
                assertTrue(screens[i].isInstance(AppDriver.next(FragmentsActivity.class).getMainFragment()));
            }
        }
        // The meeting, promotion and cost buttons are on the tab's own view rather than in the
        // menu list, so they are found from the main fragment's view.
        View tab = main.getMainFragment().getView();
        AppDriver.tap(tab.findViewById(R.id.meet));
        AppDriver.next(MeetingListActivity.class);
        AppDriver.tap(tab.findViewById(R.id.promotion));
        AppDriver.next(PromotionListActivity.class);
        AppDriver.tap(tab.findViewById(R.id.cost));
        assertEquals("/activity/costManage", AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void customersAreListedSearchedAndOpenTheirDetail() {
        FragmentsActivity customers = openFromMenu("客户");
        ListView list = listOf(customers);
        List<String> all = new ArrayList<>();
        // The expected rows are built from the server's accounts filtered to tenant T001, taking
        // each account's name.
        for (JSONObject a : server.records("accounts")) {
            if ("T001".equals(a.optString("TENANTID"))) {
                all.add(a.optString("ACCOUNTNAME"));
            }
        }
        waitForRows(list, all.toArray(new String[0]));

        // Typing into the search box narrows the list to the two accounts whose names contain the
        // typed text.
        type(customers, R.id.con_search, "瑞金");
        waitForRows(list, "瑞金医院", "瑞金医院门诊部");
        click(list, "瑞金医院门诊部");
        FragmentsActivity detail = AppDriver.next(FragmentsActivity.class);
        assertTrue(detail.getMainFragment() instanceof AccountDetailFragment);
        waitForText(detail, R.id.name, "瑞金医院门诊部");
        assertEquals("上海市黄浦区瑞金二路199号", text(detail, R.id.accAddress));
    }

    @Test
    public void customerDetailIsEditedSavedAndGetsAPicture() throws Exception {
        ListView customers = listOf(openFromMenu("客户"));
        click(customers, "上海市第一人民医院");
        FragmentsActivity detail = AppDriver.next(FragmentsActivity.class);
        // Waiting on the note field first makes sure the detail has loaded from the server before
        // other fields are read directly.
        waitForText(detail, R.id.editNote, "三甲综合医院");
        assertEquals("联系人(2)", text(detail, R.id.contactNum));
        AppDriver.tap(detail.findViewById(R.id.contactRecord_row));
        // pageOpened returns the url of the page the row started; the customer's id A001 is passed
        // in the query.
        assertEquals("/add/accountContact?accountId=A001", pageOpened());
        AppDriver.tap(detail.findViewById(R.id.sales_row));
        // startsWith is used because the url continues after the name parameter.
        assertTrue(pageOpened().startsWith("/add/sales?accountid=A001&name=上海市第一人民医院&"));
        type(detail, R.id.accAddress, "上海市虹口区海宁路101号");
        type(detail, R.id.editNote, "新院区已开诊");
        // The header's right-hand text serves as the save button on these edit screens.
        AppDriver.tap(detail.findViewById(R.id.id_common_header_right_text));
        waitForToast("保存成功");
        // After a successful save, the recreated screen is expected to be finishing once
        // AppDriver.later(600) has run.
        detail.recreate();
        AppDriver.later(600);
        assertTrue(detail.isFinishing());
        // The edits are checked on the server's own record for A001, not only on screen.
        JSONObject saved = record("accounts", "ACCOUNTID", "A001");
        assertEquals("上海市虹口区海宁路101号", saved.optString("ADDRESS"));
        assertEquals("新院区已开诊", saved.optString("NOTE"));

        // Reopening from the same list checks that the new address is read back from the server.
        click(customers, "上海市第一人民医院");
        detail = AppDriver.next(FragmentsActivity.class);
        waitForText(detail, R.id.accAddress, "上海市虹口区海宁路101号");
        // These bytes are written to a temp file and answered as the picture the row asked for.
        // waitForFile then polls until the server's file for A001 matches them byte for byte.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        AppDriver.tap(detail.findViewById(R.id.acc_row));
        File file = File.createTempFile("picture", ".jpg");
        Files.write(file.toPath(), picture);
        AppDriver.answerPicture(detail, file, false);
        waitForFile("A001", picture);

        // Opened read-only (as a visit opens it): no save, nothing editable.
        FragmentsActivity view = AppDriver.start(FragmentsActivity.class, new Intent()
                .putExtra("url", "/ralrito/crm/contact/accountDetail").putExtra("ACCOUNTID", "A001").putExtra("__status", "find"));
        waitForText(view, R.id.accAddress, "上海市虹口区海宁路101号");
        assertEquals(View.GONE, view.findViewById(R.id.id_common_header_right_text).getVisibility());
        assertFalse(view.findViewById(R.id.editNote).isEnabled());
    }

    @Test
    public void aContactIsAddedWithItsCustomerDepartmentAndPosition() {
        FragmentsActivity contacts = openFromMenu("联系人");
        // Waiting for every server contact first makes sure the list has loaded before the add
        // button is tapped.
        waitForRows(listOf(contacts), names("contacts", "FULLNAME").toArray(new String[0]));
        AppDriver.tap(contacts.findViewById(R.id.id_common_header_right_text));
        FragmentsActivity add = AppDriver.next(FragmentsActivity.class);
        assertTrue(add.getMainFragment() instanceof AddContactFragment);

        // Tapping department before any customer is chosen is refused with a toast saying the
        // customer id is empty.
        AppDriver.tap(add.findViewById(R.id.department_row));
        assertEquals("客户id不能为空", AppDriver.toast());
        // Saving with no name shows the name prompt, and the form stays open.
        AppDriver.tap(add.findViewById(R.id.id_common_header_right_text));
        waitForToast("请输入姓名");
        assertFalse(add.isFinishing());

        type(add, R.id.nickName, "钱程");
        type(add, R.id.mobile, "13900000099");
        // Each row opens a picker, and pick returns the chosen row to the form. The customer is
        // picked before the department, which the earlier toast shows needs a customer id.
        AppDriver.tap(add.findViewById(R.id.belongAcc_row));
        pick(add, "华山医院");
        AppDriver.tap(add.findViewById(R.id.department_row));
        pick(add, "药剂科");
        AppDriver.tap(add.findViewById(R.id.position_row));
        pick(add, "主治医师");
        // The form shows the picked customer by name, while the saved record below holds its id.
        assertEquals("华山医院", text(add, R.id.belongAcc));
        AppDriver.tap(add.findViewById(R.id.id_common_header_right_text));
        waitForToast("保存成功");
        AppDriver.later(600);
        assertTrue(add.isFinishing());

        // The picked labels are stored as ids: the chosen customer, department and position map to
        // A003, D004 and S003.
        JSONObject saved = record("contacts", "FULLNAME", "钱程");
        assertEquals("A003", saved.optString("ACCOUNTID"));
        assertEquals("D004", saved.optString("ACCDEPTID"));
        assertEquals("S003", saved.optString("SYSCODEVALUEID"));
        assertEquals("13900000099", saved.optString("MOBILE"));
        // After resuming, the list is expected to show every contact on the server, now including
        // the new one.
        AppDriver.resume(contacts);
        waitForRows(listOf(contacts), names("contacts", "FULLNAME").toArray(new String[0]));
    }

    @Test
    public void aContactOpensForEditingAndKeepsTheChanges() {
        FragmentsActivity contacts = openFromMenu("联系人");
        ListView list = listOf(contacts);
        waitForRows(list, names("contacts", "FULLNAME").toArray(new String[0]));
        // One typed character narrows the list to the single contact opened next.
        type(contacts, R.id.con_search, "周");
        waitForRows(list, "周明");
        click(list, "周明");
        FragmentsActivity edit = AppDriver.next(FragmentsActivity.class);
        waitForText(edit, R.id.nickName, "周明");
        assertEquals("13900000001", text(edit, R.id.mobile));
        assertEquals("上海市第一人民医院", text(edit, R.id.belongAcc));
        assertEquals("心内科", text(edit, R.id.department));
        assertEquals("主任医师", text(edit, R.id.position));
        // records and pages are parallel arrays. Each record row opens a web page whose url must
        // start with the matching entry, carrying the contact id C001 and, for two rows, its
        // customer A001.
        int[] records = {R.id.sales_row, R.id.visitRecord_row, R.id.helpRecord_row, R.id.promoteRecord_row, R.id.documentRecord_row};
        String[] pages = {"/add/volume?contactId=C001&name=周明&", "/add/payvisit?contactid=C001&accountId=A001",
                "/add/assist?contactid=C001&accountId=A001", "/add/generalize?contactid=C001", "/add/document?contactid=C001"};
        for (int i = 0; i < records.length; i++) {
            AppDriver.tap(edit.findViewById(records[i]));
            assertTrue(pageOpened().startsWith(pages[i]));
        }

        AppDriver.tap(edit.findViewById(R.id.department_row));
        pick(edit, "内分泌科");
        AppDriver.tap(edit.findViewById(R.id.position_row));
        pick(edit, "副主任医师");
        type(edit, R.id.editNote, "周四下午门诊");
        AppDriver.tap(edit.findViewById(R.id.id_common_header_right_text));
        waitForToast("保存成功");
        // As with the customer edit, the recreated screen is expected to be finishing after the
        // save.
        edit.recreate();
        AppDriver.later(600);
        assertTrue(edit.isFinishing());

        JSONObject saved = record("contacts", "CONTACTID", "C001");
        assertEquals("D002", saved.optString("ACCDEPTID"));
        assertEquals("S002", saved.optString("SYSCODEVALUEID"));
        assertEquals("周四下午门诊", saved.optString("NOTE"));
        // The contact count staying at five shows that the edit updated C001 in place rather than
        // adding a record.
        assertEquals(5, server.records("contacts").size());
        AppDriver.resume(contacts);
        // The row is polled until its department and position line shows the new values joined
        // with " | ".
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowText(listOf(contacts), "周明", R.id.con_dept).equals("内分泌科 | 副主任医师");
            }
        });
    }

    @Test
    public void subordinatesArePagedSearchedAndOpenTheEmployee() throws Exception {
        // Three starting names come first, followed by ten added employees (EMPID E010 to E019)
        // whose MANAGERID is E001. That gives thirteen names in the order the list is expected to
        // show them.
        List<String> all = new ArrayList<>(Arrays.asList("李娜", "王强", "陈静"));
        for (int i = 10; i < 20; i++) {
            server.add("employees", new JSONObject().put("EMPID", "E0" + i).put("TENANTID", "T001").put("NICKNAME", "代表" + i)
                    .put("FULLNAME", "代表" + i).put("ORGID", "O001").put("ORGUNITID", "OU002").put("POSITIONID", "P003")
                    .put("MANAGERID", "E001"));
            all.add("代表" + i);
        }
        FragmentsActivity subs = openFromMenu("我的下属");
        ListView list = listOf(subs);
        // The first page holds the first ten names; pulling up by -300 then loads the remaining
        // three.
        waitForRows(list, all.subList(0, 10).toArray(new String[0]));
        // The desc line of a row joins the org unit name and the position name with " | ".
        assertEquals("医院推广一组 | 主管", rowText(list, "李娜", R.id.desc));
        AppDriver.pull((PullToRefreshListView) subs.findViewById(R.id.pull_refresh), -300);
        waitForRows(list, all.toArray(new String[0]));

        // The shared prefix matches the ten added employees, which are indexes 3 to 12 of all.
        type(subs, R.id.con_search, "代表");
        waitForRows(list, all.subList(3, 13).toArray(new String[0]));
        // requests is captured before the pull, so the wait below ends only once that pull has
        // reached the server; the rows must still be the same ten afterwards.
        final int requests = server.requests();
        AppDriver.pull((PullToRefreshListView) subs.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> server.requests() > requests);
        waitForRows(list, all.subList(3, 13).toArray(new String[0]));

        type(subs, R.id.con_search, "李");
        waitForRows(list, "李娜");
        click(list, "李娜");
        FragmentsActivity detail = AppDriver.next(FragmentsActivity.class);
        assertTrue(detail.getMainFragment() instanceof EmployeeDetailFragment);
        // The phone is loaded from the server for the employee, and the label prefix is part of
        // the text.
        waitForText(detail, R.id.phone, "手机号：13800000002");
    }

    @Test
    public void employeeDetailShowsTheServersProfileAndOpensAChat() {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Opened without an employee extra, the detail screen still shows its header title.
        FragmentsActivity none = AppDriver.start(FragmentsActivity.class, new Intent().putExtra("url", "/ralrito/employee/detail"));
        assertEquals("好友详情", text(none, R.id.id_common_header_center_title));
        Contact employee = new Contact();
        employee.setEmpId("E004");
        employee.setNickName("陈静");
        // Only the id and nickname are passed. The org, unit, position and phone checked below
        // must come from the server's data for E004.
        FragmentsActivity detail = AppDriver.start(FragmentsActivity.class, new Intent()
                .putExtra("url", "/ralrito/employee/detail").putExtra("employee", employee));
        waitForText(detail, R.id.org, "康瑞医药杭州分公司");
        assertEquals("陈静", text(detail, R.id.nickname));
        assertEquals("手机号：13800000004", text(detail, R.id.phone));
        assertEquals("杭州销售部", text(detail, R.id.orgunit));
        assertEquals("医药代表", text(detail, R.id.position));

        AppDriver.tap(detail.findViewById(R.id.send_message));
        ChatActivity chat = AppDriver.next(ChatActivity.class);
        // The chat is opened for the employee id, and its title shows the nickname.
        assertEquals("E004", chat.getIntent().getStringExtra("userId"));
        assertEquals("陈静", text(chat, R.id.em_chat_title));
    }

    @Test
    public void theEmployeePickerReturnsThePickedEmployee() {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        FragmentsActivity picker = AppDriver.start(FragmentsActivity.class, new Intent().putExtra("url", "/ralrito/employeeList"));
        ListView list = listOf(picker);
        waitForRows(list, "张伟", "李娜", "王强", "陈静");
        type(picker, R.id.con_search, "王");
        waitForRows(list, "王强");
        click(list, "王强");
        assertTrue(picker.isFinishing());
        // The picker finishes with result code 100020 and returns the chosen employee as a
        // serialized Contact under "employee", including its org unit name.
        assertEquals(100020, shadowOf(picker).getResultCode());
        Contact picked = (Contact) shadowOf(picker).getResultIntent().getSerializableExtra("employee");
        assertEquals("E003", picked.getEmpId());
        assertEquals("医院推广一组", picked.getOrgUnitName());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, opens the CRM tab and taps the menu row with this title: the screen it opens. */
    private static FragmentsActivity openFromMenu(String title) {
        click(crmMenu(StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD)), title);
        return AppDriver.next(FragmentsActivity.class);
    }

    private static ListView crmMenu(NewMainActivity main) {
        // The CRM menu is the ListView with id listview inside the view AppDriver.tab returns for
        // main_rb_crm.
        return (ListView) AppDriver.tab(main, R.id.main_rb_crm).findViewById(R.id.listview);
    }

    /**
     * Waits until the label is shown, so rows that load after the screen opens can still be
     * clicked. If waitUntil gives up with an AssertionError, it is replaced by one listing the
     * labels shown and the adapter's count.
     */
    private static void click(final ListView list, final String label) {
        try {
            AppDriver.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return labels(list).contains(label);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("no row " + label + ": shown " + labels(list) + " of " + list.getAdapter().getCount());
        }
        // The label's index plus the header count gives the adapter position; with one header, the
        // label at index 2 is clicked at position 3.
        int position = labels(list).indexOf(label) + list.getHeaderViewsCount();
        AppDriver.click(list, position);
    }

    private static String rowText(ListView list, String label, int id) {
        int position = labels(list).indexOf(label) + list.getHeaderViewsCount();
        // Builds a fresh row view from the adapter at that position and reads the TextView with
        // this id. The row's current data is read whether or not that row is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The path of the web page the app asked to open: the url extra of the PageChildActivity it started. */
    private static String pageOpened() {
        return AppDriver.started(PageChildActivity.class).getStringExtra("url");
    }

    /** The picker the screen opened: the row with this name is tapped and the pick goes back to the screen. */
    private static void pick(Activity caller, String label) {
        // The picker is the next FragmentsActivity started. returnResult passes its result back to
        // caller, which is how the form receives the chosen value.
        FragmentsActivity picker = AppDriver.next(FragmentsActivity.class);
        click(listOf(picker), label);
        AppDriver.returnResult(picker, caller);
    }

    private void waitForFile(final String name, final byte[] bytes) {
        // Polls until the server's file stored under name equals bytes exactly; Arrays.equals is
        // false while no file is stored yet.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.equals(bytes, server.file(name));
            }
        });
    }

    private JSONObject record(String kind, String key, String value) {
        // Returns the first record of this kind whose field equals value, compared as text through
        // optString. If none matches, the test fails instead of returning null.
        for (JSONObject r : server.records(kind)) {
            if (value.equals(r.optString(key))) {
                return r;
            }
        }
        throw new AssertionError("no " + kind + " with " + key + " " + value);
    }

    private List<String> names(String kind, String key) {
        List<String> names = new ArrayList<>();
        // Collects this field from every record of the kind, in the server's order and with no
        // tenant filter, for comparison with the list rows.
        for (JSONObject r : server.records(kind)) {
            names.add(r.optString(key));
        }
        return names;
    }
}
