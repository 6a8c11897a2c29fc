/*
 * Exercises the signed-in user's tab end to end in Robolectric, against a fresh stub server for
 * each test. A test logs in through StartTest.logIn, selects the user tab with AppDriver.tab, taps
 * views or list rows, and then checks two things: the activity or fragment that opens, and the
 * records the server stored. The private helpers do the shared work. They read list rows from
 * adapter items (titled items or JSON file records) and click rows by title. They poll conditions
 * and dispatch hand-made touch gestures. They also write solid or QR PNG files into the app cache
 * for the picture-answer flows.
 */
package com.ralrito.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrito.crm.activity.AddressBookActivity;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.LoginActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.ShareActivity;
import com.ralrito.crm.activity.me.InviteExamineActivity;
import com.ralrito.crm.activity.me.OrgStructureActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.CommonItem;
import com.ralrito.crm.entity.Tenant;
import com.ralrito.crm.fragment.main.item.MessageFragment;
import com.ralrito.crm.fragment.main.me.file.FileFragment;
import com.ralrito.crm.fragment.main.me.mydetail.MyDetailFragment;
import com.ralrito.crm.fragment.main.me.setting.DebugFragment;
import com.ralrito.crm.fragment.main.me.setting.SettingFragment;
import com.ralrito.crm.fragment.main.me.setting.SwitchCompanyFragment;
import com.ralrito.crm.fragment.main.me.setting.UpdatePasswdFragment;
import com.ralrito.crm.fragment.main.me.setting.feedback.FeedBackFragment;
import com.ralrito.crm.server.CrmServer;
import com.ralrito.crm.welcome.WelcomeActivity;
import com.ralrito.crm.zxing.activity.CaptureActivity;
import com.alibaba.android.arouter.launcher.ARouter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.sharesdk.framework.ShareSDK;

import static com.ralrito.crm.StartTest.PASSWORD;
import static com.ralrito.crm.StartTest.PHONE;
import static com.ralrito.crm.StartTest.logIn;
import static com.ralrito.crm.AppDriver.text;
import static com.ralrito.crm.AppDriver.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab and the screens it opens (profile, files, settings and their pages, invite, scan), against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTest {
    /**
     * Assigned in setUp and stopped in tearDown, so each test starts from the server's initial
     * records. The record-reading helpers (employee, waitForMaterials) go through this field.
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
    public void meTabShowsTheEmployeeAndOpensEachScreen() {
        NewMainActivity main = logIn(PHONE, PASSWORD);
        final View me = AppDriver.tab(main, R.id.main_rb_user);
        assertEquals("康瑞医药", text(me, R.id.tenantName));
        // The org unit text arrives after an asynchronous reply, so it is polled until it matches
        // instead of being asserted at once.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "销售部 | 销售经理".equals(text(me, R.id.orgunit));
            }
        });
        assertEquals("张伟", text(me, R.id.nickname));

        // These are parallel arrays: the header shortcut at index i must open a page child
        // activity whose url extra is the path at the same index. Adding a shortcut means
        // extending both arrays together.
        int[] pages = {R.id.work, R.id.task, R.id.notice};
        String[] urls = {"/news/Work", "/news/TaskDetails", "/news/Inform"};
        for (int i = 0; i < pages.length; i++) {
            AppDriver.tap(me.findViewById(pages[i]));
            assertEquals(urls[i], AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url"));
        }
        AppDriver.tap(me.findViewById(R.id.detail));
        assertTrue(AppDriver.next(FragmentsActivity.class).getMainFragment() instanceof MyDetailFragment);
        AppDriver.tap(me.findViewById(R.id.file));
        assertTrue(AppDriver.next(FragmentsActivity.class).getMainFragment() instanceof FileFragment);
        AppDriver.tap(me.findViewById(R.id.id_common_header_right_message_item));
        assertTrue(AppDriver.next(FragmentsActivity.class).getMainFragment() instanceof MessageFragment);
        AppDriver.tap(me.findViewById(R.id.org));
        assertEquals("康瑞医药", AppDriver.next(OrgStructureActivity.class).getIntent().getStringExtra("ORGUNITNAME"));
        // The QR shortcut starts the capture activity. nextForResult is then given the main
        // activity before the list rows are tried.
        AppDriver.tap(me.findViewById(R.id.id_common_header_left_qrcode));
        AppDriver.next(CaptureActivity.class);
        AppDriver.nextForResult(main);

        ListView rows = (ListView) me.findViewById(R.id.listview);
        // The row set depends on the employee. This first account sees four rows, including 邀请审核,
        // which opens InviteExamineActivity.
        assertEquals(Arrays.asList("通讯录", "邀请同事", "邀请审核", "设置"), titles(rows));
        clickRow(rows, "通讯录");
        AppDriver.next(AddressBookActivity.class);
        clickRow(rows, "邀请审核");
        AppDriver.next(InviteExamineActivity.class);
        clickRow(rows, "设置");
        assertTrue(AppDriver.next(FragmentsActivity.class).getMainFragment() instanceof SettingFragment);

        // A login as the second account rebuilds the tab, and its list has three rows without
        // 邀请审核.
        View other = AppDriver.tab(logIn("13800000002", PASSWORD), R.id.main_rb_user);
        assertEquals(Arrays.asList("通讯录", "邀请同事", "设置"), titles((ListView) other.findViewById(R.id.listview)));
    }

    @Test
    public void profileSavesNicknameAndWechatAndANewAvatar() throws Exception {
        View me = AppDriver.tab(logIn(PHONE, PASSWORD), R.id.main_rb_user);
        AppDriver.tap(me.findViewById(R.id.detail));
        FragmentsActivity detail = AppDriver.next(FragmentsActivity.class);
        final View form = detail.getMainFragment().getView();
        waitForText(form, R.id.nickName, "张伟");
        assertEquals("zhangwei_kr", text(form, R.id.wechat));
        assertEquals(PHONE, text(form, R.id.mobile));
        ((EditText) form.findViewById(R.id.nickName)).setText("");
        AppDriver.tap(form.findViewById(R.id.id_common_header_right_text));
        waitForToast("昵称不能为空");
        // Waiting before the isFinishing check gives any delayed close time to run, so the
        // negative check can catch a close that shouldn't happen.
        AppDriver.later(1000);
        assertFalse(detail.isFinishing());
        ((EditText) form.findViewById(R.id.nickName)).setText("张大伟");
        ((EditText) form.findViewById(R.id.wechat)).setText("dawei_wx");
        AppDriver.tap(form.findViewById(R.id.id_common_header_right_text));
        waitForToast("保存成功");
        // The new nickname is checked in the server's employee record, not only on screen. The
        // later isFinishing check shows that a successful save closes the page after a delay.
        assertEquals("张大伟", employee("E001").optString("NICKNAME"));
        AppDriver.later(1000);
        assertTrue(detail.isFinishing());

        // A second detail page is opened and must show the saved nickname and handle. That shows
        // they are read back rather than left over in the first form.
        AppDriver.tap(me.findViewById(R.id.detail));
        detail = AppDriver.next(FragmentsActivity.class);
        View again = detail.getMainFragment().getView();
        waitForText(again, R.id.nickName, "张大伟");
        assertEquals("dawei_wx", text(again, R.id.wechat));

        // A 40 by 30 solid red PNG. Its width of 40 is what both image views are later checked
        // for, which tells the loaded picture apart from a placeholder.
        File picture = picture(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), Color.RED);
        AppDriver.tap(again.findViewById(R.id.header_image_row));
        // The file is handed to the detail page as the chosen picture. The upload is detected by
        // polling until the employee's avatar field becomes a URL under this server.
        AppDriver.answerPicture(detail, picture, true);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return employee("E001").optString("AVATAR").startsWith(server.url());
            }
        });
        // The bytes the server stored under the employee id must equal the file exactly, so any
        // re-encoding before upload would fail here.
        assertArrayEquals(java.nio.file.Files.readAllBytes(picture.toPath()), server.file("E001"));
        waitForPicture((ImageView) again.findViewById(R.id.header_image), 40);

        // A fresh login rebuilds the user tab, so the new nickname and the 40-pixel avatar must be
        // loaded again from the server.
        View reopened = AppDriver.tab(logIn(PHONE, PASSWORD), R.id.main_rb_user);
        waitForText(reopened, R.id.nickname, "张大伟");
        waitForPicture((ImageView) reopened.findViewById(R.id.header_image), 40);
    }

    @Test
    public void filesAreListedOpenedAndDeletedByLongPressAndSwipe() {
        View me = AppDriver.tab(logIn(PHONE, PASSWORD), R.id.main_rb_user);
        AppDriver.tap(me.findViewById(R.id.file));
        // The files page is opened twice. The first instance stays in the background and is
        // resumed at the end, which checks that a page opened before the deletions reloads without
        // the deleted files.
        FragmentsActivity older = AppDriver.next(FragmentsActivity.class);
        AppDriver.tap(me.findViewById(R.id.file));
        FragmentsActivity files = AppDriver.next(FragmentsActivity.class);
        final ListView list = (ListView) files.getMainFragment().getView().findViewById(R.id.listview);
        // The list fills asynchronously. Waiting for exactly two rows keeps the order assertion
        // from racing the load.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fileNames(list).size() == 2;
            }
        });
        assertEquals(Arrays.asList("二甲双胍临床研究摘要.pdf", "阿托伐他汀产品手册.pdf"), fileNames(list));

        // The first row is file F002, as the url prefix shows. startsWith is used because further
        // query parameters follow the id.
        AppDriver.click(list, 0);
        assertTrue(AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url").startsWith("/my/myDataPreview?dataId=F002&"));
        AppDriver.tap(files.getMainFragment().getView().findViewById(R.id.id_common_header_right_text));
        assertEquals("/my/more", AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url"));

        // A long press opens a list dialog whose first entry confirms. The row leaves the list at
        // once, and the server is polled until only F001 remains for this employee.
        AppDriver.longPress(list, 0);
        ListView confirm = (ListView) AppDriver.shownDialog(CustomListDialog.class).findViewById(R.id.widgets_dialog_list);
        AppDriver.click(confirm, 0);
        assertEquals(Arrays.asList("阿托伐他汀产品手册.pdf"), fileNames(list));
        waitForMaterials("F001");

        // The other file goes through the swipe menu instead, which leaves both the list and this
        // employee's server records empty. waitForMaterials with no ids waits for that empty set.
        swipeAndTapDelete(list);
        assertEquals(new ArrayList<String>(), fileNames(list));
        waitForMaterials();
        AppDriver.resume(older);
        final ListView deleted = (ListView) older.getMainFragment().getView().findViewById(R.id.listview);
        AppDriver.waitUntil(() -> fileNames(deleted).isEmpty());
    }

    @Test
    public void settingsCheckTheVersionOpenTheirPagesAndLogOut() {
        FragmentsActivity settings = settings();
        ListView rows = (ListView) settings.getMainFragment().getView().findViewById(R.id.listview);
        // The settings rows in their exact order. clickRow looks rows up by these titles, so
        // renaming one breaks every lookup below.
        assertEquals(Arrays.asList("修改密码", "意见反馈", "版本检测", "切换公司", "关于我们", "调试模式"), titles(rows));

        clickRow(rows, "版本检测");
        // The version check is asynchronous, so the test polls for the latest alert dialog and
        // then expects the offered version in its message.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(update).getMessage().toString().contains("1.1.0"));
        // Accepting the update must start a VIEW intent for the server's download path.
        AppDriver.tap(update.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent download = AppDriver.started();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.url() + "/login/download", download.getDataString());

        clickRow(rows, "关于我们");
        assertEquals("/my/Abouthtml", AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url"));
        clickRow(rows, "意见反馈");
        assertTrue(AppDriver.next(FragmentsActivity.class).getMainFragment() instanceof FeedBackFragment);
        // These three rows push a fragment inside the same settings activity instead of starting
        // one. Each must become the top visible fragment, and its back button must make
        // SettingFragment visible again, so every pass starts from the settings list.
        Class<?>[] pushed = {UpdatePasswdFragment.class, SwitchCompanyFragment.class, DebugFragment.class};
        String[] titles = {"修改密码", "切换公司", "调试模式"};
        for (int i = 0; i < titles.length; i++) {
            clickRow(rows, titles[i]);
            assertTrue(pushed[i].isInstance(top(settings)));
            AppDriver.tap(top(settings).getView().findViewById(R.id.id_common_header_left_return));
            assertTrue(top(settings) instanceof SettingFragment);
        }

        // Logging out must open the login screen, clear the current user and finish the settings
        // activity.
        AppDriver.tap(settings.getMainFragment().getView().findViewById(R.id.logout));
        AppDriver.next(LoginActivity.class);
        assertNull(AppContext.getInstance().getCurrentUser());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void passwordChangeChecksTheFormAndTheOldPassword() {
        FragmentsActivity settings = settings();
        clickRow((ListView) settings.getMainFragment().getView().findViewById(R.id.listview), "修改密码");
        View form = top(settings).getView();
        // This request count must still be the same after the five refused forms. That shows every
        // one of those rules is checked before any request is sent.
        int requests = server.requests();
        // Each row holds the old password, the new one, the repeat, and the expected tip. The
        // cases are: empty old, empty new, new equal to old, a repeat that doesn't match, and a
        // four-character new password that fails the length rule.
        String[][] refused = {{"", "654321", "654321", "请输入密码"}, {PASSWORD, "", "", "请输入新密码"},
                {PASSWORD, PASSWORD, PASSWORD, "新旧密码一致"}, {PASSWORD, "654321", "654329", "新密码不一致"},
                {PASSWORD, "6543", "6543", "新密码长度需超过6个字符"}};
        for (String[] r : refused) {
            fillPassword(form, r[0], r[1], r[2]);
            assertEquals(r[3], text(form, R.id.tip_message));
        }
        assertEquals(requests, server.requests());

        // A wrong old password passes the local checks, so its refusal comes from the server's
        // reply and has to be waited for.
        fillPassword(form, "111111", "654321", "654321");
        waitForText(form, R.id.tip_message, "原密码错误");
        fillPassword(form, PASSWORD, "654321", "654321");
        waitForToast("修改成功");
        AppDriver.later(1000);
        assertTrue(top(settings) instanceof SettingFragment);

        // At a fresh login screen the old password must now be refused and the new one accepted,
        // which shows the change reached the server's user record.
        LoginActivity login = AppDriver.start(LoginActivity.class, null);
        AppDriver.type(login, R.id.username, PHONE);
        AppDriver.type(login, R.id.password, PASSWORD);
        AppDriver.tap(login.findViewById(R.id.login));
        waitForText(login.getWindow().getDecorView(), R.id.login_tip, "用户名或密码错误");
        logIn(PHONE, "654321");
        assertEquals("E001", AppContext.getInstance().getCurrentUser().getEmpId());
    }

    @Test
    public void feedbackIsStoredByTheServer() {
        FragmentsActivity settings = settings();
        clickRow((ListView) settings.getMainFragment().getView().findViewById(R.id.listview), "意见反馈");
        FragmentsActivity page = AppDriver.next(FragmentsActivity.class);
        View form = page.getMainFragment().getView();
        // Saving with no note is refused before anything is sent, and the page stays open.
        AppDriver.tap(form.findViewById(R.id.id_common_header_right_text));
        waitForToast("请填写反馈内容");
        assertFalse(page.isFinishing());

        ((EditText) form.findViewById(R.id.editNote)).setText("拜访列表希望能按医院筛选");
        ((EditText) form.findViewById(R.id.mobile)).setText("13800000001");
        AppDriver.tap(form.findViewById(R.id.id_common_header_right_text));
        waitForToast("感谢您的反馈");
        AppDriver.later(1000);
        assertTrue(page.isFinishing());
        // Exactly one feedback record is stored, holding the note, the typed contact number and
        // the sender's employee id.
        List<JSONObject> stored = server.records("feedback");
        assertEquals(1, stored.size());
        assertEquals("拜访列表希望能按医院筛选", stored.get(0).optString("note"));
        assertEquals("13800000001", stored.get(0).optString("phone"));
        assertEquals("E001", stored.get(0).optString("EMPID"));

        // The second round types only a note and confirms the thanks toast. The page is then
        // destroyed directly instead of being checked for closing.
        clickRow((ListView) settings.getMainFragment().getView().findViewById(R.id.listview), "意见反馈");
        page = AppDriver.next(FragmentsActivity.class);
        AppDriver.type(page, R.id.editNote, "希望增加导出");
        AppDriver.tap(page.findViewById(R.id.id_common_header_right_text));
        waitForToast("感谢您的反馈");
        AppDriver.destroy(page);
    }

    @Test
    public void switchingCompanyRestartsAsThatCompanysEmployee() {
        FragmentsActivity settings = settings();
        clickRow((ListView) settings.getMainFragment().getView().findViewById(R.id.listview), "切换公司");
        final ListView companies = (ListView) top(settings).getView().findViewById(R.id.listview);
        // The tenant list loads asynchronously, and the assertions below need both tenants
        // present.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return companies.getCount() == 2;
            }
        });
        assertEquals("康瑞医药", ((Tenant) companies.getItemAtPosition(0)).getTenantName());
        // The row views are built straight from the adapter, so no layout pass is needed. The
        // arrow shows only on the first row, whose tenant name matches the one the user tab showed
        // at login.
        assertEquals(View.VISIBLE, companies.getAdapter().getView(0, null, companies).findViewById(R.id.right_arrow).getVisibility());
        assertEquals(View.GONE, companies.getAdapter().getView(1, null, companies).findViewById(R.id.right_arrow).getVisibility());

        // Choosing the second tenant restarts through the welcome screen into a new main activity.
        // The employee id, tenant name and nickname there all belong to that tenant, and the
        // server stores it as the user's last tenant.
        AppDriver.click(companies, 1);
        AppDriver.next(WelcomeActivity.class);
        View me = AppDriver.tab(AppDriver.next(NewMainActivity.class), R.id.main_rb_user);
        assertEquals("E101", AppContext.getInstance().getCurrentUser().getEmpId());
        assertEquals("华东医药推广", text(me, R.id.tenantName));
        waitForText(me, R.id.nickname, "张伟(华东)");
        assertEquals("T002", server.records("users").get(0).optString("LASTTENANT"));
    }

    @Test
    public void debugServerAddressIsUsedByTheNextRequest() {
        // A second stub server supplies a distinct address to switch to. It is stopped in finally
        // so a failed assertion doesn't leave it running.
        CrmServer second = CrmServer.start();
        try {
            FragmentsActivity settings = settings();
            clickRow((ListView) settings.getMainFragment().getView().findViewById(R.id.listview), "调试模式");
            View form = top(settings).getView();
            assertEquals(server.url(), text(form, R.id.server_url));
            ((EditText) form.findViewById(R.id.server_url)).setText(second.url());
            AppDriver.tap(form.findViewById(R.id.save));
            // Saving asks for confirmation in a list dialog. Its first entry accepts, which signs
            // the user out, opens the login screen and changes the host setting.
            AppDriver.click(((ListView) AppDriver.shownDialog(CustomListDialog.class).findViewById(R.id.widgets_dialog_list)), 0);
            AppDriver.next(LoginActivity.class);
            assertNull(AppContext.getInstance().getCurrentUser());
            assertEquals(second.url(), Config.getUrlHost());

            // The next login must reach only the second server, so the first server's request
            // count has to stay where it was.
            int first = server.requests();
            logIn(PHONE, PASSWORD);
            assertTrue(second.requests() > 0);
            assertEquals(first, server.requests());
        } finally {
            second.stop();
        }
    }

    @Test
    public void invitationIsHandedToEachSharePlatform() {
        View me = AppDriver.tab(logIn(PHONE, PASSWORD), R.id.main_rb_user);
        // Every share must carry this link, built from the tenant id and the inviting employee's
        // id.
        String link = server.url() + "/invitation/index?tenantId=T001&fromEmpId=E001";
        List<String> platforms = Arrays.asList("Wechat", "WechatMoments", "QQ", "QZone");
        // Only the entries added after this count are checked, so any shares recorded earlier
        // don't affect the test.
        int before = ShareSDK.getShared().size();
        // The invite row opens a chooser listed in the same order as platforms. Picking item i on
        // pass i shares once to each platform in turn.
        for (int i = 0; i < platforms.size(); i++) {
            clickRow((ListView) me.findViewById(R.id.listview), "邀请同事");
            AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
            AppDriver.click(choose.getListView(), i);
        }
        // The share activity is reached through its router path, and its four buttons are tapped
        // in the same platform order. That gives four more shares, eight in all.
        ARouter.getInstance().build("/ralrito/share").navigation();
        ShareActivity share = AppDriver.next(ShareActivity.class);
        for (int id : new int[]{R.id.wechat, R.id.wxcircle, R.id.QQ, R.id.qzone}) {
            AppDriver.tap(share.findViewById(id));
        }
        List<ShareSDK.Shared> shared = ShareSDK.getShared();
        assertEquals(before + 8, shared.size());
        // Both rounds use the same order, so share before+i went to platform i modulo 4. For
        // example, the sixth share (i = 5) went to the second platform. All eight must carry the
        // same link, title and text.
        for (int i = 0; i < 8; i++) {
            ShareSDK.Shared s = shared.get(before + i);
            assertEquals(platforms.get(i % 4), s.platform);
            assertEquals(link, s.params.getUrl());
            assertEquals("邀请您加入康瑞医药", s.params.getTitle());
            assertEquals("张伟邀请您加入，点击完善资料即可加入。", s.params.getText());
        }
    }

    @Test
    public void scanReadsTheQrPictureAndOpensItsLinkOrShowsItsText() throws Exception {
        View me = AppDriver.tab(logIn(PHONE, PASSWORD), R.id.main_rb_user);
        String link = server.url() + "/invitation/index?tenantId=T001&fromEmpId=E002";
        AppDriver.tap(me.findViewById(R.id.id_common_header_left_qrcode));
        CaptureActivity capture = AppDriver.next(CaptureActivity.class);
        // The QR picture is handed to the capture screen as a picked image. A decoded server link
        // opens in a page child activity, and the capture screen finishes.
        AppDriver.answerPicture(capture, qr(link), true);
        assertEquals(link, AppDriver.next(PageChildActivity.class).getIntent().getStringExtra("url"));
        assertTrue(capture.isFinishing());

        AppDriver.tap(me.findViewById(R.id.id_common_header_left_qrcode));
        capture = AppDriver.next(CaptureActivity.class);
        // Decoded text that isn't a link stays on the capture screen and is shown in its result
        // view.
        AppDriver.answerPicture(capture, qr("KR001"), false);
        assertEquals("KR001", text(capture.getWindow().getDecorView(), R.id.pages_capture_result));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, opens the Me tab and its 设置 row. */
    private FragmentsActivity settings() {
        // Leaves the user on the settings fragment in a new FragmentsActivity. Tests then reach
        // its rows through getMainFragment.
        clickRow((ListView) AppDriver.tab(logIn(PHONE, PASSWORD), R.id.main_rb_user).findViewById(R.id.listview), "设置");
        return AppDriver.next(FragmentsActivity.class);
    }

    /**
     * Walks every fragment the manager holds and keeps the last visible one, so when a page is
     * pushed over settings it returns that page. Null entries are skipped, and the result is null
     * when no fragment is visible.
     */
    private static Fragment top(FragmentsActivity activity) {
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) {
                shown = f;
            }
        }
        return shown;
    }

    /**
     * Reads adapter items rather than row views, so titles are available without a layout pass.
     * Each item must be a CommonItem, otherwise the cast throws.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((CommonItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * Fails with the title as the message when no row has that title. If titles repeat, the first
     * match is clicked.
     */
    private static void clickRow(ListView list, String title) {
        int i = titles(list).indexOf(title);
        assertTrue(title, i >= 0);
        AppDriver.click(list, i);
    }

    /**
     * The items are the server's JSON records. optString turns a missing MATERIALNAME into an
     * empty string instead of throwing.
     */
    private static List<String> fileNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((JSONObject) list.getItemAtPosition(i)).optString("MATERIALNAME"));
        }
        return names;
    }

    /** Swipes the first row left until its menu shows and taps the menu's second button (delete). */
    private static void swipeAndTapDelete(ListView list) {
        // The list is measured and laid out by hand so that its first child view exists and has
        // real bounds to touch. The height is capped at 800.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        View row = list.getChildAt(0);
        // Every event runs along the vertical middle of the first row.
        float y = (row.getTop() + row.getBottom()) / 2f;
        // A drag starts at x 470 and moves left in 50-pixel steps (450, 400 … 200), 270 pixels in
        // all, which opens the row's menu. The following down and up at x 470 land near the right
        // edge, where the revealed buttons are.
        touch(list, MotionEvent.ACTION_DOWN, 470, y);
        for (int x = 450; x >= 200; x -= 50) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, 200, y);
        touch(list, MotionEvent.ACTION_DOWN, 470, y);
        touch(list, MotionEvent.ACTION_UP, 470, y);
        AppDriver.idle();
    }

    /**
     * Each event gets the current uptime as both its down time and event time. It is recycled
     * after dispatch because MotionEvent instances come from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Polls until this employee's material ids on the server equal the arguments in the same
     * order. Called with no arguments, it waits until none are left.
     */
    private void waitForMaterials(String... ids) {
        final List<String> expected = Arrays.asList(ids);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> left = new ArrayList<>();
                for (JSONObject m : server.records("materials")) {
                    if ("E001".equals(m.optString("EMPID"))) {
                        left.add(m.optString("USRMATERIALID"));
                    }
                }
                return left.equals(expected);
            }
        });
    }

    private static void fillPassword(View form, String old, String pass, String repeat) {
        ((EditText) form.findViewById(R.id.password)).setText(old);
        ((EditText) form.findViewById(R.id.newpassword)).setText(pass);
        ((EditText) form.findViewById(R.id.renewpassword)).setText(repeat);
        AppDriver.tap(form.findViewById(R.id.save));
    }

    /**
     * Returns the first employee record whose id matches, or null when none does.
     */
    private JSONObject employee(String empId) {
        for (JSONObject e : server.records("employees")) {
            if (empId.equals(e.optString("EMPID"))) {
                return e;
            }
        }
        return null;
    }

    private static void waitForText(final View root, final int id, final String expected) {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(root, id));
            }
        });
    }

    /** Waits until the image view shows a loaded picture of this width (not the placeholder); Picasso batches its replies. */
    private static void waitForPicture(final ImageView view, final int width) {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll first moves 100 ms ahead, so batched image replies get delivered
                // before the drawable is checked for a bitmap of the expected width.
                AppDriver.later(100);
                return view.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
            }
        });
    }

    private static File picture(Bitmap bitmap, int color) throws Exception {
        // A color of 0 leaves the pixels as they are, which is how qr passes in its already-drawn
        // bitmap. Any other color floods the whole bitmap first.
        if (color != 0) {
            bitmap.eraseColor(color);
        }
        // createTempFile gives each picture a unique name in the app's cache directory, so several
        // files in one test don't overwrite each other.
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A QR picture of the text, made with zxing core. */
    private static File qr(String text) throws Exception {
        // Encodes at 300 by 300 and turns each matrix cell into one black or white pixel. The
        // bitmap is then saved through picture with no recolouring.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture(bitmap, 0);
    }
}
