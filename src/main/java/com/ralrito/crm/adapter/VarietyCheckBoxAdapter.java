package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.entity.VarietyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-box list of products with name filtering. The filter only narrows the rows shown; getData
 * keeps every product, so checked ones hidden by a search are still returned.
 */
public class VarietyCheckBoxAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private List<VarietyInfo> mDataList;
	private List<VarietyInfo> mShowList;
	private VarietyFilter mFilter;

	public VarietyCheckBoxAdapter(Context mContext) {
		this.mContext = mContext;
		this.mDataList = new ArrayList<VarietyInfo>();
		this.mShowList = mDataList;
	}

	/*绑定或重新绑定数据*/
	public void setAdapterData(List<VarietyInfo> pList) {
		mDataList = pList;
		mShowList = pList;
	}

	public List<VarietyInfo> getData() {
		return mDataList;
	}

	@Override
	public int getCount() {
		return mShowList.size();
	}

	@Override
	public Object getItem(int position) {
		return mShowList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_variety_check_item, parent, false);
		}
		VarietyInfo variety = mShowList.get(position);
		((TextView) convertView.findViewById(R.id.mat_name)).setText(variety.getMatName());
		((CheckBox) convertView.findViewById(R.id.mat_check)).setChecked(variety.isCheck());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new VarietyFilter();
		}
		return mFilter;
	}

	private class VarietyFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			List<VarietyInfo> values = new ArrayList<VarietyInfo>(mDataList);
			List<VarietyInfo> newValues = new ArrayList<VarietyInfo>();
			String text = prefix == null ? "" : prefix.toString().toLowerCase();
			for (VarietyInfo value : values) {
				if (value.getMatName().toLowerCase().contains(text)) {
					newValues.add(value);
				}
			}
			FilterResults results = new FilterResults();
			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence prefix, FilterResults results) {
			mShowList = (List<VarietyInfo>) results.values;
			notifyDataSetChanged();
		}
	}
}
