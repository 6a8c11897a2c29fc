/*
 * Drives the sign-up and forgotten-password flows through the app's screens against a stub
 * CrmServer that each test starts afresh. Each test opens LoginActivity, taps through the screens,
 * and uses AppDriver.next to catch and start each activity the app launches. The SMS codes are
 * read back from the server, and the results are checked against the server's users records and
 * the app's current user. Request counts taken before and after a step prove that some input is
 * refused on the screen without reaching the server. The teardown ends the code screens' countdown
 * threads before it stops the server.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.widget.TextView;

import com.android.core.lib.util.DesKit;
import com.android.core.lib.util.SharedPreferenceUtil;
import com.ralrito.crm.activity.ForgetPassActivity;
import com.ralrito.crm.activity.ForgetPassGetCodeActivity;
import com.ralrito.crm.activity.LoginActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.RegisterActivity;
import com.ralrito.crm.activity.RegisterFinishActivity;
import com.ralrito.crm.activity.RegisterGetCodeActivity;
import com.ralrito.crm.activity.UpdatePassActivity;
import com.ralrito.crm.server.CrmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.ralrito.crm.AppDriver.text;
import static com.ralrito.crm.AppDriver.type;
import static com.ralrito.crm.StartTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration and the forgotten password, each from the login screen, and the logins that follow. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The phone the sign-up tests register; user(NEW_PHONE) finds no record for it until the
     * finish screen has been sent.
     */
    static final String NEW_PHONE = "13900000009";
    private CrmServer server;

    @Before
    public void setUp() {
        // Each test gets its own server; startServer also clears the router, FileProvider and
        // database caches left by the previous test.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // A test that never opened a code screen finds no matching thread here, so these calls do
        // nothing for it; otherwise the countdown ends and its last step runs before the server
        // goes.
        passTheMinute(RegisterGetCodeActivity.class);
        passTheMinute(ForgetPassGetCodeActivity.class);
        server.stop();
    }

    @Test
    public void registerInThreeStepsThenLogInWithTheNewPassword() {
        LoginActivity login = AppDriver.start(LoginActivity.class, null);
        AppDriver.tap(login.findViewById(R.id.register));
        RegisterActivity phone = AppDriver.next(RegisterActivity.class);
        type(phone, R.id.phone, NEW_PHONE);
        AppDriver.tap(phone.findViewById(R.id.next));

        RegisterGetCodeActivity codeScreen = AppDriver.next(RegisterGetCodeActivity.class);
        // The code screen shows the phone typed on the previous screen.
        assertEquals(NEW_PHONE, text(codeScreen, R.id.phone));
        // By the time the code screen is up, the server holds a code for this phone; the test
        // reads it back rather than guessing it.
        assertNotNull(server.smsCode(NEW_PHONE));
        type(codeScreen, R.id.code, server.smsCode(NEW_PHONE));
        AppDriver.tap(codeScreen.findViewById(R.id.next));

        RegisterFinishActivity finish = AppDriver.next(RegisterFinishActivity.class);
        type(finish, R.id.password, "secret77");
        AppDriver.tap(finish.findViewById(R.id.finish));
        AppDriver.next(NewMainActivity.class);
        // The server's stored record, found by its MOB field, keeps the password exactly as typed.
        assertEquals("secret77", user(NEW_PHONE).optString("PASSWORD"));
        assertEquals(NEW_PHONE, AppContext.getInstance().getCurrentUser().getNickName());

        // Logging out and back in through StartTest.logIn checks that the server accepts the new
        // password.
        AppContext.getInstance().logout();
        logIn(NEW_PHONE, "secret77");
        assertEquals(NEW_PHONE, AppContext.getInstance().getCurrentUser().getNickName());
    }

    @Test
    public void registerRefusesBadOrTakenPhonesWrongCodesAndShortPasswords() {
        LoginActivity login = AppDriver.start(LoginActivity.class, null);
        AppDriver.tap(login.findViewById(R.id.register));
        RegisterActivity phone = AppDriver.next(RegisterActivity.class);
        // This baseline lets the check below prove that both bad phones were refused on the screen
        // without any request.
        int requests = server.requests();
        for (String bad : new String[]{"", "12345"}) {
            type(phone, R.id.phone, bad);
            AppDriver.tap(phone.findViewById(R.id.next));
            assertEquals("手机号不合法", text(phone, R.id.login_tip));
        }
        assertEquals(requests, server.requests());
        type(phone, R.id.phone, StartTest.PHONE);
        AppDriver.tap(phone.findViewById(R.id.next));
        // A registered phone is refused only by the server's reply, so the tip is waited for
        // rather than read at once.
        waitForTip(phone, "该手机号已注册");
        // A null here means the refusal started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(phone, R.id.phone, NEW_PHONE);
        AppDriver.tap(phone.findViewById(R.id.next));
        RegisterGetCodeActivity codeScreen = AppDriver.next(RegisterGetCodeActivity.class);
        // A code that differs from the server's is refused, and the screen stays open.
        type(codeScreen, R.id.code, "000000");
        AppDriver.tap(codeScreen.findViewById(R.id.next));
        waitForTip(codeScreen, "验证码错误");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(codeScreen, R.id.code, server.smsCode(NEW_PHONE));
        AppDriver.tap(codeScreen.findViewById(R.id.next));
        RegisterFinishActivity finish = AppDriver.next(RegisterFinishActivity.class);
        // A new baseline is taken because the code steps above made requests.
        requests = server.requests();
        type(finish, R.id.password, "12345");
        AppDriver.tap(finish.findViewById(R.id.finish));
        assertEquals("密码长度不够", text(finish, R.id.login_tip));
        assertEquals(requests, server.requests());
        // The refused password created no record, so the lookup returns null.
        assertNull(user(NEW_PHONE));
    }

    @Test
    public void codeScreenAsksAgainAndRestartsTheCountdown() {
        LoginActivity login = AppDriver.start(LoginActivity.class, null);
        AppDriver.tap(login.findViewById(R.id.register));
        RegisterActivity phone = AppDriver.next(RegisterActivity.class);
        type(phone, R.id.phone, NEW_PHONE);
        AppDriver.tap(phone.findViewById(R.id.next));
        final RegisterGetCodeActivity codeScreen = AppDriver.next(RegisterGetCodeActivity.class);
        final TextView getcode = (TextView) codeScreen.findViewById(R.id.getcode);
        // The code screen disables the button while it counts down. Waiting for it to turn off
        // confirms the countdown thread is running before passTheMinute ends it.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !getcode.isEnabled();
            }
        });

        // Once the minute is over, the button is back on with its first label.
        passTheMinute(RegisterGetCodeActivity.class);
        assertTrue(getcode.isEnabled());
        assertEquals("获取验证码", getcode.getText().toString());
        int requests = server.requests();
        // One tap must cost exactly one request to the server.
        AppDriver.tap(getcode);
        waitForTip(codeScreen, "验证码已发送至" + NEW_PHONE);
        assertEquals(requests + 1, server.requests());
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A fresh countdown shows the full 60 seconds with the button off.
                return !getcode.isEnabled() && getcode.getText().toString().equals("重新发送(60s)");
            }
        });
        // smsCode returns the server's current code, so the newly sent one is the one typed.
        type(codeScreen, R.id.code, server.smsCode(NEW_PHONE));
        AppDriver.tap(codeScreen.findViewById(R.id.next));
        AppDriver.next(RegisterFinishActivity.class);
    }

    @Test
    public void forgottenPasswordIsReplacedThenTheOldOneIsRefused() {
        // An account expected in the server's data; the last assertion checks that its employee id
        // is E002.
        String phoneNo = "13800000002";
        LoginActivity login = AppDriver.start(LoginActivity.class, null);
        AppDriver.tap(login.findViewById(R.id.forget_pwd));
        ForgetPassActivity phone = AppDriver.next(ForgetPassActivity.class);
        // The server refuses this unregistered phone with a tip, and the screen stays open.
        type(phone, R.id.phone, "13900000008");
        AppDriver.tap(phone.findViewById(R.id.next));
        waitForTip(phone, "该手机号未注册");
        type(phone, R.id.phone, phoneNo);
        AppDriver.tap(phone.findViewById(R.id.next));

        ForgetPassGetCodeActivity codeScreen = AppDriver.next(ForgetPassGetCodeActivity.class);
        assertEquals(phoneNo, text(codeScreen, R.id.phone));
        waitForTip(codeScreen, "验证码已发送至" + phoneNo);
        type(codeScreen, R.id.code, "000000");
        AppDriver.tap(codeScreen.findViewById(R.id.next));
        waitForTip(codeScreen, "验证码错误");
        type(codeScreen, R.id.code, server.smsCode(phoneNo));
        AppDriver.tap(codeScreen.findViewById(R.id.next));

        UpdatePassActivity update = AppDriver.next(UpdatePassActivity.class);
        type(update, R.id.password, "12345");
        AppDriver.tap(update.findViewById(R.id.confirm));
        assertEquals("密码长度不够", text(update, R.id.login_tip));
        type(update, R.id.password, "newpass88");
        AppDriver.tap(update.findViewById(R.id.confirm));
        AppDriver.next(NewMainActivity.class);
        assertEquals("newpass88", user(phoneNo).optString("PASSWORD"));
        // The app keeps the new password in preferences, encoded with DesKit; the test encodes the
        // same string to compare.
        assertEquals(DesKit.encode("newpass88"), SharedPreferenceUtil.getStr(RuntimeEnvironment.getApplication(), "password"));

        AppContext.getInstance().logout();
        // A fresh login screen with the old password must now get the wrong-credentials tip.
        LoginActivity again = AppDriver.start(LoginActivity.class, null);
        type(again, R.id.username, phoneNo);
        type(again, R.id.password, StartTest.PASSWORD);
        AppDriver.tap(again.findViewById(R.id.login));
        waitForTip(again, "用户名或密码错误");
        logIn(phoneNo, "newpass88");
        assertEquals("E002", AppContext.getInstance().getCurrentUser().getEmpId());
    }

    /**
     * A linear scan of the server's users table for the first record whose MOB equals the phone;
     * it returns null when there is none.
     */
    private JSONObject user(String phone) {
        for (JSONObject u : server.records("users")) {
            if (phone.equals(u.optString("MOB"))) {
                return u;
            }
        }
        return null;
    }

    /**
     * The tip is set when the server's reply runs on the main looper. waitUntil keeps idling the
     * looper until the tip matches, and fails after 10 seconds.
     */
    private static void waitForTip(final Activity screen, final String tip) {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tip.equals(text(screen, R.id.login_tip));
            }
        });
    }

    /**
     * The code screens count a minute down on a thread that sleeps a second per tick; interrupting
     * its sleeps lets the minute pass at once, and its last step (the button back on) lands.
     */
    private static void passTheMinute(Class<? extends Activity> screen) {
        // One 10-second deadline is shared by every matching thread of the screen.
        long end = System.currentTimeMillis() + 10000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Nested and anonymous classes of the activity are named Outer$…, so this prefix picks
            // their threads out of all the threads in the JVM.
            if (t.getClass().getName().startsWith(screen.getName() + "$")) {
                // Interrupts are repeated because one may land between sleeps; the loop stops when
                // the thread ends or the deadline passes.
                while (t.isAlive() && System.currentTimeMillis() < end) {
                    t.interrupt();
                    Thread.yield();
                }
                // Fails the test if a countdown thread outlives the deadline.
                assertFalse(t.isAlive());
            }
        }
        // Runs whatever the ended thread posted to the main looper, such as turning the button
        // back on, so that checks made afterwards see it.
        AppDriver.idle();
    }
}
