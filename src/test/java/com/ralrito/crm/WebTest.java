/*
 * Robolectric tests that run the app's web page host, image viewer, older main screen, schedule,
 * weekly plan, fragment host and search screen against a local server started before each test and
 * stopped after it. Each test logs in through StartTest when its screen needs a user, opens the
 * screen through AppDriver, routing or a controller, then acts on views and checks visible text,
 * started intents, loaded URLs and the records the server kept. Web tests reach the page's bridge
 * only through its WebViewClient, so `send` stands in for the page's script following a link. Most
 * waits poll with AppDriver.waitUntil, because loading and uploads finish asynchronously.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.core.lib.activity.component.SearchActivity;
import com.android.core.lib.config.Command;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshWebView;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.ImagesPageActivity;
import com.ralrito.crm.activity.LoginActivity;
import com.ralrito.crm.activity.MainActivity;
import com.ralrito.crm.activity.ScheduleActivity;
import com.ralrito.crm.activity.WeeklyPlanActivity;
import com.ralrito.crm.amap.BaiduPageActivity;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.dialog.LoadingDialog;
import com.ralrito.crm.fragment.main.me.setting.SettingFragment;
import com.ralrito.crm.fragment.main.me.setting.UpdatePasswdFragment;
import com.ralrito.crm.image.SelectActivity;
import com.ralrito.crm.image.ZoomImage;
import com.ralrito.crm.selectDataTime.DateSlider;
import com.ralrito.crm.server.CrmServer;
import com.ralrito.crm.t3.SweetAlertDialog;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.SystemUtil;
import com.ralrito.crm.util.UploadPictureListener;
import com.ralrito.crm.util.UploadPictureUtil;
import com.ralrito.crm.util.UrlUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import cn.sharesdk.framework.ShareSDK;

import static com.ralrito.crm.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web page host and its bridge, the image viewer, the older main screen, schedule, weekly plan, the fragment host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest {
    /**
     * Fresh per test, so records, files and request counts start from the server's own seed data
     * each time.
     */
    private CrmServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start a new one.
        server.stop();
    }

    @Test
    public void webPageLoadsTheSignedAddressWithItsTokenAndGoesBackThroughItsHistory() {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Routing an h5 address opens the web page host, which builds the full signed address from
        // the path.
        ARouterUtil.build("h5:///activity/weekly").navigation();
        PageChildActivity page = AppDriver.next(PageChildActivity.class);
        WebView web = web(page);
        String url = shadowOf(web).getLastLoadedUrl();
        String token = AppContext.getInstance().getToken();
        // The device id, token and timestamp parameters must appear in this exact order right
        // after the path, before the signature.
        assertTrue(url, url.startsWith(server.url() + "/activity/weekly?__deviceid__=" + SystemUtil.getDeviceId(page)
                + "&__token__=" + token + "&__timestamp__="));
        // Thirteen digits matches a millisecond epoch timestamp.
        assertTrue(UrlUtil.getUrlParam(url, "__timestamp__").matches("\\d{13}"));
        // The signature is recomputed over everything before "&__sign__=", so the sign parameter
        // has to be the last one for this split to hold.
        assertEquals(UrlUtil.getApiSign(UrlUtil.url2map(url.substring(0, url.indexOf("&__sign__=")))), UrlUtil.getUrlParam(url, "__sign__"));
        // The token is also handed to the page as a cookie for the loaded address.
        assertEquals("HOW_TO_NEXT_TOKEN=" + token, CookieManager.getInstance().getCookie(url));

        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "周报");
        // A second title that is just host and path is expected to leave the earlier "周报" in
        // place.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, server.url().replace("http://", "") + "/activity/weekly");
        assertEquals("周报", AppDriver.text(page, R.id.webpage_txt_title));

        View timeout = page.findViewById(R.id.network_timeout);
        // A timeout error swaps in the bundled error page and shows the timeout overlay.
        client(web).onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", url);
        assertEquals("file:///android_asset/error_404.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, timeout.getVisibility());
        AppDriver.tap(timeout);
        // Tapping the overlay hides it and reloads only after a delay, hence the 200 ms advance
        // before checking the signed address again.
        AppDriver.later(200);
        assertEquals(View.GONE, timeout.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "/activity/weekly?__deviceid__="));

        // With two history entries the first back can go back in the page, so it calls goBack once
        // and the page stays open; after that there is no history left and the second back
        // finishes the page.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(server.url() + "/activity/weeklyDetail");
        AppDriver.tap(page.findViewById(R.id.webpage_layout_back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        AppDriver.tap(page.findViewById(R.id.webpage_layout_back));
        assertTrue(page.isFinishing());
    }

    @Test
    public void bridgeCommandsReachTheirActions() throws Exception {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Started directly with a relative "url" extra instead of routing, so the bridge tests do
        // not depend on the router.
        PageChildActivity page = AppDriver.start(PageChildActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageChildActivity.class).putExtra("url", "/activity/list"));
        WebView web = web(page);

        send(web, "eycs://show_loading");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        send(web, "eycs://hide_loading");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The url parameter arrives percent-encoded and must be decoded before it goes into the
        // new page's extra: "%2Factivity%2Fdetail%3Fid%3D7" becomes "/activity/detail?id=7".
        send(web, "eycs://open_page?url=%2Factivity%2Fdetail%3Fid%3D7");
        assertEquals("/activity/detail?id=7", AppDriver.started(PageChildActivity.class).getStringExtra("url"));
        // A plain address on the app's own server also opens a new page rather than loading in
        // place; compare the outside address near the end, which stays in this WebView.
        send(web, server.url() + "/activity/other");
        assertEquals(server.url() + "/activity/other", AppDriver.started(PageChildActivity.class).getStringExtra("url"));
        send(web, "tel:13800000002");
        Intent call = AppDriver.started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        // The comma-joined image list and the other parameters are passed to the viewer as string
        // extras, indexPage included, still as "2".
        send(web, "eycs://show_images?images=" + server.url() + "/upload/img/a," + server.url() + "/upload/img/b&indexPage=2&visitId=V001&usrmaterialId=F001");
        Intent images = AppDriver.started(ImagesPageActivity.class);
        assertEquals(server.url() + "/upload/img/a," + server.url() + "/upload/img/b", images.getStringExtra("images"));
        assertEquals("2", images.getStringExtra("indexPage"));
        assertEquals("V001", images.getStringExtra("visitId"));
        // Nothing else was started besides the viewer taken above.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        send(web, "eycs://chatTo?userId=E002&hx_n=%E6%9D%8E%E5%A8%9C");
        Intent chat = AppDriver.started(ChatActivity.class);
        assertEquals(1, chat.getIntExtra("chatType", 0));
        assertEquals("E002", chat.getStringExtra("userId"));
        assertEquals("李娜", chat.getStringExtra("hx_n"));

        send(web, "eycs://open_track_map?empId=E002&trackDate=2024-03-05&type=1");
        Intent map = AppDriver.started(BaiduPageActivity.class);
        assertEquals("E002", map.getStringExtra("empId"));
        // The bridge's trackDate parameter is handed to the map screen under the name "visitTime".
        assertEquals("2024-03-05", map.getStringExtra("visitTime"));

        send(web, "eycs://set_datepicker?cb=pickDate");
        DatePickerDialog picker = AppDriver.shownDialog(DatePickerDialog.class);
        // DatePicker months are zero-based, so month 2 is March and the callback gets
        // "2024-03-05".
        picker.updateDate(2024, 2, 5);
        AppDriver.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("javascript:pickDate('2024-03-05')", shadowOf(web).getLastLoadedUrl());

        send(web, "eycs://share?url=http%3A%2F%2Fexample.org%2Fa&title=%E6%A0%87%E9%A2%98&text=%E5%86%85%E5%AE%B9");
        // The first item of the share chooser is expected to share to the "Wechat" platform; the
        // last recorded share is the one just made.
        shadowOf(AppDriver.shownDialog(AlertDialog.class)).clickOnItem(0);
        ShareSDK.Shared shared = ShareSDK.getShared().get(ShareSDK.getShared().size() - 1);
        assertEquals("Wechat", shared.platform);
        assertEquals("http://example.org/a", shared.params.getUrl());
        assertEquals("标题", shared.params.getTitle());
        assertEquals("内容", shared.params.getText());

        send(web, "eycs://set_showalert?title=%E6%8F%90%E7%A4%BA&content=%E7%A1%AE%E5%AE%9A%E5%88%A0%E9%99%A4&type=3&cb=doDelete");
        Dialog alert = AppDriver.shownDialog(SweetAlertDialog.class);
        assertTrue(alert instanceof SweetAlertDialog);
        // The alert shows its content text in the title view; the title parameter is not what is
        // checked here.
        assertEquals("确定删除", ((TextView) alert.findViewById(R.id.widgets_sweet_title)).getText().toString());
        AppDriver.tap(alert.findViewById(R.id.widgets_sweet_confirm));
        // Confirming runs the callback named by cb with no arguments and closes the alert.
        assertEquals("javascript:doDelete()", shadowOf(web).getLastLoadedUrl());
        assertFalse(alert.isShowing());
        // With an empty title the content still shows, in the same title view.
        send(web, "eycs://set_showalert?title=&content=%E5%B7%B2%E4%BF%9D%E5%AD%98");
        assertEquals("已保存", ((TextView) AppDriver.shownDialog(SweetAlertDialog.class).findViewById(R.id.widgets_sweet_title)).getText().toString());

        send(web, "eycs://set_custom_button?t=add&cb=addItem");
        // t=add shows "添加" on the header button, and tapping the header area then runs the cb
        // function through eval.
        assertEquals("添加", AppDriver.text(page, R.id.btn_text_close));
        AppDriver.tap(page.findViewById(R.id.webpage_layout_reload));
        assertEquals("javascript:eval('addItem();');", shadowOf(web).getLastLoadedUrl());

        // Taken before the command so the check compares a change of exactly one reload, whatever
        // reloads came earlier.
        int reloads = shadowOf(web).getReloadInvocations();
        send(web, "eycs://reload");
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        send(web, "eycs://camera?cb=onPhoto");
        // Drives the whole camera round trip; the page then uploads the picture and calls onPhoto
        // with the stored name.
        answerCamera(page, picture(24, 12));
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl().startsWith("javascript:onPhoto('IMG");
            }
        });
        // The stored name is cut out of the callback URL as "IMG" plus digits, then looked up on
        // the server to prove the upload reached it.
        String uploaded = shadowOf(web).getLastLoadedUrl().replaceAll(".*'(IMG\\d+)'.*", "$1");
        assertNotNull(server.file(uploaded));
        send(web, "eycs://uploadImage?cb=onPick");
        // The upload command opens the same selection screen, but asking for the gallery.
        Intent gallery = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SelectActivity.TYPE_GALLERY, gallery.getStringExtra(SelectActivity.EXTRA_TYPE));

        send(web, "eycs://triggerBack");
        assertTrue(page.isFinishing());
        // The trailing "?" with no parameters must still be read as a logout that clears the
        // current user and opens login.
        send(web, "eycs://logout?");
        assertNull(AppContext.getInstance().getCurrentUser());
        AppDriver.started(LoginActivity.class);
        // An outside address is not opened as a new page; the page loads it in this WebView.
        send(web, "http://example.org/news");
        assertEquals("http://example.org/news", shadowOf(web).getLastLoadedUrl());
        send(web, "eycs://setTitle?title=news");
        // The test expects this setTitle command not to put "news" in the header.
        assertFalse("news".equals(AppDriver.text(page, R.id.webpage_txt_title)));
    }

    @Test
    public void imageViewerShowsTheServersPicturesPostsTheReadingTimesOnCloseAndKeepsThePictures() throws Exception {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        String[] names = {"page1", "page2", "page3", "page4", "page5"};
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Picture widths are 20 to 24, one per page, so the shown widths below tell which
            // pages the pager holds.
            upload(names[i], picture(20 + i, 10));
            images.append(i == 0 ? "" : ",").append(server.url()).append("/upload/img/").append(names[i]);
        }
        // Baseline count so only the record posted by this viewer is read later.
        int records = server.records("readRecords").size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesPageActivity.class).putExtra("images", images.toString())
                .putExtra("indexPage", "2").putExtra("visitId", "V001").putExtra("usrmaterialId", "F001");
        ActivityController<ImagesPageActivity> controller = openViewer(intent);
        ImagesPageActivity viewer = controller.get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        // indexPage is one-based: "2" selects pager item 1 and the counter reads "2/5".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/5", AppDriver.text(viewer, R.id.page_offest));
        // Item 1 and its neighbours are pages 1 to 3, widths 20, 21 and 22.
        assertEquals(java.util.Arrays.asList(20, 21, 22), shownWidths(pager));

        pager.setCurrentItem(2);
        assertEquals("3/5", AppDriver.text(viewer, R.id.page_offest));
        // a swipe on before page 5 has come in: the pager shows it once it is in
        pager.setCurrentItem(3);
        // Current item 3 is page 4, so its neighbours give widths 22, 23 and 24 once page 5's
        // picture is in.
        AppDriver.waitUntil(() -> shownWidths(pager).equals(java.util.Arrays.asList(22, 23, 24)));
        AppDriver.tap(viewer.findViewById(R.id.webpage_layout_back));
        assertTrue(viewer.isFinishing());
        // The reading times are posted only as the viewer is taken down, so the wait for the new
        // record starts after destroy.
        controller.pause().stop().destroy();
        final int before = records;
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records("readRecords").size() > before;
            }
        });
        // Index `records` is the first record added after the baseline.
        JSONObject read = server.records("readRecords").get(records);
        assertEquals("V001", read.getString("VISITID"));
        assertEquals("F001", read.getString("USRMATERIALID"));
        assertEquals("E001", read.getString("EMPID"));
        // One "page^seconds^time" entry per page viewed, comma-joined in page order; the viewer
        // was on pages 2, 3 and 4.
        assertTrue(read.getString("DATA"), read.getString("DATA").matches("2\\^[\\d.]+\\^[-\\d: ]+,3\\^[\\d.]+\\^[-\\d: ]+,4\\^[\\d.]+\\^[-\\d: ]+"));

        // Request count before reopening; an unchanged count after the pictures show means they
        // came from what the app kept, not the network.
        int requests = server.requests();
        // Without indexPage the viewer starts at item 0, so only page 1 and its single neighbour
        // are held: widths 20 and 21.
        intent.removeExtra("indexPage");
        controller = openViewer(intent);
        ViewPager again = (ViewPager) controller.get().findViewById(R.id.viewpager);
        assertEquals(0, again.getCurrentItem());
        assertEquals(java.util.Arrays.asList(20, 21), shownWidths(again));
        assertEquals(requests, server.requests());
        again.setCurrentItem(1);
        controller.pause().stop().destroy();
        // The second viewer saw pages 1 and 2, so its record lists exactly those two.
        AppDriver.waitUntil(() -> server.records("readRecords").size() > records + 1);
        read = server.records("readRecords").get(records + 1);
        assertTrue(read.getString("DATA"), read.getString("DATA").matches("1\\^[\\d.]+\\^[-\\d: ]+,2\\^[\\d.]+\\^[-\\d: ]+"));
    }

    /** Opens the image viewer and waits until its pictures are in. */
    private static ActivityController<ImagesPageActivity> openViewer(Intent intent) {
        // setup runs create, start and resume, so the views exist before the wait.
        ActivityController<ImagesPageActivity> controller = Robolectric.buildActivity(ImagesPageActivity.class, intent).setup();
        final ImagesPageActivity viewer = controller.get();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The loading view is hidden once the pictures are in; checking visibility avoids
                // depending on each picture's callback.
                return viewer.findViewById(R.id.loading).getVisibility() == View.GONE;
            }
        });
        return controller;
    }

    @Test
    public void olderMainScreenShowsEachPagesDataAndExitsOnTheSecondBack() throws Exception {
        // Adds a copy of the second seeded employee as E099 with an empty nickname; the contacts
        // count below includes it.
        server.add("employees", new JSONObject(server.records("employees").get(1).toString()).put("EMPID", "E099").put("NICKNAME", ""));
        // Clears the Wi-Fi network info before the screen starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        final MainActivity main = AppDriver.start(MainActivity.class, null);
        JSONObject n = server.records("notices").get(0);
        // Each header counter is the sum of several notice fields; missing fields count as 0
        // because optInt returns 0 for them.
        final String work = sum(n, "applynumb", "applynumb1", "noAcconumb", "noAcconumb1", "costApplyCount", "costNotBillCount", "costBillCount") + " 个工作";
        final String task = sum(n, "aptanumb", "aptanumb1") + " 个任务";
        final String notice = sum(n, "appnum", "appnum1", "advnum", "advnum1", "newsnum", "newsnum1") + " 个通知";
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return work.equals(AppDriver.text(main, R.id.work)) && task.equals(AppDriver.text(main, R.id.task))
                        && notice.equals(AppDriver.text(main, R.id.notice));
            }
        });
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_rg_tab);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        tabs.check(R.id.main_rb_add);
        // The tab buttons map to pager items: the add tab to 1 and the user tab to 3.
        assertEquals(1, pager.getCurrentItem());
        final ListView orgs = (ListView) main.findViewById(R.id.orglistview);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return orgs.getCount() == 2 && "上海分公司".equals(((TextView) row(orgs, 0).findViewById(R.id.name)).getText().toString());
            }
        });
        // The search bar sits in a header inside the contacts list, so two parents up is the list
        // itself.
        final ListView contacts = (ListView) main.findViewById(R.id.search_bar).getParent().getParent();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.getCount() == 1 + 5; // the header and T001's five colleagues, E099 among them
            }
        });
        tabs.check(R.id.main_rb_user);
        assertEquals(3, pager.getCurrentItem());
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "张伟".equals(AppDriver.text(main, R.id.pages_user_nickname));
            }
        });
        assertEquals("康瑞医药", AppDriver.text(main, R.id.pages_user_tenant));

        tabs.check(R.id.main_rb_activity);
        ListView crm = crmList(main);
        List<String> titles = new ArrayList<>();
        // Starts at 1 to skip the list's header row.
        for (int i = 1; i < crm.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(crm, i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList("拜访", "日程", "周报", "业绩查询"), titles);

        main.onBackPressed();
        // The first back only shows a toast and keeps the screen; the second back within the
        // prompt finishes it.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void crmPageLinkOpensTheScheduleWithItsMonthCalendarAndMenu() {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        MainActivity main = AppDriver.start(MainActivity.class, null);
        ((RadioGroup) main.findViewById(R.id.main_rg_tab)).check(R.id.main_rb_activity);
        // Row 2 counts the header row, so it is the second entry, "日程".
        AppDriver.tap(AppDriver.shownRow(crmList(main), 2));
        ScheduleActivity schedule = AppDriver.next(ScheduleActivity.class);
        Calendar now = Calendar.getInstance();
        assertEquals(new SimpleDateFormat("yyyy-MM").format(now.getTime()), AppDriver.text(schedule, R.id.tv_date));
        ViewPager months = (ViewPager) schedule.findViewById(R.id.cal_view_pager);
        months.setCurrentItem(months.getCurrentItem() + 1);
        Calendar next = Calendar.getInstance();
        // Moves to the first day before adding a month, so the result is the first of next month;
        // Calendar rolls December into January of the next year, which the yyyy-MM label must
        // follow.
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM").format(next.getTime()), AppDriver.text(schedule, R.id.tv_date));
        months.setCurrentItem(months.getCurrentItem() - 1);
        // Lets the pager settle back on the current month before its day cell is looked up.
        AppDriver.idle();
        // dayCell takes a one-based month, hence MONTH + 1.
        AppDriver.tap(dayCell(schedule, now.get(Calendar.MONTH) + 1, "15"));

        // One expected page per menu item; the null entry is the item that opens the map screen
        // instead of a page.
        String[] pages = {"/activity/managerSchedule", null, "/activity/helpActivityList?time=EY.H5.getActivityVisitTime()", "/activity/promActivityGroup"};
        for (int i = 0; i < pages.length; i++) {
            AppDriver.tap(schedule.findViewById(R.id.id_schedule_header_right));
            CustomListDialog menu = AppDriver.shownDialog(CustomListDialog.class);
            ListView items = (ListView) menu.findViewById(R.id.widgets_dialog_list);
            AppDriver.click(items, i);
            assertFalse(menu.isShowing());
            if (pages[i] == null) {
                // The map gets the tapped day as year, unpadded month and 15: for March the extra
                // ends in "-3-15".
                assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-15",
                        AppDriver.started(BaiduPageActivity.class).getStringExtra("visitTime"));
            } else {
                assertEquals(pages[i], AppDriver.started(PageChildActivity.class).getStringExtra("url"));
            }
        }
    }

    @Test
    public void weeklyPlanShowsThePlanItsCodeAsksForInItsTableWithItsSliders() {
        // A different seeded user, whose plan data fills the table below.
        StartTest.logIn("13800000007", StartTest.PASSWORD);
        final WeeklyPlanActivity plan = AppDriver.start(WeeklyPlanActivity.class, null);
        final ListView list = ((PullToRefreshListView) plan.findViewById(R.id.pull_refresh)).getRefreshableView();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four adapter items: the header plus three plan entries.
                return list.getAdapter().getCount() == 4;
            }
        });
        List<String> rows = new ArrayList<>();
        for (int p = 1; p < list.getAdapter().getCount(); p++) {
            // Each plan item renders as a table; each cell is a group whose first child holds the
            // text.
            TableLayout table = (TableLayout) list.getAdapter().getView(p, null, list);
            for (int i = 0; i < table.getChildCount(); i++) {
                TableRow row = (TableRow) table.getChildAt(i);
                StringBuilder cells = new StringBuilder();
                for (int j = 0; j < row.getChildCount(); j++) {
                    cells.append(j == 0 ? "" : " ").append(((TextView) ((ViewGroup) row.getChildAt(j)).getChildAt(0)).getText());
                }
                rows.add(cells.toString());
            }
        }
        assertEquals(java.util.Arrays.asList("2017-03-27 09:30 苏州市立医院", "2017-03-29 14:00 苏州大学附属第一医院",
                "2017-03-31 10:00 苏州市立医院"), rows);
        PullToRefreshListView pull = (PullToRefreshListView) plan.findViewById(R.id.pull_refresh);
        // A pull of -300 starts a refresh; the wait ends when the pull view's child at index 2 is
        // gone.
        AppDriver.pull(pull, -300);
        AppDriver.waitUntil(() -> pull.getChildAt(2).getVisibility() == View.GONE);

        AppDriver.tap(plan.findViewById(R.id.timeSelectButton));
        Dialog slider = AppDriver.shownDialog(DateSlider.class);
        ((android.widget.NumberPicker) slider.findViewById(R.id.cal_slider_hour)).setValue(10);
        ((android.widget.NumberPicker) slider.findViewById(R.id.cal_slider_minute)).setValue(2);
        AppDriver.tap(slider.findViewById(R.id.cal_slider_set));
        // The hour picker set to 10 and the minute picker set to 2 are expected to read back as
        // "10:30"; %n is the platform line separator.
        assertEquals(String.format("The chosen time:%n10:30"), AppDriver.text(plan, R.id.selectedDateLabel));
        AppDriver.tap(plan.findViewById(R.id.defaultDateLimitSelectButton));
        slider = AppDriver.shownDialog(DateSlider.class);
        Calendar day = Calendar.getInstance();
        // Three days ahead, so the date picker is moved to a day that is not today.
        day.add(Calendar.DAY_OF_MONTH, 3);
        ((android.widget.DatePicker) slider.findViewById(R.id.cal_slider_date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AppDriver.tap(slider.findViewById(R.id.cal_slider_set));
        // %te is the unpadded day, %tB the full month name and %tY the year, all in the default
        // locale.
        assertEquals(String.format("The chosen date:%n%te. %tB %tY", day, day, day), AppDriver.text(plan, R.id.selectedDateLabel));
    }

    @Test
    public void fragmentHostGoesBackToTheFragmentBelowAndSendsResultsToTheTopOne() {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Routing a fragment address opens the host with the settings fragment as its main
        // fragment.
        ARouterUtil.build("fragment:///ralrito/fragment/setting").navigation();
        FragmentsActivity host = AppDriver.next(FragmentsActivity.class);
        Fragment settings = host.getMainFragment();
        assertTrue(settings instanceof SettingFragment);
        ListView rows = (ListView) settings.getView().findViewById(R.id.listview);
        // Round 0 goes back with the system back, round 1 with the header's return button; both
        // must return to the same settings instance without closing the host.
        for (int round = 0; round < 2; round++) {
            AppDriver.click(rows, 0);
            Fragment pushed = host.getMainFragment();
            assertTrue(pushed instanceof UpdatePasswdFragment);
            assertTrue(pushed.isVisible());
            assertFalse(settings.isVisible());
            if (round == 0) {
                host.onBackPressed();
            } else {
                AppDriver.tap(pushed.getView().findViewById(R.id.id_common_header_left_return));
            }
            AppDriver.idle();
            assertTrue(settings.isVisible());
            assertSame(settings, host.getMainFragment());
            assertFalse(host.isFinishing());
        }
        // With only the settings fragment left, back finishes the host.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void searchReturnsItsQuery() {
        // No login: the search screen works without a user.
        SearchActivity search = AppDriver.start(SearchActivity.class, null);
        TextView go = (TextView) search.findViewById(R.id.search_text);
        ((EditText) search.findViewById(R.id.searchview)).setText("瑞金");
        assertEquals(View.VISIBLE, go.getVisibility());
        // The search button appears as soon as there is text, quoting the query.
        assertEquals("搜索：“瑞金”", go.getText().toString());
        AppDriver.tap(go);
        assertTrue(search.isFinishing());
        // The query goes back as the activity result under "query" with the search result code.
        assertEquals(Command.ACTIVITY_RESULT_SEARCH, shadowOf(search).getResultCode());
        assertEquals("瑞金", shadowOf(search).getResultIntent().getStringExtra("query"));
    }

    // ---------------------------------------------------------------- helpers

    private static WebView web(Activity page) {
        // The page's WebView sits inside the pull-to-refresh wrapper.
        return ((PullToRefreshWebView) page.findViewById(R.id.webpage_webview)).getRefreshableView();
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** The page's script follows a link: the WebView asks the page's client first. */
    private static void send(WebView web, String url) {
        // Every address sent here must be handled by the page's client, outside addresses
        // included; idling runs the work the command posted.
        assertTrue(client(web).shouldOverrideUrlLoading(web, url));
        AppDriver.idle();
    }

    private static File picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One opaque color fills the bitmap, so the PNG always has real pixels of the given size.
        bitmap.eraseColor(0xFF3366CC);
        // Written to the app's cache directory, where the app can read it back.
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Puts a picture on the server under the name, through the app's own upload. */
    private void upload(final String name, File picture) {
        // The listener does nothing; completion is detected by polling the server for the file
        // instead.
        UploadPictureUtil.uploadImage(RuntimeEnvironment.getApplication(), name, picture.getPath(), new UploadPictureListener() {
            @Override
            public void callBack(JSONObject json) {
            }
        });
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.file(name) != null;
            }
        });
    }

    /** SelectActivity opens for the page, asks the camera, which writes the picture; the result goes back to the page. */
    private static void answerCamera(Activity page, File picture) throws Exception {
        // The page asked for a camera picture through the selection screen; that request is the
        // one answered here.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SelectActivity.TYPE_CAMERA, request.intent.getStringExtra(SelectActivity.EXTRA_TYPE));
        // Takes the started intent off the queue so later checks see only newer starts.
        AppDriver.started(SelectActivity.class);
        SelectActivity select = AppDriver.start(SelectActivity.class, request.intent);
        Intent ask = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.getAction());
        // The camera writes to the address the capture intent named, so the picture is copied
        // there before the capture result is delivered.
        try (OutputStream out = select.getContentResolver().openOutputStream((Uri) ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(java.nio.file.Files.readAllBytes(picture.toPath()));
        }
        shadowOf(select).receiveResult(ask, Activity.RESULT_OK, null);
        // The selection screen's result is then handed to the page as the answer to its original
        // request.
        shadowOf(page).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        AppDriver.idle();
    }

    /** The widths of the pictures the pager's pages show. */
    private static List<Integer> shownWidths(ViewPager pager) {
        List<Integer> widths = new ArrayList<>();
        // Only picture pages count; other children of the pager are skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ZoomImage) {
                widths.add(((BitmapDrawable) ((ZoomImage) pager.getChildAt(i)).getDrawable()).getBitmap().getWidth());
            }
        }
        // Sorted because child order need not follow page order, so the lists compare by content.
        java.util.Collections.sort(widths);
        return widths;
    }

    /** The CRM page's list among the older main screen's pages (the one titled "CRM"), once the server's entries are in. */
    private ListView crmList(Activity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager page has its own header, and the CRM page is found by the header title.
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.id_common_header_center_title);
            if (title != null && "CRM".equals(title.getText().toString())) {
                final ListView list = ((PullToRefreshListView) pager.getChildAt(i).findViewById(R.id.pull_refresh)).getRefreshableView();
                int count = 0;
                // Only entries of tenant T001 appear, the logged-in user's tenant, plus one header
                // row.
                for (JSONObject entry : server.records("crmPages")) {
                    count += "T001".equals(entry.optString("TENANTID")) ? 1 : 0;
                }
                final int entries = count;
                AppDriver.waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return list.getAdapter().getCount() == 1 + entries;
                    }
                });
                return list;
            }
        }
        throw new AssertionError("no CRM page");
    }

    private static int sum(JSONObject record, String... keys) {
        int sum = 0;
        for (String key : keys) {
            sum += record.optInt(key);
        }
        return sum;
    }

    /** The cell of a day in the calendar page of a month of this year. */
    private static TextView dayCell(ScheduleActivity schedule, int month, String day) {
        // The calendar fragment holds one child fragment per month page, each tagged with a
        // "month" argument.
        Fragment calendar = schedule.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        for (Fragment page : calendar.getChildFragmentManager().getFragments()) {
            // Pages may be null in the fragment list, so they are skipped before their arguments
            // are read.
            if (page != null && page.getArguments().getInt("month") == month) {
                TextView cell = find(page.getView(), day);
                if (cell != null) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    private static TextView find(View view, String text) {
        // Depth-first search that needs a click listener too, so a label with the same number that
        // cannot be tapped is passed over.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.hasOnClickListeners()) {
            return (TextView) view;
        }
        // Only groups are descended into; a view that is neither a matching label nor a group
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
