/*
 * Shows one row per Account, with its name and address. The rows live in mAccList: setAdapterData
 * replaces them, addAdapterData appends and clearAdapterData empties. None of these methods
 * notifies the ListView, so callers must call notifyDataSetChanged afterwards.
 */
package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.entity.Account;

import java.util.ArrayList;
import java.util.List;

public class AccListAdapter extends BaseAdapter{
	
	private Context mContext;
	List<Account> mAccList ;	//full dataset	

	
	public AccListAdapter (Context mContext){
		this.mContext=mContext;
		this.mAccList = new ArrayList<Account>();
	}
		
	/*绑定或重新绑定数据*/
	public void setAdapterData(List<Account> accList){
		// The entries are copied into the adapter's own list, so the caller can reuse its list
		// afterwards.
		mAccList.clear();
		mAccList.addAll(accList);
	}

	/*清除已有的数据*/
	public void clearAdapterData(){
		mAccList.clear();
	}

	/*追加数据*/
	public void addAdapterData(List<Account> accList){
		mAccList.addAll(accList);
	}

	@Override
	public int getCount() {
		return this.mAccList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.mAccList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids change whenever the data is replaced.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			Account accVo = mAccList.get(position);
			AccViewHolder holder = null;
			
			// A new row view is inflated only when there is none to recycle. Recycled views reuse
			// the holder stored in their tag.
			if(null == convertView){
				holder = new AccViewHolder();
				convertView = LayoutInflater.from(this.mContext).inflate(R.layout.visit_acc_detail_content, null);
				holder.acc_row = convertView.findViewById(R.id.acc_row);
				holder.accName = (TextView)convertView.findViewById(R.id.accName);
				holder.accAddress = (TextView)convertView.findViewById(R.id.accAddress);
				convertView.setTag(holder);	
			}else{
				holder = (AccViewHolder)convertView.getTag();
			}
			
			holder.acc = accVo;
			holder.accName.setText(accVo.getAccName());
			holder.accAddress.setText(accVo.getAccAddress());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return convertView;
	}
	
	private static class AccViewHolder{
		Account acc;
		View acc_row;
		TextView accName;
		TextView accAddress;
	}	
				
}
