/*
 * Builds the settings menu as a list of title/route pairs and shows only the titles in arrow rows.
 * A tap is dispatched by the item's title. The version item runs an update check, the feedback
 * item opens a feedback fragment route, and every other item is resolved through its action URL
 * and pushed as a fragment. The debug entry is added only in debug builds. A separate button logs
 * out and restarts at the login route in a cleared task.
 */
package com.ralrito.crm.fragment.main.me.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.CommonItem;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.version.VersionUpdateManager;
import com.ralrito.crm.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/ralrito/fragment/setting")
public class SettingFragment extends BaseFragment {

   /**
    * Looked up in onActivityCreated; the adapter and click listener are attached to it there.
    */
   ListView listview;
   @Override
   public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
      View view = layoutInflater.inflate(R.layout.layout_setting_content, null);
      // The inflated layout is passed through attachToSwipeBack, and that result is what the
      // fragment uses as its view.
      return attachToSwipeBack(view);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      setHeaderTitle("设置");

      listview = (ListView)this.getView().findViewById(R.id.listview);

      // Insertion order is display order, because the adapter receives this list as is.
      List<CommonItem> commonItemList = new ArrayList<>();
      commonItemList.add(new CommonItem("修改密码", "/ralrito/fragment/setting/updatepasswd"));
      commonItemList.add(new CommonItem("意见反馈", ARouterUtil.H5 + "/my/messageFeedback?&_m_btn_r_type=1&_m_btn_r_name=发送&_m_btn_r_handler=submitFormFun()"));
      // Has an empty action URL; the click handler matches this item by title, so the empty URL is
      // never navigated to.
      commonItemList.add(new CommonItem("版本检测", ""));
      commonItemList.add(new CommonItem("切换公司", "/ralrito/fragment/switchCompany"));
      commonItemList.add(new CommonItem("关于我们", ARouterUtil.H5 + "/my/Abouthtml"));

      // The route matches the @Route path declared on DebugFragment, so the generic branch of the
      // click handler pushes that fragment.
      if(Config.IS_DEBUG){
         commonItemList.add(new CommonItem("调试模式", "/ralrito/fragment/deubg"));
      }

      listview.setAdapter(new CommonAdapter<CommonItem>(getActivity(), commonItemList) {
         @Override
         public int getLayoutId(CommonItem item) {
            return R.layout.list_item_arrow;
         }

         @Override
         public void convert(ViewHolder helper, CommonItem item) {
            // Any failure while binding a row is printed and the row keeps whatever text it had,
            // instead of crashing the list.
            try {
               helper.setText(R.id.title, item.getTitle());
            }catch(Exception ex){
               ex.printStackTrace();
            }
         }
      });

      listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
               // Dispatch compares title strings, so changing a title in the list above also
               // requires changing the matching literal here.
               CommonItem item = (CommonItem) parent.getItemAtPosition(position);
               if ("版本检测".equals(item.getTitle())) {
                  VersionUpdateManager manager = new VersionUpdateManager(getActivity());
                  manager.checkUpdate();
               } else if("意见反馈".equals(item.getTitle())){
                  ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/feedBack").navigation();
               } else {
                  // The navigation result is cast to Fragment; a route that resolves to something
                  // else throws ClassCastException, which the catch below prints.
                  Fragment fragment = (Fragment) ARouterUtil.build(item.getActionUrl()).navigation();
                  push(fragment);
               }
            }catch(Exception ex){
               ex.printStackTrace();
            }
         }
      });


      // Performs the same logout, login-route and finish sequence as the debug screen, but without
      // a confirmation step.
      this.getView().findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AppContext.getInstance().logout();
            LogUtil.d("MESSAGE_LOGIN打开登录页面");
            ARouterUtil.build("/eyaoren/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation();
            getActivity().finish();
            AnimationUtil.popActivityAnimation(getActivity());
         }
      });
   }
}
