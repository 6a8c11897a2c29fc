package com.ralrito.crm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.android.core.lib.widget.dialog.CustomToastAlert;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.server.CrmServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a device would: the stub server, the launcher, started activities, replies. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts a fresh server and points the app's host setting at it. */
    public static CrmServer startServer() {
        restartRouter();
        forgetFileProviderPaths();
        CrmServer server = CrmServer.start();
        Config.setUrlHost(server.url());
        return server;
    }

    /**
     * A device runs each start in a new process; Robolectric keeps ARouter's static state from the
     * previous test, so it is cleared and ARouter starts again with this test's application.
     */
    private static void restartRouter() {
        try {
            for (Class<?> cls : new Class<?>[]{ARouter.class, Class.forName("com.alibaba.android.arouter.launcher._ARouter")}) {
                Field hasInit = cls.getDeclaredField("hasInit");
                hasInit.setAccessible(true);
                hasInit.setBoolean(null, false);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ARouter.init(RuntimeEnvironment.getApplication());
    }

    /**
     * FileProvider keeps the paths of the first app it served (this test's data directory) in a
     * static cache; a device starts each run in a new process, so it is cleared for each test.
     */
    private static void forgetFileProviderPaths() {
        try {
            Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the manifest names as launcher. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return start(cls, main);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for the next activity the app starts, checks its class and brings it up. */
    public static <T extends Activity> T next(final Class<T> cls) {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0].getComponent());
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return start(cls, started[0]);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: a reply from the server lands there. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets this much of the app's time pass (delayed work such as a toast that closes a screen). */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the result a picker finished with to the screen that started it, as the system does. */
    public static void returnResult(Activity picker, Activity caller) {
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** The screen comes back to the front after the one it opened has closed. */
    public static void resume(Activity screen) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        idle();
    }

    /** The user scrolls to the end of the list, drags it further up and lets go. */
    public static void pullUp(com.lee.pullrefresh.ui.PullToRefreshListView view) {
        android.widget.ListView list = view.getRefreshableView();
        list.setSelection(list.getCount() - 1);
        later(100);
        long now = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, actions[i], 10, 300 - 250 * Math.min(i, 3) / 3f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The message of the last toast the app showed (ToastUtil shows them as dialogs), or null. */
    public static String toast() {
        String text = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CustomToastAlert) {
                text = ((TextView) d.findViewById(R.id.message)).getText().toString();
            }
        }
        return text;
    }
}
