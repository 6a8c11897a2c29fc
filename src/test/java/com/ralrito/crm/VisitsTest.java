/*
 * Robolectric tests that drive the visit screens against a local CrmServer and a fixed test
 * location, then check what the views show, which activities are started and which records the
 * server holds. Each test logs in through StartTest and moves from screen to screen with AppDriver
 * taps and waits, polling until loading is finished. The map helpers read markers through
 * reflection on private fields of the map objects, and they tap a marker by sending touch events
 * at its projected screen point. The date helpers press day labels in the date dialog or in the
 * collapsible week calendar. setUp and tearDown give each test its own server and reset the static
 * test location.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.visitactivity.VisitDetailActivity;
import com.ralrito.crm.activity.visitactivity.VisitDoctorDetailActivity;
import com.ralrito.crm.amap.BaiduPageActivity;
import com.ralrito.crm.calendarAndWeek.CollapseCalendarView;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.VisitActInfo;
import com.ralrito.crm.server.CrmServer;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.ralrito.crm.AppDriver.click;
import static com.ralrito.crm.AppDriver.started;
import static com.ralrito.crm.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Visit tab, the visit map, nearby and current-location visits, customers in range and the visit sheet. */
@RunWith(RobolectricTestRunner.class)
public class VisitsTest {
    /** Beside 瑞金医院 (A002) and its 门诊部 (A005), a few kilometres from the other Shanghai customers. */
    static final double LAT = 31.2162, LON = 121.4736;
    /**
     * ISO yyyy-MM-dd strings from LocalDate.toString, compared with intent extras, titles and the
     * VISITDATE fields on the server; JUnit builds a fresh instance for each test, so they are set
     * again for every test.
     */
    private final String today = LocalDate.now().toString();
    private final String yesterday = LocalDate.now().minusDays(1).toString();
    /**
     * A new server is created in setUp and stopped in tearDown, so records added or saved by one
     * test never reach another.
     */
    private CrmServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
        // The location is static state shared by all tests, so it is set here for every test and
        // cleared again in tearDown.
        LocationClient.setTestLocation(LAT, LON);
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so a later test that never sets a location really has
        // no fix.
        LocationClient.clearTestLocation();
        server.stop();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1000dp") // room below the calendar for the day's list, so it can be pulled up
    public void visitTabShowsTheDaysVisitsByTypeAndOpensEach() throws Exception {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        final View tab = main.getMainFragment().getView();
        final PullToRefreshListView pull = (PullToRefreshListView) tab.findViewById(R.id.pull_refresh);
        final ListView list = pull.getRefreshableView();
        // Waits for the two VisitActInfo rows of today to load before anything is checked.
        AppDriver.waitUntil(() -> visits(list).size() == 2);
        // A negative distance pulls the list up; the wait that follows lasts until the loading
        // label is gone.
        AppDriver.pull(pull, -300);
        AppDriver.waitUntil(() -> !AppDriver.texts(pull).contains("正在加载..."));
        assertEquals("[新品介绍, 库存确认]", StartTest.subjects(list).toString());
        // Counts of location, phone, WeChat and message visits, in the order that counters reads
        // them.
        assertEquals("1 1 0 0", counters(tab));

        // If yesterday falls in the previous week, for example when today is Monday, pickDay pages
        // back first.
        pickDay((CollapseCalendarView) tab.findViewById(R.id.calendar), LocalDate.now().minusDays(1), list);
        AppDriver.waitUntil(() -> StartTest.subjects(list).toString().equals("[学术会议邀请]"));
        assertEquals("1 0 0 0", counters(tab));
        AppDriver.tap(tab.findViewById(R.id.btn_today));
        AppDriver.waitUntil(() -> visits(list).size() == 2);
        assertEquals("1 1 0 0", counters(tab));
        // The phone-visit button opens a new, editable doctor visit, shown by edit "0".
        AppDriver.tap(tab.findViewById(R.id.visit_phone));
        assertEquals("0", started(VisitDoctorDetailActivity.class).getStringExtra("edit"));

        // Row 1 is the phone visit V002, so it opens the doctor detail with VISITTYPE "1" and not
        // the visit sheet.
        click(list, 1);
        Intent call = started();
        assertEquals(VisitDoctorDetailActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("V002", call.getStringExtra("visitId"));
        assertEquals("1", call.getStringExtra("VISITTYPE"));
        assertEquals("0", call.getStringExtra("edit"));

        // Adds a second A001 visit today with contact C002 before row 0 is opened, and the sheet
        // is then expected to list two contacts.
        server.add("visits", new JSONObject().put("VISITID", "V009").put("EMPID", "E001").put("ACCOUNTID", "A001")
                .put("VISITDATE", today).put("VISITTYPE", 0).put("CONTACTID", "C002").put("STARTTIME", "09:50").put("SAVED", true));
        click(list, 0);
        VisitDetailActivity sheet = AppDriver.next(VisitDetailActivity.class);
        assertEquals("A001", sheet.getIntent().getStringExtra("accountid"));
        assertEquals(today, sheet.getIntent().getStringExtra("time"));
        final ListView contacts = (ListView) sheet.findViewById(R.id.listview);
        AppDriver.waitUntil(() -> contacts.getAdapter() != null && contacts.getCount() == 2);
        // The child count checks that both rows are laid out, not only that the adapter holds
        // them.
        assertEquals(2, contacts.getChildCount());
        assertEquals("上海市第一人民医院", AppDriver.text(sheet, R.id.accName));
        assertEquals("新品介绍", AppDriver.text(sheet, R.id.subject));
        // The sign-in label shows the date, a space and an HH:mm time.
        assertEquals(today + " 09:05", AppDriver.text(sheet, R.id.signinText));
        assertEquals("周明", ((TextView) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.doctor)).getText().toString());
    }

    @Test
    public void visitMapShowsTheCustomersAroundAndOpensTheirSheetsEditableOnlyTodayAndNearby() {
        final BaiduPageActivity map = openMap(StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD));
        Map<String, Integer> shown = markers(map);
        // markers keeps insertion order, so this checks the order in which the map added the
        // markers.
        assertEquals("[瑞金医院, 瑞金医院门诊部, 华山医院, 上海市第一人民医院]", new ArrayList<>(shown.keySet()).toString());
        // Near the fix on today, 瑞金医院 gets icon_visit_detail and opens with edit "0"; the far
        // customer gets icon_visit_edit and opens with edit "1".
        assertEquals(R.drawable.icon_visit_detail, (int) shown.get("瑞金医院"));
        assertEquals(R.drawable.icon_visit_edit, (int) shown.get("上海市第一人民医院"));
        assertEquals("面访 (" + today + ")", AppDriver.text(map, R.id.webpage_txt_title));

        Intent near = openFromMarker(map, "瑞金医院");
        assertEquals(VisitDetailActivity.class.getName(), near.getComponent().getClassName());
        assertEquals("A002", near.getStringExtra("accountid"));
        assertEquals(today, near.getStringExtra("time"));
        assertEquals("0", near.getStringExtra("edit"));
        assertEquals(LAT, near.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(LON, near.getDoubleExtra("lon", 0), 1e-9);
        Intent far = openFromMarker(map, "上海市第一人民医院");
        assertEquals("A001", far.getStringExtra("accountid"));
        assertEquals("1", far.getStringExtra("edit"));
        // Only the nearby marker carries the lat/lon extras; the far one carries none.
        assertFalse(far.hasExtra("lat"));
        // Started with edit "1", the sheet is read-only: save is hidden, and subject and sign-in
        // are disabled.
        VisitDetailActivity readOnly = AppDriver.start(VisitDetailActivity.class, far);
        assertEquals(View.GONE, readOnly.findViewById(R.id.id_common_header_right_text).getVisibility());
        assertFalse(readOnly.findViewById(R.id.subject).isEnabled());
        assertFalse(readOnly.findViewById(R.id.signin).isEnabled());

        // Tapping the title opens the date dialog; after yesterday is picked, the title format
        // changes and even the nearby customer turns to icon_visit_edit with edit "1".
        AppDriver.tap(map.findViewById(R.id.webpage_txt_title));
        pickInDatePicker(AppDriver.shownDialog(AlertDialog.class), LocalDate.now().minusDays(1));
        assertEquals(yesterday + " 拜访活动", AppDriver.text(map, R.id.webpage_txt_title));
        AppDriver.waitUntil(() -> R.drawable.icon_visit_edit == markers(map).getOrDefault("瑞金医院", 0));
        Intent before = openFromMarker(map, "瑞金医院");
        assertEquals(yesterday, before.getStringExtra("time"));
        assertEquals("1", before.getStringExtra("edit"));
    }

    @Test
    public void visitMapBeforeTheFirstFixKeepsThePickedDayForTheFix() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Cleared after login, so the map opens with no location fix.
        LocationClient.clearTestLocation();
        AppDriver.tap(main.getMainFragment().getView().findViewById(R.id.visit_location));
        final BaiduPageActivity map = AppDriver.next(BaiduPageActivity.class);
        AppDriver.tap(map.findViewById(R.id.webpage_txt_title));
        pickInDatePicker(AppDriver.shownDialog(AlertDialog.class), LocalDate.now().minusDays(1));
        // Menu item 0 starts nothing while there is no fix, which the null check that follows
        // confirms.
        menu(map, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        LocationClient.setTestLocation(LAT, LON);
        // Moves the clock 3000 ms forward so the map picks up the restored fix; the markers that
        // load must be for yesterday, the day picked before the fix.
        AppDriver.later(3000);
        AppDriver.waitUntil(() -> R.drawable.icon_visit_edit == markers(map).getOrDefault("瑞金医院", 0));
    }

    @Test
    public void aVisitAtTheCurrentLocationIsSavedAndListedForTheDay() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Menu item 0 opens the list of nearby customers: only A002 and A005, in that order.
        menu(openMap(main), 0);
        FragmentsActivity nearby = AppDriver.next(FragmentsActivity.class);
        final ListView near = ((PullToRefreshListView) nearby.findViewById(R.id.pull_refresh)).getRefreshableView();
        AppDriver.waitUntil(() -> near.getCount() == 2);
        assertEquals("瑞金医院", ((Account) near.getItemAtPosition(0)).getAccName());
        assertEquals("瑞金医院门诊部", ((Account) near.getItemAtPosition(1)).getAccName());

        click(near, 0);
        final FragmentsActivity visit = AppDriver.next(FragmentsActivity.class);
        // The visit address is filled in asynchronously, so the wait lasts until it is not empty.
        AppDriver.waitUntil(() -> AppDriver.text(visit, R.id.accName).equals("瑞金医院")
                && !AppDriver.text(visit, R.id.visitAddress).isEmpty());
        assertEquals("上海市黄浦区瑞金二路197号", AppDriver.text(visit, R.id.accAddress));
        assertEquals("上海市黄浦区瑞金二路197号", AppDriver.text(visit, R.id.visitAddress));
        // The coordinates are shown exactly as String.valueOf prints the test location.
        assertEquals(String.valueOf(LON), AppDriver.text(visit, R.id.tLon));
        assertEquals(String.valueOf(LAT), AppDriver.text(visit, R.id.tLat));
        AppDriver.type(visit, R.id.addressName, "门诊楼三层");
        AppDriver.type(visit, R.id.editNote, "与主任约定下周复访");
        AppDriver.tap(visit.findViewById(R.id.id_common_header_right_text));
        AppDriver.waitUntil(() -> "保存成功".equals(toast()));
        // Advances the looper 1 s so the finish that follows the save toast has run before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(visit.isFinishing());
        JSONObject sheet = sheet("A002", today);
        assertEquals("门诊楼三层", sheet.optString("ADDRESSNAME"));
        assertEquals("上海市黄浦区瑞金二路197号", sheet.optString("VISITADDRESSNAME"));
        assertEquals("与主任约定下周复访", sheet.optString("NOTE"));

        final ListView list = ((PullToRefreshListView) main.getMainFragment().getView().findViewById(R.id.pull_refresh)).getRefreshableView();
        AppDriver.tap(main.getMainFragment().getView().findViewById(R.id.btn_today));
        // After a return to today, the main tab lists the new visit as a third entry.
        AppDriver.waitUntil(() -> visits(list).size() == 3);
        assertTrue(visits(list).stream().anyMatch(v -> "瑞金医院".equals(v.getVisityActName())));

        // The nearby list is still alive behind the closed form, so its second customer can be
        // opened and saved as well.
        click(near, 1);
        final FragmentsActivity other = AppDriver.next(FragmentsActivity.class);
        AppDriver.waitUntil(() -> !AppDriver.text(other, R.id.visitAddress).isEmpty());
        AppDriver.tap(other.findViewById(R.id.id_common_header_right_text));
        AppDriver.waitForToast("保存成功");
        AppDriver.destroy(other);
    }

    @Test
    public void customersInRangeAreSearchedAndOpenTheirSheet() {
        // Menu item 1 opens the customers in range: four before the search, one after typing "门诊".
        menu(openMap(StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD)), 1);
        FragmentsActivity scope = AppDriver.next(FragmentsActivity.class);
        final ListView list = ((PullToRefreshListView) scope.findViewById(R.id.pull_refresh)).getRefreshableView();
        AppDriver.waitUntil(() -> list.getCount() == 4);
        AppDriver.type(scope, R.id.con_search, "门诊");
        AppDriver.waitUntil(() -> list.getCount() == 1);
        // The row is built fresh from the adapter, so the check does not depend on layout having
        // run.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("瑞金医院门诊部", ((TextView) row.findViewById(R.id.accName)).getText().toString());
        assertEquals("上海市黄浦区瑞金二路199号", ((TextView) row.findViewById(R.id.accAddress)).getText().toString());

        click(list, 0);
        Intent open = started();
        assertEquals(VisitDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A005", open.getStringExtra("accountid"));
        assertEquals(today, open.getStringExtra("time"));
    }

    @Test
    public void visitSheetSignsInAndOutAndKeepsItsSubjectAddressAndNote() {
        Intent open = openFromMarker(openMap(StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD)), "瑞金医院");
        final VisitDetailActivity sheet = AppDriver.start(VisitDetailActivity.class, open);
        AppDriver.waitUntil(() -> AppDriver.text(sheet, R.id.visitAddress).equals("上海市黄浦区瑞金二路197号"));
        assertEquals("瑞金医院", AppDriver.text(sheet, R.id.accName));

        // No sheet is stored before sign-in, and tapping sign-out first leaves its label empty.
        assertNull(sheet("A002", today));
        AppDriver.tap(sheet.findViewById(R.id.signout));
        assertEquals("", AppDriver.text(sheet, R.id.signoutText));
        AppDriver.tap(sheet.findViewById(R.id.signin));
        assertTrue(AppDriver.text(sheet, R.id.signinText).startsWith(today + " "));
        // The server record is created by sign-in, so the wait lasts until it exists and holds
        // SIGNINDATE.
        AppDriver.waitUntil(() -> sheet("A002", today) != null && !sheet("A002", today).optString("SIGNINDATE").isEmpty());
        AppDriver.tap(sheet.findViewById(R.id.signout));
        assertTrue(AppDriver.text(sheet, R.id.signoutText).startsWith(today + " "));
        AppDriver.waitUntil(() -> !sheet("A002", today).optString("SIGNOUTDATE").isEmpty());

        AppDriver.type(sheet, R.id.subject, "学术会议回访");
        AppDriver.type(sheet, R.id.editNote, "主任同意参会");
        AppDriver.tap(sheet.findViewById(R.id.id_common_header_right_text));
        AppDriver.waitUntil(() -> "保存成功".equals(toast()));
        JSONObject saved = sheet("A002", today);
        assertEquals("学术会议回访", saved.optString("SUBJECT"));
        assertEquals("上海市黄浦区瑞金二路197号", saved.optString("VISITADDRESSNAME"));
        assertEquals("主任同意参会", saved.optString("NOTE"));

        final VisitDetailActivity again = AppDriver.start(VisitDetailActivity.class, open);
        AppDriver.waitUntil(() -> AppDriver.text(again, R.id.subject).equals("学术会议回访"));
        assertEquals("主任同意参会", AppDriver.text(again, R.id.editNote));
        assertEquals("上海市黄浦区瑞金二路197号", AppDriver.text(again, R.id.visitAddress));
        // Sixteen characters are "YYYY-MM-DD HH:MM" (10 + 1 + 5), so any seconds stored on the
        // server are cut off before the label is compared.
        assertEquals(saved.optString("SIGNINDATE").substring(0, 16), AppDriver.text(again, R.id.signinText));
        assertEquals(saved.optString("SIGNOUTDATE").substring(0, 16), AppDriver.text(again, R.id.signoutText));
        // Once both times are stored, reopening the sheet disables both buttons.
        assertFalse(again.findViewById(R.id.signin).isEnabled());
        assertFalse(again.findViewById(R.id.signout).isEnabled());
    }

    // ---------------------------------------------------------------- driving the screens

    private BaiduPageActivity openMap(NewMainActivity main) {
        // The map counts as ready once at least one marker exists and the location_load indicator
        // is hidden.
        AppDriver.tap(main.getMainFragment().getView().findViewById(R.id.visit_location));
        final BaiduPageActivity map = AppDriver.next(BaiduPageActivity.class);
        AppDriver.waitUntil(() -> markers(map).size() > 0
                && map.findViewById(R.id.location_load).getVisibility() == View.GONE);
        return map;
    }

    /** Opens the map's "more" menu and taps its item. */
    private static void menu(Activity map, int item) {
        // btn_text_close opens the popup menu; item indexes the direct children of the popup's
        // content view, in order.
        AppDriver.tap(map.findViewById(R.id.btn_text_close));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Assumes the popup content is a ViewGroup whose children are the menu entries.
        AppDriver.tap(((ViewGroup) popup.getContentView()).getChildAt(item));
    }

    /** The stored visit sheet of the logged-in employee at a customer on a day, or null. */
    private JSONObject sheet(String accountId, String day) {
        // Linear scan that returns the first match; E001 is the employee whose records the tests
        // add and expect.
        for (JSONObject w : server.records("visitSheets")) {
            if ("E001".equals(w.optString("EMPID")) && accountId.equals(w.optString("ACCOUNTID")) && day.equals(w.optString("VISITDATE"))) {
                return w;
            }
        }
        return null;
    }

    private static MapView mapView(Activity map) {
        // The MapView is the first child of bmapviewLayout.
        return (MapView) ((ViewGroup) map.findViewById(R.id.bmapviewLayout)).getChildAt(0);
    }

    /** The map's markers in the order they were added: title to icon. */
    private static Map<String, Integer> markers(Activity map) {
        Map<String, Integer> shown = new LinkedHashMap<>();
        for (Marker marker : markerList(map)) {
            // If two markers share a title, the later icon replaces the value, but the key keeps
            // the position of the first marker.
            shown.put((String) field(marker, "title"), (Integer) field(field(marker, "icon"), "resourceId"));
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markerList(Activity map) {
        // Reads the private markers list of the map object behind the MapView.
        return (List<Marker>) field(mapView(map).getMap(), "markers");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // the field must be declared there.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            // Any reflection failure is raised as an AssertionError, so the test fails and is not
            // skipped.
            throw new AssertionError(e);
        }
    }

    /** Taps the customer's marker, checks its window and taps the window; returns what it starts. */
    private static Intent openFromMarker(Activity map, String name) {
        MapView mapView = mapView(map);
        Marker marker = null;
        for (Marker m : markerList(map)) {
            // Keeps the last marker whose title matches, or null if none does, which the
            // assertNotNull that follows reports with the name.
            marker = name.equals(field(m, "title")) ? m : marker;
        }
        assertNotNull(name, marker);
        // Converts the marker's geographic position to a screen point on the map surface.
        android.graphics.Point p = mapView.getMap().getProjection().toScreenLocation(marker.getPosition());
        View surface = mapView.getChildAt(0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP at the same spot makes a tap, placed 4 pixels above the projected
            // point.
            MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p.x, p.y - 4, 0);
            surface.dispatchTouchEvent(ev);
            // Each event is recycled back to the pool after it has been dispatched.
            ev.recycle();
        }
        // Lets the tap's handlers run so the info window exists before its title is read.
        AppDriver.idle();
        TextView title = (TextView) mapView.findViewById(R.id.map_title);
        assertEquals(name, title.getText().toString());
        // The info window is the MapView's last child; tapping it starts the sheet, and that
        // Intent is returned.
        AppDriver.tap(mapView.getChildAt(mapView.getChildCount() - 1));
        return started();
    }

    private static void pickInDatePicker(Dialog dialog, LocalDate day) {
        View picker = dialog.getWindow().getDecorView();
        // At most one tap on "<" is made, so the target day must be in the current month or the
        // month before, as yesterday always is.
        if (day.getMonthOfYear() != LocalDate.now().getMonthOfYear()) {
            AppDriver.tap(textView(picker, "<"));
        }
        // Day labels match by their text; textView skips disabled labels, so a greyed day of
        // another month with the same number is not chosen.
        AppDriver.tap(textView(picker, String.valueOf(day.getDayOfMonth())));
    }

    private static TextView textView(View root, String text) {
        // Depth-first, so the first enabled TextView in child order whose text matches exactly
        // wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isEnabled()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks a day of the shown week, or of the week before (which reloads a day with no visits first). */
    private static void pickDay(CollapseCalendarView calendar, LocalDate day, final ListView list) {
        // Calendar day views are tagged with their LocalDate; a missing tag means the day lies
        // outside the shown week.
        if (calendar.findViewWithTag(day) == null) {
            AppDriver.tap(calendar.findViewById(R.id.cal_prev));
            AppDriver.waitUntil(() -> list.getCount() == 0);
        }
        AppDriver.tap(calendar.findViewWithTag(day));
    }

    private static String counters(View tab) {
        String s = "";
        for (int id : new int[]{R.id.line_location_number, R.id.line_phone_number, R.id.line_wechat_number, R.id.line_message_number}) {
            // Joins the four counts with single spaces, for example "1 1 0 0".
            s += (s.isEmpty() ? "" : " ") + ((TextView) tab.findViewById(id)).getText();
        }
        return s;
    }

    private static List<VisitActInfo> visits(ListView list) {
        List<VisitActInfo> visits = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The list count includes rows that are not VisitActInfo, such as header items, and
            // these are skipped.
            if (list.getItemAtPosition(i) instanceof VisitActInfo) {
                visits.add((VisitActInfo) list.getItemAtPosition(i));
            }
        }
        return visits;
    }
}
