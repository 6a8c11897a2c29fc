/*
 * Backs a checkable, searchable list of Account rows. mDataList holds the rows on screen. The
 * first search copies the unfiltered rows into mSearchValues and then replaces mDataList with the
 * matches. For that reason setAdapterData drops the copy, and addAdapterData appends to both
 * lists. Each checkbox writes its state into its Account. refreshAccList then redraws a summary of
 * up to three avatars and a count on ChooseAccListFragment's static views. It runs whenever a row
 * is drawn or toggled. addUnloaded lets a caller keep preselected accounts that are not among the
 * loaded rows.
 */
package com.ralrito.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.fragment.main.crm.promote.account.ChooseAccListFragment;
import com.ralrito.crm.util.LogUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AccCheckBoxAdapter extends BaseAdapter implements Filterable{
	
	/**
	 * Guards copies of mSearchValues between the filter's worker thread and callers that append
	 * rows.
	 */
	private final Object mLock = new Object();
	private Context mContext;
	List<Account> mDataList ;
	/**
	 * Null means no search has run since the data was last set. Otherwise it holds the full,
	 * unfiltered rows.
	 */
	private ArrayList<Account> mSearchValues;
	private ArrayFilter mFilter;
	
	public AccCheckBoxAdapter (Context mContext){
		this.mContext=mContext;
		this.mDataList = new ArrayList<Account>();
	}
		
	/*绑定或重新绑定数据*/
	public void setAdapterData(List<Account> pList){
		mDataList.clear();
		// The caller's rows are copied, so refilling the caller's list does not empty this adapter;
		// the next search starts from the new rows.
		mDataList = new ArrayList<Account>(pList);
		mSearchValues = null;
	}
	
	/*清除已有的数据*/
	public void clearAdapterData(){
		// Leaves mSearchValues as it is, so a search after clearing still draws on the rows
		// captured before.
		mDataList.clear();
	}

	/*追加数据*/
	public void addAdapterData(List<Account> accList){
		synchronized (mLock) {
			// Once a search has run, appending to the copy keeps new rows findable later.
			// mDataList gets them too, even if they do not match the current text.
			if(mSearchValues!=null){
				mSearchValues.addAll(accList);
			}
		}
		mDataList.addAll(accList);
	}
	
	/**
	 * Returns the live list, which is the filtered subset while a search is active.
	 */
	public List<Account> getData(){
		return mDataList;
	}

	/*追加尚未加载的预选客户，使其保持选中*/
	public void addUnloaded(List<Account> result, List<Account> preselected){
		// For example, with loaded ids [1, 2] and preselected [2, 5], only 5 is appended to
		// result. During a search, rows hidden by the filter count as not loaded.
		List<String> loaded = new ArrayList<String>();
		for (Account m : mDataList) {
			loaded.add(m.getAccId());
		}
		for (Account m : preselected) {
			if (!loaded.contains(m.getAccId())) {
				result.add(m);
			}
		}
	}

	@Override
	public int getCount() {
		return this.mDataList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.mDataList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try{
			final Account accVo = mDataList.get(position);
			ContextViewHolder holder = null;
			
			if(null == convertView){
				holder = new ContextViewHolder();
				convertView = LayoutInflater.from(this.mContext).inflate(R.layout.visit_acc_check_list_content, null);
				holder.accName = (TextView)convertView.findViewById(R.id.accName);
				holder.accCheckBox=(CheckBox)convertView.findViewById(R.id.accCheckBox);
				convertView.setTag(holder);	
			}else{
				holder = (ContextViewHolder)convertView.getTag();
			}
			
			LogUtil.d("data=helpEmp"+accVo);
			holder.acc = accVo;
			holder.accName.setText(accVo.getAccName());
			if(mDataList != null){
				// The old listener is removed before setChecked, so a recycled view does not write
				// this row's state into the Account it showed before.
				holder.accCheckBox.setOnCheckedChangeListener(null);
				if(accVo.isCheck()){
					holder.accCheckBox.setChecked(true);
				}else{				
					holder.accCheckBox.setChecked(false);		
				}
			}
			// The new listener is bound to this position's Account.
			holder.accCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					try{
						if(isChecked){
							accVo.setCheck(true);
						}else{
							accVo.setCheck(false);
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}finally{
						refreshAccList();
					}
				}
			});
			// Runs each time a row is drawn, so the summary follows the data after reloads as
			// well.
			refreshAccList();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return convertView;
	}
	

	public void refreshAccList(){
		// Only ChooseAccListFragment shows this summary; PromoteAccListActivity has none.
		if(ChooseAccListFragment.findAccList==null){
			return;
		}
		int i=0;
		// All three images are hidden first, so fewer checked rows leave no stale avatars.
		ChooseAccListFragment.select_acc_img1.setVisibility(View.GONE);
		ChooseAccListFragment.select_acc_img2.setVisibility(View.GONE);
		ChooseAccListFragment.select_acc_img3.setVisibility(View.GONE);
		for(Account acc:mDataList){
			if(acc.isCheck()){
				i+=1;
			}else{
				continue;
			}
			// For example, if the checked rows sit at indexes 0, 3, 4 and 7, the images show the
			// first three and the text reads a count of 4.
			if(i==1){
				ChooseAccListFragment.select_acc_img1.setVisibility(View.VISIBLE);
				Picasso.with(mContext).load(acc.getAVATAR()).placeholder(R.drawable.default_avatar).into(ChooseAccListFragment.select_acc_img1);
			}
			if(i==2){
				ChooseAccListFragment.select_acc_img2.setVisibility(View.VISIBLE);
				Picasso.with(mContext).load(acc.getAVATAR()).placeholder(R.drawable.default_avatar).into(ChooseAccListFragment.select_acc_img2);
			}
			if(i==3){
				ChooseAccListFragment.select_acc_img3.setVisibility(View.VISIBLE);
				Picasso.with(mContext).load(acc.getAVATAR()).placeholder(R.drawable.default_avatar).into(ChooseAccListFragment.select_acc_img3);
			}
		}
		ChooseAccListFragment.findAccList.setText("查看("+i+")");
	}
	
	private static class ContextViewHolder{
		Account acc;
		TextView accName;
		CheckBox accCheckBox;
	}
	
	@Override
	public Filter getFilter() {//过滤器
		// One filter is created lazily and reused.
		if(mFilter==null){
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}
	
	/*内部实现类，在安卓内是标准用法*/
	private class ArrayFilter extends Filter{
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			
			FilterResults results = new FilterResults();
			
			// The unfiltered data is copied on the first filter after the data is set.
			if(mSearchValues==null){
				synchronized (mLock) {
					mSearchValues = new ArrayList<Account>(mDataList);
				}
			}
			
			// An empty or null prefix restores a copy of the full rows.
			if(prefix==null||prefix.length()==0){/*如果输入为空*/
				ArrayList<Account> list;
				synchronized (mLock) {
					list = new ArrayList<Account>(mSearchValues);
				}
				results.values=list;
				results.count=list.size();
			}else{
				// Lower-casing both sides makes the match case-insensitive.
				String prefixString = prefix.toString().toLowerCase();
				
				ArrayList<Account> values;
				synchronized (mLock) {
					values = new ArrayList<Account>(mSearchValues);
				}
				final int count=values.size();
				final ArrayList<Account> newValues = new ArrayList<Account>();
				for(int i=0;i<count;i++){
					final Account value = values.get(i);
					final String valueText = value.getAccName().toString().toLowerCase();
					
					//如果某个字符在里面即可被选中出来，不用非得是第一个字符
					if(valueText.startsWith(prefixString)||valueText.indexOf(prefixString.toString())!=-1){
						newValues.add(value);
					}else{
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;
						for(int k=0;k<wordCount;k++){
							if(words[k].startsWith(prefixString)){
								newValues.add(value);
								break;
							}
						}
					}
				}
				
				results.values = newValues;
				results.count = newValues.size();
			}
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			// mDataList becomes the filter's list, while the full rows stay in mSearchValues.
			mDataList = (List<Account>) results.values;
			if(results.count>0){
				notifyDataSetChanged();//更新
			}else{
				// With no matches, the list is invalidated instead of just redrawn.
				notifyDataSetInvalidated();//作废
			}
		}
		
	}
				
}
