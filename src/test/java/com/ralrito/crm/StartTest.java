/*
 * Drives the login screen, the main screen and its tabs with Robolectric against a stub server
 * that is started before each test and stopped after it. The tests type into fields and tap
 * through AppDriver, then wait for asynchronous replies with waitUntil or idle. logIn is
 * package-visible, and RoutesTest calls it to reach a logged-in state. Expected list contents are
 * derived from the server's records, not written out by hand.
 */
package com.ralrito.crm;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.core.lib.util.DesKit;
import com.android.core.lib.util.SharedPreferenceUtil;
import com.ralrito.crm.activity.LoginActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.entity.VisitActInfo;
import com.ralrito.crm.fragment.main.item.CrmFragment;
import com.ralrito.crm.fragment.main.item.IndustryFragment;
import com.ralrito.crm.fragment.main.item.MessageFragment;
import com.ralrito.crm.fragment.main.item.UserFragment;
import com.ralrito.crm.fragment.main.item.VisitFragment;
import com.ralrito.crm.server.CrmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the login and the main screen's tabs, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The login test expects this account to resolve to employee id E001.
     */
    static final String PHONE = "13800000001";
    static final String PASSWORD = "123456";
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
    public void launcherOpensLoginFilledWithTheLastLogin() throws Exception {
        // Seeds the stored last login before launch. The password is stored DES-encoded, as a
        // successful login saves it, and the screen must show it decoded.
        SharedPreferenceUtil.setValue(RuntimeEnvironment.getApplication(), "username", PHONE);
        SharedPreferenceUtil.setValue(RuntimeEnvironment.getApplication(), "password", DesKit.encode(PASSWORD));
        AppDriver.launch();
        LoginActivity login = AppDriver.next(LoginActivity.class);
        assertEquals(PHONE, AppDriver.text(login, R.id.username));
        assertEquals(PASSWORD, AppDriver.text(login, R.id.password));
    }

    @Test
    public void loginOpensTheVisitTabWithTheDaysVisits() {
        NewMainActivity main = logIn(PHONE, PASSWORD);
        // After login the current user and the saved credentials must match what was typed, with
        // the password saved encoded.
        assertEquals("E001", AppContext.getInstance().getCurrentUser().getEmpId());
        assertEquals(PHONE, SharedPreferenceUtil.getStr(RuntimeEnvironment.getApplication(), "username"));
        assertEquals(DesKit.encode(PASSWORD), SharedPreferenceUtil.getStr(RuntimeEnvironment.getApplication(), "password"));
        assertEquals(R.id.main_rb_visit, ((RadioGroup) main.findViewById(R.id.main_rg_tab)).getCheckedRadioButtonId());

        final List<String> expected = new ArrayList<>();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Picks the stub's visit records for E001 dated today. assertFalse then stops the check
        // from passing vacuously when the seed data has no such visit.
        for (JSONObject visit : server.records("visits")) {
            if ("E001".equals(visit.optString("EMPID")) && today.equals(visit.optString("VISITDATE"))) {
                expected.add(visit.optString("SUBJECT"));
            }
        }
        assertFalse(expected.isEmpty());
        final ListView list = ((com.lee.pullrefresh.ui.PullToRefreshListView) main.findViewById(R.id.pull_refresh)).getRefreshableView();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // containsAll allows extra rows in any order; it only needs every expected subject
                // to be present.
                return subjects(list).containsAll(expected);
            }
        });
    }

    @Test
    public void loginIsRefusedWithTheServersMessageOrTheAppsPrompt() {
        LoginActivity login = AppDriver.start(LoginActivity.class, null);
        final TextView tip = (TextView) login.findViewById(R.id.login_tip);
        AppDriver.type(login, R.id.username, PHONE);
        AppDriver.type(login, R.id.password, "wrong-password");
        AppDriver.tap(login.findViewById(R.id.login));
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The refusal is read from the tip view, where the server's message ends up, not
                // from a toast.
                return tip.getText().toString().equals("用户名或密码错误");
            }
        });
        assertNull(AppContext.getInstance().getCurrentUser());
        // A refused login stores no user and starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Counting requests shows that the two empty-field attempts below are stopped by the app's
        // own checks before anything is sent.
        int requests = server.requests();
        AppDriver.type(login, R.id.password, "");
        AppDriver.tap(login.findViewById(R.id.login));
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // The password is still empty here, so getting the username prompt shows that the username
        // is checked before the password.
        AppDriver.type(login, R.id.username, "");
        AppDriver.tap(login.findViewById(R.id.login));
        assertEquals("请输入用账号/手机号", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.requests());
    }

    @Test
    public void eachTabOpensItsFirstScreen() {
        final NewMainActivity main = logIn(PHONE, PASSWORD);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_rg_tab);
        // ids and shown are parallel arrays: the i-th tab must show the i-th fragment class, with
        // the visit tab checked last.
        int[] ids = {R.id.main_rb_crm, R.id.main_rb_industry, R.id.main_rb_message, R.id.main_rb_user, R.id.main_rb_visit};
        Class<?>[] shown = {CrmFragment.class, IndustryFragment.class, MessageFragment.class, UserFragment.class, VisitFragment.class};
        for (int i = 0; i < ids.length; i++) {
            tabs.check(ids[i]);
            AppDriver.idle();
            assertTrue(shown[i].isInstance(main.getMainFragment()));
            assertTrue(main.getMainFragment().isVisible());
        }
        // Returns to the user tab and waits until the nickname loaded for the logged-in user
        // appears.
        tabs.check(R.id.main_rb_user);
        AppDriver.idle();
        final Fragment me = main.getMainFragment();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "张伟".equals(((TextView) me.getView().findViewById(R.id.nickname)).getText().toString());
            }
        });

        // the screen is built again (the device turned): only the tab it was on is shown
        ActivityController<NewMainActivity> again = Robolectric.buildActivity(NewMainActivity.class).setup();
        // Selects the user tab on this second, separately built activity before it is recreated.
        AppDriver.tab(again.get(), R.id.main_rb_user);
        again.recreate();
        AppDriver.idle();
        ViewGroup pages = (ViewGroup) again.get().findViewById(R.id.content);
        // Counts the visible children of the content container; exactly one means the pages
        // restored after recreation do not overlap.
        int visible = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            visible += pages.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(1, visible);
        assertTrue(again.get().getMainFragment() instanceof UserFragment);
    }

    static NewMainActivity logIn(String phone, String password) {
        // Starts a fresh LoginActivity each time, so callers need no prior screen; the result is
        // whatever AppDriver.next yields for NewMainActivity.
        LoginActivity login = AppDriver.start(LoginActivity.class, null);
        AppDriver.type(login, R.id.username, phone);
        AppDriver.type(login, R.id.password, password);
        AppDriver.tap(login.findViewById(R.id.login));
        return AppDriver.next(NewMainActivity.class);
    }

    static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are read through getItemAtPosition, and any item that is not a VisitActInfo is
            // skipped by the instanceof check.
            Object item = list.getItemAtPosition(i);
            if (item instanceof VisitActInfo) {
                subjects.add(((VisitActInfo) item).getSubject());
            }
        }
        return subjects;
    }
}
