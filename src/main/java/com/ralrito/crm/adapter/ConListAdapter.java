package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrito.crm.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts of an account to pick as visit object: name, and department | position. The filter
 * keeps the rows whose name contains the typed text.
 */
public class ConListAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private List<JSONObject> mDataList;
	private List<JSONObject> mShowList;
	private ConFilter mFilter;

	public ConListAdapter(Context mContext) {
		this.mContext = mContext;
		this.mDataList = new ArrayList<JSONObject>();
		this.mShowList = mDataList;
	}

	/*绑定或重新绑定数据*/
	public void setAdapterData(List<JSONObject> conList) {
		mDataList = conList;
		mShowList = conList;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_con_list_item, parent, false);
		}
		JSONObject con = mShowList.get(position);
		((TextView) convertView.findViewById(R.id.con_name)).setText(con.optString("FULLNAME"));
		((TextView) convertView.findViewById(R.id.con_dept)).setText(con.optString("ACCDEPTCNNAME")
				+ " | " + con.optString("SYSCODEVALUECNNAME"));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ConFilter();
		}
		return mFilter;
	}

	private class ConFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			List<JSONObject> values = new ArrayList<JSONObject>(mDataList);
			List<JSONObject> newValues = new ArrayList<JSONObject>();
			String text = prefix == null ? "" : prefix.toString().toLowerCase();
			for (JSONObject value : values) {
				if (value.optString("FULLNAME").toLowerCase().contains(text)) {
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
			mShowList = (List<JSONObject>) results.values;
			notifyDataSetChanged();
		}
	}
}
