// Stand-in for the easemob demo's applib notifier; vibration, tone and status-bar notice are device parts, left out.
package com.easemob.applib.model;

import com.easemob.chat.EMMessage;

public class HXNotifier {

    public void viberateAndPlayTone(EMMessage message) {
    }

    public void onNewMsg(EMMessage message) {
    }
}
