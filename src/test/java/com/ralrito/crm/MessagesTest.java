/*
 * Drives the CRM app's messaging and contact screens under Robolectric against a local fake
 * server, checking what each list shows and which screen or server record a tap produces. Each
 * test starts from a fresh server and an empty conversation store, logs in through StartTest,
 * imports chat messages straight into the IM SDK, and polls with AppDriver.waitUntil wherever data
 * arrives in the background. The helpers at the end pull rows, names and records out of list
 * views, the local contact database and the server so the tests can compare them.
 */
package com.ralrito.crm;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ContextMenu;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.ralrito.crm.activity.AddressBookActivity;
import com.ralrito.crm.activity.ContactSearchActivity;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.me.InviteExamineActivity;
import com.ralrito.crm.activity.me.OrgStructureActivity;
import com.ralrito.crm.activity.message.InformationActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.server.CrmServer;
import com.ralrito.crm.services.SynchronContactService;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.view.IPage;
import com.ralrito.crm.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static com.ralrito.crm.AppDriver.row;
import static com.ralrito.crm.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages, official news, the address book, contact search, the organisation, invitations, contact sync. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Fake backend for the current test; setUp replaces it and tearDown stops it, and the tenant
     * and invitation helpers read its records.
     */
    private CrmServer server;

    @Before
    public void setUp() {
        // A new server per test, so records that one test adds (article types, employees) don't
        // reach the next.
        server = AppDriver.startServer();
        // Conversations live in the SDK singleton and outlive a test, so they are deleted here;
        // otherwise unread counts and list sizes from an earlier test would inflate the badge and
        // row counts asserted below.
        for (String id : EMChatManager.getInstance().getAllConversations().keySet()) {
            EMChatManager.getInstance().deleteConversation(id);
        }
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp; the next test starts its own.
        server.stop();
    }

    @Test
    public void messagesTabListsConversationsOpensAndDeletesThemAndBadgesTheUnread() {
        // A real group, so its conversation gets a row with the group's name; "G-LEFT" below has
        // no such group.
        EMGroup group = EMGroupManager.getInstance().createPrivateGroup("推广一组群", "", new String[0], false);
        long now = System.currentTimeMillis();
        // Two unread messages from E002 and one unread in the group make the badge 3; the G-LEFT
        // message is imported as read and adds nothing.
        receive("E002", "E001", EMMessage.ChatType.Chat, "明天一起去瑞金医院", now - 3000, true);
        receive("E002", "E001", EMMessage.ChatType.Chat, "资料已发你", now - 2000, true);
        receive("E003", group.getGroupId(), EMMessage.ChatType.GroupChat, "本周例会改到周五", now - 1000, true);
        receive("E003", "G-LEFT", EMMessage.ChatType.GroupChat, "已退出的群", now, false);

        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // The badge is the second child of the parent of the Messages radio button.
        TextView badge = (TextView) ((ViewGroup) main.findViewById(R.id.main_rb_message).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        // Waits until four contacts are stored locally, which the chat row needs to show a
        // nickname for E002 instead of its id.
        waitForLocalContacts(4);

        // The list holds three items for two conversations: position 0 is not a conversation, the
        // group is at 1 and E002 at 2, since the left group is not listed.
        final ListView list = messageList(main);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 3;
            }
        });
        // The header title carries the same unread total of 3 as the badge.
        assertEquals("消息(3)", text(main.getMainFragment().getView(), R.id.id_common_header_center_title));
        View groupRow = row(list, 1);
        assertEquals("推广一组群", text(groupRow, R.id.name));
        assertEquals("本周例会改到周五", text(groupRow, R.id.content));
        assertEquals("1", text(groupRow, R.id.message_count_tip));
        View chatRow = row(list, 2);
        assertEquals("李娜", text(chatRow, R.id.name));
        assertEquals("资料已发你", text(chatRow, R.id.content));
        // The row shows the time of the newest message in the conversation, now - 2000, formatted
        // by DateFormatUtil.getMessageTimeStr.
        assertEquals(DateFormatUtil.getMessageTimeStr(now - 2000), text(chatRow, R.id.time));
        assertEquals("2", text(chatRow, R.id.message_count_tip));

        AppDriver.click(list, 2);
        ChatActivity chat = AppDriver.next(ChatActivity.class);
        assertEquals("E002", chat.getIntent().getStringExtra("EMPID"));
        assertEquals("李娜", text(chat, R.id.em_chat_title));
        assertEquals(2, ((ListView) chat.findViewById(R.id.em_chat_list)).getCount());
        // Opening the chat marks its two messages read, so after resuming the main screen the
        // badge drops from 3 to the group's 1.
        assertEquals(0, EMChatManager.getInstance().getConversation("E002").getUnreadMsgCount());
        AppDriver.resume(main);
        assertEquals("1", badge.getText().toString());

        // A long press on the group row opens the list dialog; entry 0 deletes the conversation,
        // both from the list and from the SDK.
        AppDriver.longPress(list, 1);
        pick(0);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        // With the group gone, the E002 conversation moves up to position 1.
        assertEquals("E002", ((EMConversation) list.getItemAtPosition(1)).getUserName());
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(group.getGroupId()));
    }

    @Test
    public void meHeaderOpensTheMessagesWhosePlusMenuStartsAChatAGroupChatOrTheScanner() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // The message icon in the Me tab's header opens the messages screen in a
        // FragmentsActivity.
        AppDriver.tap(AppDriver.tab(main, R.id.main_rb_user).findViewById(R.id.id_common_header_right_message_item));
        FragmentsActivity messages = AppDriver.next(FragmentsActivity.class);
        View screen = messages.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        assertEquals("消息", text(screen, R.id.id_common_header_center_title));
        // Plus-menu entries 0, 1 and 2 start these three screens, in this order; entry 0 starts
        // the page host with the "/add" url.
        Class<?>[] opened = {PageChildActivity.class, GroupsActivity.class, CaptureActivity.class};
        for (int i = 0; i < opened.length; i++) {
            // The plus menu is opened again on every pass, because each pick starts a screen and
            // the next pick needs the dialog shown once more.
            AppDriver.tap(screen.findViewById(R.id.id_common_header_right_add));
            pick(i);
            Intent started = AppDriver.started(opened[i]);
            if (i == 0) {
                assertEquals("/add", started.getStringExtra("url"));
            }
        }

        // Any uncaught exception from a background thread is caught into crash[0] so the test can
        // assert on it; the old handler is restored afterwards.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        final TextView title;
        // Holding the group manager's monitor keeps any background work that synchronizes on it
        // waiting until the screen has been destroyed. The title is cleared so that a later refill
        // shows that work finished after the destroy.
        synchronized (EMGroupManager.getInstance()) {
            AppDriver.tap(AppDriver.tab(main, R.id.main_rb_user).findViewById(R.id.id_common_header_right_message_item));
            messages = AppDriver.next(FragmentsActivity.class);
            title = (TextView) messages.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.id_common_header_center_title);
            title.setText("");
            AppDriver.destroy(messages);
        }
        // Stops on whichever comes first: a captured crash, or the title refilled after the
        // destroy; the test passes only if no crash was captured.
        AppDriver.waitUntil(() -> crash[0] != null || title.length() > 0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(null, crash[0]);
    }

    @Test
    public void officialNewsShowsTheMenusAndTheFeedTwentyAPull() throws Exception {
        // A third article type for tenant T001, which is why the bottom menu grid later has three
        // buttons.
        server.add("articleTypes", new JSONObject().put("TENANTID", "T001").put("name", "专题"));
        final List<EMMessage> news = new ArrayList<>();
        long now = System.currentTimeMillis();
        // 25 news messages from the "-2" sender, one second apart and oldest first, so message i
        // is stamped now - (26 - i) seconds and message 25 is the newest.
        for (int i = 1; i <= 25; i++) {
            EMMessage message = receive("-2", "E001", EMMessage.ChatType.Chat, "资讯" + i, now - (26 - i) * 1000, true);
            message.setAttribute("content", "资讯正文" + i);
            message.setAttribute("url", "/news/detail?id=" + i);
            // Each news item carries body, link and image attributes read by the feed rows; item i
            // links to "/news/detail?id=i".
            message.setAttribute("imageUrl", "");
            news.add(message);
        }
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Two items: position 0 and the single news conversation, which shows 25 unread.
        final ListView messages = messageList(main);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getCount() == 2;
            }
        });
        View newsRow = row(messages, 1);
        assertEquals("官方动态", text(newsRow, R.id.name));
        assertEquals("25", text(newsRow, R.id.message_count_tip));
        AppDriver.click(messages, 1);
        InformationActivity info = AppDriver.next(InformationActivity.class);

        final ListView feed = ((PullToRefreshListView) info.findViewById(R.id.pull_refresh)).getRefreshableView();
        // The first load shows the newest 21 items, news indices 4 through 24, with "资讯25" last at
        // position 20; opening the feed also clears its unread count.
        assertEquals(21, feed.getCount());
        assertEquals(news.get(4), feed.getItemAtPosition(0));
        assertEquals("资讯25", text(row(feed, 20), R.id.title));
        assertEquals(0, EMChatManager.getInstance().getConversation("-2").getUnreadMsgCount());
        ((PullToRefreshListView) info.findViewById(R.id.pull_refresh)).doPullRefreshing(true, 0);
        AppDriver.idle();
        assertEquals(25, feed.getCount());
        assertEquals(news.get(0), feed.getItemAtPosition(0));
        // A message arriving while the feed is open is appended at position 25 and is marked read
        // at once.
        EMMessage latest = receive("-2", "E001", EMMessage.ChatType.Chat, "资讯26", now, true);
        AppDriver.idle();
        assertEquals(latest, feed.getItemAtPosition(25));
        assertEquals(0, EMChatManager.getInstance().getConversation("-2").getUnreadMsgCount());

        AppDriver.tap(AppDriver.shownRow(feed, 0).findViewById(R.id.article));
        assertEquals("/news/detail?id=1", AppDriver.started(PageChildActivity.class).getStringExtra("url"));
        // A long press on the first article opens the chat context menu; its delete action returns
        // a result that removes that message.
        AppDriver.shownRow(feed, 0).findViewById(R.id.article).performLongClick();
        Intent menuIntent = AppDriver.started(ContextMenu.class);
        ContextMenu menu = AppDriver.start(ContextMenu.class, menuIntent);
        AppDriver.tap(menu.findViewById(R.id.em_context_delete));
        AppDriver.returnResult(menu, info);
        // After the delete the count is back to 25 (26 minus 1), both in the feed and in the SDK
        // conversation, and position 0 is no longer the first message.
        assertEquals(25, feed.getCount());
        assertEquals(25, EMChatManager.getInstance().getConversation("-2").getAllMsgCount());
        assertFalse(feed.getItemAtPosition(0) == news.get(0));

        final GridView grid = (GridView) info.findViewById(R.id.bottom_grid);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The menu grid shows up only after the article types load, with two built-in
                // buttons followed by the server's type.
                return grid.getVisibility() == View.VISIBLE && grid.getCount() == 3;
            }
        });
        View menuButton = grid.getAdapter().getView(0, null, grid);
        assertEquals("行业资讯", text(menuButton, R.id.name));
        assertEquals("公司新闻", text(grid.getAdapter().getView(1, null, grid), R.id.name));
        AppDriver.click(grid, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The sub-menu popup is a third of the display width minus 40.
        assertEquals(info.getWindowManager().getDefaultDisplay().getWidth() / 3 - 40, popup.getWidth());
        AppDriver.click(grid, 2);
        // Tapping another grid button reuses the same PopupWindow rather than creating a new one.
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        LinearLayout entries = (LinearLayout) popup.getContentView();
        assertEquals("市场动态", ((TextView) entries.getChildAt(1)).getText().toString());
        AppDriver.tap(entries.getChildAt(1));
        assertEquals("/news/list?type=market", AppDriver.started(PageChildActivity.class).getStringExtra("url"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h200dp") // a screen too short for the whole list, so the side index scrolls it
    public void addressBookListsContactsByPinyinWithOrgsAndOpensAContact() throws Exception {
        // The list has five items: position 0 carries the search bar and organisation list, then
        // four contacts sorted by the pinyin of their nicknames.
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        AddressBookActivity book = openFromMe(main, "通讯录", AddressBookActivity.class);
        final ListView list = ((PullToRefreshListView) book.findViewById(R.id.pull_refresh)).getRefreshableView();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 5;
            }
        });
        assertEquals(Arrays.asList("陈静", "李娜", "王强", "张伟"), names(list));
        // The contacts shown are exactly the nicknames of tenant T001's employees on the server.
        assertEquals(new TreeSet<>(tenantNicknames().values()), new TreeSet<>(names(list)));
        View row = row(list, 3);
        // Row 3, the third contact, starts the W section, so its catalog letter is visible; the
        // content line joins unit and position with " | ".
        assertEquals("W", text(row, R.id.catalog));
        assertEquals(View.VISIBLE, row.findViewById(R.id.catalog).getVisibility());
        assertEquals("医院推广一组 | 医药代表", text(row, R.id.content));

        final ListView orgs = (ListView) row(list, 0).findViewById(R.id.orglistview);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return orgs.getAdapter().getCount() == 2;
            }
        });
        // The nested organisation list lays out both its rows, not just reports them through its
        // adapter.
        assertEquals(2, orgs.getChildCount());
        assertEquals("上海分公司", text(orgs.getAdapter().getView(0, null, orgs), R.id.name));
        assertEquals("杭州分公司", text(orgs.getAdapter().getView(1, null, orgs), R.id.name));

        View sideBar = book.findViewById(R.id.sidrbar);
        sideBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, sideBar.getWidth() / 2f, sideBar.getHeight() * 11.5f / 27, 0));
        assertEquals("L", text(book, R.id.dialog));
        AppDriver.idle();
        assertEquals("李娜", ((Contact) list.getItemAtPosition(list.getFirstVisiblePosition())).getNickName());

        AppDriver.click(list, 3);
        Intent detail = AppDriver.started(FragmentsActivity.class);
        assertEquals("/ralrito/employee/detail", detail.getStringExtra("url"));
        // A contact row opens the employee detail page with the Contact passed as the "employee"
        // extra.
        assertEquals("E003", ((Contact) detail.getSerializableExtra("employee")).getEmpId());

        // a colleague with no nickname yet: listed under #, after a pull-down that lists each contact once
        server.add("employees", new JSONObject().put("EMPID", "E009").put("TENANTID", "T001").put("NICKNAME", ""));
        list.setSelection(0);
        AppDriver.later(100);
        AppDriver.pull((PullToRefreshListView) book.findViewById(R.id.pull_refresh), 300);
        AppDriver.waitUntil(() -> list.getCount() == 6);
        // After the pull the list has six items and each contact appears once; the one with an
        // empty nickname sorts last, under "#".
        assertEquals(Arrays.asList("陈静", "李娜", "王强", "张伟", ""), names(list));
        assertEquals("#", text(row(list, 5), R.id.catalog));
    }

    @Test
    public void addressBookShowsTheLocalContactsWhenTheServerFails() throws Exception {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Contacts stored locally at login are what the address book falls back on once the server
        // fails.
        waitForLocalContacts(4);
        // a host that answers every call with an error
        Config.setUrlHost(server.url() + "/down");
        AddressBookActivity book = AppDriver.start(AddressBookActivity.class, null);
        final ListView list = ((PullToRefreshListView) book.findViewById(R.id.pull_refresh)).getRefreshableView();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 5;
            }
        });
        assertEquals(Arrays.asList("陈静", "李娜", "王强", "张伟"), names(list));
        // Built from the local store, the list keeps the same pinyin order and catalog letters as
        // when it is loaded from the server.
        assertEquals("L", text(row(list, 2), R.id.catalog));

        // the server is back and has a second page: a pull-up asks for page 2
        for (int i = 0; i < 200; i++) {
            server.add("employees", new JSONObject().put("EMPID", "E9" + (100 + i)).put("TENANTID", "T001").put("NICKNAME", "同事" + i));
        }
        Config.setUrlHost(server.url());
        // A negative distance pulls up, which asks for the next page once the host is reachable
        // again; the list grows from 5 to 9.
        AppDriver.pull((PullToRefreshListView) book.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> list.getCount() == 9);
    }

    @Test
    public void contactSearchFindsLocalContactsOnEachKeystrokeAndOpensTheirPage() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        waitForLocalContacts(4);
        AddressBookActivity book = openFromMe(main, "通讯录", AddressBookActivity.class);
        ListView bookList = ((PullToRefreshListView) book.findViewById(R.id.pull_refresh)).getRefreshableView();
        // The search bar sits in the header item at position 0 of the address book list.
        AppDriver.tap(row(bookList, 0).findViewById(R.id.search_bar));
        ContactSearchActivity search = AppDriver.next(ContactSearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.contactListView);

        // Each keystroke filters the locally stored contacts; position 0 is not a result, so one
        // match gives a count of 2, and no match, as with the second query, leaves 1.
        AppDriver.type(search, R.id.searchview, "李");
        assertEquals(2, list.getCount());
        assertEquals("李娜", text(row(list, 1), R.id.name));
        assertEquals("医院推广一组 | 主管", text(row(list, 1), R.id.content));
        AppDriver.type(search, R.id.searchview, "赵");
        assertEquals(1, list.getCount());
        AppDriver.type(search, R.id.searchview, "王");
        assertEquals("王强", text(row(list, 1), R.id.name));

        AppDriver.click(list, 1);
        // A search result opens the add-friend page for that employee, here E003.
        assertEquals("/add/friend?empId=E003", AppDriver.started(PageChildActivity.class).getStringExtra("url"));
    }

    @Test
    public void organisationGoesFromOrgsToUnitsToEmployees() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_rg_tab);
        // Switches to the Me tab directly through the radio group, then lets the main looper run
        // so the tab's fragment view exists before the tap.
        tabs.check(R.id.main_rb_user);
        AppDriver.idle();
        AppDriver.tap(main.getMainFragment().getView().findViewById(R.id.org));
        OrgStructureActivity top = AppDriver.next(OrgStructureActivity.class);
        // The top level of the organisation screen lists the tenant's two branches.
        assertEquals(Arrays.asList("上海分公司", "杭州分公司"), rowNames(orgList(top, 2)));

        AddressBookActivity book = openFromMe(main, "通讯录", AddressBookActivity.class);
        ListView bookList = ((PullToRefreshListView) book.findViewById(R.id.pull_refresh)).getRefreshableView();
        final ListView orgs = (ListView) row(bookList, 0).findViewById(R.id.orglistview);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return orgs.getAdapter().getCount() == 2;
            }
        });
        // Opening a branch from the address book's nested list starts another OrgStructureActivity
        // titled with the branch name.
        AppDriver.tap(AppDriver.shownRow(orgs, 0));
        OrgStructureActivity org = AppDriver.next(OrgStructureActivity.class);
        assertEquals("上海分公司", text(org, R.id.id_common_header_center_title));
        ListView units = orgList(org, 2);
        assertEquals(Arrays.asList("销售部", "市场部"), rowNames(units));
        // Each unit row shows its employee count followed by a suffix, here 3.
        assertEquals("3人", text(row(units, 0), R.id.empCount));

        AppDriver.click(units, 0);
        OrgStructureActivity unit = AppDriver.next(OrgStructureActivity.class);
        ListView people = orgList(unit, 2);
        // A unit lists its sub-groups before its employees; tapping the employee row opens the
        // same detail page the address book uses.
        assertEquals(Arrays.asList("医院推广一组", "张伟"), rowNames(people));
        assertEquals("销售经理", text(row(people, 1), R.id.empPosition));

        AppDriver.click(people, 1);
        Intent detail = AppDriver.started(FragmentsActivity.class);
        assertEquals("/ralrito/employee/detail", detail.getStringExtra("url"));
        assertEquals("E001", ((Contact) detail.getSerializableExtra("employee")).getEmpId());
    }

    @Test
    public void tenantAdminAgreesAndRefusesInvitationsAndTheRowsMove() throws Exception {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        InviteExamineActivity review = openFromMe(main, "邀请审核", InviteExamineActivity.class);
        // Three tabs, read here as pending, accepted and refused: only rows in the first tab show
        // the agree button.
        final List<ListView> tabs = inviteLists(review);
        assertEquals(Arrays.asList("赵敏", "孙悦"), inviteNames(tabs.get(0)));
        assertEquals(Arrays.asList("陈静"), inviteNames(tabs.get(1)));
        assertEquals(Arrays.asList("钱进"), inviteNames(tabs.get(2)));
        assertEquals(View.VISIBLE, row(tabs.get(0), 0).findViewById(R.id.agree).getVisibility());
        assertEquals(View.GONE, row(tabs.get(1), 0).findViewById(R.id.agree).getVisibility());

        // Agreeing to the first pending invitation moves it to the front of the second tab and
        // records type "accept" on the server for TE001.
        AppDriver.tap(AppDriver.shownRow(tabs.get(0), 0).findViewById(R.id.agree));
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inviteNames(tabs.get(1)).size() == 2 && inviteNames(tabs.get(0)).size() == 1;
            }
        });
        assertEquals("操作成功", AppDriver.toast());
        assertEquals(Arrays.asList("赵敏", "陈静"), inviteNames(tabs.get(1)));
        assertEquals("accept", invitation("TE001").optString("type"));

        // Refusing the remaining pending invitation moves it to the front of the third tab and
        // records type "refuse" for TE004.
        AppDriver.tap(AppDriver.shownRow(tabs.get(0), 0).findViewById(R.id.refuse));
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inviteNames(tabs.get(2)).size() == 2 && inviteNames(tabs.get(0)).isEmpty();
            }
        });
        assertEquals(Arrays.asList("孙悦", "钱进"), inviteNames(tabs.get(2)));
        assertEquals("refuse", invitation("TE004").optString("type"));

        // Another account, logged in with the same password, gets no invitation-review row in its
        // Me tab.
        NewMainActivity other = StartTest.logIn("13800000002", StartTest.PASSWORD);
        assertFalse(rowTitles((ListView) AppDriver.tab(other, R.id.main_rb_user).findViewById(R.id.listview)).contains("邀请审核"));
    }

    @Test
    public void loginAndTheMainScreenStoreTheServersContactsLocally() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Every T001 employee on the server, keyed by EMPID, compared with the local store as a
        // whole map so both order and extra rows are covered.
        final Map<String, String> expected = tenantNicknames();
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(localNicknames());
            }
        });
        // Local contacts keep the employee id as their IM user name.
        assertEquals("E002", DbHelper.findContact("E002").getHxUser());

        Intent sync = null;
        // Drains every started service intent and keeps the last one addressed to
        // SynchronContactService, so the test can rerun the same request.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent() != null && SynchronContactService.class.getName().equals(service.getComponent().getClassName())) {
                sync = service;
            }
        }
        assertTrue(sync != null);
        // Emptying the local store first means only the service's own run can make the maps equal
        // again.
        DbHelper.deleteAllUser();
        // Runs the sync service directly with the captured intent instead of waiting for the app
        // to start it.
        Robolectric.buildService(SynchronContactService.class, sync).create().startCommand(0, 1);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(localNicknames());
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    /** A text message the IM service delivers to this device. */
    private static EMMessage receive(String from, String to, EMMessage.ChatType type, String text, long time, boolean unread) {
        // Builds an incoming text message and imports it into the SDK with the given read state;
        // the same instance is returned so the feed tests can compare identity.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(text));
        message.setFrom(from);
        message.setTo(to);
        message.setChatType(type);
        message.setMsgTime(time);
        EMChatManager.getInstance().importMessage(message, unread);
        return message;
    }

    /** Opens the Messages tab and returns its conversation list. */
    private static ListView messageList(NewMainActivity main) {
        // Switches to the Messages tab and returns the list inside its pull-to-refresh wrapper.
        return ((PullToRefreshListView) AppDriver.tab(main, R.id.main_rb_message).findViewById(R.id.pull_refresh)).getRefreshableView();
    }

    /** Taps a row of the Me tab's list and picks up the screen it opens. */
    private static <T extends android.app.Activity> T openFromMe(NewMainActivity main, String title, Class<T> cls) {
        ListView list = (ListView) AppDriver.tab(main, R.id.main_rb_user).findViewById(R.id.listview);
        // Finds the Me-tab row by its visible title and fails the test when no row has it, instead
        // of clicking position -1.
        int position = rowTitles(list).indexOf(title);
        assertTrue(position >= 0);
        AppDriver.click(list, position);
        return AppDriver.next(cls);
    }

    /** Picks an entry of the list dialog on screen. */
    private static void pick(int position) {
        // Works only when a CustomListDialog is currently shown, such as the plus menu or a
        // long-press menu.
        Dialog dialog = AppDriver.shownDialog(CustomListDialog.class);
        ListView items = (ListView) dialog.findViewById(R.id.widgets_dialog_list);
        AppDriver.click(items, position);
    }

    /**
     * Waits until the organisation list's adapter holds exactly rows items, since its data loads
     * in the background.
     */
    private static ListView orgList(OrgStructureActivity activity, final int rows) {
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<ListView> inviteLists(InviteExamineActivity activity) throws Exception {
        // Reads the screen's private fragmentList by reflection, so renaming that field breaks
        // this helper.
        Field pages = InviteExamineActivity.class.getDeclaredField("fragmentList");
        pages.setAccessible(true);
        final List<ListView> lists = new ArrayList<>();
        for (IPage page : (List<IPage>) pages.get(activity)) {
            lists.add(((PullToRefreshListView) page.getView().findViewById(R.id.pull_refresh)).getRefreshableView());
        }
        // Returns only once all three tabs hold rows, so tests can index into every tab right
        // away.
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lists.get(0).getCount() > 0 && lists.get(1).getCount() > 0 && lists.get(2).getCount() > 0;
            }
        });
        return lists;
    }

    private static List<String> inviteNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Invitation rows are JSON records, and each is named by its FULLNAME.
            names.add(((JSONObject) list.getItemAtPosition(i)).optString("FULLNAME"));
        }
        return names;
    }

    private JSONObject invitation(String id) {
        // Searches the server's stored invitations by TENANTEMPID and returns null when none
        // matches.
        for (JSONObject invitation : server.records("invitations")) {
            if (id.equals(invitation.optString("TENANTEMPID"))) {
                return invitation;
            }
        }
        return null;
    }

    /** The nick names of the logged-in tenant's employees on the server, by employee id. */
    private Map<String, String> tenantNicknames() {
        // A TreeMap keyed by EMPID, so two maps compare equal regardless of record order; a
        // repeated EMPID keeps the last nickname.
        Map<String, String> names = new TreeMap<>();
        for (JSONObject employee : server.records("employees")) {
            if ("T001".equals(employee.optString("TENANTID"))) {
                names.put(employee.optString("EMPID"), employee.optString("NICKNAME"));
            }
        }
        return names;
    }

    private static Map<String, String> localNicknames() {
        Map<String, String> names = new TreeMap<>();
        // The contacts this lookup returns from the local database, keyed the same way as
        // tenantNicknames so the two maps can be compared.
        for (Contact contact : DbHelper.findContactByName("")) {
            names.put(contact.getEmpId(), contact.getNickName());
        }
        return names;
    }

    private static void waitForLocalContacts(final int count) {
        AppDriver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the local lookup returns exactly count contacts; more or fewer keeps
                // it waiting.
                return DbHelper.findContactByName("").size() == count;
            }
        });
    }

    /** The contacts of the address book list, in the order shown. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Skips items that are not Contact objects, such as the header at position 0.
            if (list.getItemAtPosition(i) instanceof Contact) {
                names.add(((Contact) list.getItemAtPosition(i)).getNickName());
            }
        }
        return names;
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        // Uses the adapter's count rather than the list's, so it reads every item the organisation
        // adapter holds.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.name));
        }
        return names;
    }

    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads the title text of every row in list order; openFromMe and the invitation test
            // use it to find Me-tab entries by title.
            titles.add(text(row(list, i), R.id.title));
        }
        return titles;
    }
}
