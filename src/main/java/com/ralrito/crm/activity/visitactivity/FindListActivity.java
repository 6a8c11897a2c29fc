/*
 * Shows a read-only list of the Model items passed in the "itemList" extra, with each row's title
 * set from getObjName. When the extra is absent, the list is empty and the shared empty view is
 * shown.
 */
package com.ralrito.crm.activity.visitactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 拜访品种
 */
@Route(path = "/ralrito/crm/Visitativity/findList")
public class FindListActivity extends IBaseActivity{
	
	private ImageView commonBackButonimg;//返回按钮图标
	private TextView commonHeaderLeftText;
	private ListView listView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.list_item_find);
		super.onCreate(savedInstanceState);
		CommonView.setHeaderTitle(this, getResources().getString(R.string.visit_variety));
		commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
		commonHeaderLeftText.setVisibility(View.VISIBLE);
		commonBackButonimg = (ImageView) findViewById(R.id.id_common_header_left_img);
		commonBackButonimg.setImageResource(R.drawable.common_return);
		commonBackButon.setVisibility(View.VISIBLE);
		Intent intent =getIntent();
		// Starting from a new list keeps the adapter's list non-null even when the extra is
		// missing.
		List<Model> itemData = new ArrayList<Model>();
		// The extra has to be a serialized ArrayList of Model; any other type throws
		// ClassCastException here.
		List<Model> modInfos =(ArrayList<Model>) intent.getSerializableExtra("itemList");
		if(modInfos!=null){
			itemData.addAll(modInfos);
		}
		listView = (ListView) findViewById(R.id.listview);
		// setDividerHeight takes pixels, so rows are 20 pixels apart.
		listView.setDividerHeight(20);
		CommonView.setListEmptyView(listView);
		// Every row uses R.layout.list_item, and convert writes only the item's name into the
		// title view.
		CommonAdapter<Model> adapter = new CommonAdapter<Model>(mActivity,itemData) {
			

			@Override
			public int getLayoutId(Model item) {
				return R.layout.list_item;
			}

			@Override
			public void convert(ViewHolder helper, Model item) {
				helper.setText(R.id.title, item.getObjName());
			}
		};
		listView.setAdapter(adapter);
	}
}
