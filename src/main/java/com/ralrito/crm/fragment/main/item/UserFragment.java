package com.ralrito.crm.fragment.main.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.HxHelp;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.CommonItem;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.share.Constants;
import com.ralrito.crm.share.ShareMessage;
import com.ralrito.crm.share.YMSimpleShare;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.ViewHolder;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserFragment extends BaseFragment implements
        View.OnClickListener {

    ImageView header_image;

    TextView message_count_tip;

    ImageView message;

    ListView listview;

    TextView orgunit;

    private TextView tenantName;

    private TextView nickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_user_detail_content1,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CommonView.setHeaderTitle(getView(),getResources().getString(R.string.user));
        CommonView.hideHeaderButtonLeft(getView(),R.id.id_common_header_left_return);
        CommonView.showHeaderButtonLeft(getView(),R.id.id_common_header_left_qrcode);

        getView().findViewById(R.id.work).setOnClickListener(this);
        getView().findViewById(R.id.task).setOnClickListener(this);
        getView().findViewById(R.id.file).setOnClickListener(this);
        getView().findViewById(R.id.notice).setOnClickListener(this);
        getView().findViewById(R.id.detail).setOnClickListener(this);
        getView().findViewById(R.id.org).setOnClickListener(this);

        getView().findViewById(R.id.id_common_header_left_qrcode).setOnClickListener(this);
        getView().findViewById(R.id.id_common_header_right_message_item).setOnClickListener(this);
        getView().findViewById(R.id.id_common_header_right_message_item).setVisibility(View.VISIBLE);
        tenantName = (TextView) getView().findViewById(R.id.tenantName);
        nickname = (TextView) getView().findViewById(R.id.nickname);
        orgunit = (TextView) getView().findViewById(R.id.orgunit);
        header_image = (ImageView) getView().findViewById(R.id.header_image);
        message = (ImageView)getView().findViewById(R.id.message);
        message_count_tip = (TextView)getView().findViewById(R.id.message_count_tip);

        listview = (ListView)getView().findViewById(R.id.listview);
        listview.setDividerHeight(2);

        try{
            List<CommonItem> commonItemList = new ArrayList<CommonItem>();
            commonItemList.add(new CommonItem("通讯录","/ralrito/addressBook"));
            commonItemList.add(new CommonItem("邀请同事","/ralrito/share"));
            User user = AppContext.getInstance().getCurrentUser();
            if(user.isTenantAdmin()){
                commonItemList.add(new CommonItem("邀请审核","/ralrito/me/inviteExamine"));
            }

            commonItemList.add(new CommonItem("设置",ARouterUtil.Fragment+"/ralrito/fragment/setting"));

            CommonAdapter adapter = new CommonAdapter<CommonItem>(getActivity(),commonItemList) {
                @Override
                public int getLayoutId(CommonItem item) {
                    return R.layout.list_item_image_arrow;
                }

                @Override
                public void convert(ViewHolder holder, CommonItem item) {
                    try{
                        if(item.getTitle().equals("通讯录")){
                            holder.setImageResource(R.id.icon,R.drawable.icon_my_list_addressbook);
                            holder.setText(R.id.title,item.getTitle());
                        }else if(item.getTitle().equals("邀请同事")){
                            holder.setImageResource(R.id.icon,R.drawable.icon_my_list_invitecolleaguse);
                            holder.setText(R.id.title,item.getTitle());
                        }else if(item.getTitle().equals("邀请审核")){
                            holder.setImageResource(R.id.icon,R.drawable.icon_my_list_inviteaudit);
                            holder.setText(R.id.title,item.getTitle());
                        }else if(item.getTitle().equals("设置")){
                            holder.setImageResource(R.id.icon,R.drawable.icon_my_list_setting);
                            holder.setText(R.id.title,item.getTitle());

                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

            };
            listview.setAdapter(adapter);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        final ShareMessage shareMessage = Constants.ShareMessage();
        User user = AppContext.getInstance().getCurrentUser();

        shareMessage.setUrl(Config.getUrlHost()+"/invitation/index?tenantId="+user.getTenantId()+"&fromEmpId="+user.getEmpId());
        shareMessage.setTilte("邀请您加入"+user.getTenantName());
        shareMessage.setText(user.getNickName()+"邀请您加入，点击完善资料即可加入。");

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try{
                    CommonItem item = (CommonItem) adapterView.getItemAtPosition(position);
                    if("邀请同事".equals(item.getTitle())){
                        YMSimpleShare.showShare(getActivity(),shareMessage);
                    }else{
                        ARouterUtil.build(item.getActionUrl()).navigation();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        load();

    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.detail){
            ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/me/myDetail").navigation();
        }else if(view.getId()==R.id.org){
            ARouterUtil.build("/ralrito/me/orgStructure")
                    .withString("ORGUNITNAME",tenantName.getText().toString())
                    .navigation();
        }else if(view.getId()==R.id.work){
            ARouterUtil.build(ARouterUtil.H5+"/news/Work").navigation();
        }else if(view.getId()==R.id.task){
            ARouterUtil.build(ARouterUtil.H5+"/news/TaskDetails").navigation();
        }else if(view.getId()==R.id.notice){
            ARouterUtil.build(ARouterUtil.H5+"/news/Inform").navigation();
        }else if(view.getId()==R.id.file){
            ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/file").navigation();
        }else if(view.getId()==R.id.id_common_header_left_qrcode){
            //二维码扫描
            ARouterUtil.build("/ralrito/capture").navigation();
        }else if(view.getId()==R.id.id_common_header_right_message_item){
            //消息列表跳转
            ARouterUtil.build("/ralrito/fragments")
                    .withString("url","/ralrito/message")
                    .navigation();
        }
    }

    private void load(){
        try{
            User user = AppContext.getInstance().getCurrentUser();
            tenantName.setText(user.getTenantName());

            loadUserDetail(Config.COMMON_NO_CACHE);
            refreshMessageTip();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    public void refreshMessageTip(){
        final int count = HxHelp.getUnreadCount();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(count>0){
                    message_count_tip.setVisibility(View.VISIBLE);
                }else{
                    message_count_tip.setVisibility(View.GONE);
                }
            }
        });

    }
    public void loadUserDetail(Long cacheTime){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();


        client.getCache(Config.getUrlHost()+"/api/user/detail",params,
                new CacheAsyncHttpResponseHandler(){
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try{
                            final String result = new String(responseBody);
                            LogUtil.d("user result:"+result);
                            JSONObject json = new JSONObject(result);
                            long code = json.getLong("code");
                            json.getString("message");
                            if(code==200){
                                JSONObject data = json.getJSONObject("data");
                                final String ORGUNITNAME = data.optString("ORGUNITNAME");
                                final String POSITIONNAME = data.optString("POSITIONNAME");
                                final String NICKNAME = data.optString("NICKNAME");
                                final String AVATAR = data.optString("AVATAR");

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nickname.setText(StringUtils.filteNull(NICKNAME));
                                        if(!StringUtils.isEmpty(ORGUNITNAME)){
                                            orgunit.setText(StringUtils.filteNull(ORGUNITNAME)+" | "+StringUtils.filteNull(POSITIONNAME));
                                        }
                                        if(!StringUtils.isEmpty(AVATAR)){
                                            Picasso.with(getActivity()).load(AVATAR)
                                                    .placeholder(R.drawable.default_avatar)
                                                    .into(header_image);
                                        }
                                    }
                                });
                            }
                       }catch(Exception ex){
                        ex.printStackTrace();
                       }
                    }
                },cacheTime);
    }
}
