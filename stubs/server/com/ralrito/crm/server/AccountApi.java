// Stands in for the CRM server's account part: login, registration, passwords, company switch, my profile and files.
package com.ralrito.crm.server;

import static com.ralrito.crm.server.CrmServer.arr;
import static com.ralrito.crm.server.CrmServer.fail;
import static com.ralrito.crm.server.CrmServer.now;
import static com.ralrito.crm.server.CrmServer.o;
import static com.ralrito.crm.server.CrmServer.ok;
import static com.ralrito.crm.server.CrmServer.password;
import static com.ralrito.crm.server.CrmServer.pick;
import static com.ralrito.crm.server.CrmServer.put;
import static com.ralrito.crm.server.CrmServer.s;

import com.ralrito.crm.server.CrmServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class AccountApi {
    static final String FILE_PATH = "/upload/img/";
    private final CrmServer s;
    private final CrmServer.Store db;

    AccountApi(CrmServer server) {
        s = server;
        db = server.db;
        s.on("/api/login/dologinSaas/v2", false, r -> login(r, true));
        s.on("/api/login/dologinSaas", false, r -> login(r, false));
        s.on("/api/login/verifyCode", false, this::verifyCode);
        s.on("/api/login/registerVerify", false, r -> checkCode(r, "reg"));
        s.on("/api/login/registerVerifyForget", false, r -> checkCode(r, "setpwd"));
        s.on("/api/login/register/v2", false, this::register);
        s.on("/api/login/changePassword/v2", false, this::changePassword);
        s.on("/api/my/UpdatePass", true, this::updatePass);
        s.on("/api/user/detail", true, this::userDetail);
        s.on("/api/my/detail", true, this::myDetail);
        s.on("/api/my/detail/save", true, this::saveMyDetail);
        s.on("/upload/headImg", true, this::upload);
        s.on("/api/my/saveAvatarRandom", true, this::saveAvatar);
        s.on("/api/my/myProfile", true, this::myFiles);
        s.on("/api/my/deleteMaterial", true, this::deleteFiles);
        s.on("/api/my/feedback/save", true, this::feedback);
        s.on("/api/tenant/tenantEmpList", true, this::tenants);
        s.on("/api/tenant/changeTenant", true, this::changeTenant);
    }

    private JSONObject user(String phone) {
        return db.find("users", "MOB", phone);
    }

    private List<JSONObject> emps(JSONObject user) {
        return db.where("employees", "USERID", s(user, "USERID"));
    }

    /** The employee the user works as: the one of the company used last, else the first. */
    private JSONObject workingEmp(JSONObject user) {
        List<JSONObject> emps = emps(user);
        for (JSONObject e : emps) {
            if (s(e, "TENANTID").equals(s(user, "LASTTENANT"))) {
                return e;
            }
        }
        return emps.isEmpty() ? null : emps.get(0);
    }

    private JSONObject loginData(JSONObject user, JSONObject emp, String token) {
        JSONObject t = emp == null ? null : s.tenant(s(emp, "TENANTID"));
        return o("LOGINTOKENKEY", token, "FULLNAME", emp == null ? s(user, "MOB") : s(emp, "FULLNAME"),
                "NICKNAME", emp == null ? s(user, "MOB") : s(emp, "NICKNAME"), "HXUSER", s(emp, "HXUSER"),
                "HXPASSWD", s(emp, "HXPASSWD"), "AVATAR", s(emp, "AVATAR"), "EMPID", s(emp, "EMPID"),
                "MOB", s(user, "MOB"), "TENANTID", s(t, "TENANTID"), "TENANTNAME", s(t, "TENANTNAME"),
                "TENANTMANAGER", s(t, "CREATEDBY"), "isTenantAdmin", s.isAdmin(emp),
                "tenant", pick(t, "TENANTID", "TENANTNAME", "TENCODE", "CREATEDBY"));
    }

    JSONObject login(Req r, boolean desPassword) {
        String phone = r.get("u");
        if (phone.isEmpty()) {
            return fail(1001, "请输入手机号");
        }
        JSONObject user = user(phone);
        if (user == null) {
            return fail(1002, "该手机号未注册");
        }
        String pwd = desPassword ? password(r.get("p")) : r.get("p");
        if (pwd.isEmpty() || !pwd.equals(s(user, "PASSWORD"))) {
            return fail(1003, "用户名或密码错误");
        }
        JSONObject emp = workingEmp(user);
        return ok("登录成功", loginData(user, emp, s.newSession(user, emp)));
    }

    JSONObject verifyCode(Req r) {
        String phone = r.get("user");
        String type = r.get("codeType");
        if (!phone.matches("1\\d{10}")) {
            return fail(1004, "请输入正确的手机号");
        }
        if ("reg".equals(type) && user(phone) != null) {
            return fail(1005, "该手机号已注册");
        }
        if ("setpwd".equals(type) && user(phone) == null) {
            return fail(1002, "该手机号未注册");
        }
        if (!"reg".equals(type) && !"setpwd".equals(type)) {
            return fail(1006, "验证码类型错误");
        }
        s.makeCode(type, phone);
        return ok("验证码已发送至" + phone, new JSONObject());
    }

    JSONObject checkCode(Req r, String purpose) {
        return s.codeMatches(purpose, r.get("user"), r.get("code")) ? ok("验证成功", new JSONObject())
                : fail(1007, "验证码错误");
    }

    private JSONObject checkPassword(String p1, String p2) {
        if (p1.length() < 6) {
            return fail(1008, "密码至少6位");
        }
        return p1.equals(p2) ? null : fail(1009, "两次输入的密码不一致");
    }

    JSONObject register(Req r) {
        String phone = r.get("phone");
        if (!s.codeMatches("reg", phone, r.get("code"))) {
            return fail(1007, "验证码错误");
        }
        if (user(phone) != null) {
            return fail(1005, "该手机号已注册");
        }
        String pwd = password(r.get("passwordOne"));
        JSONObject refused = checkPassword(pwd, password(r.get("passwordTow")));
        if (refused != null) {
            return refused;
        }
        JSONObject user = db.add("users", o("USERID", db.id("U"), "MOB", phone, "PASSWORD", pwd, "LASTTENANT", ""));
        for (JSONObject e : db.where("employees", "MOBILE", phone)) {
            if (s(e, "USERID").isEmpty()) {
                put(e, "USERID", s(user, "USERID"));
            }
        }
        s.codes.remove("reg:" + phone);
        return ok("注册成功", o("USERID", s(user, "USERID")));
    }

    JSONObject changePassword(Req r) {
        String phone = r.get("user");
        if (!s.codeMatches("setpwd", phone, r.get("code"))) {
            return fail(1007, "验证码错误");
        }
        JSONObject user = user(phone);
        if (user == null) {
            return fail(1002, "该手机号未注册");
        }
        String pwd = password(r.get("password"));
        JSONObject refused = checkPassword(pwd, pwd);
        if (refused != null) {
            return refused;
        }
        put(user, "PASSWORD", pwd);
        s.codes.remove("setpwd:" + phone);
        return ok("密码已重置", new JSONObject());
    }

    JSONObject updatePass(Req r) {
        if (!password(r.get("origipass")).equals(s(r.user, "PASSWORD"))) {
            return fail(1010, "原密码错误");
        }
        String pwd = password(r.get("pass"));
        JSONObject refused = checkPassword(pwd, password(r.get("verifypass")));
        if (refused != null) {
            return refused;
        }
        put(r.user, "PASSWORD", pwd);
        return ok("修改成功", new JSONObject());
    }

    JSONObject userDetail(Req r) {
        JSONObject v = s.empView(r.emp);
        if (s(v, "NICKNAME").isEmpty()) {
            put(v, "NICKNAME", s(r.user, "MOB"));
        }
        return ok(put(v, "MOB", s(r.user, "MOB")));
    }

    JSONObject myDetail(Req r) {
        JSONObject v = s.empView(r.emp);
        JSONArray positions = new JSONArray();
        if (!r.me().isEmpty()) {
            positions.put(pick(v, "ORGNAME", "ORGUNITNAME", "POSITIONNAME"));
        }
        return ok(o("emp", put(pick(v, "EMPID", "AVATAR", "NICKNAME", "FULLNAME", "MOBILE", "WECHAT"),
                "MOBILE", s(r.user, "MOB")), "positions", positions));
    }

    JSONObject saveMyDetail(Req r) throws Exception {
        if (r.me().isEmpty()) {
            return fail(1011, "您还没有加入公司");
        }
        JSONObject data = new JSONObject(r.get("empData").isEmpty() ? "{}" : r.get("empData"));
        if (data.optString("NICKNAME").trim().isEmpty()) {
            return fail(1016, "昵称不能为空");
        }
        put(r.emp, "NICKNAME", data.optString("NICKNAME").trim(), "WECHAT", data.optString("WECHAT").trim());
        return ok("保存成功", new JSONObject());
    }

    JSONObject upload(Req r) {
        String name = r.get("imageName");
        byte[] bytes = r.files.get("imageFile");
        if (name.isEmpty() || bytes == null || bytes.length == 0) {
            return fail(1012, "没有收到图片");
        }
        db.files.put(name, bytes);
        db.removeWhere("uploads", "NAME", name);
        db.add("uploads", o("NAME", name, "SIZE", bytes.length, "EMPID", r.me(), "URL", s.fileUrl(name), "CREATIONDATE", now()));
        return ok("上传成功", o("imageName", name, "url", s.fileUrl(name)));
    }

    JSONObject saveAvatar(Req r) {
        if (r.me().isEmpty() || !db.files.containsKey(r.me())) {
            return fail(1013, "请先上传头像");
        }
        put(r.emp, "AVATAR", s.fileUrl(r.me()) + "?r=" + Math.abs(s.random.nextInt()));
        return ok("保存成功", o("AVATAR", s(r.emp, "AVATAR")));
    }

    JSONObject myFiles(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : db.where("materials", "EMPID", r.me())) {
            list.add(pick(m, "USRMATERIALID", "MATERIALNAME", "total", "tie", "CREATIONDATE"));
        }
        CrmServer.sortBy(list, "CREATIONDATE", true);
        return ok(arr(list));
    }

    JSONObject deleteFiles(Req r) {
        int n = 0;
        for (String id : CrmServer.strings(CrmServer.ids(r.get("ids")))) {
            JSONObject m = db.find("materials", "USRMATERIALID", id);
            if (m != null && s(m, "EMPID").equals(r.me())) {
                db.all("materials").remove(m);
                n++;
            }
        }
        return n == 0 ? fail(404, "文件不存在") : ok("删除成功", new JSONObject());
    }

    JSONObject feedback(Req r) {
        if (r.get("note").isEmpty()) {
            return fail(1014, "请填写反馈内容");
        }
        db.add("feedback", o("ID", db.id("FB"), "USERID", s(r.user, "USERID"), "EMPID", r.me(),
                "phone", r.get("phone"), "note", r.get("note"), "CREATIONDATE", now()));
        return ok("感谢您的反馈", new JSONObject());
    }

    JSONObject tenants(Req r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject e : emps(r.user)) {
            list.add(pick(s.tenant(s(e, "TENANTID")), "TENANTID", "TENANTNAME", "TENCODE", "CREATEDBY"));
        }
        JSONArray a = arr(list);
        return put(ok(a), "tenantEmpList", a);
    }

    JSONObject changeTenant(Req r) {
        for (JSONObject e : emps(r.user)) {
            if (s(e, "TENANTID").equals(r.get("tenantId"))) {
                put(r.user, "LASTTENANT", r.get("tenantId"));
                return ok("切换成功", loginData(r.user, e, s.newSession(r.user, e)));
            }
        }
        return fail(1015, "您不是该公司的员工");
    }
}
