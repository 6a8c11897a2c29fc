/*
 * Shows a list of variety names passed in by the hosting activity. When the activity is created,
 * it reads a serialized VarietyInfo list from the activity's intent, copies it into a fresh list
 * and binds that list to a ListView through a CommonAdapter that writes each item's material name
 * into its row title.
 */
package com.ralrito.crm.fragment.main.visit.visitdoctor.varietylist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.entity.VarietyInfo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.view.ViewHolder;

import java.util.ArrayList;

@Route(path = "/ralrito/fragment/visit/visitdoctor/varietyList")
public class VarietyListFragment extends BaseFragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent, so it is not attached to the container here;
        // the fragment machinery adds the returned view.
        return inflater.inflate(R.layout.list_item_find, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setHeaderTitle("品种");
        Intent intent = getActivity().getIntent();

        ArrayList<VarietyInfo> itemList = new ArrayList<VarietyInfo>();
        // The extra is null when the intent carries no "varietyList", so the list is copied into
        // itemList only when present and the adapter always receives a non-null, possibly empty
        // list.
        ArrayList<VarietyInfo> varietyListDetail = (ArrayList<VarietyInfo>) intent.getSerializableExtra("varietyList");
        if (varietyListDetail !=null) {
            itemList.addAll(varietyListDetail);
        }
        // getView() is usable here because onCreateView has already returned the inflated layout.
        listView = (ListView) getView().findViewById(R.id.listview);
        listView.setDividerHeight(20);
        CommonView.setListEmptyView(listView);

        listView.setAdapter(new CommonAdapter<VarietyInfo>(getActivity(), itemList) {
            @Override
            public int getLayoutId(VarietyInfo item) {
                return R.layout.list_item;
            }

            @Override
            public void convert(ViewHolder holder, VarietyInfo item) {
                // Each row shows only the material name; other VarietyInfo fields are not
                // displayed.
                holder.setText(R.id.title, item.getMatName());
            }
        });
    }
}
