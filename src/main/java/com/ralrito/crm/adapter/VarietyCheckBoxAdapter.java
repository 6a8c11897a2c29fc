/*
 * Fills each product row with the product's name and checked state, and gives NameFilterAdapter
 * the product name to match against the typed text.
 */
package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.entity.VarietyInfo;

/**
 * Check-box list of products with name filtering (see NameFilterAdapter).
 */
public class VarietyCheckBoxAdapter extends NameFilterAdapter<VarietyInfo> {

	public VarietyCheckBoxAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected String nameOf(VarietyInfo variety) {
		return variety.getMatName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused; a new one is inflated only when none is given.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_variety_check_item, parent, false);
		}
		// Rows are read from mShowList, the filtered list, so a position follows the current
		// search, not the full product list.
		VarietyInfo variety = mShowList.get(position);
		((TextView) convertView.findViewById(R.id.mat_name)).setText(variety.getMatName());
		((CheckBox) convertView.findViewById(R.id.mat_check)).setChecked(variety.isCheck());
		return convertView;
	}
}
