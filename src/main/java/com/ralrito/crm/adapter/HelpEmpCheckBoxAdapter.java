package com.ralrito.crm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.activity.visitactivity.HelpEmpListActivity;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-box list of co-visiting employees with name filtering. The filter only narrows the rows
 * shown; getData keeps every employee, so checked ones hidden by a search are still returned. On
 * HelpEmpListActivity each bind redraws its footer (avatars and "查看(n)").
 */
public class HelpEmpCheckBoxAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private List<HelpEmpInfo> mDataList;
	private List<HelpEmpInfo> mShowList;
	private EmpFilter mFilter;

	public HelpEmpCheckBoxAdapter(Context mContext) {
		this.mContext = mContext;
		this.mDataList = new ArrayList<HelpEmpInfo>();
		this.mShowList = mDataList;
	}

	/*绑定或重新绑定数据*/
	public void setAdapterData(List<HelpEmpInfo> pList) {
		mDataList = pList;
		mShowList = pList;
	}

	public List<HelpEmpInfo> getData() {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_help_emp_check_item, parent, false);
		}
		HelpEmpInfo emp = mShowList.get(position);
		((TextView) convertView.findViewById(R.id.emp_name)).setText(emp.getEmpName());
		((TextView) convertView.findViewById(R.id.emp_org)).setText(emp.getOrgUnitName()
				+ " | " + emp.getPositionName());
		((CheckBox) convertView.findViewById(R.id.emp_check)).setChecked(emp.isCheck());
		refreshFooterPersonList();
		return convertView;
	}

	/**
	 * On HelpEmpListActivity, shows the avatars of the first three checked employees and the
	 * count of all checked ones, e.g. five checked gives three images and "查看(5)".
	 */
	public void refreshFooterPersonList() {
		if (!(mContext instanceof HelpEmpListActivity)) {
			return;
		}
		ImageView[] images = {HelpEmpListActivity.select_emp_img1, HelpEmpListActivity.select_emp_img2,
				HelpEmpListActivity.select_emp_img3};
		for (ImageView image : images) {
			image.setVisibility(View.GONE);
		}
		int i = 0;
		for (HelpEmpInfo emp : mDataList) {
			if (!emp.isCheck()) {
				continue;
			}
			if (i < images.length) {
				images[i].setVisibility(View.VISIBLE);
				Picasso.with(mContext).load(TextUtils.isEmpty(emp.getAVATAR()) ? null : emp.getAVATAR())
						.placeholder(R.drawable.default_avatar).into(images[i]);
			}
			i++;
		}
		HelpEmpListActivity.findEmpList.setText("查看(" + i + ")");
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new EmpFilter();
		}
		return mFilter;
	}

	private class EmpFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			List<HelpEmpInfo> values = new ArrayList<HelpEmpInfo>(mDataList);
			List<HelpEmpInfo> newValues = new ArrayList<HelpEmpInfo>();
			String text = prefix == null ? "" : prefix.toString().toLowerCase();
			for (HelpEmpInfo value : values) {
				if (value.getEmpName().toLowerCase().contains(text)) {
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
			mShowList = (List<HelpEmpInfo>) results.values;
			notifyDataSetChanged();
		}
	}
}
