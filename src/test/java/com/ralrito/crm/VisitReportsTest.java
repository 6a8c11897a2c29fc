/*
 * Drives the CRM tab's visit-report screens under Robolectric against a per-test CRM server. It
 * checks each list the screens show against rows the test computes itself from the server's
 * records. The navigation helpers chain one screen onto the next from a fresh login: menu, then my
 * visits, then a week of one type, then a visit sheet. The server helpers (visits, weekTable,
 * orgTable, weekVisits) rebuild the expected rows as space-joined strings. rows and texts flatten
 * a ListView into that same form, so waitForRows can compare the two lists for equality. Records a
 * test adds go only into that test's server.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.core.lib.widget.date.DateTimeDialogOnlyYMD;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.dialog.SpinnerSelectListDialog;
import com.ralrito.crm.entity.CommonItem;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.fragment.main.crm.visitreport.AllotmentOrgFragment;
import com.ralrito.crm.fragment.main.crm.visitreport.MyVisitFragment;
import com.ralrito.crm.fragment.main.crm.visitreport.OrgVisitFragment;
import com.ralrito.crm.fragment.main.crm.visitreport.VisitReportFragment;
import com.ralrito.crm.fragment.main.crm.visitreport.WeekVisitFragment;
import com.ralrito.crm.fragment.main.visit.visitdoctor.VisitDoctorDetailFragment;
import com.ralrito.crm.server.CrmServer;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.ralrito.crm.AppDriver.click;
import static com.ralrito.crm.AppDriver.listOf;
import static com.ralrito.crm.AppDriver.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The CRM tab's visit reports: weekly counts, the organisation report, a week's visits and sharing a visit. */
@RunWith(RobolectricTestRunner.class)
public class VisitReportsTest {
    /**
     * Row labels indexed by VISITTYPE 0 to 3. weekTable puts them in the first column and adds a
     * fifth, total row after them.
     */
    private static final String[] TYPES = {"面访", "电话", "微信", "邮件"};
    /**
     * Joda day-of-week 1 is Monday, so this is the current week's Monday. It is fixed once per
     * test instance, so every expected week table in one test uses the same week.
     */
    private final LocalDate monday = LocalDate.now().withDayOfWeek(1);
    private CrmServer server;

    @Before
    public void setUp() {
        // A new server per test, so records that one test adds never reach another test's
        // expectations.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so each server started in setUp is also
        // stopped.
        server.stop();
    }

    @Test
    public void theMenuOpensMyVisitsAndTheOrganisationReport() {
        FragmentsActivity menu = openMenu();
        assertTrue(menu.getMainFragment() instanceof VisitReportFragment);
        // The row is expected to open MyVisitFragment for the logged-in employee. Only the empId
        // extra is checked here; the table itself is covered by the next test.
        AppDriver.tap(menu.findViewById(R.id.meVisit_row));
        FragmentsActivity mine = AppDriver.next(FragmentsActivity.class);
        assertTrue(mine.getMainFragment() instanceof MyVisitFragment);
        assertEquals("我的拜访", title(mine));
        assertEquals("E001", mine.getIntent().getStringExtra("empId"));
        // The menu screen is still tapped after the first screen has started, so both rows are
        // reachable from one menu.
        AppDriver.tap(menu.findViewById(R.id.orgVisit_row));
        FragmentsActivity org = AppDriver.next(FragmentsActivity.class);
        assertTrue(org.getMainFragment() instanceof OrgVisitFragment);
        assertEquals("组织拜访", title(org));
    }

    @Test
    public void myWeeklyCountsAreTheSavedVisitsByTypeAndDay() throws Exception {
        // Two days after the previous week's Monday, so the visit below falls in the previous
        // week's Wednesday column, index 2 of weekTable's day axis.
        LocalDate lastWednesday = monday.minusWeeks(1).plusDays(2);
        // Type 3 puts this visit in the fourth type row, and only in the previous week's table.
        server.add("visits", visit("V901", "E001", "A004", lastWednesday, 3));
        // With this share, visits() lets V001 pass the O002 filter even when E001's own ORGID is
        // not O002.
        server.add("visitShares", new JSONObject().put("VISITID", "V001").put("ORGID", "O002").put("EMPID", "E001"));
        FragmentsActivity screen = openMyVisits();
        ListView table = listOf(screen);
        waitForRows(table, weekTable(monday, "E001", ""));

        // The date picked is a Wednesday, but the expected table starts at that week's Monday. The
        // screen is therefore expected to show the whole week that contains the picked day.
        AppDriver.tap(screen.findViewById(R.id.cal_title));
        Dialog dialog = AppDriver.shownDialog(DateTimeDialogOnlyYMD.class);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(lastWednesday.getYear(),
                lastWednesday.getMonthOfYear() - 1, lastWednesday.getDayOfMonth());
        AppDriver.tap(dialog.findViewById(R.id.okButton));
        waitForRows(table, weekTable(monday.minusWeeks(1), "E001", ""));
        AppDriver.tap(screen.findViewById(R.id.btn_today));
        waitForRows(table, weekTable(monday, "E001", ""));

        // Picking the organisation in the first filter row and confirming should recount only
        // E001's visits that pass the O002 filter.
        AppDriver.tap(screen.findViewById(R.id.id_common_header_right_text));
        Dialog filter = AppDriver.shownDialog(SpinnerSelectListDialog.class);
        pick(filter, 0, "杭州分公司");
        AppDriver.tap(filter.findViewById(R.id.confirm_button));
        waitForRows(table, weekTable(monday, "E001", "O002"));

        // Row 0 is the first type row. The week screen gets the type as "0" and keeps the org
        // filter in its orgId extra.
        click(table, 0);
        FragmentsActivity week = AppDriver.next(FragmentsActivity.class);
        assertTrue(week.getMainFragment() instanceof WeekVisitFragment);
        // Expected title is the week's first and last day joined by "~", then the row's type label
        // in parentheses.
        assertEquals(monday + "~" + monday.plusDays(6) + "(面访)", title(week));
        assertEquals("O002", week.getIntent().getStringExtra("orgId"));
        assertEquals("0", week.getIntent().getStringExtra("type"));
    }

    @Test
    public void theOrganisationReportIsPagedFilteredAndOpensAnEmployee() throws Exception {
        // Adds 20 employees, E010 to E029, in O001 so the report has more rows than its first
        // page.
        for (int i = 10; i < 30; i++) {
            server.add("employees", new JSONObject().put("EMPID", "E0" + i).put("TENANTID", "T001").put("FULLNAME", "代表" + i)
                    .put("ORGID", "O001").put("ORGUNITID", "OU003").put("POSITIONID", "P003"));
        }
        // Dated a month back, this visit counts only in the previous month's report. It leaves the
        // current month's rows unchanged.
        server.add("visits", visit("V902", "E002", "A004", LocalDate.now().minusMonths(1), 1));
        AppDriver.tap(openMenu().findViewById(R.id.orgVisit_row));
        FragmentsActivity screen = AppDriver.next(FragmentsActivity.class);
        ListView list = listOf(screen);
        LocalDate month = LocalDate.now();
        // The month label uses the Joda pattern "yyyy年MM月".
        assertEquals(month.toString("yyyy年MM月"), AppDriver.text(screen, R.id.selectDate));
        List<String> all = orgTable(month, "O001", null);
        // The first page is the title row plus 20 employee rows, which is why the expected table
        // is cut to 21 entries.
        waitForRows(list, all.subList(0, 21));
        PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.pull_refresh);
        // Pulling up is expected to append the remaining employees until the list equals the whole
        // expected table.
        AppDriver.pull(pull, -300);
        waitForRows(list, all);
        // A further pull hits the end of the data. The footer must first disappear before the next
        // pull is tried.
        AppDriver.pull(pull, -300);
        // The pull view's third child is taken as its footer text view.
        final TextView footer = (TextView) pull.getChildAt(2);
        AppDriver.waitUntil(() -> footer.getVisibility() == View.GONE);
        // Request count before the last pull. The equality check after it proves that a pull past
        // the end shows the no-more text without asking the server again.
        int asked = server.requests();
        AppDriver.pull(pull, -300);
        assertEquals("没有更多数据了", footer.getText().toString());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(asked, server.requests());
        assertEquals(all, rows(list));

        AppDriver.tap(screen.findViewById(R.id.selectDateRow));
        Dialog dialog = AppDriver.shownDialog(DateTimeDialogOnlyYMD.class);
        LocalDate before = month.minusMonths(1);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(before.getYear(), before.getMonthOfYear() - 1, 1);
        AppDriver.tap(dialog.findViewById(R.id.okButton));
        assertEquals(before.toString("yyyy年MM月"), AppDriver.text(screen, R.id.selectDate));
        // Changing the month reloads from the first page, so again only 21 rows are expected.
        waitForRows(list, orgTable(before, "O001", null).subList(0, 21));

        AppDriver.tap(screen.findViewById(R.id.id_common_header_right_text));
        Dialog filter = AppDriver.shownDialog(SpinnerSelectListDialog.class);
        pick(filter, 0, "杭州分公司");
        // Picking a unit in the second filter row narrows the report to OU004 and every unit below
        // it, as orgTable resolves the descendants.
        pick(filter, 1, "杭州销售部");
        AppDriver.tap(filter.findViewById(R.id.confirm_button));
        waitForRows(list, orgTable(before, "O002", "OU004"));

        AppDriver.tap(screen.findViewById(R.id.id_common_header_right_text));
        filter = AppDriver.shownDialog(SpinnerSelectListDialog.class);
        pick(filter, 0, "上海分公司");
        // The dialog resets its unit row after an organisation change. Idling first lets that
        // reset show before the row label is read.
        AppDriver.idle();
        // After switching organisation, the second row shows its placeholder again, so confirming
        // filters by organisation only and the report is paged from the start.
        assertEquals("组织单元", AppDriver.text(AppDriver.shownRow((ListView) filter.findViewById(R.id.widgets_spinner_list), 1), R.id.layout_custom_dialog_item_name));
        AppDriver.tap(filter.findViewById(R.id.confirm_button));
        waitForRows(list, orgTable(before, "O001", null).subList(0, 21));

        AppDriver.tap(screen.findViewById(R.id.id_common_header_right_text));
        filter = AppDriver.shownDialog(SpinnerSelectListDialog.class);
        pick(filter, 0, "上海分公司");
        pick(filter, 1, "销售部");
        AppDriver.tap(filter.findViewById(R.id.confirm_button));
        List<String> sales = orgTable(before, "O001", "OU001");
        waitForRows(list, sales);
        // Guards against an expected table that is only the title row: the unit must hold three
        // employees.
        assertEquals(4, sales.size());

        // An employee row opens MyVisitFragment titled with that employee's name. Its week table
        // is computed for E002 over the current week.
        click(list, rowOf(list, "李娜"));
        FragmentsActivity counts = AppDriver.next(FragmentsActivity.class);
        assertTrue(counts.getMainFragment() instanceof MyVisitFragment);
        assertEquals("李娜", title(counts));
        waitForRows(listOf(counts), weekTable(monday, "E002", ""));
        // Row 2 is the third type row. From the organisation report, the week screen is told its
        // origin and the employee whose visits to list.
        click(listOf(counts), 2);
        FragmentsActivity week = AppDriver.next(FragmentsActivity.class);
        assertEquals("orgVisit", week.getIntent().getStringExtra("visitReportType"));
        assertEquals("E002", week.getIntent().getStringExtra("empId"));
    }

    @Test
    public void aWeeksVisitsOfOneTypeAreSearchedPagedAndOpenTheirSheet() throws Exception {
        // Adds 21 of E001's face-to-face visits today, V910 to V930, with start times 07:10 to
        // 07:30. They push the week's list past one page.
        for (int i = 10; i < 31; i++) {
            server.add("visits", visit("V9" + i, "E001", "A005", LocalDate.now(), 0).put("STARTTIME", "07:" + i));
        }
        FragmentsActivity screen = openWeek(0);
        ListView list = listOf(screen);
        List<String> all = weekVisits("E001", 0, "");
        // Ensures the pull below really loads a second page rather than passing on a short list.
        assertTrue(all.size() > 20);
        waitForRows(list, all.subList(0, 20));
        AppDriver.pull((PullToRefreshListView) screen.findViewById(R.id.pull_refresh), -300);
        waitForRows(list, all);

        // The search text filters by customer name. The result must still exceed 20 rows, because
        // its first page and then the pull are both checked.
        AppDriver.type(screen, R.id.con_search, "门诊");
        List<String> found = weekVisits("E001", 0, "门诊");
        waitForRows(list, found.subList(0, 20));
        AppDriver.pull((PullToRefreshListView) screen.findViewById(R.id.pull_refresh), -300);
        waitForRows(list, found);

        // This narrower search leaves V001's customer first. Its sheet opens face-to-face, with a
        // header action for sharing to organisations.
        AppDriver.type(screen, R.id.con_search, "第一人民");
        waitForRows(list, weekVisits("E001", 0, "第一人民"));
        click(list, 0);
        FragmentsActivity sheet = AppDriver.next(FragmentsActivity.class);
        assertTrue(sheet.getMainFragment() instanceof VisitDoctorDetailFragment);
        assertEquals("V001", sheet.getIntent().getStringExtra("visitId"));
        assertEquals("面访", title(sheet));
        assertEquals("分配组织", AppDriver.text(sheet, R.id.id_common_header_right_text));
    }

    @Test
    public void aVisitIsSharedWithTheTickedOrganisations() {
        FragmentsActivity sheet = openSheetOfV001();
        waitForText(sheet, R.id.accName, "上海市第一人民医院");
        AppDriver.tap(sheet.findViewById(R.id.id_common_header_right_text));
        FragmentsActivity share = AppDriver.next(FragmentsActivity.class);
        assertTrue(share.getMainFragment() instanceof AllotmentOrgFragment);
        assertEquals("上海市第一人民医院", AppDriver.text(share, R.id.accName));
        ListView orgs = listOf(share);
        // Each row is the organisation name followed by its checkbox mark. One organisation starts
        // ticked and the other does not.
        waitForRows(orgs, list("上海分公司 ✓", "杭州分公司 ☐"));

        // The ticked row stays ticked after its click, while the other becomes ticked, so the
        // first organisation is not toggled off.
        click(orgs, 0);
        click(orgs, 1);
        waitForRows(orgs, list("上海分公司 ✓", "杭州分公司 ✓"));
        AppDriver.tap(share.findViewById(R.id.id_common_header_right_text));
        // The screen is expected to close after the success toast. The extra second of time lets
        // that happen before isFinishing is checked.
        AppDriver.waitUntil(() -> "保存成功".equals(AppDriver.toast()));
        AppDriver.later(1000);
        assertTrue(share.isFinishing());
        List<String> shared = new ArrayList<>();
        // Only the newly ticked organisation is stored as a share of V001; the already-ticked one
        // adds no record.
        for (JSONObject s : server.records("visitShares")) {
            shared.add(s.optString("VISITID") + "/" + s.optString("ORGID"));
        }
        assertEquals(list("V001/O002"), shared);

        // Reopening from the same sheet reloads both ticks from the server.
        AppDriver.tap(sheet.findViewById(R.id.id_common_header_right_text));
        FragmentsActivity again = AppDriver.next(FragmentsActivity.class);
        waitForRows(listOf(again), list("上海分公司 ✓", "杭州分公司 ✓"));
    }

    // ---------------------------------------------------------------- the way to each screen

    private static FragmentsActivity openMenu() {
        // Logs in, switches to the CRM tab and clicks the list entry titled "拜访报表". Only
        // CommonItem entries are compared by title.
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        ListView items = (ListView) AppDriver.tab(main, R.id.main_rb_crm).findViewById(R.id.listview);
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItemAtPosition(i);
            if (item instanceof CommonItem && "拜访报表".equals(((CommonItem) item).getTitle())) {
                click(items, i);
            }
        }
        // The menu is the FragmentsActivity started by that click.
        return AppDriver.next(FragmentsActivity.class);
    }

    private FragmentsActivity openMyVisits() {
        AppDriver.tap(openMenu().findViewById(R.id.meVisit_row));
        FragmentsActivity screen = AppDriver.next(FragmentsActivity.class);
        // Waits for the current week's table, so callers start from a loaded screen.
        waitForRows(listOf(screen), weekTable(monday, "E001", ""));
        return screen;
    }

    private FragmentsActivity openWeek(int type) {
        // The row index doubles as the visit type, because the table's rows follow TYPES order.
        click(listOf(openMyVisits()), type);
        return AppDriver.next(FragmentsActivity.class);
    }

    private FragmentsActivity openSheetOfV001() {
        FragmentsActivity week = openWeek(0);
        ListView list = listOf(week);
        // The full week list is loaded before the row is looked up by customer name, so rowOf sees
        // every row.
        waitForRows(list, weekVisits("E001", 0, ""));
        click(list, rowOf(list, "上海市第一人民医院"));
        return AppDriver.next(FragmentsActivity.class);
    }

    // ---------------------------------------------------------------- what the server holds

    private static JSONObject visit(String id, String emp, String account, LocalDate day, int type) throws Exception {
        // A minimal saved visit. SAVED true makes visits() count it, and callers may overwrite
        // fields with put, as the paging test does for STARTTIME.
        return new JSONObject().put("VISITID", id).put("EMPID", emp).put("ACCOUNTID", account).put("VISITDATE", day.toString())
                .put("VISITTYPE", type).put("CONTACTID", "").put("STARTTIME", "08:00").put("ENDTIME", "08:30")
                .put("SUBJECT", "拜访").put("HELPERS", new JSONArray()).put("MATS", new JSONArray()).put("SAVED", true);
    }

    /**
     * Returns the first record of that kind whose key equals value. An empty object is returned
     * when none matches, so optString on it yields "" instead of failing.
     */
    private JSONObject record(String kind, String key, String value) {
        for (JSONObject r : server.records(kind)) {
            if (value.equals(r.optString(key))) {
                return r;
            }
        }
        return new JSONObject();
    }

    /** The saved visits of an employee between two days, of his organisation or shared with orgId when given. */
    private List<JSONObject> visits(String emp, String orgId, LocalDate from, LocalDate to) {
        // Collects the ids of visits shared with orgId. With orgId "" this set is irrelevant,
        // since the empty-filter branch below admits every visit.
        Set<String> shared = new HashSet<>();
        for (JSONObject s : server.records("visitShares")) {
            if (s.optString("ORGID").equals(orgId)) {
                shared.add(s.optString("VISITID"));
            }
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : server.records("visits")) {
            LocalDate day = LocalDate.parse(v.optString("VISITDATE"));
            // Kept when saved, of the employee, dated from from to to inclusive, and either
            // unfiltered, in the employee's own organisation, or shared with orgId.
            if (v.optBoolean("SAVED") && emp.equals(v.optString("EMPID")) && !day.isBefore(from) && !day.isAfter(to)
                    && (orgId.isEmpty() || orgId.equals(record("employees", "EMPID", emp).optString("ORGID"))
                    || shared.contains(v.optString("VISITID")))) {
                list.add(v);
            }
        }
        return list;
    }

    /** The weekly table: a row per visit type and the total, a column per day from Monday. */
    private List<String> weekTable(LocalDate monday, String emp, String orgId) {
        // Rows 0 to 3 are visit types and row 4 is the total; columns 0 to 6 are Monday to Sunday.
        // Example: a type-3 visit on Wednesday increments n[3][2] and n[4][2].
        int[][] n = new int[5][7];
        for (JSONObject v : visits(emp, orgId, monday, monday.plusDays(6))) {
            int day = LocalDate.parse(v.optString("VISITDATE")).getDayOfWeek() - 1;
            n[v.optInt("VISITTYPE")][day]++;
            n[4][day]++;
        }
        List<String> rows = new ArrayList<>();
        for (int t = 0; t < 5; t++) {
            // Each row is its label and then seven counts, all space-separated, which is the form
            // rows() produces from the screen.
            StringBuilder row = new StringBuilder(t < 4 ? TYPES[t] : "合计");
            for (int d = 0; d < 7; d++) {
                row.append(' ').append(n[t][d]);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** The organisation report of a month: the title row, then each employee of the org (and unit with its sub-units). */
    private List<String> orgTable(LocalDate month, String orgId, String unitId) {
        // The set starts with unitId and grows to all its descendant units. Passes repeat until
        // one adds nothing, so the order of orgUnits records does not matter. When unitId is null,
        // the loop is skipped and no unit filter applies.
        Set<String> units = new HashSet<>();
        units.add(unitId);
        for (boolean more = unitId != null; more; ) {
            more = false;
            for (JSONObject u : server.records("orgUnits")) {
                // The && means a unit is added only when its parent is already in the set. Set.add
                // returns false for a unit already present, so a pass that finds nothing new ends
                // the loop.
                more |= units.contains(u.optString("PARENTID")) && units.add(u.optString("ORGUNITID"));
            }
        }
        List<String> rows = new ArrayList<>();
        for (JSONObject e : server.records("employees")) {
            if (!orgId.equals(e.optString("ORGID")) || (unitId != null && !units.contains(e.optString("ORGUNITID")))) {
                continue;
            }
            // Counts the employee's saved visits by type over the whole month, from day 1 to its
            // last day, with no organisation filter.
            int[] n = new int[4];
            for (JSONObject v : visits(e.optString("EMPID"), "", month.withDayOfMonth(1), month.dayOfMonth().withMaximumValue())) {
                n[v.optInt("VISITTYPE")]++;
            }
            // Each row is prefixed with the EMPID and '|' so the sort orders rows by employee id.
            // Example: "E002|…" sorts before "E010|…", and the prefix is cut off after sorting.
            rows.add(e.optString("EMPID") + "|" + record("orgUnits", "ORGUNITID", e.optString("ORGUNITID")).optString("ORGUNITNAME")
                    + " " + e.optString("FULLNAME") + " " + n[0] + " " + n[1] + " " + n[2] + " " + n[3] + " " + (n[0] + n[1] + n[2] + n[3]));
        }
        Collections.sort(rows);
        List<String> shown = new ArrayList<>();
        // The title row comes first and counts toward the 21 rows of a first page.
        shown.add("部门 姓名 面访 电话 微信 邮件 合计");
        for (String row : rows) {
            shown.add(row.substring(row.indexOf('|') + 1));
        }
        return shown;
    }

    /** A week's visits of one type (newest first): the day, the sign-in time and the customer. */
    private List<String> weekVisits(String emp, int type, String search) {
        // Visits of the week, of one type, whose customer name contains search. The empty search
        // matches every name, because contains("") is true.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : visits(emp, "", monday, monday.plusDays(6))) {
            if (v.optInt("VISITTYPE") == type && record("accounts", "ACCOUNTID", v.optString("ACCOUNTID")).optString("ACCOUNTNAME").contains(search)) {
                found.add(v);
            }
        }
        // Newest first: ISO dates and HH:mm times both sort as text, so comparing b to a on date
        // plus time descends. Example: a 07:30 visit today lists before a 07:10 one.
        found.sort((a, b) -> (b.optString("VISITDATE") + b.optString("STARTTIME")).compareTo(a.optString("VISITDATE") + a.optString("STARTTIME")));
        List<String> rows = new ArrayList<>();
        for (JSONObject v : found) {
            String signIn = "";
            // The sign-in time comes from the visit-sheet records matching employee, customer and
            // date. Characters 11 to 15 of SIGNINDATE are used, and the length check skips shorter
            // values. Later matches overwrite earlier ones; with none, the time stays "" and the
            // row has two spaces.
            for (JSONObject w : server.records("visitSheets")) {
                if (w.optString("EMPID").equals(emp) && w.optString("ACCOUNTID").equals(v.optString("ACCOUNTID"))
                        && w.optString("VISITDATE").equals(v.optString("VISITDATE")) && w.optString("SIGNINDATE").length() >= 16) {
                    signIn = w.optString("SIGNINDATE").substring(11, 16);
                }
            }
            rows.add(v.optString("VISITDATE") + " " + signIn + " " + record("accounts", "ACCOUNTID", v.optString("ACCOUNTID")).optString("ACCOUNTNAME"));
        }
        return rows;
    }

    // ---------------------------------------------------------------- what the screen shows

    private static String title(Activity screen) {
        return AppDriver.text(screen, R.id.id_common_header_center_title);
    }

    /** Each row as the user reads it: its texts joined by spaces (a ticked box as ✓). */
    private static List<String> rows(ListView list) {
        // Each row's view is built from the adapter with no recycled view. This includes rows
        // scrolled off screen, which the ListView's children would not.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), row);
            // trim drops the space texts() writes before the first text.
            rows.add(row.toString().trim());
        }
        return rows;
    }

    /**
     * CheckBox is tested before TextView because it is a subclass of TextView. Otherwise its label
     * would be appended instead of the tick mark.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? " ✓" : " ☐");
        } else if (view instanceof TextView) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void waitForRows(final ListView list, final List<String> expected) {
        try {
            // If the rows never match, assertEquals fails with the expected and actual lists side
            // by side. The original error is rethrown only if they happen to match by then.
            AppDriver.waitUntil(() -> rows(list).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows(list));
            throw e;
        }
    }

    /**
     * Index of the first row containing text. The AssertionError lists every row, so a failure
     * shows what was on screen.
     */
    private static int rowOf(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Opens the drop-down of a row of the filter dialog and picks a choice once it is listed there. */
    private static void pick(final Dialog filter, final int row, final String choice) {
        // The choices load asynchronously, so each attempt opens the drop-down and clicks the
        // choice if listed. Otherwise it dismisses the popup so the next attempt opens a new one.
        final ListView rows = (ListView) filter.findViewById(R.id.widgets_spinner_list);
        AppDriver.waitUntil(() -> {
            AppDriver.click(rows, row);
            ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
            for (int i = 0; popup != null && i < popup.getListView().getAdapter().getCount(); i++) {
                if (choice.equals(((Model) popup.getListView().getAdapter().getItem(i)).getObjName())) {
                    popup.performItemClick(i);
                    return true;
                }
            }
            if (popup != null) {
                popup.dismiss();
            }
            return false;
        });
        // Confirms the dialog's row now holds the picked choice, not merely that a click happened.
        assertEquals(choice, ((Model) rows.getAdapter().getItem(row)).getObjName());
    }

    /**
     * A modifiable copy, compared by List.equals against the rows read from the screen.
     */
    private static List<String> list(String... items) {
        return new ArrayList<>(java.util.Arrays.asList(items));
    }
}
