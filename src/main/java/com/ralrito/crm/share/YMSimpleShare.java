package com.ralrito.crm.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * Shares a ShareMessage through ShareSDK, either to a given platform or to one the user picks.
 */
public class YMSimpleShare {

    private static final String[] PLATFORMS = {"Wechat", "WechatMoments", "QQ", "QZone"};
    private static final String[] PLATFORM_NAMES = {"微信好友", "微信朋友圈", "QQ好友", "QQ空间"};

    /** Lets the user pick a platform from a list, then shares there. context must be an Activity. */
    public static void showShare(final Context context, final ShareMessage shareMessage) {
        new AlertDialog.Builder(context)
                .setTitle("分享到")
                .setItems(PLATFORM_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showShare1(context, shareMessage, PLATFORMS[which], false);
                    }
                })
                .show();
    }

    /**
     * Shares to the named ShareSDK platform ("Wechat", "WechatMoments", "QQ", "QZone"). silent asks
     * to skip a platform edit page; the ShareSDK in use has none and always sends directly.
     */
    public static void showShare1(Context context, ShareMessage shareMessage, String platform, boolean silent) {
        ShareSDK.initSDK(context);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(shareMessage.getTilte());
        params.setText(shareMessage.getText());
        params.setUrl(shareMessage.getUrl());
        params.setImageUrl(shareMessage.getImg());
        ShareSDK.getPlatform(platform).share(params);
    }
}
