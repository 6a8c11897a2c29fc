// Stands in for the CRM server's company part: orgs, address book, invitations, news, questionnaires, industry activities, plans, version.
package com.ralrito.crm.server;

import static com.ralrito.crm.server.CrmServer.arr;
import static com.ralrito.crm.server.CrmServer.day;
import static com.ralrito.crm.server.CrmServer.fail;
import static com.ralrito.crm.server.CrmServer.has;
import static com.ralrito.crm.server.CrmServer.now;
import static com.ralrito.crm.server.CrmServer.o;
import static com.ralrito.crm.server.CrmServer.ok;
import static com.ralrito.crm.server.CrmServer.page;
import static com.ralrito.crm.server.CrmServer.pick;
import static com.ralrito.crm.server.CrmServer.put;
import static com.ralrito.crm.server.CrmServer.s;

import com.ralrito.crm.server.CrmServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class InfoApi {
    private static final String[] TRAINING_FIELDS = {"NAME", "ACTIVITY_TYPE", "STARTDATE", "ENDDATE", "PROVINCE_NAME",
            "CITY_NAME", "ACTIVITY_ADD", "ACTIVITY_TARGET", "ACTIVITY_RANGE", "ORG_NAME", "ACTIVITY_AMT", "LIMIT_COUNT",
            "HOTLINE", "DESCRIPTION"};
    private final CrmServer s;
    private final CrmServer.Store db;

    InfoApi(CrmServer server) {
        s = server;
        db = server.db;
        s.on("/api/orgs", true, this::orgs);
        s.on("/api/orgs/orgUnitsOne", true, this::topUnits);
        s.on("/api/orgs/unitAndEmp", true, this::unitAndEmp);
        s.on("/api/orgs/allUnitByOrg", true, this::allUnits);
        s.on("/api/user/contacts", true, this::addressBook);
        s.on("/api/invitation/allData", true, this::invitations);
        s.on("/api/invitation/accept", true, r -> answerInvitation(r, "accept"));
        s.on("/api/invitation/refuse", true, r -> answerInvitation(r, "refuse"));
        s.on("/api/news/work/nums", true, r -> counters(r, "applynumb", "applynumb1", "noAcconumb", "noAcconumb1",
                "costApplyCount", "costNotBillCount", "costBillCount"));
        s.on("/api/news/task/nums", true, r -> counters(r, "aptanumb", "aptanumb1"));
        s.on("/api/news/inform/nums", true, r -> counters(r, "appnum", "appnum1", "advnum", "advnum1", "newsnum", "newsnum1"));
        s.on("/api/article/type", true, this::articleTypes);
        s.on("/api/pages/crm", true, this::crmPages);
        s.on("/api/questionnaire/questions", true, this::questionnaires);
        s.on("/api/industryInform/training/page", true, this::trainings);
        s.on("/api/industryInform/training/view", true, this::training);
        s.on("/api/industryInform/training/save", true, this::saveTraining);
        s.on("/api/industryInform/training/delete", true, this::deleteTraining);
        s.on("/api/schedule/weeklyPlanList", true, this::weeklyPlan);
        s.on("/api/version/latest", false, this::version);
    }

    // ---------------------------------------------------------------- organisation

    private int empCount(String unitId) {
        int n = db.where("employees", "ORGUNITID", unitId).size();
        for (JSONObject u : db.where("orgUnits", "PARENTID", unitId)) {
            n += empCount(s(u, "ORGUNITID"));
        }
        return n;
    }

    private JSONObject unitView(JSONObject u) {
        return put(pick(u, "ORGID", "ORGUNITID", "ORGUNITNAME", "PARENTID"), "empCount", empCount(s(u, "ORGUNITID")));
    }

    private JSONObject org(Req r, String orgId) {
        JSONObject org = db.find("orgs", "ORGID", orgId);
        return org != null && s(org, "TENANTID").equals(r.tid()) ? org : null;
    }

    JSONObject orgs(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject org : s.ofTenant("orgs", r)) {
            list.add(pick(org, "ORGID", "SHORTNAME", "ORGNAME"));
        }
        return ok(o("orgs", arr(list)));
    }

    private JSONObject unitsAndPeople(List<JSONObject> units, List<JSONObject> people) {
        JSONArray u = new JSONArray();
        for (JSONObject unit : units) {
            u.put(unitView(unit));
        }
        JSONArray p = new JSONArray();
        for (JSONObject e : people) {
            p.put(s.empView(e));
        }
        return put(ok(o("unit", u, "emp", p)), "unit", u, "emp", p);
    }

    JSONObject topUnits(Req r) {
        JSONObject org = org(r, r.get("orgid").isEmpty() ? s(r.emp, "ORGID") : r.get("orgid"));
        if (org == null) {
            return fail(404, "组织不存在");
        }
        List<JSONObject> units = new ArrayList<JSONObject>();
        for (JSONObject u : db.where("orgUnits", "ORGID", s(org, "ORGID"))) {
            if (s(u, "PARENTID").isEmpty()) {
                units.add(u);
            }
        }
        List<JSONObject> people = new ArrayList<JSONObject>();
        for (JSONObject e : db.where("employees", "ORGID", s(org, "ORGID"))) {
            if (s(e, "ORGUNITID").isEmpty()) {
                people.add(e);
            }
        }
        return unitsAndPeople(units, people);
    }

    JSONObject unitAndEmp(Req r) {
        JSONObject unit = db.find("orgUnits", "ORGUNITID", r.get("orgUnitId"));
        if (unit == null || org(r, s(unit, "ORGID")) == null) {
            return fail(404, "部门不存在");
        }
        return unitsAndPeople(db.where("orgUnits", "PARENTID", s(unit, "ORGUNITID")),
                db.where("employees", "ORGUNITID", s(unit, "ORGUNITID")));
    }

    JSONObject allUnits(Req r) {
        if (org(r, r.get("orgId")) == null) {
            return fail(404, "组织不存在");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject u : db.where("orgUnits", "ORGID", r.get("orgId"))) {
            list.add(unitView(u));
        }
        return ok(arr(list));
    }

    JSONObject addressBook(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject e : s.ofTenant("employees", r)) {
            list.add(s.empView(e));
        }
        CrmServer.sortBy(list, "EMPID", false);
        return ok(o("list", arr(page(list, r.get("page"), r.get("size"), 200)), "page", r.get("page"), "total", list.size()));
    }

    // ---------------------------------------------------------------- invitations

    JSONObject invitations(Req r) {
        if (!s.isAdmin(r.emp)) {
            return fail(403, "只有管理员可以审核邀请");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject inv : s.ofTenant("invitations", r)) {
            if (s(inv, "type").equals(r.get("type"))) {
                list.add(put(pick(inv, "TENANTEMPID", "EMPID", "FULLNAME", "MOBILE", "CREATIONDATE", "type"),
                        "inviteEmpName", s(s.emp(s(inv, "FROMEMPID")), "FULLNAME")));
            }
        }
        CrmServer.sortBy(list, "CREATIONDATE", true);
        JSONArray a = arr(page(list, r.get("pn"), r.get("ps"), 50));
        return put(ok(a), "applyList", a);
    }

    JSONObject answerInvitation(Req r, String answer) {
        if (!s.isAdmin(r.emp)) {
            return fail(403, "只有管理员可以审核邀请");
        }
        JSONObject inv = db.find("invitations", "TENANTEMPID", r.get("tenantEmpId"));
        if (inv == null || !s(inv, "TENANTID").equals(r.tid())) {
            return fail(404, "申请不存在");
        }
        if (!"await".equals(s(inv, "type"))) {
            return fail(1050, "该申请已处理");
        }
        put(inv, "type", answer, "HANDLEDBY", r.me(), "HANDLEDATE", now());
        if ("accept".equals(answer) && s.emp(s(inv, "EMPID")) == null) {
            JSONObject user = s(inv, "USERID").isEmpty() ? db.find("users", "MOB", s(inv, "MOBILE")) : db.find("users", "USERID", s(inv, "USERID"));
            String empId = s(inv, "EMPID").isEmpty() ? db.id("E") : s(inv, "EMPID");
            db.add("employees", o("EMPID", empId, "USERID", s(user, "USERID"), "TENANTID", r.tid(), "FULLNAME", s(inv, "FULLNAME"),
                    "NICKNAME", s(inv, "FULLNAME"), "MOBILE", s(inv, "MOBILE"), "WECHAT", "", "AVATAR", "",
                    "HXUSER", empId, "HXPASSWD", Long.toHexString(s.random.nextLong()),
                    "ORGID", s(s.emp(s(inv, "FROMEMPID")), "ORGID"), "ORGUNITID", "", "POSITIONID", "",
                    "MANAGERID", s(inv, "FROMEMPID"), "ISADMIN", false));
            if (user != null && s(user, "LASTTENANT").isEmpty()) {
                put(user, "LASTTENANT", r.tid());
            }
        }
        return ok("操作成功", new JSONObject());
    }

    // ---------------------------------------------------------------- messages, news and pages

    JSONObject counters(Req r, String... keys) {
        JSONObject n = db.find("notices", "EMPID", r.me());
        JSONObject data = new JSONObject();
        for (String k : keys) {
            put(data, k, n == null ? 0 : n.optInt(k));
        }
        return ok(data);
    }

    JSONObject articleTypes(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject t : s.ofTenant("articleTypes", r)) {
            list.add(pick(t, "name", "list"));
        }
        return ok(arr(list));
    }

    JSONObject crmPages(Req r) {
        JSONArray rows = new JSONArray();
        for (JSONObject item : s.ofTenant("crmPages", r)) {
            int row = item.optInt("ROW");
            while (rows.length() <= row) {
                rows.put(new JSONArray());
            }
            rows.optJSONArray(row).put(pick(item, "src", "href", "title"));
        }
        return ok(rows);
    }

    JSONObject questionnaires(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject q : s.ofTenant("questionnaires", r)) {
            if (has(s(q, "TITLE"), r.get("search")) || has(s(q, "DESCRIBEED"), r.get("search"))) {
                list.add(pick(q, "ID", "TITLE", "DESCRIBEED", "URL"));
            }
        }
        return ok(arr(page(list, r.get("page"), r.get("ps"), 10)));
    }

    // ---------------------------------------------------------------- industry activities

    private boolean visible(Req r, JSONObject t) {
        return t != null && s(t, "TENANTID").equals(r.tid()) && (!"秘密".equals(s(t, "ACTIVITY_RANGE")) || s(t, "CREATEDBY").equals(r.me()));
    }

    private int signCount(JSONObject t) {
        return db.where("trainingSigns", "CODE", s(t, "CODE")).size();
    }

    JSONObject trainings(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        String q = r.get("search");
        for (JSONObject t : s.ofTenant("trainings", r)) {
            if (visible(r, t) && (has(s(t, "NAME"), q) || has(s(t, "ORG_NAME"), q) || has(s(t, "CITY_NAME"), q))) {
                list.add(put(pick(t, "CODE", "NAME", "ORG_NAME", "STARTDATE", "CREATEDBY", "PROVINCE_NAME", "CITY_NAME",
                        "ACTIVITY_TYPE"), "signCount", String.valueOf(signCount(t))));
            }
        }
        CrmServer.sortBy(list, "STARTDATE", true);
        return ok(o("trainingPage", o("list", arr(page(list, r.get("pn"), r.get("ps"), 10)), "pn", r.get("pn"), "total", list.size())));
    }

    JSONObject training(Req r) throws Exception {
        JSONObject t = db.find("trainings", "CODE", r.get("code"));
        if (!visible(r, t)) {
            return put(fail(404, "活动不存在"), "data", o("activityObj", new JSONObject()));
        }
        return ok(o("activityObj", put(new JSONObject(t.toString()), "signCount", String.valueOf(signCount(t)))));
    }

    JSONObject saveTraining(Req r) throws Exception {
        JSONObject d = new JSONObject(r.get("data").isEmpty() ? "{}" : r.get("data"));
        String code = d.optString("CODE").trim();
        JSONObject t = code.isEmpty() ? null : db.find("trainings", "CODE", code);
        if (t != null && !s(t, "TENANTID").equals(r.tid())) {
            return fail(404, "活动不存在");
        }
        if (t != null && !s(t, "CREATEDBY").equals(r.me())) {
            return fail(403, "只能修改自己发布的活动");
        }
        if (t == null && d.optString("NAME").trim().isEmpty()) {
            return fail(1060, "请输入活动名称");
        }
        String start = d.has("STARTDATE") ? d.optString("STARTDATE") : s(t, "STARTDATE");
        String end = d.has("ENDDATE") ? d.optString("ENDDATE") : s(t, "ENDDATE");
        if (!start.isEmpty() && !end.isEmpty() && end.compareTo(start) < 0) {
            return fail(1042, "结束时间不能早于开始时间");
        }
        if (t == null) {
            t = db.add("trainings", o("CODE", code.isEmpty() ? db.id("TR") : code, "TENANTID", r.tid(), "CREATEDBY", r.me()));
            for (String k : TRAINING_FIELDS) {
                put(t, k, "");
            }
        }
        for (String k : TRAINING_FIELDS) {
            if (d.has(k)) {
                put(t, k, d.optString(k).trim());
            }
        }
        return ok("保存成功", o("CODE", s(t, "CODE")));
    }

    JSONObject deleteTraining(Req r) {
        JSONObject t = db.find("trainings", "CODE", r.get("CODE"));
        if (!visible(r, t)) {
            return fail(404, "活动不存在");
        }
        if (!s(t, "CREATEDBY").equals(r.me())) {
            return fail(403, "只能删除自己发布的活动");
        }
        db.all("trainings").remove(t);
        db.removeWhere("trainingSigns", "CODE", s(t, "CODE"));
        return ok("删除成功", new JSONObject());
    }

    // ---------------------------------------------------------------- weekly plan and version

    JSONObject weeklyPlan(Req r) {
        String empId = r.get("empId").isEmpty() ? r.me() : r.get("empId");
        JSONObject e = s.emp(empId);
        if (e == null || !s(e, "TENANTID").equals(r.tid())) {
            return fail(404, "员工不存在");
        }
        String from = r.get("startDate").isEmpty() ? "0000-00-00" : day(r.get("startDate"));
        String to = r.get("endDate").isEmpty() ? "9999-99-99" : day(r.get("endDate"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject v : db.where("visits", "EMPID", empId)) {
            String d = s(v, "VISITDATE");
            if (VisitApi.saved(v) && d.compareTo(from) >= 0 && d.compareTo(to) <= 0) {
                list.add(o("VISITDATE", d, "STARTTIME", s(v, "STARTTIME"), "ENDTIME", s(v, "ENDTIME"),
                        "ACCOUNTNAME", s(s.account(s(v, "ACCOUNTID")), "ACCOUNTNAME"), "VISITTYPE", s(v, "VISITTYPE"),
                        "SORT", d + " " + s(v, "STARTTIME")));
            }
        }
        CrmServer.sortBy(list, "SORT", false);
        for (JSONObject row : list) {
            row.remove("SORT");
        }
        JSONArray a = arr(list);
        return put(ok(a), "list", a);
    }

    JSONObject version(Req r) {
        JSONObject latest = null;
        for (JSONObject v : db.all("version")) {
            latest = latest == null || v.optInt("VERSIONCODE") > latest.optInt("VERSIONCODE") ? v : latest;
        }
        if (latest == null) {
            return fail(404, "没有版本信息");
        }
        String url = s(latest, "DOWNLOADURL");
        return ok(put(pick(latest, "VERSIONCODE", "VERSIONNAME", "NOTE"), "DOWNLOADURL", url.startsWith("/") ? s.url() + url : url));
    }
}
