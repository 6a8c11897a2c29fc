package com.ralrito.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.android.arouter.launcher.ARouter;
import com.android.core.lib.widget.date.DateTimeDialog;
import com.android.core.lib.widget.dialog.CustomToastAlert;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.CommonItem;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.entity.QuestionnaireInfo;
import com.ralrito.crm.entity.TvaActivity;
import com.ralrito.crm.image.SelectActivity;
import com.ralrito.crm.server.CrmServer;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        forgetDatabase();
        CrmServer server = CrmServer.start();
        // Must be set before any screen sends a request, or the app would talk to another host.
        Config.setUrlHost(server.url());
        return server;
    }

    /**
     * A device runs each start in a new process; Robolectric keeps ARouter's static state from the
     * previous test, so it is cleared and ARouter starts again with this test's application.
     */
    private static void restartRouter() {
        try {
            // The public ARouter and the internal _ARouter each keep their own static hasInit
            // flag, and both are reset before init runs again.
            for (Class<?> cls : new Class<?>[]{ARouter.class, Class.forName("com.alibaba.android.arouter.launcher._ARouter")}) {
                Field hasInit = cls.getDeclaredField("hasInit");
                hasInit.setAccessible(true);
                // The fields are static, so the target is null.
                hasInit.setBoolean(null, false);
            }
        } catch (Exception e) {
            // A reflection failure fails the test rather than letting it run with the previous
            // test's router.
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
            // The map is cleared under its own lock, so a concurrent lookup never sees it half
            // cleared.
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** DbHelper keeps the helper of the first app it served; a device starts each run in a new process. */
    private static void forgetDatabase() {
        try {
            Field instance = DbHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the manifest names as launcher. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity must be declared for the package; none or several fails.
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return start(cls, main);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs the lifecycle through resume; idle then runs whatever the screen posted
        // while starting.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for the next activity the app starts, checks its class and brings it up. */
    public static <T extends Activity> T next(Class<T> cls) {
        // The screen is built with the very intent the app sent, so its extras arrive as the app
        // set them.
        return start(cls, started(cls));
    }

    /** The next activity the app asks to start, left unstarted: its intent. */
    public static Intent started() {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off the queue, so each start is seen
                // exactly once.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The next activity the app asks to start, left unstarted, checked to be of this class. */
    public static Intent started(Class<?> cls) {
        Intent started = started();
        assertNotNull(started.getComponent());
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The next activity started for a result (also taken off the list of started activities). */
    public static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // A for-result start also heads the plain started list; taking it off there keeps a later
        // next() from returning it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(started.intent, started());
        return started;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: a reply from the server lands there. */
    public static void waitUntil(Callable<Boolean> condition) {
        // Ten seconds of wall time, not looper time, because replies come from real threads.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idling before each check runs the replies that server threads posted to the main
                // looper.
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                // The sleep gives network threads time to progress between checks.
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
        // This advances the looper clock, running each delayed message that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the result a picker finished with to the screen that started it, as the system does. */
    public static void returnResult(Activity picker, Activity caller) {
        assertTrue(picker.isFinishing());
        // receiveResult matches the result to the caller's request by this intent, so it must be
        // the one the caller started the picker with.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** The screen comes back to the front after the one it opened has closed. */
    public static void resume(Activity screen) {
        // Pause comes before resume, the order a screen sees when it returns to the front.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        idle();
    }

    /** The system takes the screen down (the device turns, say); a second passes. */
    public static void destroy(Activity screen) {
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
        // The second lets delayed work queued around the teardown run.
        later(1000);
    }

    /** Switches the main screen to the tab of this button: the tab's view. */
    public static View tab(NewMainActivity main, int button) {
        ((RadioGroup) main.findViewById(R.id.main_rg_tab)).check(button);
        idle();
        // This is the view of the fragment the checked button switched to.
        return main.getMainFragment().getView();
    }

    /** The user drags the list down from its top (dy > 0), or scrolls to its end and drags it up (dy < 0), and lets go. */
    public static void pull(PullToRefreshBase<?> view, float dy) {
        // An upward pull is meant to start at the list's end, so the last row is selected first
        // and given 100 ms to settle.
        if (dy < 0) {
            ListView list = (ListView) view.getRefreshableView();
            list.setSelection(list.getCount() - 1);
            later(100);
        }
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Five events share one timestamp: down, three moves and up. With dy = 300, y runs
            // 400, 500, 600, 700, 700.
            MotionEvent event = MotionEvent.obtain(now, now, action, 10, 400 + dy * Math.min(i, 3) / 3, 0);
            view.dispatchTouchEvent(event);
            // The event goes back to the pool only after dispatch has used it.
            event.recycle();
        }
        idle();
    }

    /** The message of the last toast the app showed (ToastUtil shows them as dialogs), or null. */
    public static String toast() {
        return toastSince(0);
    }

    /** The message of the last toast shown after the first {@code shown} dialogs, or null. */
    public static String toastSince(int shown) {
        String text = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Starting at `shown` skips earlier dialogs; each later toast overwrites text, so the last
        // one wins.
        for (int i = shown; i < dialogs.size(); i++) {
            if (dialogs.get(i) instanceof CustomToastAlert) {
                text = text(dialogs.get(i).getWindow().getDecorView(), R.id.message);
            }
        }
        return text;
    }

    /** Waits for the toast showing this message (an earlier one, already gone, does not count). */
    public static void waitForToast(final String message) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog last = null;
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    // Only the last toast counts, and only while it is still showing, so an
                    // earlier toast with the same message that has closed does not satisfy the
                    // wait.
                    last = shown instanceof CustomToastAlert ? shown : last;
                }
                return last != null && last.isShowing() && message.equals(toast());
            }
        });
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the text into the field, replacing what it held. */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        // Idling runs any work a text watcher posted.
        idle();
    }

    /** Waits until the view shows this text. */
    public static void waitForText(final Activity screen, final int id, final String text) {
        try {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return text.equals(text(screen, id));
                }
            });
        } catch (AssertionError e) {
            // The generic timeout is replaced by the expected text and the shown text.
            throw new AssertionError("expected " + text + ", shown " + text(screen, id));
        }
    }

    /** The list of the screen's pull-to-refresh view. */
    public static ListView listOf(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh)).getRefreshableView();
    }

    /** The row the list shows at a position (header rows count). */
    public static View row(AbsListView list, int position) {
        // With a null convertView this builds a fresh row rather than returning the one on screen;
        // shownRow gives the on-screen view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The first row that shows the text. */
    public static View row(ListView list, String text) {
        int i = indexOf(list, text);
        assertTrue("no row " + text, i >= 0);
        return row(list, i);
    }

    /** The row as the list shows it on screen, scrolled into view if needed: what a user taps inside. */
    public static View shownRow(ListView list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        // Child indexes start at the first visible row: position 12 with row 10 first is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is not on screen", row);
        return row;
    }

    /** The position of the first row that shows the text, or -1. */
    public static int indexOf(ListView list, String text) {
        // A list with no adapter has no rows yet and yields -1.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            if (texts(row(list, i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The texts the view and the views inside it show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the control as a user can: only when it is shown and enabled. */
    public static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        view.performClick();
        idle();
    }

    public static void click(AbsListView list, int position) {
        assertTrue(position >= 0);
        assertTrue("not shown: " + list, list.isShown());
        // The position doubles as the row id.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    public static void longPress(ListView list, int position) {
        assertTrue("not shown: " + list, list.isShown());
        // The long-click listener is called directly, with the position doubling as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
    }

    /** The last dialog of this type still on screen (a loading dialog may have opened after it). */
    public static <T extends Dialog> T shownDialog(Class<T> type) {
        T dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Closed dialogs are skipped, and among open ones the last shown wins.
            if (type.isInstance(shown) && shown.isShowing()) {
                dialog = type.cast(shown);
            }
        }
        assertNotNull("no " + type.getSimpleName() + " on screen", dialog);
        return dialog;
    }

    /** Taps the item of the list dialog on screen. */
    public static void choose(String item) {
        Dialog dialog = shownDialog(CustomListDialog.class);
        ListView items = (ListView) dialog.findViewById(R.id.widgets_dialog_list);
        // A missing item gives -1, which click's position check turns into a failure.
        click(items, indexOf(items, item));
    }

    /** Waits for the row showing the text, taps it and hands the picker's answer back to the caller. */
    public static void pick(Activity picker, final ListView list, final String text, Activity caller) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return indexOf(list, text) >= 0;
            }
        });
        click(list, indexOf(list, text));
        returnResult(picker, caller);
    }

    /** Opens the date row's dialog and sets tomorrow at the given time. */
    public static void pickDateTime(Activity screen, int row, int hour, int minute) {
        tap(screen.findViewById(row));
        Dialog dialog = shownDialog(DateTimeDialog.class);
        // Tomorrow keeps the time in the future. DatePicker months start at 0 and Joda months at
        // 1, hence the minus one.
        LocalDate day = LocalDate.now().plusDays(1);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        tap(dialog.findViewById(R.id.okButton));
    }

    /** Taps the header's right text (save). */
    public static void save(Activity screen) {
        tap(screen.findViewById(R.id.id_common_header_right_text));
    }

    /** Saves, waits for the success message and lets it close the screen. */
    public static void saveAndClose(Activity screen) {
        // Only toasts shown after this count, so an earlier success message cannot end the wait.
        final int shown = ShadowDialog.getShownDialogs().size();
        save(screen);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "保存成功".equals(toastSince(shown));
            }
        });
        // The 600 ms let the toast's delayed close finish the screen.
        later(600);
        assertTrue(screen.isFinishing());
    }

    /**
     * Answers the picture request a screen made: SelectActivity opens, the user picks the camera (the
     * test writes the picture where the camera intent asks) or the gallery (the test hands back the
     * file), and SelectActivity's result goes back to the screen.
     */
    public static void answerPicture(Activity caller, File picture, boolean camera) throws Exception {
        Intent request = nextForResult(caller).intent;
        assertEquals(SelectActivity.class.getName(), request.getComponent().getClassName());
        SelectActivity select = start(SelectActivity.class, request);
        tap(select.findViewById(camera ? R.id.pages_select_camera : R.id.pages_select_gallery));
        Intent ask = nextForResult(select).intent;
        Intent answer = null;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.getAction());
            // The camera writes to the EXTRA_OUTPUT uri and returns no data intent, so answer
            // stays null.
            try (OutputStream out = select.getContentResolver().openOutputStream((Uri) ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(Files.readAllBytes(picture.toPath()));
            }
        } else {
            assertEquals(Intent.ACTION_PICK, ask.getAction());
            answer = new Intent().setData(Uri.fromFile(picture));
        }
        // SelectActivity receives the camera or gallery result first; only its own result then
        // goes back to the caller.
        shadowOf(select).receiveResult(ask, Activity.RESULT_OK, answer);
        returnResult(select, caller);
    }

    /** What each row of the list shows as its name. */
    public static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Items of any other type are skipped, so the list returned can be shorter than
            // getCount().
            if (item instanceof CommonItem) {
                labels.add(((CommonItem) item).getTitle());
            } else if (item instanceof Account) {
                labels.add(((Account) item).getAccName());
            } else if (item instanceof Contact) {
                labels.add(((Contact) item).getNickName());
            } else if (item instanceof Model) {
                labels.add(((Model) item).getObjName());
            } else if (item instanceof TvaActivity) {
                labels.add(((TvaActivity) item).getName());
            } else if (item instanceof QuestionnaireInfo) {
                labels.add(((QuestionnaireInfo) item).getTitleName());
            } else if (item instanceof JSONObject) {
                labels.add(((JSONObject) item).optString("FULLNAME"));
            }
        }
        return labels;
    }

    public static void waitForRows(ListView list, String... names) {
        waitForRows(list, Arrays.asList(names));
    }

    /** Waits until the list shows these rows, each once, in any order. */
    public static void waitForRows(final ListView list, List<String> names) {
        // The names are copied before sorting so the caller's list is untouched. Sorted lists
        // compare duplicates by count, so each row must appear exactly as many times as named.
        final List<String> expected = new ArrayList<>(names);
        Collections.sort(expected);
        try {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    List<String> shown = labels(list);
                    Collections.sort(shown);
                    return shown.equals(expected);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("expected rows " + expected + ", shown " + labels(list));
        }
    }
}
