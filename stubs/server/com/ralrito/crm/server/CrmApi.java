// Stands in for the CRM server's CRM part: meetings, promotions, subordinates, customers, contacts and visit reports.
package com.ralrito.crm.server;

import static com.ralrito.crm.server.CrmServer.arr;
import static com.ralrito.crm.server.CrmServer.dateTime;
import static com.ralrito.crm.server.CrmServer.day;
import static com.ralrito.crm.server.CrmServer.fail;
import static com.ralrito.crm.server.CrmServer.has;
import static com.ralrito.crm.server.CrmServer.o;
import static com.ralrito.crm.server.CrmServer.ok;
import static com.ralrito.crm.server.CrmServer.page;
import static com.ralrito.crm.server.CrmServer.pick;
import static com.ralrito.crm.server.CrmServer.put;
import static com.ralrito.crm.server.CrmServer.s;

import com.ralrito.crm.server.CrmServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CrmApi {
    private final CrmServer s;
    private final CrmServer.Store db;

    CrmApi(CrmServer server) {
        s = server;
        db = server.db;
        s.on("/api/weeklyMeeting/page", true, this::meetings);
        s.on("/api/weeklyMeeting/meetingDetail", true, this::meetingDetail);
        s.on("/api/weeklyMeeting/weeklymeetingSave", true, this::saveMeeting);
        s.on("/api/weeklyMeeting/weeklyMeetingDelete", true, this::deleteMeeting);
        s.on("/api/weeklyMeeting/topicDelete", true, this::deleteTopic);
        s.on("/api/operat/promotion/list", true, this::promotionTypes);
        s.on("/api/activity/promotion/apply/list", true, this::promotions);
        s.on("/api/activity/promotion/apply/detail", true, this::promotionDetail);
        s.on("/api/activity/promotion/apply/save", true, this::savePromotion);
        s.on("/api/activity/promotion/apply/remove", true, this::removePromotion);
        s.on("/api/activity/subordinate/list", true, this::subordinates);
        s.on("/api/add/friend", true, this::employee);
        s.on("/api/activity/myclientdetails", true, this::accountDetail);
        s.on("/api/activity/updateClientNote", true, this::saveAccount);
        s.on("/api/activity/mycontactdetails", true, this::contactDetail);
        s.on("/api/activity/saveContact", true, this::saveContact);
        s.on("/api/activity/getAccDept", true, this::departments);
        s.on("/api/activity/accPostions", true, this::contactPositions);
        s.on("/api/visit/count", true, this::visitCount);
        s.on("/api/visit/orgVisit", true, this::orgVisit);
        s.on("/api/visit/list/acc", true, this::visitList);
        s.on("/api/visit/share/list", true, this::shares);
        s.on("/api/visit/share/save", true, this::saveShares);
    }

    private static JSONArray json(String text) throws Exception {
        return new JSONArray(text.isEmpty() ? "[]" : text);
    }

    private JSONObject ofTenant(String kind, String key, Req r) {
        JSONObject rec = db.find(kind, key, r.get(key));
        return rec != null && s(rec, "TENANTID").equals(r.tid()) ? rec : null;
    }

    // ---------------------------------------------------------------- meetings

    private JSONObject meetingRow(JSONObject m) {
        String host = s(m, "EMPNAME").isEmpty() ? s(s.emp(s(m, "EMPID")), "NICKNAME") : s(m, "EMPNAME");
        return put(pick(m, "WEEKLYMEETINGID", "CREATEDBY", "ADDRESS", "MEETINGTYPENAME", "STARTDATE", "ENDDATE", "NOTE",
                "EMPID"), "EmpName", host);
    }

    JSONObject meetings(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : s.ofTenant("meetings", r)) {
            JSONObject row = meetingRow(m);
            String q = r.get("search");
            if (has(s(row, "EmpName"), q) || has(s(row, "ADDRESS"), q) || has(s(row, "MEETINGTYPENAME"), q) || has(s(row, "NOTE"), q)) {
                list.add(row);
            }
        }
        CrmServer.sortBy(list, "STARTDATE", true);
        return ok(arr(page(list, r.get("pn"), r.get("ps"), 10)));
    }

    JSONObject meetingDetail(Req r) {
        JSONObject m = db.find("meetings", "WEEKLYMEETINGID", r.get("weeklyMeetingId"));
        if (m == null || !s(m, "TENANTID").equals(r.tid())) {
            return fail(404, "会议不存在");
        }
        JSONObject meeting = put(meetingRow(m), "SYSCODEVALUECNNAME", s(m, "MEETINGTYPENAME"),
                "ORGID", s(m, "ORGID"), "OrgName", s(db.find("orgs", "ORGID", s(m, "ORGID")), "ORGNAME"),
                "ORGUNITID", s(m, "ORGUNITID"), "OrgUnitName", s(db.find("orgUnits", "ORGUNITID", s(m, "ORGUNITID")), "ORGUNITNAME"),
                "POSITIONID", s(m, "POSITIONID"), "PositionName", s(db.find("positions", "POSITIONID", s(m, "POSITIONID")), "POSITIONNAME"));
        List<JSONObject> people = new ArrayList<JSONObject>();
        for (JSONObject p : db.where("meetingEmps", "WEEKLYMEETINGID", s(m, "WEEKLYMEETINGID"))) {
            JSONObject ev = s.empView(s.emp(s(p, "EMPID")));
            JSONObject person = o("FULLNAME", s(p, "EMPNAME").isEmpty() ? s(ev, "FULLNAME") : s(p, "EMPNAME"));
            for (String k : new String[]{"EMPID", "ORGID", "ORGNAME", "ORGUNITID", "ORGUNITNAME", "POSITIONID", "POSITIONNAME"}) {
                put(person, k, s(p, k).isEmpty() ? s(ev, k) : s(p, k));
            }
            people.add(person);
        }
        List<JSONObject> topics = new ArrayList<JSONObject>();
        for (JSONObject t : db.where("meetingTopics", "WEEKLYMEETINGID", s(m, "WEEKLYMEETINGID"))) {
            List<JSONObject> sort = new ArrayList<JSONObject>();
            for (String id : CrmServer.strings(t.optJSONArray("MATS"))) {
                sort.add(s.matView(id));
            }
            topics.add(o("topic", pick(t, "WKLYMTGTOPICID", "TOPICNAME", "TOPICCONTENT"), "sort", arr(sort)));
        }
        return put(ok(meeting), "weeklyMeeting", meeting, "participant", arr(people), "topicSort", arr(topics));
    }

    JSONObject saveMeeting(Req r) throws Exception {
        JSONObject w = new JSONObject(r.get("weekly").isEmpty() ? "{}" : r.get("weekly"));
        String start = dateTime(w.optString("STARTDATE"), true);
        String end = dateTime(w.optString("ENDDATE"), true);
        if (w.optString("EMPID").isEmpty() && w.optString("EMPNAME").trim().isEmpty()) {
            return fail(1040, "请输入主持人");
        }
        if (start.isEmpty() || end.isEmpty()) {
            return fail(1041, start.isEmpty() ? "请选择开始时间" : "请选择结束时间");
        }
        if (end.compareTo(start) < 0) {
            return fail(1042, "结束时间不能早于开始时间");
        }
        JSONObject m = "add".equals(r.get("status")) ? null : db.find("meetings", "WEEKLYMEETINGID", w.optString("WEEKLYMEETINGID"));
        if (!"add".equals(r.get("status")) && (m == null || !s(m, "TENANTID").equals(r.tid()))) {
            return fail(404, "会议不存在");
        }
        if (m != null && !s(m, "CREATEDBY").equals(r.me())) {
            return fail(403, "只能修改自己创建的会议");
        }
        if (m == null) {
            m = db.add("meetings", o("WEEKLYMEETINGID", db.id("MT"), "TENANTID", r.tid(), "CREATEDBY", r.me()));
        }
        String id = s(m, "WEEKLYMEETINGID");
        put(m, "MEETINGTYPENAME", w.optString("NATUREMEETINGID"), "EMPID", w.optString("EMPID"), "EMPNAME", w.optString("EMPNAME"),
                "ORGID", w.optString("ORGID"), "ORGUNITID", w.optString("ORGUNITID"), "POSITIONID", w.optString("POSITIONID"),
                "ADDRESS", w.optString("ADDRESS"), "NOTE", w.optString("NOTE"), "STARTDATE", start, "ENDDATE", end);
        db.removeWhere("meetingEmps", "WEEKLYMEETINGID", id);
        JSONArray people = json(r.get("weeklyEmp"));
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.getJSONObject(i);
            db.add("meetingEmps", put(pick(p, "EMPID", "EMPNAME", "POSITIONID", "POSITIONNAME", "ORGID", "ORGNAME",
                    "ORGUNITID", "ORGUNITNAME"), "WEEKLYMEETINGID", id));
        }
        db.removeWhere("meetingTopics", "WEEKLYMEETINGID", id);
        JSONArray topics = json(r.get("topicSortJson"));
        for (int i = 0; i < topics.length(); i++) {
            JSONObject t = topics.getJSONObject(i);
            JSONArray mats = new JSONArray();
            JSONArray sort = t.optJSONArray("sort");
            for (int k = 0; sort != null && k < sort.length(); k++) {
                mats.put(sort.getJSONObject(k).optString("MATCATALOGID"));
            }
            db.add("meetingTopics", o("WKLYMTGTOPICID", db.id("TP"), "WEEKLYMEETINGID", id, "TOPICNAME", t.optString("TOPICNAME"),
                    "TOPICCONTENT", t.optString("TOPICCONTENT"), "MATS", mats));
        }
        return ok("保存成功", o("WEEKLYMEETINGID", id));
    }

    JSONObject deleteMeeting(Req r) {
        JSONObject m = db.find("meetings", "WEEKLYMEETINGID", r.get("weeklyMeetingId"));
        if (m == null || !s(m, "TENANTID").equals(r.tid())) {
            return fail(404, "会议不存在");
        }
        if (!s(m, "CREATEDBY").equals(r.me())) {
            return fail(403, "只能删除自己创建的会议");
        }
        db.all("meetings").remove(m);
        db.removeWhere("meetingEmps", "WEEKLYMEETINGID", s(m, "WEEKLYMEETINGID"));
        db.removeWhere("meetingTopics", "WEEKLYMEETINGID", s(m, "WEEKLYMEETINGID"));
        return ok("会议已删除", new JSONObject());
    }

    JSONObject deleteTopic(Req r) {
        JSONObject t = db.find("meetingTopics", "WKLYMTGTOPICID", r.get("wklyMtgTopicId"));
        JSONObject m = t == null ? null : db.find("meetings", "WEEKLYMEETINGID", s(t, "WEEKLYMEETINGID"));
        if (m == null || !s(m, "TENANTID").equals(r.tid())) {
            return fail(404, "议题不存在");
        }
        if (!s(m, "CREATEDBY").equals(r.me())) {
            return fail(403, "只能删除自己创建的会议的议题");
        }
        db.all("meetingTopics").remove(t);
        return ok("议题已删除", new JSONObject());
    }

    // ---------------------------------------------------------------- promotions

    JSONObject promotionTypes(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject t : s.ofTenant("promotionTypes", r)) {
            list.add(pick(t, "OPEITEMID", "OPERATIONITEMCNNAME"));
        }
        return ok(arr(list));
    }

    private JSONObject promotionRow(JSONObject p) {
        return put(pick(p, "ACTIVITYAPPID", "CREATEDBY", "OPEITEMID", "ACTIVITYSUBJECT", "CITYNAME", "ACTIVITYADDRESS",
                "STARTDATE", "ENDDATE"), "OPERATIONITEMCNNAME",
                s(db.find("promotionTypes", "OPEITEMID", s(p, "OPEITEMID")), "OPERATIONITEMCNNAME"));
    }

    JSONObject promotions(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        String q = r.get("search");
        for (JSONObject p : s.ofTenant("promotions", r)) {
            JSONObject row = promotionRow(p);
            if (has(s(row, "ACTIVITYSUBJECT"), q) || has(s(row, "OPERATIONITEMCNNAME"), q) || has(s(row, "ACTIVITYADDRESS"), q)) {
                list.add(row);
            }
        }
        CrmServer.sortBy(list, "STARTDATE", true);
        return ok(arr(page(list, r.get("pn"), r.get("ps"), 10)));
    }

    JSONObject promotionDetail(Req r) {
        JSONObject p = ofTenant("promotions", "ACTIVITYAPPID", r);
        if (p == null) {
            return fail(404, "推广活动不存在");
        }
        List<JSONObject> accounts = new ArrayList<JSONObject>();
        for (String id : CrmServer.strings(p.optJSONArray("ACCOUNTS"))) {
            accounts.add(pick(s.account(id), "ACCOUNTID", "ACCOUNTNAME"));
        }
        List<JSONObject> emps = new ArrayList<JSONObject>();
        for (String id : CrmServer.strings(p.optJSONArray("EMPLOYEES"))) {
            emps.add(pick(s.empView(s.emp(id)), "EMPID", "EMPNAME", "ORGID", "ORGNAME", "ORGUNITID", "ORGUNITNAME",
                    "POSITIONID", "POSITIONNAME"));
        }
        List<JSONObject> products = new ArrayList<JSONObject>();
        for (String id : CrmServer.strings(p.optJSONArray("PRODUCTS"))) {
            products.add(s.matView(id));
        }
        return ok(put(promotionRow(p), "ACTIVITYPURPOSE", s(p, "ACTIVITYPURPOSE"), "APPLICATIONAMT", s(p, "APPLICATIONAMT"),
                "NOTE", s(p, "NOTE"), "ACCOUNTS", arr(accounts), "EMPLOYEES", arr(emps), "PRODUCTS", arr(products)));
    }

    private static JSONArray column(JSONArray rows, String key) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            String id = rows.optJSONObject(i) == null ? "" : rows.optJSONObject(i).optString(key);
            if (!id.isEmpty()) {
                ids.put(id);
            }
        }
        return ids;
    }

    JSONObject savePromotion(Req r) throws Exception {
        JSONObject a = new JSONObject(r.get("applyData").isEmpty() ? "{}" : r.get("applyData"));
        JSONObject type = db.find("promotionTypes", "OPEITEMID", a.optString("OPEITEMID"));
        if (type == null || !s(type, "TENANTID").equals(r.tid())) {
            return fail(1043, "请选择活动类型");
        }
        if (a.optString("ACTIVITYSUBJECT").trim().isEmpty()) {
            return fail(1044, "请输入活动主题");
        }
        String start = dateTime(a.optString("STARTDATE"), false);
        String end = dateTime(a.optString("ENDDATE"), false);
        if (start.isEmpty() || end.isEmpty()) {
            return fail(1041, start.isEmpty() ? "请选择开始时间" : "请选择结束时间");
        }
        if (end.compareTo(start) < 0) {
            return fail(1042, "结束时间不能早于开始时间");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(a.optString("APPLICATIONAMT").trim().isEmpty() ? "0" : a.optString("APPLICATIONAMT").trim());
        } catch (NumberFormatException e) {
            return fail(1045, "费用格式不正确");
        }
        String id = a.optString("ACTIVITYAPPID");
        JSONObject p = id.isEmpty() ? null : db.find("promotions", "ACTIVITYAPPID", id);
        if (!id.isEmpty() && (p == null || !s(p, "TENANTID").equals(r.tid()))) {
            return fail(404, "推广活动不存在");
        }
        if (p != null && !s(p, "CREATEDBY").equals(r.me())) {
            return fail(403, "只能修改自己的推广活动");
        }
        if (p == null) {
            p = db.add("promotions", o("ACTIVITYAPPID", db.id("PR"), "TENANTID", r.tid(), "CREATEDBY", r.me()));
        }
        put(p, "OPEITEMID", a.optString("OPEITEMID"), "ACTIVITYSUBJECT", a.optString("ACTIVITYSUBJECT").trim(),
                "CITYNAME", a.optString("CITYNAME"), "ACTIVITYADDRESS", a.optString("ACTIVITYADDRESS"), "STARTDATE", start,
                "ENDDATE", end, "ACTIVITYPURPOSE", a.optString("ACTIVITYPURPOSE"), "NOTE", a.optString("NOTE"),
                "APPLICATIONAMT", amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString(),
                "ACCOUNTS", column(json(r.get("accountData")), "ACCOUNTID"),
                "EMPLOYEES", column(json(r.get("employeeData")), "EMPID"),
                "PRODUCTS", column(json(r.get("productData")), "MATCATALOGID"));
        return ok("保存成功", o("ACTIVITYAPPID", s(p, "ACTIVITYAPPID")));
    }

    JSONObject removePromotion(Req r) {
        JSONObject p = ofTenant("promotions", "ACTIVITYAPPID", r);
        if (p == null) {
            return fail(404, "推广活动不存在");
        }
        if (!s(p, "CREATEDBY").equals(r.me())) {
            return fail(403, "只能删除自己的推广活动");
        }
        db.all("promotions").remove(p);
        return ok("推广活动已删除", new JSONObject());
    }

    // ---------------------------------------------------------------- people

    JSONObject subordinates(Req r) {
        Set<String> chiefs = new HashSet<String>();
        chiefs.add(r.me());
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (boolean more = !r.me().isEmpty(); more; ) {
            more = false;
            for (JSONObject e : s.ofTenant("employees", r)) {
                if (chiefs.contains(s(e, "MANAGERID")) && chiefs.add(s(e, "EMPID"))) {
                    found.add(e);
                    more = true;
                }
            }
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject e : found) {
            JSONObject v = s.empView(e);
            String q = r.get("search");
            if (has(s(v, "NICKNAME"), q) || has(s(v, "FULLNAME"), q) || has(s(v, "ORGUNITNAME"), q)) {
                list.add(pick(v, "EMPID", "ORGID", "ORGNAME", "ORGUNITID", "ORGUNITNAME", "POSITIONID", "POSITIONNAME",
                        "NICKNAME", "FULLNAME", "AVATAR"));
            }
        }
        CrmServer.sortBy(list, "EMPID", false);
        return ok(arr(page(list, r.get("pn"), r.get("ps"), 10)));
    }

    JSONObject employee(Req r) {
        JSONObject e = s.emp(r.get("empId"));
        if (e == null || !s(e, "TENANTID").equals(r.tid())) {
            return fail(404, "员工不存在");
        }
        return ok(s.empView(e));
    }

    // ---------------------------------------------------------------- customers and contacts

    JSONObject accountDetail(Req r) {
        JSONObject acc = s.account(r.get("aid"));
        if (acc == null || !s(acc, "TENANTID").equals(r.tid())) {
            return fail(404, "客户不存在");
        }
        String id = s(acc, "ACCOUNTID");
        return ok(o("acc", put(s.accView(acc), "customerUrl", s.fileUrl(id)),
                "conNum", String.valueOf(db.where("contacts", "ACCOUNTID", id).size())));
    }

    JSONObject saveAccount(Req r) {
        JSONObject acc = s.account(r.get("aid"));
        if (acc == null || !s(acc, "TENANTID").equals(r.tid())) {
            return fail(404, "客户不存在");
        }
        put(acc, "ADDRESS", r.get("address"), "NOTE", r.get("note"));
        return ok("保存成功", new JSONObject());
    }

    JSONObject contactDetail(Req r) {
        JSONObject c = db.find("contacts", "CONTACTID", r.get("cid"));
        if (c == null || !s(s.account(s(c, "ACCOUNTID")), "TENANTID").equals(r.tid())) {
            return fail(404, "联系人不存在");
        }
        JSONObject v = s.conView(c);
        String id = s(c, "CONTACTID");
        return ok(o("conDetail", put(pick(v, "CONTACTID", "FULLNAME", "MOBILE", "NOTE"),
                "contactUrl", s.fileUrl(id),
                "record", pick(v, "ACCOUNTID", "ACCOUNTNAME", "ACCDEPTID", "ACCDEPTCNNAME", "SYSCODEVALUEID", "SYSCODEVALUECNNAME"))));
    }

    JSONObject saveContact(Req r) {
        if (r.get("FULLNAME").isEmpty()) {
            return fail(1031, "请输入姓名");
        }
        if (r.get("ACCOUNTID").isEmpty()) {
            return fail(1022, "请选择客户");
        }
        JSONObject acc = s.account(r.get("ACCOUNTID"));
        if (acc == null || !s(acc, "TENANTID").equals(r.tid())) {
            return fail(404, "客户不存在");
        }
        JSONObject dept = db.find("accDepts", "ACCDEPTID", r.get("ACCDEPTID"));
        if (!r.get("ACCDEPTID").isEmpty() && (dept == null || !s(dept, "ACCOUNTID").equals(r.get("ACCOUNTID")))) {
            return fail(1032, "科室不属于该客户");
        }
        JSONObject c = null;
        if (!r.get("CONTACTID").isEmpty()) {
            c = db.find("contacts", "CONTACTID", r.get("CONTACTID"));
            if (c == null) {
                return fail(404, "联系人不存在");
            }
        }
        if (c == null) {
            c = db.add("contacts", o("CONTACTID", db.id("C")));
        }
        put(c, "FULLNAME", r.get("FULLNAME"), "ACCOUNTID", r.get("ACCOUNTID"), "ACCDEPTID", r.get("ACCDEPTID"),
                "SYSCODEVALUEID", r.get("SYSCODEVALUEID"), "MOBILE", r.get("MOBILE"), "NOTE", r.get("NOTE"));
        return ok("保存成功", o("CONTACTID", s(c, "CONTACTID")));
    }

    JSONObject departments(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject d : db.where("accDepts", "ACCOUNTID", r.get("accountId"))) {
            list.add(pick(d, "ACCDEPTID", "ACCDEPTCNNAME"));
        }
        return ok(arr(list));
    }

    JSONObject contactPositions(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : s.ofTenant("contactPositions", r)) {
            list.add(pick(p, "SYSCODEVALUEID", "SYSCODEVALUECNNAME"));
        }
        return ok(arr(list));
    }

    // ---------------------------------------------------------------- visit reports

    private boolean sharedTo(JSONObject v, String orgId) {
        for (JSONObject sh : db.where("visitShares", "VISITID", s(v, "VISITID"))) {
            if (orgId.equals(s(sh, "ORGID"))) {
                return true;
            }
        }
        return false;
    }

    /** Saved visits between two days: of empId, of orgId's people or shared with orgId, else the session's own. */
    private List<JSONObject> reportVisits(Req r, String from, String to) {
        String empId = r.get("empId");
        String orgId = r.get("orgId");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject v : db.all("visits")) {
            JSONObject e = s.emp(s(v, "EMPID"));
            String d = s(v, "VISITDATE");
            if (!VisitApi.saved(v) || e == null || !s(e, "TENANTID").equals(r.tid()) || d.compareTo(from) < 0 || d.compareTo(to) > 0) {
                continue;
            }
            if ((empId.isEmpty() && orgId.isEmpty() && !s(v, "EMPID").equals(r.me()))
                    || (!empId.isEmpty() && !empId.equals(s(v, "EMPID")))
                    || (!orgId.isEmpty() && !orgId.equals(s(e, "ORGID")) && !sharedTo(v, orgId))) {
                continue;
            }
            list.add(v);
        }
        return list;
    }

    private static String monday() {
        Calendar c = Calendar.getInstance();
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return CrmServer.shiftDay(CrmServer.today(), -back);
    }

    JSONObject visitCount(Req r) {
        String from = r.get("startDate").isEmpty() ? monday() : day(r.get("startDate"));
        String to = r.get("endDate").isEmpty() ? CrmServer.shiftDay(from, 6) : day(r.get("endDate"));
        List<JSONObject> visits = reportVisits(r, from, to);
        JSONArray days = new JSONArray();
        for (String d = from; d.compareTo(to) <= 0 && days.length() < 62; d = CrmServer.shiftDay(d, 1)) {
            int[] n = new int[4];
            for (JSONObject v : visits) {
                int t = v.optInt("VISITTYPE");
                if (d.equals(s(v, "VISITDATE")) && t >= 0 && t < 4) {
                    n[t]++;
                }
            }
            JSONArray counts = new JSONArray();
            for (int t = 0; t < 4; t++) {
                counts.put(o("VISITTYPE", String.valueOf(t), "COUNT", n[t]));
            }
            counts.put(o("VISITTYPE", "99", "COUNT", n[0] + n[1] + n[2] + n[3]));
            days.put(o(d, counts));
        }
        return ok(days);
    }

    private Set<String> unitTree(String unitId) {
        Set<String> ids = new HashSet<String>();
        ids.add(unitId);
        for (boolean more = true; more; ) {
            more = false;
            for (JSONObject u : db.all("orgUnits")) {
                if (ids.contains(s(u, "PARENTID")) && ids.add(s(u, "ORGUNITID"))) {
                    more = true;
                }
            }
        }
        return ids;
    }

    JSONObject orgVisit(Req r) {
        Calendar now = Calendar.getInstance();
        int year = CrmServer.toInt(r.get("year"), now.get(Calendar.YEAR));
        int month = CrmServer.toInt(r.get("month"), now.get(Calendar.MONTH) + 1);
        String from = String.format("%04d-%02d-01", year, month);
        String to = String.format("%04d-%02d-31", year, month);
        Set<String> units = r.get("orgUnitId").isEmpty() ? null : unitTree(r.get("orgUnitId"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject e : s.ofTenant("employees", r)) {
            if ((!r.get("orgId").isEmpty() && !r.get("orgId").equals(s(e, "ORGID"))) || (units != null && !units.contains(s(e, "ORGUNITID")))) {
                continue;
            }
            int[] n = new int[4];
            for (JSONObject v : db.where("visits", "EMPID", s(e, "EMPID"))) {
                int t = v.optInt("VISITTYPE");
                String d = s(v, "VISITDATE");
                if (VisitApi.saved(v) && d.compareTo(from) >= 0 && d.compareTo(to) <= 0 && t >= 0 && t < 4) {
                    n[t]++;
                }
            }
            JSONObject v = s.empView(e);
            list.add(o("EMPID", s(e, "EMPID"), "EMPNAME", s(v, "FULLNAME"), "ORGUNITID", s(v, "ORGUNITID"),
                    "ORGUNITNAME", s(v, "ORGUNITNAME"), "interview", String.valueOf(n[0]), "phone", String.valueOf(n[1]),
                    "wechat", String.valueOf(n[2]), "email", String.valueOf(n[3]), "count", String.valueOf(n[0] + n[1] + n[2] + n[3])));
        }
        CrmServer.sortBy(list, "EMPID", false);
        return ok(arr(page(list, r.get("pn"), r.get("ps"), 20)));
    }

    JSONObject visitList(Req r) {
        String from = r.get("startDate").isEmpty() ? "0000-00-00" : day(r.get("startDate"));
        String to = r.get("endDate").isEmpty() ? "9999-99-99" : day(r.get("endDate"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject v : reportVisits(r, from, to)) {
            JSONObject acc = s.account(s(v, "ACCOUNTID"));
            if ((!r.get("type").isEmpty() && !r.get("type").equals(s(v, "VISITTYPE"))) || !has(s(acc, "ACCOUNTNAME"), r.get("search"))) {
                continue;
            }
            String d = s(v, "VISITDATE");
            JSONObject w = s.sheet(s(v, "EMPID"), s(v, "ACCOUNTID"), d);
            list.add(o("WEEKLYACTIVITYDETAILID", s(v, "VISITID"), "ACCOUNTID", s(v, "ACCOUNTID"), "ACCOUNTNAME", s(acc, "ACCOUNTNAME"),
                    "SIGNINDATE", s(w, "SIGNINDATE"), "SIGNOUTDATE", s(w, "SIGNOUTDATE"),
                    "STARTTIME", (d + " " + s(v, "STARTTIME")).trim(), "ENDTIME", (d + " " + s(v, "ENDTIME")).trim(),
                    "VISITDATE", d, "VISITTYPE", s(v, "VISITTYPE"), "EMPID", s(v, "EMPID"),
                    "CONNAME", s(db.find("contacts", "CONTACTID", s(v, "CONTACTID")), "FULLNAME")));
        }
        CrmServer.sortBy(list, "STARTTIME", true);
        return ok(arr(page(list, r.get("pn"), r.get("ps"), 20)));
    }

    JSONObject shares(Req r) {
        JSONObject v = db.find("visits", "VISITID", r.get("visitId"));
        if (v == null) {
            return fail(404, "拜访记录不存在");
        }
        String own = s(s.emp(s(v, "EMPID")), "ORGID");
        List<JSONObject> list = new ArrayList<JSONObject>();
        list.add(o("ORGID", own, "ENABLED", false));
        for (JSONObject sh : db.where("visitShares", "VISITID", s(v, "VISITID"))) {
            if (!own.equals(s(sh, "ORGID"))) {
                list.add(o("ORGID", s(sh, "ORGID"), "ENABLED", true));
            }
        }
        return ok(arr(list));
    }

    JSONObject saveShares(Req r) throws Exception {
        JSONObject v = db.find("visits", "VISITID", r.get("visitId"));
        if (v == null) {
            return fail(404, "拜访记录不存在");
        }
        if (!s(v, "EMPID").equals(r.me())) {
            return fail(403, "只能分配自己的拜访");
        }
        String own = s(s.emp(r.me()), "ORGID");
        db.removeWhere("visitShares", "VISITID", s(v, "VISITID"));
        for (String orgId : CrmServer.strings(column(json(r.get("data")), "ORGID"))) {
            JSONObject org = db.find("orgs", "ORGID", orgId);
            if (org != null && s(org, "TENANTID").equals(r.tid()) && !orgId.equals(own)) {
                db.add("visitShares", o("VISITID", s(v, "VISITID"), "ORGID", orgId, "EMPID", r.me()));
            }
        }
        return ok("保存成功", new JSONObject());
    }
}
