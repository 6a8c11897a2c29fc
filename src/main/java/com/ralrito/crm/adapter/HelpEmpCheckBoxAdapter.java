package com.ralrito.crm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.activity.visitactivity.HelpEmpListActivity;
import com.ralrito.crm.entity.HelpEmpInfo;
import com.squareup.picasso.Picasso;

/**
 * Check-box list of co-visiting employees with name filtering (see NameFilterAdapter). On
 * HelpEmpListActivity each bind redraws its footer (avatars and "查看(n)").
 */
public class HelpEmpCheckBoxAdapter extends NameFilterAdapter<HelpEmpInfo> {

	public HelpEmpCheckBoxAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected String nameOf(HelpEmpInfo emp) {
		return emp.getEmpName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_help_emp_check_item, parent, false);
		}
		// The position indexes the filtered list. The check state is set on every bind because
		// rows are reused.
		HelpEmpInfo emp = mShowList.get(position);
		((TextView) convertView.findViewById(R.id.emp_name)).setText(emp.getEmpName());
		((TextView) convertView.findViewById(R.id.emp_org)).setText(emp.getOrgUnitName()
				+ " | " + emp.getPositionName());
		((CheckBox) convertView.findViewById(R.id.emp_check)).setChecked(emp.isCheck());
		// Running this on every bound row keeps the footer in step with check changes after a
		// redraw, at the cost of one full scan per row.
		refreshFooterPersonList();
		return convertView;
	}

	/**
	 * On HelpEmpListActivity, shows the avatars of the first three checked employees and the
	 * count of all checked ones, e.g. five checked gives three images and "查看(5)".
	 */
	public void refreshFooterPersonList() {
		// The footer views are static fields of HelpEmpListActivity and exist only there.
		if (!(mContext instanceof HelpEmpListActivity)) {
			return;
		}
		ImageView[] images = {HelpEmpListActivity.select_emp_img1, HelpEmpListActivity.select_emp_img2,
				HelpEmpListActivity.select_emp_img3};
		for (ImageView image : images) {
			// All three are hidden first, so avatars of employees unchecked since the last bind do
			// not linger.
			image.setVisibility(View.GONE);
		}
		int i = 0;
		// Scans all rows, not the filtered ones, so checked employees hidden by a search still
		// count.
		for (HelpEmpInfo emp : mDataList) {
			if (!emp.isCheck()) {
				continue;
			}
			// i counts every checked employee, and only the first three get an image.
			if (i < images.length) {
				images[i].setVisibility(View.VISIBLE);
				// An empty avatar loads null, which leaves the placeholder.
				Picasso.with(mContext).load(TextUtils.isEmpty(emp.getAVATAR()) ? null : emp.getAVATAR())
						.placeholder(R.drawable.default_avatar).into(images[i]);
			}
			i++;
		}
		HelpEmpListActivity.findEmpList.setText("查看(" + i + ")");
	}
}
