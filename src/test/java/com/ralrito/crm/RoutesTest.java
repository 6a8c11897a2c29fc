/*
 * Runs one parameterized Robolectric case per route path, each row pairing a path with its extras
 * in key, value order. Each case starts the stub server, logs in through StartTest.logIn, and then
 * resolves the path with ARouter's LogisticsCenter to learn whether the route is a fragment or an
 * activity. Fragment routes are navigated with the ARouterUtil.Fragment prefix and checked inside
 * their FragmentsActivity host. Activity routes are navigated directly, and the welcome screen is
 * expected to hand over to NewMainActivity. settle then waits until no thread is inside an
 * AsyncHttpRequest, and only after that are the resumed state and layout asserted.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.launcher.ARouter;
import com.loopj.android.http.AsyncHttpRequest;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.ralrito.crm.entity.MeetSubject;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.server.CrmServer;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Every route of the checked-in ARouter groups, started by its path with the extras its callers pass
 * (values from stubs/server/seed.json), after a login; activities directly, fragments through
 * FragmentsActivity as {@code fragment://} does. Each must come up resumed and laid out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Computed once when the class loads, in the default time zone, so rows with date extras use
     * the day of the run. The yyyy-MM-dd pattern is the same one StartTest uses to pick today's
     * visits from the stub records.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Six times 86400000 ms is six days before now, so WEEK_AGO through TODAY spans seven calendar
     * days counting both ends; only the weekVisit row uses it.
     */
    static final String WEEK_AGO = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 6 * 86400000L));
    /**
     * One coordinate pair reused by every row that takes lat, lon, currLat or currLon. Varargs box
     * them to Double, so with sends them through withDouble rather than withSerializable.
     */
    static final double LAT = 31.2474, LON = 121.487;

    /**
     * The {0} name pattern titles each case with its route path, so a failing case reports the
     * route it started.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> routes() {
        // Each row is a path followed by extras as key, value pairs, so the extras count must be
        // even. Each value must be a String, a Double, a Boolean or some Serializable for with to
        // accept it. The grouping comments are only for reading; the test takes the route kind
        // from the resolved route type, not from the section a row is in.
        return Arrays.asList(
                // group chat, eyaoren, web
                row("/chat/groups"),
                row("/eyaoren/login"),
                row("/eyaoren/message/information", "userId", "-2"),
                row("/web/webView", "url", "/news/Work"),
                // group ralrito: activities
                row("/ralrito/addressBook"),
                row("/ralrito/capture"),
                row("/ralrito/crm/Visitativity/accList", "accountid", "A001", "accName", "上海市第一人民医院"),
                row("/ralrito/crm/Visitativity/accountSearch", "visitTime", TODAY),
                row("/ralrito/crm/Visitativity/conList", "accountid", "A001", "visitId", "V001", "time", TODAY),
                row("/ralrito/crm/Visitativity/findList", "itemList", list(model("M001", "阿托伐他汀钙片"))),
                row("/ralrito/crm/Visitativity/helpEmpDetailList", "edit", "0", "helpEmpList", list(emp("E002", "李娜"))),
                row("/ralrito/crm/Visitativity/helpEmpList", "accountid", "A001", "visitId", "V001", "time", TODAY,
                        "empList", list(emp("E002", "李娜"))),
                row("/ralrito/crm/Visitativity/varietyList", "accountid", "A001", "visitId", "V001", "time", TODAY, "edit", "0",
                        "varietyList", list(variety("M001", "阿托伐他汀钙片"))),
                row("/ralrito/crm/Visitativity/visitDetail", "time", TODAY, "accountid", "A001", "lat", LAT, "lon", LON, "edit", "0"),
                row("/ralrito/crm/Visitativity/visitDoctorDetail", "visitId", "V001", "time", TODAY, "accountid", "A001",
                        "subject", "新品介绍", "visitAddress", "上海市虹口区海宁路100号", "VISITTYPE", "0", "edit", "0", "lon", LON, "lat", LAT),
                row("/ralrito/crm/image/uploadPicture"),
                row("/ralrito/crm/map/visit", "visitTime", TODAY, "VISITTYPE", "0"),
                row("/ralrito/crm/meeting"),
                row("/ralrito/crm/meeting/create", "__status", "find", "id", "MT001"),
                row("/ralrito/crm/meeting/meetingPlayerAdd", "__status", "add", "orgUnitId", "OU002"),
                row("/ralrito/crm/meeting/meetingSubjectAdd", "__status", "edit", "subject", subject()),
                row("/ralrito/crm/meeting/meetingSubjectList", "subjectList", list(subject()), "__status", "edit"),
                row("/ralrito/crm/promotion/promoteAccList", "accList", list(account("A001", "上海市第一人民医院"))),
                row("/ralrito/crm/promotionList"),
                row("/ralrito/crm/promotionList/create", "__status", "find", "id", "PR001"),
                row("/ralrito/fragments", "url", "/ralrito/message"),
                row("/ralrito/me/inviteExamine"),
                row("/ralrito/me/orgStructure", "orgId", "O001", "ORGUNITNAME", "上海分公司", "onclickType", "addressBook"),
                row("/ralrito/share"),
                row("/ralrito/welcome"),
                // group ralrito: fragments
                row("/ralrito/crm/account"),
                row("/ralrito/crm/contact"),
                row("/ralrito/crm/contact/accDeptList", "ACCOUNTID", "A001"),
                row("/ralrito/crm/contact/accountDetail", "ACCOUNTID", "A001", "__status", "edit"),
                row("/ralrito/crm/contact/addContact", "__status", "edit", "CONTACTID", "C001"),
                row("/ralrito/crm/contact/positionList"),
                row("/ralrito/crm/meeting/meetingPlayer"),
                row("/ralrito/crm/meeting/meetingPlayerDetailList", "__status", "find",
                        "selectEmpList", "[{\"empId\":\"E002\",\"nickName\":\"李娜\",\"orgId\":\"O001\",\"orgName\":\"上海分公司\","
                                + "\"orgUnitId\":\"OU002\",\"orgUnitName\":\"医院推广一组\",\"positionId\":\"P002\",\"positionName\":\"主管\"}]"),
                row("/ralrito/crm/promotion/allAccListList", "chooseAccList", list(account("A001", "上海市第一人民医院"))),
                row("/ralrito/crm/promotion/chooseAccListList", "chooseAccList", list(account("A001", "上海市第一人民医院"))),
                row("/ralrito/crm/promotion/searchChooseAccList", "searchChooseAccList", list(account("A002", "瑞金医院"))),
                row("/ralrito/crm/subemployee"),
                row("/ralrito/employee/detail", "employee", contact()),
                row("/ralrito/employeeList"),
                row("/ralrito/fragment/crm/visitreport/allotmentOrg", "visitId", "V001", "empId", "E001",
                        "accName", "上海市第一人民医院", "doctor", "周明", "visitDate", TODAY, "signinTime", TODAY + " 09:05:00"),
                row("/ralrito/fragment/crm/visitreport/myVisit", "headerTitle", "张伟", "empId", "E001", "visitReportType", "myVisit"),
                row("/ralrito/fragment/crm/visitreport/orgVisit", "visitReportType", "orgVisit"),
                row("/ralrito/fragment/crm/visitreport/visitReport"),
                row("/ralrito/fragment/crm/visitreport/weekVisit", "orgId", "O001", "empId", "E001", "startDate", WEEK_AGO,
                        "endDate", TODAY, "type", "0", "visitReportType", "myVisit"),
                row("/ralrito/fragment/deubg"),
                row("/ralrito/fragment/feedBack"),
                row("/ralrito/fragment/file"),
                row("/ralrito/fragment/industry/activityDetail", "code", "TR001", "headName", "活动详情", "createrId", "E001"),
                row("/ralrito/fragment/industry/activityList"),
                row("/ralrito/fragment/industry/addActivity", "code", "TR001", "headName", "编辑"),
                row("/ralrito/fragment/industry/description", "code", "", "headName", "发布"),
                row("/ralrito/fragment/me/myDetail"),
                row("/ralrito/fragment/me/mycompany/updateCompany", "CONTACTID", "T001"),
                row("/ralrito/fragment/me/questionnaireList"),
                row("/ralrito/fragment/setting"),
                row("/ralrito/fragment/setting/updatepasswd"),
                row("/ralrito/fragment/switchCompany"),
                row("/ralrito/fragment/takePicture", "visitId", "V001", "time", TODAY),
                row("/ralrito/fragment/visit/accSearch", "visitTime", TODAY, "VISITTYPE", "0"),
                row("/ralrito/fragment/visit/currLocationVisit", "lon", LON, "lat", LAT, "visitTime", TODAY, "accountId", "A001"),
                row("/ralrito/fragment/visit/nearAddress", "lon", LON, "lat", LAT, "visitTime", TODAY),
                row("/ralrito/fragment/visit/scopeAccList", "visitTime", TODAY, "VISITTYPE", "0", "lon", LON, "lat", LAT,
                        "currLon", LON, "currLat", LAT),
                row("/ralrito/fragment/visit/visitAddress", "lon", LON, "lat", LAT, "visitAddress", "上海市虹口区海宁路100号"),
                row("/ralrito/fragment/visit/visitdoctor/helpEmpList", "helpEmpList", list(emp("E002", "李娜"))),
                row("/ralrito/fragment/visit/visitdoctor/varietyList", "varietyList", list(variety("M001", "阿托伐他汀钙片"))),
                row("/ralrito/fragment/visit/visitdoctor/visitDoctorDetail", "visitId", "V001", "time", TODAY, "accountid", "A001",
                        "VISITTYPE", "0", "empId", "E001", "visitReportType", "myVisit", "visitDate", TODAY,
                        "signinTime", TODAY + " 09:05:00"),
                row("/ralrito/message"));
    }

    /**
     * Used both to resolve the route type and, for fragment routes, appended after the fragment
     * prefix.
     */
    private final String path;
    /**
     * Alternating keys and values as built by row; it is empty, not null, when a row names only a
     * path.
     */
    private final Object[] extras;
    /**
     * A new server is started before each row and stopped after it, so no running server carries
     * over from one row into the next.
     */
    private CrmServer server;

    /**
     * The runner passes the two elements of each row in order: the path, then the extras array.
     */
    public RoutesTest(String path, Object[] extras) {
        this.path = path;
        this.extras = extras;
    }

    @Before
    public void setUp() {
        // Started before the test body, because the login inside the test talks to this server.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so a failed row still stops its server.
        server.stop();
    }

    @Test
    public void routeStartsAndShows() {
        // Every route is started as a logged-in user would reach it; the main activity this
        // returns is not used here.
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // build only carries the path. completion fills in the route's type and destination class
        // from the route tables ARouter has loaded.
        Postcard route = ARouter.getInstance().build(path);
        LogisticsCenter.completion(route);
        // The expected order is: host started, requests settled, host shown, then the hosted
        // fragment must be exactly the class the route resolved to and must have a laid-out view.
        if (route.getType() == RouteType.FRAGMENT) {
            // The extras go on the prefixed postcard; route itself serves only for the lookup.
            with(ARouterUtil.build(ARouterUtil.Fragment + path), extras).navigation();
            FragmentsActivity host = AppDriver.next(FragmentsActivity.class);
            settle();
            assertShowing(host);
            Fragment fragment = host.getMainFragment();
            // Comparing classes shows that the prefix reached this path's own fragment and not
            // some default page.
            assertEquals(route.getDestination(), fragment.getClass());
            // isLaidOut shows that a layout pass ran on the fragment's view after the replies were
            // settled.
            assertTrue(fragment.isAdded() && fragment.isVisible() && fragment.getView().isLaidOut());
        } else {
            // Any route that is not a fragment must be an activity, so a provider path in the
            // tables would fail here.
            assertEquals(RouteType.ACTIVITY, route.getType());
            with(ARouterUtil.build(path), extras).navigation();
            // asSubclass makes the awaited type the route's own destination, and it throws
            // ClassCastException if that destination is not an Activity.
            Activity shown = AppDriver.next(route.getDestination().asSubclass(Activity.class));
            if (shown instanceof WelcomeActivity) {
                // the start screen hands the logged-in user on to the main screen and closes
                assertTrue(shown.isFinishing());
                // From here on the checks apply to the main screen, because the welcome activity
                // is already finishing.
                shown = AppDriver.next(NewMainActivity.class);
            }
            // Settling waits until the final screen is known, so the requests of that screen are
            // the ones awaited.
            settle();
            assertShowing(shown);
        }
    }

    private static void assertShowing(Activity activity) {
        // Resumed and not finishing rules out a screen that closed itself, for example on extras
        // it rejects.
        assertTrue(activity.isResumed());
        assertFalse(activity.isFinishing());
        // The first child of android.R.id.content is the screen's own root view, and it must have
        // a nonzero height after layout.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content.isLaidOut() && content.getHeight() > 0);
    }

    /** Lets the screen's requests come back and their replies land (a crash there fails the row). */
    private static void settle() {
        // Loops because idling can run reply handlers that start further requests. It exits only
        // when no request thread is found after an idle pass.
        do {
            AppDriver.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !requestRunning();
                }
            });
            // Runs the queued main-thread work, which is where the replies reach the screen's
            // views.
            AppDriver.idle();
        } while (requestRunning());
    }

    private static boolean requestRunning() {
        // Finds in-flight HTTP by looking for an AsyncHttpRequest frame on the stack of any live
        // thread, so no hook into the client is needed. A request counts as running only while
        // some thread is executing inside that class.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(AsyncHttpRequest.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds the extras as the callers do: withString, withDouble, withBoolean, withSerializable. */
    private static Postcard with(Postcard postcard, Object[] extras) {
        // Steps two at a time. For example, the extras lat, LAT give i = 0 with key lat and a
        // Double value, so withDouble is chosen; i = 2 then reads the next key.
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) {
                postcard.withString(key, (String) value);
            } else if (value instanceof Double) {
                postcard.withDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                postcard.withBoolean(key, (Boolean) value);
            } else {
                // Everything else goes here, such as the ArrayList rows and the Contact. An
                // Integer would also go as Serializable, not through withInt, and a
                // non-Serializable value throws ClassCastException.
                postcard.withSerializable(key, (Serializable) value);
            }
        }
        return postcard;
    }

    private static Object[] row(String path, Object... extras) {
        // The two elements match the constructor's parameters; a row with no extras gets an empty
        // varargs array.
        return new Object[]{path, extras};
    }

    private static <T> ArrayList<T> list(T item) {
        // A one-element ArrayList; ArrayList is Serializable, which lets these lists pass through
        // withSerializable.
        ArrayList<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private static Model model(String id, String name) {
        // Only the id and the name are set; every other field keeps its default.
        Model model = new Model();
        model.setObjId(id);
        model.setObjName(name);
        return model;
    }

    private static HelpEmpInfo emp(String id, String name) {
        // Sets the org unit and the position as well as the id and the name.
        HelpEmpInfo emp = new HelpEmpInfo();
        emp.setEmpId(id);
        emp.setEmpName(name);
        emp.setOrgUnitName("医院推广一组");
        emp.setPositionName("主管");
        return emp;
    }

    private static VarietyInfo variety(String id, String name) {
        VarietyInfo variety = new VarietyInfo();
        variety.setMatId(id);
        variety.setMatName(name);
        return variety;
    }

    private static Account account(String id, String name) {
        Account account = new Account();
        account.setAccId(id);
        account.setAccName(name);
        return account;
    }

    private static MeetSubject subject() {
        // One subject holding one variety, used both on its own and inside subjectList.
        MeetSubject subject = new MeetSubject();
        subject.setId("TP001");
        subject.setTitle("阿托伐他汀推广进度");
        subject.setNote("各医院进药情况");
        subject.setVarietyInfoList(list(variety("M001", "阿托伐他汀钙片")));
        return subject;
    }

    private static Contact contact() {
        // Uses the same ids, E002, O001, OU002 and P002, as the emp rows and the selectEmpList
        // JSON, so one employee looks the same across all rows.
        Contact contact = new Contact();
        contact.setId("E002");
        contact.setEmpId("E002");
        contact.setHxUser("E002");
        contact.setNickName("李娜");
        contact.setOrgId("O001");
        contact.setOrgName("上海分公司");
        contact.setOrgUnitId("OU002");
        contact.setOrgUnitName("医院推广一组");
        contact.setPositionId("P002");
        contact.setPositionName("主管");
        contact.setPhone("13800000002");
        contact.setWechat("lina_kr");
        return contact;
    }
}
