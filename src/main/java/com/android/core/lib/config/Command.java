/*
 * Shared constants: the token storage names and the result code that SearchActivity returns along
 * with a query.
 */
package com.android.core.lib.config;

/**
 * 系统常用常量
 */
public final class Command {


    public static final String SYSTEM_TOKEN = "_TOKEN_";
    public static final String TOKEN_FILE = "token_file";// Token存储的配置文件名称


    /***************************************************界面返回值**********************************************/
    /**
     * 搜索返回
     */
    public static final int ACTIVITY_RESULT_SEARCH = 1000;


}
