/*
 * Shows the participating employees passed in the hosting activity's intent as a read-only list.
 * The list is copied from the "helpEmpList" serializable extra into a local list that backs a
 * CommonAdapter, and the adapter binds each employee's name, department and position into a row.
 */
package com.ralrito.crm.fragment.main.visit.visitdoctor.helpemplist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.view.ViewHolder;

import java.util.ArrayList;

@Route(path = "/ralrito/fragment/visit/visitdoctor/helpEmpList")
public class HelpEmpListFragment extends BaseFragment{
	private ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_item_find, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHeaderTitle("参与员工");
		 Intent intent = getActivity().getIntent();
		 //参与员工列表
		 ArrayList<HelpEmpInfo> itemList = new ArrayList<HelpEmpInfo>();	
		  ArrayList<HelpEmpInfo> helpEmpListDetail=((ArrayList<HelpEmpInfo>) intent.getSerializableExtra("helpEmpList"));
		 // A missing extra leaves the list empty, so the empty view set below shows instead of a
		 // crash.
		 if(helpEmpListDetail!=null){
			 itemList.addAll(helpEmpListDetail);
		 }
		 
		listView=(ListView) getView().findViewById(R.id.listview);//获取xml中的listview,是从fragment的xml中直接获取的
		// Divider height is in pixels, and 20 spaces out the employee rows.
		listView.setDividerHeight(20);
		CommonView.setListEmptyView(listView);

		listView.setAdapter(new CommonAdapter<HelpEmpInfo>(getActivity(),itemList) {
			@Override
			public int getLayoutId(HelpEmpInfo item) {
				return R.layout.list_item_emp_image;
			}

			@Override
			public void convert(ViewHolder holder, HelpEmpInfo item) {
				holder.setText(R.id.empName, item.getEmpName());
				holder.setText(R.id.empDepartment, item.getOrgUnitName());
				holder.setText(R.id.empPosition, item.getPositionName());
				
			}
		});
	}
}
