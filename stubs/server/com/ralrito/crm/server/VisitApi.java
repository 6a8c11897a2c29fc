// Stands in for the CRM server's visit part: visit days, sign in/out, contact visits, photos, readings, map and customers nearby.
package com.ralrito.crm.server;

import static com.ralrito.crm.server.CrmServer.arr;
import static com.ralrito.crm.server.CrmServer.day;
import static com.ralrito.crm.server.CrmServer.distance;
import static com.ralrito.crm.server.CrmServer.fail;
import static com.ralrito.crm.server.CrmServer.has;
import static com.ralrito.crm.server.CrmServer.ids;
import static com.ralrito.crm.server.CrmServer.now;
import static com.ralrito.crm.server.CrmServer.o;
import static com.ralrito.crm.server.CrmServer.ok;
import static com.ralrito.crm.server.CrmServer.pick;
import static com.ralrito.crm.server.CrmServer.put;
import static com.ralrito.crm.server.CrmServer.s;
import static com.ralrito.crm.server.CrmServer.toDouble;
import static com.ralrito.crm.server.CrmServer.today;

import com.ralrito.crm.server.CrmServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class VisitApi {
    private final CrmServer s;
    private final CrmServer.Store db;

    VisitApi(CrmServer server) {
        s = server;
        db = server.db;
        s.on("/api/activity/activityList", true, this::activityList);
        s.on("/a/customerList", true, this::customerList);
        s.on("/api/activity/currAddressAccount", true, this::nearAccounts);
        s.on("/api/activity/currentVisit", true, this::currentVisit);
        s.on("/api/activity/addCurrentVisit", true, this::addCurrentVisit);
        s.on("/api/activity/scopeAccList", true, this::scopeAccounts);
        s.on("/api/activity/accountList", true, this::accountList);
        s.on("/api/activity/searchAccountList", true, this::searchAccounts);
        s.on("/api/map/geocoder", true, this::geocoder);
        s.on("/api/activity/visitDetail", true, this::visitDetail);
        s.on("/api/activity/visitDetailDoctorList", true, this::sheetVisits);
        s.on("/api/activity/updateVisitNote", true, this::updateSheet);
        s.on("/api/activity/signInDate", true, r -> sign(r, "SIGNINDATE"));
        s.on("/api/activity/signOutDate", true, r -> sign(r, "SIGNOUTDATE"));
        s.on("/api/activity/visitDoctorDetail", true, this::visitDoctorDetail);
        s.on("/api/activity/doAddVisitDoctor", true, this::saveVisit);
        s.on("/api/activity/queryMatByvisitId", true, this::readMaterials);
        s.on("/a/postUserReaderPDF", true, this::postReading);
        s.on("/api/activity/uploadImage", true, this::images);
        s.on("/api/activity/addVisitorImage", true, this::addImage);
        s.on("/api/activity/delVisitorImage", true, this::delImage);
        s.on("/api/activity/addVisitDoctor", true, this::accountContacts);
        s.on("/api/activity/addDoctor", true, this::addDoctor);
        s.on("/api/activity/addHelper", true, this::helpers);
        s.on("/api/activity/loadMatata", true, this::varieties);
    }

    // ---------------------------------------------------------------- records

    private JSONObject sheet(String empId, String accountId, String day) {
        return s.sheet(empId, accountId, day);
    }

    private JSONObject sheetFor(Req r, String accountId, String day) {
        JSONObject w = sheet(r.me(), accountId, day);
        return w != null ? w : db.add("visitSheets", o("WEEKLYACTIVITYDETAILID", db.id("W"), "EMPID", r.me(),
                "ACCOUNTID", accountId, "VISITDATE", day, "SUBJECT", "", "VISITADDRESSNAME", "", "NOTE", "",
                "SIGNINDATE", "", "SIGNOUTDATE", "", "LON", "", "LAT", ""));
    }

    static boolean saved(JSONObject v) {
        return v.optBoolean("SAVED");
    }

    private JSONObject contact(String id) {
        return db.find("contacts", "CONTACTID", id);
    }

    /** The customer, or null when it is not one of the session's company. */
    private JSONObject account(Req r, String id) {
        JSONObject a = s.account(id);
        return a != null && s(a, "TENANTID").equals(r.tid()) ? a : null;
    }

    private List<JSONObject> near(Req r, double lat, double lon, double radius) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : s.ofTenant("accounts", r)) {
            double d = distance(lat, lon, a.optDouble("LAT"), a.optDouble("LON"));
            if (d <= radius) {
                list.add(put(s.accView(a), "distance", Math.round(d)));
            }
        }
        byDistance(list);
        return list;
    }

    private static void byDistance(List<JSONObject> list) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("distance"), b.optLong("distance"));
            }
        });
    }

    private static String hhmm(String dateTime) {
        return dateTime.length() >= 16 ? dateTime.substring(11, 16) : "";
    }

    // ---------------------------------------------------------------- the visit day

    JSONObject activityList(Req r) {
        String day = day(r.get("time"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        Set<String> faced = new HashSet<String>();
        for (JSONObject v : db.where("visits", "EMPID", r.me())) {
            if (saved(v) && s(v, "VISITDATE").equals(day)) {
                int type = v.optInt("VISITTYPE");
                JSONObject sheet = type == 0 ? sheet(r.me(), s(v, "ACCOUNTID"), day) : null;
                if (type == 0) {
                    faced.add(s(v, "ACCOUNTID"));
                }
                rows.add(row(s(v, "VISITID"), s(v, "ACCOUNTID"), s(v, "SUBJECT"), s(contact(s(v, "CONTACTID")), "FULLNAME"),
                        s(v, "STARTTIME"), s(v, "ENDTIME"), sheet, type, day));
            }
        }
        for (JSONObject w : db.where("visitSheets", "EMPID", r.me())) {
            if (s(w, "VISITDATE").equals(day) && !faced.contains(s(w, "ACCOUNTID"))) {
                rows.add(row(s(w, "WEEKLYACTIVITYDETAILID"), s(w, "ACCOUNTID"), s(w, "SUBJECT"), "",
                        hhmm(s(w, "SIGNINDATE")), hhmm(s(w, "SIGNOUTDATE")), w, 0, day));
            }
        }
        CrmServer.sortBy(rows, "STARTTIME", false);
        return ok(o("factList", arr(rows), "time", day));
    }

    private JSONObject row(String id, String accountId, String subject, String contactName, String start, String end,
                           JSONObject sheet, int type, String day) {
        JSONObject acc = s.account(accountId);
        boolean placed = sheet != null && !s(sheet, "LON").isEmpty();
        return o("visitId", id, "ACCOUNTID", accountId, "ACCOUNTNAME", s(acc, "ACCOUNTNAME"), "SUBJECT", subject,
                "CONNAME", contactName, "STARTTIME", start, "ENDTIME", end, "SIGNINDATE", s(sheet, "SIGNINDATE"),
                "SIGNOUTDATE", s(sheet, "SIGNOUTDATE"), "VISITTYPE", type,
                "LON", placed ? sheet.opt("LON") : (acc == null ? "" : acc.opt("LON")),
                "LAT", placed ? sheet.opt("LAT") : (acc == null ? "" : acc.opt("LAT")), "VISITDATE", day);
    }

    // ---------------------------------------------------------------- map and customers nearby

    JSONObject customerList(Req r) {
        double lat = toDouble(r.get("lat"));
        double lon = toDouble(r.get("lon"));
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return fail(1020, "缺少位置信息");
        }
        double curLat = Double.isNaN(toDouble(r.get("currLat"))) ? lat : toDouble(r.get("currLat"));
        double curLon = Double.isNaN(toDouble(r.get("currLon"))) ? lon : toDouble(r.get("currLon"));
        String day = day(r.get("time"));
        long mRice = db.config.optLong("mRice", 500);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : near(r, lat, lon, db.config.optDouble("searchRadius", 5000))) {
            double d = distance(curLat, curLon, a.optDouble("LAT"), a.optDouble("LON"));
            boolean visited = sheet(r.me(), s(a, "ACCOUNTID"), day) != null;
            for (JSONObject v : db.where("visits", "ACCOUNTID", s(a, "ACCOUNTID"))) {
                visited |= saved(v) && s(v, "EMPID").equals(r.me()) && s(v, "VISITDATE").equals(day);
            }
            list.add(o("accountId", s(a, "ACCOUNTID"), "accountName", s(a, "ACCOUNTNAME"), "address", s(a, "ADDRESS"),
                    "distance", Math.round(d), "edit", day.equals(today()) && d < mRice ? "0" : "1",
                    "lat", s(a, "LAT"), "lon", s(a, "LON"), "visit", visited ? "1" : "0"));
        }
        byDistance(list);
        return ok(o("mRice", mRice, "list", arr(list)));
    }

    JSONObject nearAccounts(Req r) {
        double lat = toDouble(r.get("lat"));
        double lon = toDouble(r.get("lon"));
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return fail(1020, "缺少位置信息");
        }
        return ok(o("taccList", arr(near(r, lat, lon, db.config.optDouble("mRice", 500)))));
    }

    JSONObject scopeAccounts(Req r) {
        double lat = toDouble(r.get("lat"));
        double lon = toDouble(r.get("lon"));
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return fail(1020, "缺少位置信息");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : near(r, lat, lon, db.config.optDouble("searchRadius", 5000))) {
            if (has(s(a, "ACCOUNTNAME"), r.get("search")) || has(s(a, "ADDRESS"), r.get("search"))) {
                list.add(a);
            }
        }
        return ok(o("list", arr(list)));
    }

    JSONObject geocoder(Req r) {
        double lat = toDouble(r.get("lat"));
        double lon = toDouble(r.get("lon"));
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return fail(1020, "缺少位置信息");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject p : db.all("places")) {
            list.add(o("addr", s(p, "addr"), "distance", Math.round(distance(lat, lon, p.optDouble("LAT"), p.optDouble("LON")))));
        }
        for (JSONObject a : s.ofTenant("accounts", r)) {
            list.add(o("addr", s(a, "ADDRESS"), "distance", Math.round(distance(lat, lon, a.optDouble("LAT"), a.optDouble("LON")))));
        }
        byDistance(list);
        return ok(arr(list.subList(0, Math.min(5, list.size()))));
    }

    JSONObject currentVisit(Req r) {
        JSONObject acc = account(r, r.get("accountId"));
        if (acc == null) {
            return fail(404, "客户不存在");
        }
        return ok(o("tacc", s.accView(acc), "lon", r.get("lon"), "lat", r.get("lat")));
    }

    JSONObject addCurrentVisit(Req r) {
        JSONObject acc = account(r, r.get("accountId"));
        if (acc == null) {
            return fail(404, "客户不存在");
        }
        String day = day(r.get("time"));
        if (!day.equals(today())) {
            return fail(1028, "只能记录当天的拜访");
        }
        JSONObject w = sheetFor(r, r.get("accountId"), day);
        put(w, "VISITADDRESSNAME", r.get("VISITADDRESSNAME"), "ADDRESSNAME", r.get("ADDRESS"), "NOTE", r.get("note"),
                "LON", r.get("lon"), "LAT", r.get("lat"));
        return ok("保存成功", o("WEEKLYACTIVITYDETAILID", s(w, "WEEKLYACTIVITYDETAILID")));
    }

    JSONObject accountList(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        String accid = r.get("accid");
        for (JSONObject a : s.ofTenant("accounts", r)) {
            if (accid.isEmpty() || accid.equals(s(a, "ACCOUNTID")) || accid.equals(s(a, "PARENTID"))) {
                list.add(s.accView(a));
            }
        }
        CrmServer.sortBy(list, "ACCOUNTID", false);
        List<JSONObject> page = CrmServer.page(list, r.get("page"), r.get("size"), 10);
        return ok(o("accList", o("list", arr(page), "page", r.get("page"), "size", r.get("size"), "total", list.size())));
    }

    JSONObject searchAccounts(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : s.ofTenant("accounts", r)) {
            if (has(s(a, "ACCOUNTNAME"), r.get("search")) || has(s(a, "ADDRESS"), r.get("search"))) {
                list.add(s.accView(a));
            }
        }
        return ok(o("accList", arr(list)));
    }

    // ---------------------------------------------------------------- the visit sheet of a customer and day

    JSONObject visitDetail(Req r) {
        JSONObject acc = account(r, r.get("accountId"));
        if (acc == null) {
            return fail(404, "客户不存在");
        }
        JSONObject w = sheet(r.me(), s(acc, "ACCOUNTID"), day(r.get("time")));
        // No sheet yet (nothing signed or saved for the customer that day): no ttva.
        return ok(o("tacc", s.accView(acc), "ttva", w == null ? JSONObject.NULL : pick(w, "WEEKLYACTIVITYDETAILID",
                "SUBJECT", "VISITADDRESSNAME", "ADDRESSNAME", "NOTE", "SIGNINDATE", "SIGNOUTDATE")));
    }

    JSONObject sheetVisits(Req r) {
        String day = day(r.get("time"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject v : db.where("visits", "ACCOUNTID", r.get("accountId"))) {
            if (saved(v) && s(v, "EMPID").equals(r.me()) && s(v, "VISITDATE").equals(day)) {
                JSONObject view = visitView(v);
                list.add(put(pick(view, "FULLNAME", "ACCDEPTCNNAME", "SYSCODEVALUECNNAME", "STARTTIME", "ENDTIME",
                        "ACCOUNTID", "VISITDATE", "VISITTYPE", "SUBJECT", "CONTACTID"), "visitId", s(v, "VISITID")));
            }
        }
        CrmServer.sortBy(list, "STARTTIME", false);
        return ok(arr(list));
    }

    JSONObject updateSheet(Req r) {
        if (account(r, r.get("accountId")) == null) {
            return fail(404, "客户不存在");
        }
        put(sheetFor(r, r.get("accountId"), day(r.get("time"))), "SUBJECT", r.get("SUBJECT"),
                "VISITADDRESSNAME", r.get("VISITADDRESSNAME"), "NOTE", r.get("note"));
        return ok("保存成功", new JSONObject());
    }

    JSONObject sign(Req r, String field) {
        if (account(r, r.get("accountId")) == null) {
            return fail(404, "客户不存在");
        }
        String day = day(r.get("time"));
        if (!day.equals(today())) {
            return fail(1028, "只能在拜访当天签到签退");
        }
        JSONObject w = sheetFor(r, r.get("accountId"), day);
        if ("SIGNINDATE".equals(field) && !s(w, field).isEmpty()) {
            return fail(1021, "今天已在该客户签到");
        }
        if ("SIGNOUTDATE".equals(field) && s(w, "SIGNINDATE").isEmpty()) {
            return fail(1029, "请先签到");
        }
        put(w, field, now());
        return ok("SIGNINDATE".equals(field) ? "签到成功" : "签退成功", o(field, s(w, field)));
    }

    // ---------------------------------------------------------------- one contact visit

    /** A contact visit with its customer, contact, department and position names. */
    JSONObject visitView(JSONObject v) {
        JSONObject c = contact(s(v, "CONTACTID"));
        JSONObject cv = c == null ? new JSONObject() : s.conView(c);
        String deptId = s(v, "ACCDEPTID").isEmpty() ? s(cv, "ACCDEPTID") : s(v, "ACCDEPTID");
        return put(pick(v, "VISITID", "ACCOUNTID", "SUBJECT", "VISITADDRESSNAME", "STARTTIME", "ENDTIME", "VISITPURPOSE",
                "FACTRESULT", "NOTE", "CONTACTID", "VISITTYPE", "VISITDATE", "EMPID"),
                "ACCOUNTNAME", s(s.account(s(v, "ACCOUNTID")), "ACCOUNTNAME"), "FULLNAME", s(cv, "FULLNAME"),
                "ACCDEPTID", deptId, "ACCDEPTCNNAME", s(db.find("accDepts", "ACCDEPTID", deptId), "ACCDEPTCNNAME"),
                "SYSCODEVALUECNNAME", s(cv, "SYSCODEVALUECNNAME"));
    }

    JSONObject visitDoctorDetail(Req r) {
        String vid = r.get("visitId");
        JSONObject v;
        if (!vid.isEmpty()) {
            v = db.find("visits", "VISITID", vid);
            if (v == null) {
                return fail(404, "拜访记录不存在");
            }
        } else {
            v = draft(r);
        }
        List<JSONObject> helpers = new ArrayList<JSONObject>();
        for (String id : CrmServer.strings(v.optJSONArray("HELPERS"))) {
            helpers.add(pick(s.empView(s.emp(id)), "EMPID", "FULLNAME", "ORGID", "ORGNAME", "ORGUNITID", "ORGUNITNAME",
                    "POSITIONID", "POSITIONNAME", "AVATAR"));
        }
        List<JSONObject> mats = new ArrayList<JSONObject>();
        for (String id : CrmServer.strings(v.optJSONArray("MATS"))) {
            mats.add(s.matView(id));
        }
        return ok(o("vistiDetail", visitView(v), "helperEmpList", arr(helpers), "matGroupList", arr(mats),
                "operator", s(v, "EMPID")));
    }

    /** A new visit gets its id when its sheet is opened, so photos can be added before it is saved. */
    private JSONObject draft(Req r) {
        String day = day(r.get("time"));
        int type = CrmServer.toInt(r.get("VISITTYPE"), 0);
        String accountId = r.get("accountId");
        for (JSONObject v : db.where("visits", "EMPID", r.me())) {
            if (!saved(v) && s(v, "ACCOUNTID").equals(accountId) && s(v, "VISITDATE").equals(day) && v.optInt("VISITTYPE") == type) {
                return v;
            }
        }
        JSONObject w = type == 0 ? sheet(r.me(), accountId, day) : null;
        return db.add("visits", o("VISITID", db.id("V"), "EMPID", r.me(), "ACCOUNTID", accountId, "VISITDATE", day,
                "VISITTYPE", type, "CONTACTID", "", "ACCDEPTID", "", "STARTTIME", "", "ENDTIME", "",
                "SUBJECT", s(w, "SUBJECT"), "VISITADDRESSNAME", s(w, "VISITADDRESSNAME"), "VISITPURPOSE", "",
                "FACTRESULT", "", "NOTE", "", "HELPERS", new JSONArray(), "MATS", new JSONArray(), "SAVED", false));
    }

    JSONObject saveVisit(Req r) {
        String accountId = r.get("accountId");
        if (accountId.isEmpty()) {
            return fail(1022, "请选择客户");
        }
        if (r.get("contactId").isEmpty()) {
            return fail(1023, "请选择拜访对象");
        }
        if (account(r, accountId) == null) {
            return fail(404, "客户不存在");
        }
        JSONObject c = contact(r.get("contactId"));
        if (c == null || !s(c, "ACCOUNTID").equals(accountId)) {
            return fail(1024, "拜访对象不属于该客户");
        }
        String start = r.get("startTime");
        String end = r.get("endTime");
        if (!start.isEmpty() && !end.isEmpty() && end.compareTo(start) < 0) {
            return fail(1025, "结束时间必须大于开始时间");
        }
        JSONObject v = r.get("visitId").isEmpty() ? null : db.find("visits", "VISITID", r.get("visitId"));
        if (!r.get("visitId").isEmpty() && v == null) {
            return fail(404, "拜访记录不存在");
        }
        if (v != null && !s(v, "EMPID").equals(r.me())) {
            return fail(403, "只能修改自己的拜访");
        }
        if (v == null) {
            v = db.add("visits", o("VISITID", db.id("V"), "EMPID", r.me()));
        }
        put(v, "VISITTYPE", CrmServer.toInt(r.get("VISITTYPE"), v.optInt("VISITTYPE")), "ACCOUNTID", accountId,
                "CONTACTID", r.get("contactId"), "ACCDEPTID", r.get("departmentid"), "STARTTIME", start, "ENDTIME", end,
                "VISITDATE", day(r.get("time")), "NOTE", r.get("note"), "VISITPURPOSE", r.get("visitpurpose"),
                "FACTRESULT", r.get("FACTRESULT"), "SUBJECT", r.get("subject"), "VISITADDRESSNAME", r.get("visitAddress"),
                "HELPERS", ids(r.get("helperEmpIds")), "MATS", ids(r.get("matcataIds")), "SAVED", true);
        return ok("保存成功", o("VISITID", s(v, "VISITID")));
    }

    // ---------------------------------------------------------------- materials read and photos of a visit

    JSONObject readMaterials(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : db.where("readRecords", "VISITID", r.get("visitId"))) {
            list.add(o("USRREADMATERIALID", s(m, "USRREADMATERIALID"), "sumTime", s(m, "sumTime"), "MATERIALNAME",
                    s(db.find("materials", "USRMATERIALID", s(m, "USRMATERIALID")), "MATERIALNAME")));
        }
        return ok(o("readDataList", arr(list)));
    }

    /** Page reading times of a material shown in a visit: "page^seconds^yyyy-MM-dd HH:mm:ss,...". */
    JSONObject postReading(Req r) {
        if (db.find("visits", "VISITID", r.get("visitId")) == null) {
            return fail(404, "拜访记录不存在");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (String page : r.get("data").split(",")) {
            String[] parts = page.split("\\^");
            if (parts.length > 1 && !Double.isNaN(toDouble(parts[1]))) {
                sum = sum.add(new BigDecimal(parts[1].trim()));
            }
        }
        db.add("readRecords", o("USRREADMATERIALID", db.id("R"), "VISITID", r.get("visitId"), "USRMATERIALID",
                r.get("usrmaterialId"), "EMPID", r.me(), "sumTime", sum.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString(),
                "DATA", r.get("data"), "STARTTIME", r.get("startTime"), "ENDTIME", r.get("endTime")));
        return ok(new JSONObject());
    }

    JSONObject images(Req r) {
        JSONObject v = db.find("visits", "VISITID", r.get("visitId"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject i : db.where("visitImages", "VISITID", r.get("visitId"))) {
            String url = s.fileUrl(s(i, "NAME"));
            list.add(o("ACTIVITYIMAGEID", s(i, "ACTIVITYIMAGEID"), "NAME", s(i, "NAME"), "PICTURES", url, "PICTURESURL", url));
        }
        return ok(o("operator", s(v, "EMPID"), "images", arr(list)));
    }

    JSONObject addImage(Req r) {
        if (db.find("visits", "VISITID", r.get("visitId")) == null) {
            return fail(404, "拜访记录不存在");
        }
        if (!db.files.containsKey(r.get("name"))) {
            return fail(1027, "图片不存在");
        }
        JSONObject i = db.add("visitImages", o("ACTIVITYIMAGEID", db.id("I"), "VISITID", r.get("visitId"),
                "NAME", r.get("name"), "EMPID", r.me(), "CREATIONDATE", now()));
        return ok("保存成功", o("ACTIVITYIMAGEID", s(i, "ACTIVITYIMAGEID")));
    }

    JSONObject delImage(Req r) {
        return db.removeWhere("visitImages", "ACTIVITYIMAGEID", r.get("ACTIVITYIMAGEID")) == 0
                ? fail(404, "图片不存在") : ok("删除成功", new JSONObject());
    }

    // ---------------------------------------------------------------- pickers: contacts, helpers, varieties

    /** The contacts of a customer; with no accountId (the CRM contact list) those of all the tenant's customers. */
    JSONObject accountContacts(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        String accountId = r.get("accountId");
        for (JSONObject c : db.all("contacts")) {
            boolean ofAccount = accountId.isEmpty() ? account(r, s(c, "ACCOUNTID")) != null : accountId.equals(s(c, "ACCOUNTID"));
            if (ofAccount && has(s(c, "FULLNAME"), r.get("conName"))) {
                list.add(s.conView(c));
            }
        }
        return ok(o("recordList", arr(list)));
    }

    JSONObject addDoctor(Req r) {
        JSONObject acc = account(r, r.get("accountId"));
        if (acc == null) {
            return fail(404, "请先选择客户");
        }
        if (r.get("contactName").isEmpty()) {
            return fail(1030, "医生姓名不能为空");
        }
        String deptId = "";
        if (!r.get("deptName").isEmpty()) {
            JSONObject dept = null;
            for (JSONObject d : db.where("accDepts", "ACCOUNTID", s(acc, "ACCOUNTID"))) {
                dept = r.get("deptName").equals(s(d, "ACCDEPTCNNAME")) ? d : dept;
            }
            if (dept == null) {
                dept = db.add("accDepts", o("ACCDEPTID", db.id("D"), "ACCOUNTID", s(acc, "ACCOUNTID"),
                        "ACCDEPTCNNAME", r.get("deptName")));
            }
            deptId = s(dept, "ACCDEPTID");
        }
        String posId = "";
        if (!r.get("positionName").isEmpty()) {
            JSONObject pos = null;
            for (JSONObject p : s.ofTenant("contactPositions", r)) {
                pos = r.get("positionName").equals(s(p, "SYSCODEVALUECNNAME")) ? p : pos;
            }
            if (pos == null) {
                pos = db.add("contactPositions", o("SYSCODEVALUEID", db.id("S"), "TENANTID", r.tid(),
                        "SYSCODEVALUECNNAME", r.get("positionName")));
            }
            posId = s(pos, "SYSCODEVALUEID");
        }
        JSONObject c = db.add("contacts", o("CONTACTID", db.id("C"), "ACCOUNTID", s(acc, "ACCOUNTID"),
                "FULLNAME", r.get("contactName"), "MOBILE", "", "NOTE", "", "ACCDEPTID", deptId, "SYSCODEVALUEID", posId));
        return ok("保存成功", s.conView(c));
    }

    JSONObject helpers(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject e : s.ofTenant("employees", r)) {
            if (!s(e, "EMPID").equals(r.me())) {
                list.add(pick(s.empView(e), "EMPID", "FULLNAME", "ORGID", "ORGNAME", "ORGUNITID", "ORGUNITNAME",
                        "POSITIONID", "POSITIONNAME", "AVATAR"));
            }
        }
        CrmServer.sortBy(list, "EMPID", false);
        if (!r.get("pn").isEmpty()) {
            list = CrmServer.page(list, r.get("pn"), r.get("ps"), 10);
        }
        return ok(o("empList", arr(list)));
    }

    JSONObject varieties(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : s.ofTenant("varieties", r)) {
            list.add(pick(m, "MATCATALOGID", "MATCATALOGCNNAME"));
        }
        return ok(o("matVariety", arr(list)));
    }
}
