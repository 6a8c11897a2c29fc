/*
 * Shows an invitation-sharing screen that is registered with ARouter under "/ralrito/share". It
 * fills one ShareMessage from the logged-in user: an invitation URL carrying the tenant and
 * employee ids, a title built from the tenant name and a text built from the nickname. Four
 * buttons pass that same message to YMSimpleShare.showShare1, and the platform name string is the
 * only argument that differs between them. ShareSDK is initialised first.
 */
package com.ralrito.crm.activity;

import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.share.Constants;
import com.ralrito.crm.share.ShareMessage;
import com.ralrito.crm.share.YMSimpleShare;
import com.ralrito.crm.util.CommonView;

@Route(path = "/ralrito/share")
public class ShareActivity extends IBaseActivity {
    private static final int WX_IMAGE = 2;
    private static final int WX_TEXT = 1;
    private static final int WX_WEBPAGE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in RegisterGetCodeActivity, the layout is set before super.onCreate, and
        // commonBackButon is used right after.
        setContentView(R.layout.layout_share_dialog_list);
        super.onCreate(savedInstanceState);
        CommonView.setHeaderTitle(this, this.getResources().getString(R.string.share_invitation));
        commonBackButon.setVisibility(View.VISIBLE);
        // Initialised with the application context before any button can start a share.
        ShareSDK.initSDK(getApplicationContext());
        // The four listeners below capture this local variable, so it must stay effectively final;
        // its url, title and text are set once here.
        ShareMessage shareMessage = Constants.ShareMessage();
        // Assumes a logged-in user. A null from getCurrentUser makes the next lines throw.
        User user=AppContext.getInstance().getCurrentUser();
        // With tenant id T and employee id E, the link is the configured host followed by
        // "/invitation/index?tenantId=T&fromEmpId=E".
        shareMessage.setUrl(Config.getUrlHost()+"/invitation/index"+"?tenantId="+user.getTenantId()+"&fromEmpId="+user.getEmpId());
        shareMessage.setTilte("邀请您加入"+user.getTenantName());
        shareMessage.setText(user.getNickName()+"邀请您加入，点击完善资料即可加入。");
        // Each click passes the application context and the platform name "Wechat",
        // "WechatMoments", "QQ" or "QZone".
        findViewById(R.id.wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YMSimpleShare.showShare1(getApplicationContext(), shareMessage, "Wechat" ,false);
            }
        });
        findViewById(R.id.wxcircle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YMSimpleShare.showShare1(getApplicationContext(), shareMessage, "WechatMoments" ,false);
            }
        });
        findViewById(R.id.QQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YMSimpleShare.showShare1(getApplicationContext(), shareMessage, "QQ" ,false);

            }
        });
        findViewById(R.id.qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YMSimpleShare.showShare1(getApplicationContext(), shareMessage, "QZone" ,false);
            }
        });
    }
}
