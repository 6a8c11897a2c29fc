/*
 * Shows the accounts passed in the launching Intent's "chooseAccList" extra as a checkable list,
 * lets the user toggle each row, and returns only the checked accounts when the header's right
 * button is pressed. onActivityCreated stores the launching Intent in lastIntent and
 * onRightPressed reuses it as the result, so onActivityCreated must have run first.
 */
package com.ralrito.crm.fragment.main.crm.promote.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.AccCheckBoxAdapter;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 全部客户列表
 * 
 */
@Route(path = "/ralrito/crm/promotion/allAccListList")
public class AllAccListFragment extends BaseFragment {
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private AccCheckBoxAdapter accListAdapter;
	
	private Intent lastIntent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_crm_promote_allacc_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHeaderTitle("全部客户列表");
		setRightText("确定");
		
		// Because this same Intent object is sent back as the result, any extras the caller put on
		// it go back too, alongside "allAccList".
		lastIntent = getActivity().getIntent();
		ArrayList<Account> chooseAccList = (ArrayList<Account>) lastIntent
				.getSerializableExtra("chooseAccList");
		
		listView = (ListView) getView().findViewById(R.id.listview);
		accListAdapter = new AccCheckBoxAdapter(getActivity());
		accListAdapter.setAdapterData(chooseAccList);
		listView.setAdapter(accListAdapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tap flips the flag on the Account object held in the adapter's data, so
				// onRightPressed later sees it. For example, a row that starts checked becomes
				// unchecked after one tap.
				Account acc = (Account) parent.getItemAtPosition(position);
				Boolean checked = acc.isCheck();
				try {
					acc.setCheck(!checked);
					accListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onRightPressed() {
		super.onRightPressed();
		
		List<Account> list = accListAdapter.getData();
		List<Account> result = new ArrayList<Account>();
		for (Account m : list) {
			if (m.isCheck()) {
				result.add(m);
			}
		}
		
		lastIntent.putExtra("allAccList", (Serializable) result);
		// ChooseAccListFragment's onActivityResult forwards the list only when the result code is
		// 100020.
		getActivity().setResult(100020, lastIntent);
		getActivity().finish();
	}
	
	
	
	
}
