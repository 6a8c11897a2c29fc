package com.ralrito.crm.adapter;

import android.content.Context;

import com.ralrito.crm.R;
import com.ralrito.crm.view.ViewHolder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's uploaded materials (name and upload date). The list given to setAdapterData is kept
 * by reference, so the caller's removals and reorderings show after notifyDataSetChanged.
 */
public class FileDelAdapter extends CommonAdapter<JSONObject> {

	public FileDelAdapter(Context context) {
		super(context, new ArrayList<JSONObject>());
	}

	public void setAdapterData(List<JSONObject> fileList) {
		// A null list becomes an empty one. There is no redraw here, so the caller calls
		// notifyDataSetChanged.
		mDatas = fileList == null ? new ArrayList<JSONObject>() : fileList;
	}

	@Override
	public int getLayoutId(JSONObject item) {
		return R.layout.adapter_file_del_item;
	}

	@Override
	public void convert(ViewHolder holder, JSONObject item) {
		// Missing fields show as empty text.
		holder.setText(R.id.file_name, item.optString("MATERIALNAME"));
		holder.setText(R.id.file_date, item.optString("CREATIONDATE"));
	}
}
