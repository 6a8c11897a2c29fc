package com.ralrito.crm.fragment.main.item;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.entity.CommonItem;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CrmFragment extends BaseFragment implements View.OnClickListener {
    ListView listview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.layout_main_crm, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("CRM");
        CommonView.hideHeaderButtonLeft(getView(), R.id.id_common_header_left_return);
        //基本信息
        listview = (ListView) getView().findViewById(R.id.listview);
        listview.setDividerHeight(20);//分割线
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_main_crm_header, null);
        listview.addHeaderView(header);

        getView().findViewById(R.id.meet).setOnClickListener(this);  //会议
        getView().findViewById(R.id.promotion).setOnClickListener(this);  //推广
        getView().findViewById(R.id.cost).setOnClickListener(this);   //费用

        List<CommonItem> commonItemList = new ArrayList<>();

        commonItemList.add(new CommonItem("周报", ARouterUtil.H5 + "/activity/weekly"));
        commonItemList.add(new CommonItem("客户", ARouterUtil.Fragment + "/ralrito/crm/account"));
        commonItemList.add(new CommonItem("联系人", ARouterUtil.Fragment + "/ralrito/crm/contact"));
        commonItemList.add(new CommonItem("我的下属", ARouterUtil.Fragment + "/ralrito/crm/subemployee"));
        commonItemList.add(new CommonItem("业绩查询", ARouterUtil.H5 + "/activity/bilist"));
        commonItemList.add(new CommonItem("拜访报表", ARouterUtil.Fragment + "/ralrito/fragment/crm/visitreport/visitReport"));



        listview.setAdapter(new CommonAdapter<CommonItem>(getActivity(), commonItemList) {
            @Override
            public int getLayoutId(CommonItem item) {
                return R.layout.list_item_image_arrow;
            }

            @Override
            public void convert(ViewHolder holder, CommonItem item) {
                try {
                    if (item.getTitle().equals("周报")) {
                        holder.setImageResource(R.id.icon, R.drawable.icon_crm_weekly);
                        holder.setText(R.id.title, item.getTitle());
                    } else if (item.getTitle().equals("客户")) {
                        holder.setImageResource(R.id.icon, R.drawable.icon_crm_customer);
                        holder.setText(R.id.title, item.getTitle());
                    } else if (item.getTitle().equals("联系人")) {
                        holder.setImageResource(R.id.icon, R.drawable.icon_crm_contacts);
                        holder.setText(R.id.title, item.getTitle());
                    } else if (item.getTitle().equals("我的下属")) {
                        holder.setImageResource(R.id.icon, R.drawable.icon_crm_subordinates);
                        holder.setText(R.id.title, item.getTitle());
                    } else if (item.getTitle().equals("业绩查询")) {
                        holder.setImageResource(R.id.icon, R.drawable.icon_crm_achievement);
                        holder.setText(R.id.title, item.getTitle());
                    } else if (item.getTitle().equals("拜访报表")) {
                        holder.setImageResource(R.id.icon, R.drawable.icon_crm_achievement);
                        holder.setText(R.id.title, item.getTitle());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    CommonItem item = (CommonItem) parent.getItemAtPosition(position);
                    Fragment fragment = (Fragment) ARouterUtil.build(item.getActionUrl()).navigation();
                    push(fragment);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.meet) {
            ARouterUtil.build("/ralrito/crm/meeting").navigation();
        } else if (v.getId() == R.id.promotion) {
            ARouterUtil.build("/ralrito/crm/promotionList").navigation();
        } else if (v.getId() == R.id.cost) {
            ARouterUtil.build(ARouterUtil.H5 + "/activity/costManage").navigation();
        }

    }
}
