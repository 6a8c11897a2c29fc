package com.ralrito.crm.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.easemob.chatuidemo.utils.UserUtils;

/**
 * 同步通讯录：从服务器取回同事列表，存入本地数据库（供联系人搜索、会话名称使用）
 */
public class SynchronContactService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UserUtils.synchronContact();
        stopSelf();
        return START_NOT_STICKY;
    }
}
