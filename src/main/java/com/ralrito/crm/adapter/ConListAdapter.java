package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrito.crm.R;

import org.json.JSONObject;

/**
 * The contacts of an account to pick as visit object: name, and department | position. The filter
 * keeps the rows whose name contains the typed text.
 */
public class ConListAdapter extends NameFilterAdapter<JSONObject> {

	public ConListAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected String nameOf(JSONObject con) {
		return con.optString("FULLNAME");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so every field is set on each bind and nothing from an old row remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_con_list_item, parent, false);
		}
		// The position indexes the filtered list, not all contacts.
		JSONObject con = mShowList.get(position);
		((TextView) convertView.findViewById(R.id.con_name)).setText(con.optString("FULLNAME"));
		((TextView) convertView.findViewById(R.id.con_dept)).setText(con.optString("ACCDEPTCNNAME")
				+ " | " + con.optString("SYSCODEVALUECNNAME"));
		return convertView;
	}
}
