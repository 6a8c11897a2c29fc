package com.ralrito.crm.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose filter keeps the rows whose name contains the typed text. The filter only
 * narrows the rows shown; getData keeps every row, so checked ones hidden by a search are still
 * returned.
 */
public abstract class NameFilterAdapter<T> extends BaseAdapter implements Filterable {

	protected Context mContext;
	protected List<T> mDataList;
	protected List<T> mShowList;
	private Filter mFilter;

	public NameFilterAdapter(Context mContext) {
		this.mContext = mContext;
		this.mDataList = new ArrayList<T>();
		// Both references start on the same list, so an unfiltered adapter shows every row.
		this.mShowList = mDataList;
	}

	/** The text the filter looks in. */
	protected abstract String nameOf(T item);

	/*绑定或重新绑定数据*/
	public void setAdapterData(List<T> list) {
		// Drops any filter in effect. The list is kept by reference, and there is no redraw here.
		mDataList = list;
		mShowList = list;
	}

	public List<T> getData() {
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
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					// Matching is case-insensitive "contains". Empty text keeps every row.
					String text = prefix.toString().toLowerCase();
					List<T> newValues = new ArrayList<T>();
					// performFiltering runs on a worker thread. Iterating a copy keeps changes
					// made to mDataList meanwhile from breaking the loop.
					for (T value : new ArrayList<T>(mDataList)) {
						if (nameOf(value).toLowerCase().contains(text)) {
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
					// publishResults runs on the UI thread. The shown list is now a new list,
					// separate from mDataList, until setAdapterData resets both.
					mShowList = (List<T>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
