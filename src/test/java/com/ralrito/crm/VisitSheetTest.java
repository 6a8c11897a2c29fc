/*
 * Drives the doctor-visit sheet and the picker screens it opens under Robolectric after logging
 * in. It checks both what the screens show and what the per-test server stores. A sheet is reached
 * either through newSheet, a visit-type button on the Visit tab, or through contactVisit, today's
 * face-to-face visit of the first customer. A value chosen in a child picker reaches the sheet
 * through AppDriver.pick or returnResult. Saved data is read back with visit(), which accepts only
 * records flagged SAVED. The photo test writes a small generated JPEG through the camera's output
 * URI and a cache file. It then requires the server to hold exactly those bytes.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.android.core.lib.widget.date.DateTimeDialogOnlyTime;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.activity.crm.promotion.PromotionCreateActivity;
import com.ralrito.crm.activity.visitactivity.AccListActivity;
import com.ralrito.crm.activity.visitactivity.AccountSearchActivity;
import com.ralrito.crm.activity.visitactivity.AddContactActivity;
import com.ralrito.crm.activity.visitactivity.ConListActivity;
import com.ralrito.crm.activity.visitactivity.FindListActivity;
import com.ralrito.crm.activity.visitactivity.HelpEmpDetailListActivity;
import com.ralrito.crm.activity.visitactivity.HelpEmpListActivity;
import com.ralrito.crm.activity.visitactivity.VarietyListActivity;
import com.ralrito.crm.activity.visitactivity.VisitDetailActivity;
import com.ralrito.crm.activity.visitactivity.VisitDoctorDetailActivity;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.image.SelectActivity;
import com.ralrito.crm.server.CrmServer;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.ralrito.crm.AppDriver.click;
import static com.ralrito.crm.AppDriver.indexOf;
import static com.ralrito.crm.AppDriver.listOf;
import static com.ralrito.crm.AppDriver.pick;
import static com.ralrito.crm.AppDriver.save;
import static com.ralrito.crm.AppDriver.saveAndClose;
import static com.ralrito.crm.AppDriver.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The doctor visit sheet (phone, WeChat, e-mail, face-to-face), its pickers and the visit photos. */
@RunWith(RobolectricTestRunner.class)
public class VisitSheetTest {
    /**
     * Today as an ISO date. It is computed once when the class loads, so every test uses the same
     * day even across midnight.
     */
    private static final String TODAY = LocalDate.now().toString();
    private CrmServer server;

    @Before
    public void setUp() {
        // A new server per test, so accounts and contacts added in one test never reach another.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails.
        server.stop();
    }

    @Test
    public void phoneVisitIsCheckedSavedListedAndReloaded() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        final VisitDoctorDetailActivity sheet = newSheet(main, R.id.visit_phone, "电话");
        // Phone sheets hide the photo upload row.
        assertEquals(View.GONE, sheet.findViewById(R.id.photoUpload_row).getVisibility());
        // Each save below lacks exactly one required field, so the expected toast shows the order
        // of the checks. That order is start time, end time, end after start, then visit object.
        save(sheet);
        assertEquals("请选择开始时间", AppDriver.toast());
        pickTime(sheet, R.id.startTime, 10, 0);
        save(sheet);
        assertEquals("请选择结束时间", AppDriver.toast());
        // 09:30 is before the 10:00 start, which triggers the ordering message. 10:20 then passes.
        pickTime(sheet, R.id.endTime, 9, 30);
        save(sheet);
        assertEquals("结束时间必须大于开始时间", AppDriver.toast());
        pickTime(sheet, R.id.endTime, 10, 20);
        save(sheet);
        assertEquals("请选择拜访对象", AppDriver.toast());
        // Without a customer, the contact row shows an error toast instead of opening the contact
        // list.
        AppDriver.tap(sheet.findViewById(R.id.visitObject));
        assertEquals("客户不能为空", AppDriver.toast());

        AppDriver.tap(sheet.findViewById(R.id.accName_row));
        AccListActivity accounts = AppDriver.next(AccListActivity.class);
        // Picks the customer in the account list and returns it to the sheet; the contact is
        // picked the same way below.
        pick(accounts, listOf(accounts), "华山医院", sheet);
        assertEquals("华山医院", AppDriver.text(sheet, R.id.accName));
        AppDriver.tap(sheet.findViewById(R.id.visitObject));
        ConListActivity contacts = AppDriver.next(ConListActivity.class);
        pick(contacts, listOf(contacts), "孙丽", sheet);
        assertEquals("孙丽", AppDriver.text(sheet, R.id.doctor));
        // Picking a contact also fills the department from that contact.
        assertEquals("药剂科", AppDriver.text(sheet, R.id.department));
        AppDriver.type(sheet, R.id.subject, "电话回访");
        AppDriver.type(sheet, R.id.visitPurpose, "确认到货");
        saveAndClose(sheet);
        // The new visit is found by its subject. A phone visit is stored as VISITTYPE 1, with the
        // chosen start time as "10:00".
        JSONObject saved = visit("SUBJECT", "电话回访");
        assertEquals("C004", saved.optString("CONTACTID"));
        assertEquals("10:00", saved.optString("STARTTIME"));
        assertEquals(1, saved.optInt("VISITTYPE"));

        // Resuming the main screen reloads today's list, and the new visit reopens with the saved
        // values.
        AppDriver.resume(main);
        final ListView day = listOf(main);
        AppDriver.waitUntil(() -> StartTest.subjects(day).contains("电话回访"));
        click(day, StartTest.subjects(day).indexOf("电话回访"));
        final VisitDoctorDetailActivity again = AppDriver.next(VisitDoctorDetailActivity.class);
        AppDriver.waitUntil(() -> "电话回访".equals(AppDriver.text(again, R.id.subject)));
        assertEquals("华山医院", AppDriver.text(again, R.id.accName));
        assertEquals("孙丽", AppDriver.text(again, R.id.doctor));
        assertEquals("10:20", AppDriver.text(again, R.id.endTime));
        assertEquals("确认到货", AppDriver.text(again, R.id.visitPurpose));
    }

    @Test
    public void faceToFaceVisitShowsItsMaterialsAndSavesThePickedAddress() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Opens the existing face-to-face visit through the named contact's row. It waits for the
        // subject before reading the other loaded fields.
        final VisitDoctorDetailActivity sheet = contactVisit(main, "周明");
        AppDriver.waitUntil(() -> "新品介绍".equals(AppDriver.text(sheet, R.id.subject)));
        assertEquals("面访", AppDriver.text(sheet, R.id.id_common_header_center_title));
        assertEquals("李娜", AppDriver.text(sheet, R.id.visitHelperEmp));
        assertEquals("阿托伐他汀钙片", AppDriver.text(sheet, R.id.visitVariety));
        final ListView materials = (ListView) sheet.findViewById(R.id.listview);
        // The material row also shows the text "95.5", matched on the same row.
        AppDriver.waitUntil(() -> indexOf(materials, "阿托伐他汀产品手册.pdf") == 0);
        assertEquals(0, indexOf(materials, "95.5"));
        click(materials, 0);
        // Tapping a material starts an activity whose url extra carries the read-material id.
        assertEquals("/activity/visitDataReaderHistory?usrReadMaterialId=R001", started().getStringExtra("url"));

        AppDriver.tap(sheet.findViewById(R.id.visitAddress_row));
        ListView addresses = (ListView) AppDriver.shownDialog(CustomListDialog.class).findViewById(R.id.widgets_dialog_list);
        // Whatever address is listed second is picked, so the test does not depend on the address
        // text. The saved VISITADDRESSNAME must equal it.
        String address = (String) addresses.getItemAtPosition(1);
        click(addresses, 1);
        assertEquals(address, AppDriver.text(sheet, R.id.visitAddress));
        AppDriver.type(sheet, R.id.visitResult, "同意试用，下周复访");
        saveAndClose(sheet);
        JSONObject saved = visit("VISITID", "V001");
        assertEquals(address, saved.optString("VISITADDRESSNAME"));
        assertEquals("同意试用，下周复访", saved.optString("FACTRESULT"));
        // The start time of the existing visit is unchanged by editing other fields.
        assertEquals("09:10", saved.optString("STARTTIME"));
    }

    @Test
    public void customerIsPickedFromThePagedListOrTheSearch() throws Exception {
        // Adds five accounts, A011 to A015, so the customer list needs a second page. The first
        // load shows 10 rows and a pull then brings the count to 11.
        for (int i = 1; i <= 5; i++) {
            server.add("accounts", new JSONObject().put("ACCOUNTID", "A01" + i).put("TENANTID", "T001")
                    .put("ACCOUNTNAME", "社区卫生服务中心" + i).put("ADDRESS", "上海市长宁区" + i + "号")
                    .put("LAT", 31.22).put("LON", 121.42).put("PARENTID", ""));
        }
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        VisitDoctorDetailActivity sheet = newSheet(main, R.id.visit_wechat, "微信");
        AppDriver.tap(sheet.findViewById(R.id.accName_row));
        AccListActivity accounts = AppDriver.next(AccListActivity.class);
        final ListView list = listOf(accounts);
        AppDriver.waitUntil(() -> list.getCount() == 10);
        // Scrolls to the last loaded row and lets time pass before pulling up for the next page.
        list.setSelection(9);
        AppDriver.later(100);
        AppDriver.pull((PullToRefreshBase<?>) accounts.findViewById(R.id.pull_refresh), -300);
        AppDriver.waitUntil(() -> list.getCount() == 11);

        AppDriver.tap(accounts.findViewById(R.id.search_bar));
        FragmentsActivity search = AppDriver.next(FragmentsActivity.class);
        ListView found = (ListView) search.findViewById(R.id.contactListView);
        // The search screen lists only names containing the text, and an empty query lists
        // nothing.
        AppDriver.type(search, R.id.searchview, "华山");
        AppDriver.waitForRows(found, "华山医院");
        AppDriver.type(search, R.id.searchview, "瑞金");
        AppDriver.waitForRows(found, "瑞金医院", "瑞金医院门诊部");
        AppDriver.type(search, R.id.searchview, "");
        AppDriver.waitForRows(found);
        AppDriver.type(search, R.id.searchview, "瑞金");
        // The match is returned to the account list, which then passes it on to the sheet.
        pick(search, found, "瑞金医院门诊部", accounts);
        AppDriver.returnResult(accounts, sheet);
        assertEquals("瑞金医院门诊部", AppDriver.text(sheet, R.id.accName));

        // Started directly with a visitTime extra. Here a hit starts VisitDetailActivity for that
        // account with edit "0", rather than returning a result.
        Intent byDate = new Intent().putExtra("visitTime", TODAY);
        AccountSearchActivity older = AppDriver.start(AccountSearchActivity.class, byDate);
        AppDriver.type(older, R.id.searchview, "华山");
        final ListView hits = (ListView) older.findViewById(R.id.contactListView);
        AppDriver.waitUntil(() -> hits.getCount() == 1);
        click(hits, 0);
        Intent visit = started();
        assertEquals(VisitDetailActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals("A003", visit.getStringExtra("accountid"));
        assertEquals("0", visit.getStringExtra("edit"));
        // A longer query with no match empties the list, the shorter one brings the hit back, and
        // clearing the query empties it again.
        AppDriver.type(older, R.id.searchview, "华山药房");
        AppDriver.waitUntil(() -> hits.getCount() == 0);
        AppDriver.type(older, R.id.searchview, "华山");
        AppDriver.waitUntil(() -> hits.getCount() == 1);
        AppDriver.type(older, R.id.searchview, "");
        assertEquals(0, hits.getCount());
    }

    @Test
    public void contactIsPickedAfterADoctorIsAdded() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // A null contact takes the new-contact path of contactVisit, so the sheet starts with the
        // customer but no doctor.
        final VisitDoctorDetailActivity sheet = contactVisit(main, null);
        AppDriver.waitUntil(() -> "上海市第一人民医院".equals(AppDriver.text(sheet, R.id.accName)));
        AppDriver.tap(sheet.findViewById(R.id.visitObject));
        ConListActivity contacts = AppDriver.next(ConListActivity.class);
        final ListView list = listOf(contacts);
        // The customer starts with two contacts; adding one must make the list three.
        AppDriver.waitUntil(() -> list.getCount() == 2);

        AppDriver.tap(contacts.findViewById(R.id.id_common_header_right_text));
        AddContactActivity add = AppDriver.next(AddContactActivity.class);
        // Saving without a doctor name is refused with a toast.
        AppDriver.tap(add.findViewById(R.id.id_common_header_right_text));
        assertEquals("医生姓名不能为空", AppDriver.toast());
        AppDriver.type(add, R.id.addDoctor, "赵敏");
        AppDriver.type(add, R.id.addDeportment, "心内科");
        AppDriver.type(add, R.id.addPosition, "主治医师");
        saveAndClose(add);
        // Resuming reloads the contact list with the added doctor. The search then narrows it to
        // that one before picking.
        AppDriver.resume(contacts);
        AppDriver.waitUntil(() -> list.getCount() == 3);
        AppDriver.type(contacts, R.id.con_search, "赵");
        AppDriver.waitUntil(() -> list.getCount() == 1);
        pick(contacts, list, "赵敏", sheet);
        assertEquals("赵敏", AppDriver.text(sheet, R.id.doctor));
        assertEquals("心内科", AppDriver.text(sheet, R.id.department));
        // Picking the added contact fills its department and position as typed on the add screen.
        assertEquals("主治医师", AppDriver.text(sheet, R.id.position));
    }

    @Test
    public void colleaguesArePickedReviewedAndComeBackToTheSheet() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        VisitDoctorDetailActivity sheet = newSheet(main, R.id.visit_message, "邮件");
        AppDriver.tap(sheet.findViewById(R.id.visitHelperEmp_row));
        HelpEmpListActivity helpers = AppDriver.next(HelpEmpListActivity.class);
        final ListView list = listOf(helpers);
        // Three colleagues are listed. The search narrows them to one, and clearing it restores
        // all three.
        AppDriver.waitUntil(() -> list.getCount() == 3);
        AppDriver.type(helpers, R.id.con_search, "王");
        AppDriver.waitUntil(() -> list.getCount() == 1);
        AppDriver.type(helpers, R.id.con_search, "");
        AppDriver.waitUntil(() -> list.getCount() == 3);
        click(list, indexOf(list, "李娜"));
        click(list, indexOf(list, "王强"));
        // The review button's label counts the colleagues currently ticked.
        assertEquals("查看(2)", AppDriver.text(helpers, R.id.findEmpList));

        AppDriver.tap(helpers.findViewById(R.id.findEmpList));
        HelpEmpDetailListActivity review = AppDriver.next(HelpEmpDetailListActivity.class);
        ListView chosen = (ListView) review.findViewById(R.id.listview);
        assertEquals(2, chosen.getCount());
        // Clicking a colleague on the review screen removes that pick. Confirming sends the
        // smaller selection back through the colleague list to the sheet.
        click(chosen, indexOf(chosen, "王强"));
        AppDriver.tap(review.findViewById(R.id.id_common_header_right_text));
        AppDriver.returnResult(review, helpers);
        AppDriver.returnResult(helpers, sheet);
        assertEquals("李娜", AppDriver.text(sheet, R.id.visitHelperEmp));

        AppDriver.tap(sheet.findViewById(R.id.visitHelperEmp_row));
        HelpEmpListActivity again = AppDriver.next(HelpEmpListActivity.class);
        final ListView list2 = listOf(again);
        AppDriver.waitUntil(() -> list2.getCount() == 3);
        // Reopening keeps the earlier pick. A new pick is still returned when leaving by the back
        // arrow, and the names join with a comma in pick order.
        assertEquals("查看(1)", AppDriver.text(again, R.id.findEmpList));
        click(list2, indexOf(list2, "陈静"));
        AppDriver.tap(again.findViewById(R.id.id_common_header_left_return));
        AppDriver.returnResult(again, sheet);
        assertEquals("李娜,陈静", AppDriver.text(sheet, R.id.visitHelperEmp));
    }

    @Test
    public void varietiesArePickedAndPromotionAccountsListedReadOnly() {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        VisitDoctorDetailActivity sheet = newSheet(main, R.id.visit_wechat, "微信");
        AppDriver.tap(sheet.findViewById(R.id.visitVariety_row));
        VarietyListActivity varieties = AppDriver.next(VarietyListActivity.class);
        final ListView list = listOf(varieties);
        AppDriver.waitUntil(() -> list.getCount() == 3);
        AppDriver.type(varieties, R.id.con_search, "氯");
        AppDriver.waitUntil(() -> list.getCount() == 1);
        // A variety picked while the list is filtered stays picked after the search is cleared.
        // Both picks reach the sheet, comma-joined.
        click(list, 0);
        AppDriver.type(varieties, R.id.con_search, "");
        AppDriver.waitUntil(() -> list.getCount() == 3);
        click(list, indexOf(list, "阿托伐他汀钙片"));
        AppDriver.tap(varieties.findViewById(R.id.confirm_button));
        AppDriver.returnResult(varieties, sheet);
        assertEquals("阿托伐他汀钙片,氯吡格雷片", AppDriver.text(sheet, R.id.visitVariety));

        // A second login, with another phone number, opens an existing promotion in find status.
        // Its helper-account list must show the one stored account and nothing else.
        StartTest.logIn("13800000002", StartTest.PASSWORD);
        final PromotionCreateActivity promotion = AppDriver.start(PromotionCreateActivity.class,
                new Intent().putExtra("__status", "find").putExtra("id", "PR001"));
        AppDriver.waitUntil(() -> "上海市第一人民医院".equals(AppDriver.text(promotion, R.id.actHelperAcc)));
        AppDriver.tap(promotion.findViewById(R.id.actHelperAcc_row));
        FindListActivity accounts = AppDriver.next(FindListActivity.class);
        ListView names = (ListView) accounts.findViewById(R.id.listview);
        assertEquals(1, names.getCount());
        assertEquals(0, indexOf(names, "上海市第一人民医院"));
    }

    @Test
    public void visitReportOpensTheSheetReadOnlyWithItsColleaguesAndVarieties() {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // Opens the week-visit report fragment directly: E001's face-to-face visits (type "0")
        // over the last seven days, today included.
        FragmentsActivity report = AppDriver.start(FragmentsActivity.class, new Intent()
                .putExtra("url", "/ralrito/fragment/crm/visitreport/weekVisit").putExtra("orgId", "O001")
                .putExtra("empId", "E001").putExtra("startDate", LocalDate.now().minusDays(6).toString())
                .putExtra("endDate", TODAY).putExtra("type", "0").putExtra("visitReportType", "myVisit"));
        final ListView rows = listOf(report);
        AppDriver.waitUntil(() -> indexOf(rows, "上海市第一人民医院") >= 0);
        click(rows, indexOf(rows, "上海市第一人民医院"));
        final FragmentsActivity sheet = AppDriver.next(FragmentsActivity.class);
        AppDriver.waitUntil(() -> "新品介绍".equals(AppDriver.text(sheet, R.id.subject)));
        assertEquals("分配组织", AppDriver.text(sheet, R.id.id_common_header_right_text));
        // A sheet opened from the report is read-only. Its header offers sharing to organisations
        // instead of saving.
        assertFalse(sheet.findViewById(R.id.subject).isEnabled());
        final ListView materials = (ListView) sheet.findViewById(R.id.listview);
        AppDriver.waitUntil(() -> indexOf(materials, "阿托伐他汀产品手册.pdf") == 0);

        // The colleague and variety rows open list screens showing only the stored entries, one
        // each.
        AppDriver.tap(sheet.findViewById(R.id.visitHelperEmp_row));
        FragmentsActivity helpers = AppDriver.next(FragmentsActivity.class);
        ListView people = (ListView) helpers.findViewById(R.id.listview);
        assertEquals(1, people.getCount());
        assertEquals(0, indexOf(people, "李娜"));
        AppDriver.tap(sheet.findViewById(R.id.visitVariety_row));
        FragmentsActivity varieties = AppDriver.next(FragmentsActivity.class);
        ListView names = (ListView) varieties.findViewById(R.id.listview);
        assertEquals(1, names.getCount());
        assertEquals(0, indexOf(names, "阿托伐他汀钙片"));
    }

    @Test
    public void sheetFragmentSavesWhereItOffersSave() {
        StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        // The fragment form of the sheet, opened for V002 with edit "0", still offers save. A
        // changed result must reach the stored FACTRESULT.
        final FragmentsActivity sheet = AppDriver.start(FragmentsActivity.class, new Intent()
                .putExtra("url", "/ralrito/fragment/visit/visitdoctor/visitDoctorDetail").putExtra("visitId", "V002")
                .putExtra("time", TODAY).putExtra("accountid", "A003").putExtra("VISITTYPE", "1").putExtra("edit", "0"));
        AppDriver.waitUntil(() -> "库存确认".equals(AppDriver.text(sheet, R.id.subject)));
        assertEquals("保存", AppDriver.text(sheet, R.id.id_common_header_right_text));
        AppDriver.type(sheet, R.id.visitResult, "库存可用两周");
        saveAndClose(sheet);
        assertEquals("库存可用两周", visit("VISITID", "V002").optString("FACTRESULT"));
    }

    @Test
    public void photosAreTakenOrChosenUploadedListedAndDeleted() throws Exception {
        NewMainActivity main = StartTest.logIn(StartTest.PHONE, StartTest.PASSWORD);
        VisitDoctorDetailActivity sheet = newSheet(main, R.id.visit_wechat, "微信");
        AppDriver.tap(sheet.findViewById(R.id.photoUpload_row));
        FragmentsActivity pictures = AppDriver.next(FragmentsActivity.class);
        final ListView list = listOf(pictures);
        byte[] taken = jpeg();
        // The camera path: the test writes the JPEG to the output URI named in the started camera
        // intent, then delivers RESULT_OK to the picker as the camera's result.
        SelectActivity select = upload(pictures, R.id.pages_select_camera);
        Intent camera = started();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = select.getContentResolver().openOutputStream(output)) {
            out.write(taken);
        }
        shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
        AppDriver.returnResult(select, pictures);
        AppDriver.waitUntil(() -> list.getCount() == 1);
        // The server stores the upload under the image record's NAME. The assertion requires the
        // stored bytes to equal the written ones exactly.
        String name = server.records("visitImages").get(0).optString("NAME");
        assertArrayEquals(taken, server.file(name));

        AppDriver.later(1000);
        // The gallery path: the same bytes in a cache file, returned as the result intent's data
        // URI.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(taken);
        }
        select = upload(pictures, R.id.pages_select_gallery);
        shadowOf(select).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppDriver.returnResult(select, pictures);
        AppDriver.waitUntil(() -> list.getCount() == 2);
        assertEquals(2, server.records("visitImages").size());
        // Resuming the sheet reloads its own photo list, which must show both uploads.
        AppDriver.resume(sheet);
        final ListView onSheet = (ListView) sheet.findViewById(R.id.listviewPic);
        AppDriver.waitUntil(() -> onSheet.getCount() == 2);

        // Long-pressing a photo opens a dialog, and its first item deletes that photo. The screen
        // list shrinks at once, while the server record count is waited for.
        AppDriver.longPress(list, 0);
        click((ListView) AppDriver.shownDialog(CustomListDialog.class).findViewById(R.id.widgets_dialog_list), 0);
        assertEquals(1, list.getCount());
        AppDriver.waitUntil(() -> server.records("visitImages").size() == 1);
    }

    // ---------------------------------------------------------------- helpers

    /** The Visit tab's day is today; a type button opens a new sheet, which is ready once the server's blank times land. */
    private static VisitDoctorDetailActivity newSheet(NewMainActivity main, int button, String title) {
        // The type buttons live in the main fragment's view.
        View tab = main.getMainFragment().getView();
        AppDriver.tap(tab.findViewById(button));
        final VisitDoctorDetailActivity sheet = AppDriver.next(VisitDoctorDetailActivity.class);
        assertEquals(title, AppDriver.text(sheet, R.id.id_common_header_center_title));
        // Both times start empty, which the validation order in the phone test relies on.
        AppDriver.waitUntil(() -> AppDriver.text(sheet, R.id.startTime).isEmpty());
        return sheet;
    }

    /** Today's face-to-face visit of the first customer: its row of the contact visited, or (null) a new contact visit. */
    private static VisitDoctorDetailActivity contactVisit(NewMainActivity main, String contact) {
        final ListView day = listOf(main);
        AppDriver.waitUntil(() -> StartTest.subjects(day).contains("新品介绍"));
        click(day, StartTest.subjects(day).indexOf("新品介绍"));
        VisitDetailActivity customer = AppDriver.next(VisitDetailActivity.class);
        // With no contact, the customer screen's visitContact view starts a new contact visit.
        // Otherwise the named contact's row reopens that contact's visit.
        if (contact == null) {
            AppDriver.tap(customer.findViewById(R.id.visitContact));
        } else {
            final ListView visited = (ListView) customer.findViewById(R.id.listview);
            AppDriver.waitUntil(() -> indexOf(visited, contact) >= 0);
            click(visited, indexOf(visited, contact));
        }
        return AppDriver.next(VisitDoctorDetailActivity.class);
    }

    private JSONObject visit(String key, String value) {
        // Returns the first saved visit whose key equals value. Unsaved records are skipped, and
        // finding none fails the test.
        for (JSONObject v : server.records("visits")) {
            if (value.equals(v.optString(key)) && v.optBoolean("SAVED")) {
                return v;
            }
        }
        throw new AssertionError("no saved visit " + value);
    }

    /**
     * hour is 24-hour. Example: 10 and 0 give the "10:00" later stored as STARTTIME in the phone
     * test.
     */
    private static void pickTime(Activity sheet, int row, int hour, int minute) {
        AppDriver.tap(sheet.findViewById(row));
        Dialog dialog = AppDriver.shownDialog(DateTimeDialogOnlyTime.class);
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        AppDriver.tap(dialog.findViewById(R.id.okButton));
    }

    /** Taps "上传" on the photo list and the camera or gallery button of the picture picker. */
    private static SelectActivity upload(FragmentsActivity pictures, int source) {
        AppDriver.tap(pictures.findViewById(R.id.id_common_header_right_text));
        SelectActivity select = AppDriver.next(SelectActivity.class);
        AppDriver.tap(select.findViewById(source));
        return select;
    }

    private static byte[] jpeg() {
        // An 8×8 bitmap of one colour compressed at quality 90. The camera and gallery paths thus
        // get real JPEG bytes to upload and compare.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
