/*
 * Lists the HelpEmpInfo entries passed in "helpEmpList" with their check state, toggles an entry's
 * check flag when it is tapped, and filters the rows by the search text. When the "edit" extra is
 * "0", the header shows the detail title and a confirm text; confirm returns the checked entries
 * under "helpEmpDetail" with result code 100020. FocusUtil handles focus on the search box.
 */
package com.ralrito.crm.activity.visitactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.HelpEmpCheckBoxAdapter;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.widget.sort.ClearEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 协访人员明细
 * @description 说明协访人员明细列表
 */
@Route(path = "/ralrito/crm/Visitativity/helpEmpDetailList")
public class HelpEmpDetailListActivity extends IBaseActivity{
	private ImageView commonBackButonimg;//返回按钮图标
	private TextView commonHeaderLeftText;
	private TextView commonHeaderRightText;
	private ListView listView;
	private HelpEmpCheckBoxAdapter helpDetailListAdapter;
	private ClearEditText con_search;
	private Intent lastIntent;
	/**
	 * "0" selects confirm mode; any other value, including null, gives the plain title.
	 */
	private String edit;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.visit_helpemp_detail_list);
		super.onCreate(savedInstanceState);
		lastIntent =getIntent();
		ArrayList<HelpEmpInfo> helpEmpListDetail =(ArrayList<HelpEmpInfo>) lastIntent.getSerializableExtra("helpEmpList");
		edit = lastIntent.getStringExtra("edit");//是否可编辑
		commonBackButonimg = (ImageView) findViewById(R.id.id_common_header_left_img);
		commonBackButonimg.setImageResource(R.drawable.common_return);
		commonBackButon.setVisibility(View.VISIBLE);
		commonHeaderRightText = (TextView) findViewById(R.id.id_common_header_right_text);
		//明细
		if("0".equals(edit)){
			CommonView.setHeaderTitle(this, getResources().getString(R.string.visit_help_emp_detail));
			commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
			commonHeaderLeftText.setVisibility(View.VISIBLE);
			commonHeaderRightText.setVisibility(View.VISIBLE);
			commonHeaderRightText.setText(R.string.dl_ok);
		}else{
			CommonView.setHeaderTitle(this, getResources().getString(R.string.visit_help_emp));
		}
		listView = (ListView) findViewById(R.id.listview);
		helpDetailListAdapter = new HelpEmpCheckBoxAdapter(mActivity);
		helpDetailListAdapter.setAdapterData(helpEmpListDetail);
		listView.setAdapter(helpDetailListAdapter);
		CommonView.setListEmptyView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//获取选中项目
				HelpEmpInfo helpEmp = (HelpEmpInfo) parent.getItemAtPosition(position);
				// The flag is flipped on the HelpEmpInfo object itself, so it survives filtering
				// and is what confirm reads.
				Boolean checked = helpEmp.isCheck();
				try {
					helpEmp.setCheck(!checked);
		    		helpDetailListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//确认
		commonHeaderRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Keeps the entries of the adapter's getData list whose flag is set; for example,
				// 5 entries with 2 checked return a list of 2.
				List<HelpEmpInfo> list = helpDetailListAdapter.getData();
				List<HelpEmpInfo> result =  new ArrayList<HelpEmpInfo>();
				for(HelpEmpInfo m:list){
					if(m.isCheck()){
						result.add(m);
					}
				}
				// The cast picks the Serializable overload of putExtra. The launching intent is
				// reused, so its original extras go back too.
				lastIntent.putExtra("helpEmpDetail",(Serializable)result);
				setResult(100020, lastIntent);
				finish();
			}
		});

		
		con_search = (ClearEditText) findViewById(R.id.con_search);
		// Each text change refilters the adapter with the whole current text.
		con_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				helpDetailListAdapter.getFilter().filter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// 设置焦点改变的监听
		con_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					FocusUtil.getFocus(con_search);
				} else {
					FocusUtil.lostFocus(con_search);
				}
			}
		});
		//软键盘 对没有焦点的Edittex 处理
		con_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The listener is set only on con_search, so only that case runs. When the cursor
				// is hidden, a tap calls getFocus so the field becomes editable again.
				switch (view.getId()) {
				case R.id.con_search:
					EditText et = (EditText) view;
					if (!et.isCursorVisible()) {
						FocusUtil.getFocus(et);
					}
					break;
				default:
					break;
				}
			}
		});
	}
}
