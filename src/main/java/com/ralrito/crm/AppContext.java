/*
 * The Application object, reachable statically through getInstance once onCreate has run; it holds
 * the logged-in User. setUser serializes the user into a private app file and onCreate reads it
 * back, so a login survives a restart of the process. logout clears the field, deletes that file
 * and removes the token from the token preferences. getToken prefers the user's loginToken and
 * otherwise falls back to the stored token.
 */
package com.ralrito.crm;

import android.app.Application;
import android.content.Context;

import com.alibaba.android.arouter.launcher.ARouter;
import com.android.core.lib.config.Command;
import com.android.core.lib.context.CoreAppContext;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.IPage;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 应用上下文：保存登录用户（写入文件，重启后仍在）
 */
public class AppContext extends Application {

    private static final String USER_FILE = "login_user";

    /**
     * Set in onCreate, and null before the application has been created.
     */
    private static AppContext instance;

    private User user;
    private boolean isUpdateToken;
    private boolean pushPage;
    private IPage currentWebPage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CoreAppContext.register(this);
        ARouter.init(this);
        // If the file is missing or cannot be read, user stays null, which means logged out.
        user = readUser();
    }

    public static AppContext getInstance() {
        return instance;
    }

    public void setUser(User user) {
        this.user = user;
        try {
            // MODE_PRIVATE replaces the previous file, so only the latest user is kept. A null
            // user is written as a serialized null, and readUser reads it back as null.
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(USER_FILE, Context.MODE_PRIVATE));
            out.writeObject(user);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public User getCurrentUser() {
        return user;
    }

    /**
     * 当前用户的员工id，未登录时为空串
     */
    public String getCurrentUserId() {
        return user == null ? "" : user.getEmpId();
    }

    public String getNick() {
        return user == null ? "" : user.getNickName();
    }

    /**
     * 登录令牌：用户的 loginToken，没有时取网页登录写入的 token_file/token
     */
    public String getToken() {
        // When isEmpty judges the loginToken empty, the token is read from the preferences key
        // "token" instead, which gives null when that key is absent too.
        if (user != null && !StringUtils.isEmpty(user.getLoginToken())) {
            return user.getLoginToken();
        }
        return getSharedPreferences(Command.TOKEN_FILE, Context.MODE_PRIVATE).getString("token", null);
    }

    public void setIsUpdateToken(boolean isUpdateToken) {
        this.isUpdateToken = isUpdateToken;
    }

    public void setPushPage(boolean pushPage) {
        this.pushPage = pushPage;
    }

    public void setcurrentWebPage(IPage currentWebPage) {
        this.currentWebPage = currentWebPage;
    }

    /**
     * 退出登录：清除用户与令牌
     */
    public void logout() {
        user = null;
        currentWebPage = null;
        deleteFile(USER_FILE);
        // commit writes synchronously, so the token is gone before logout returns.
        getSharedPreferences(Command.TOKEN_FILE, Context.MODE_PRIVATE).edit().remove("token").commit();
    }

    private User readUser() {
        try {
            ObjectInputStream in = new ObjectInputStream(openFileInput(USER_FILE));
            // If the file holds any other type, the cast throws, and the catch below returns null.
            User saved = (User) in.readObject();
            in.close();
            return saved;
        } catch (Exception e) {
            return null;
        }
    }
}
