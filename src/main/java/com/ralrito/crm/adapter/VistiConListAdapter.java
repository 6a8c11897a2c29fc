/*
 * Feeds a list view one row per visit contact, showing start and end time, contact name,
 * department and position. getView inflates the contact row layout only when no recycled view is
 * given, and keeps its five text views in a holder stored as the view's tag. It then binds the
 * record at the given position.
 */
package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.entity.VisitContact;
import com.ralrito.crm.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the visit contact list.
 */
public class VistiConListAdapter extends BaseAdapter {
	private Context mContext;
	List<VisitContact> mConList;

	public VistiConListAdapter(Context context) {
		this.mContext = context;
		mConList = new ArrayList<VisitContact>();
	}

	/**
	 * The caller's rows are copied, so the clear only empties this adapter's own list and a
	 * caller may refill and pass the same list again.
	 */
	public void setAdapterData(List<VisitContact> conList) {
		mConList.clear();
		// The field now points at a new list, so getCount and getView show the new rows only after
		// the caller notifies the list view.
		mConList = new ArrayList<VisitContact>(conList);
	}

	public int getCount() {
		return mConList.size();
	}

	public Object getItem(int position) {
		return mConList.get(position);
	}

	public long getItemId(int position) {
		// Ids equal positions and are not stable across data changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			VisitContact conVo = mConList.get(position);
			final ConViewHolder holder;
			// 生成一个ViewHolder实例
			if (convertView == null) {
				holder = new ConViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.visit_contact_list_content, null);

				holder.startTime = (TextView) convertView
						.findViewById(R.id.startTime);
				holder.endTime = (TextView) convertView
						.findViewById(R.id.endTime);
				holder.doctor = (TextView) convertView
						.findViewById(R.id.doctor);
				holder.department = (TextView) convertView
						.findViewById(R.id.department);
				holder.position = (TextView) convertView
						.findViewById(R.id.position);

				// 设置convertView与holder绑定
				convertView.setTag(holder);
			} else {
				holder = (ConViewHolder) convertView.getTag();
			}

			// Logs every bound row through the record's string form.
			LogUtil.d("conList=conVo" + conVo);

			holder.con = conVo;

			// Values are set exactly as returned, with no filtering of empty text.
			holder.startTime.setText(conVo.getStartTime());

			holder.endTime.setText(conVo.getEndTime());
			holder.doctor.setText(conVo.getConName());
			holder.department.setText(conVo.getDeptName());
			holder.position.setText(conVo.getPosName());

		} catch (Exception ex) {
			// Failures are printed, and the view is returned unchanged.
			ex.printStackTrace();
		}
		return convertView;
	}

	private static class ConViewHolder {
		TextView startTime;
		TextView endTime;
		TextView doctor;
		TextView department;
		TextView position;
		VisitContact con;
	}
}
