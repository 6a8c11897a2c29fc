// Stand-in for the easemob IM SDK 2.x event listener interface.
package com.easemob;

public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
