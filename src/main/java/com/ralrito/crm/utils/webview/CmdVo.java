/*
 * Holds a command string and a long timestamp, both set once in the constructor and only read
 * afterwards.
 */
package com.ralrito.crm.utils.webview;

/**
 * 网页发来的一条命令及其时间（用于过滤短时间内的重复命令）
 */
public class CmdVo {

    private String cmd;
    private long time;

    public CmdVo(String cmd, long time) {
        this.cmd = cmd;
        this.time = time;
    }

    public String getCmd() {
        return cmd;
    }

    public long getTime() {
        return time;
    }
}
