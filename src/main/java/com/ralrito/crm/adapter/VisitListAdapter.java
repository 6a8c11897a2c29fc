/*
 * Feeds a list view one row per visit activity, held in an internal list that callers replace,
 * clear or extend. getView inflates the timeline row layout only when no recycled view is given,
 * and keeps its text views in a holder stored as the view's tag. It then fills each row's times,
 * name, subject and type label from the record at that position. For type 0 the times come from
 * the sign-in and sign-out values, cut down to hours and minutes; other types show their stored
 * start and end strings.
 */
package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.entity.VisitActInfo;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VisitListAdapter extends BaseAdapter {
	private Context mContext;
	List<VisitActInfo> mDataList;

	public VisitListAdapter(Context context) {
		this.mContext = context;
		mDataList = new ArrayList<VisitActInfo>();
	}

	/**
	 * Replaces all rows with a copy of visitList; a null list throws before anything is added, after
	 * the clear.
	 */
	public void setAdapterData(List<VisitActInfo> visitList) {
		mDataList.clear();
		mDataList.addAll(visitList);
	}

	public void clearAdapterData() {
		mDataList.clear();
	}

	public void addAdapterData(List<VisitActInfo> visitList) {
		// Appends after the existing rows; none of these data methods notifies the list view, so
		// callers must do that themselves.
		mDataList.addAll(visitList);
	}

	public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		return mDataList.get(position);
	}

	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever rows are replaced or cleared.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			VisitActInfo visitVo = mDataList.get(position);
			final visitViewHolder holder;
			// 生成一个ViewHolder实例
			if (convertView == null) {
				holder = new visitViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.visit_timeline, null);

				holder.tvTopLine = (TextView) convertView
						.findViewById(R.id.tvTopLine);
				holder.tvStartTime = (TextView) convertView
						.findViewById(R.id.tvStartTime);
				holder.tvEndTime = (TextView) convertView
						.findViewById(R.id.tvEndTime);

				holder.visity_type = (TextView) convertView
						.findViewById(R.id.visity_type);
				holder.visity_actName = (TextView) convertView.findViewById(R.id.visity_actName);
				holder.visity_subject = (TextView) convertView.findViewById(R.id.visity_subject);

				// 设置convertView与holder绑定
				convertView.setTag(holder);
			} else {
				// A recycled view already carries the holder set in the inflate branch, so no view
				// lookups repeat.
				holder = (visitViewHolder) convertView.getTag();
			}

			// Both values are parsed for every row, not only for type 0, so a null value throws
			// here and the catch skips all the text updates below.
			Date signinDate = DateFormatUtil.parse(visitVo.getSigninDate()
					.toString(), "yyyy-MM-dd HH:mm");

			Date signoutDate = DateFormatUtil.parse(visitVo.getSignoutDate()
					.toString(), "yyyy-MM-dd HH:mm");

			holder.visit = visitVo;

			// Type 0 keeps only the time part: a value in the form yyyy-MM-dd HH:mm is parsed and
			// then shown as its HH:mm.
			if (visitVo.getVisityType() == 0) {
				holder.tvStartTime.setText(StringUtils.filteEmpty(DateFormatUtil.format(signinDate, "HH:mm")));
				holder.tvEndTime.setText(StringUtils.filteEmpty(DateFormatUtil.format(signoutDate, "HH:mm")));
			} else {
				holder.tvStartTime.setText(StringUtils.filteEmpty(visitVo.getStartTime()));
				holder.tvEndTime.setText(StringUtils.filteEmpty(visitVo.getEndTime()));
			}
			holder.visity_actName.setText(StringUtils.filteEmpty(visitVo.getVisityActName()));
			holder.visity_subject.setText(StringUtils.filteEmpty(visitVo.getSubject()));
			
			// Types 0 to 3 each map to one fixed label, and any other value sets none.
			if (visitVo.getVisityType() == 0) {
				holder.visity_type.setText("面访");
			} else if (visitVo.getVisityType() == 1) {
				holder.visity_type.setText("电话");
			} else if (visitVo.getVisityType() == 2) {
				holder.visity_type.setText("微信");
			} else if (visitVo.getVisityType() == 3) {
				holder.visity_type.setText("邮件");
			}
			
		} catch (Exception ex) {
			// Errors are only printed, and the view is returned as it stands.
			ex.printStackTrace();
		}
		return convertView;
	}

	private static class visitViewHolder {
		TextView tvTopLine;
		TextView tvStartTime;
		TextView tvEndTime;
		
		TextView visity_type;
		TextView visity_actName;
		TextView visity_subject;
		 VisitActInfo visit;
	}
	
}
